/*
 * MainActivity starts the app's session: it loads the server address set, identifies the user by
 * mobile number or by a device id, and then builds the main tabs and checks for a newer APK. Each
 * step is a Volley POST on mQueue whose callback starts the next one. When a request fails, the
 * last reply cached in PrefsUtil is used instead. The update popup either hands the download to
 * UpdateService or streams the APK itself on a worker thread, which reports progress through
 * updateHandler and then launches the installer. The class also hosts iFlytek speech recognition
 * and synthesis setup, Bluetooth LE startup through a permission callback, and double-press back
 * handling.
 */
package com.zallatec.xqb.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.zallatec.xqb.R;
import com.zallatec.xqb.blelib.BleConnectionManager;
import com.zallatec.xqb.blelib.BluetoothLeService;
import com.zallatec.xqb.callback.ResultCallback;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.nim.common.account.ImAccountManager;
import com.zallatec.xqb.base.HorizontalFragment;
import com.zallatec.xqb.base.TabPagerAdapter;
import com.zallatec.xqb.speech.util.AssetTextLoader;
import com.zallatec.xqb.speech.util.LocalSpeechHelper;
import com.zallatec.xqb.speech.util.RecognizerResultParser;
import com.zallatec.xqb.util.AccountHelper;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.BitmapFileUtil;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PermissionUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.xingqubangApp;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.shenfan.updateapp.UpdateService;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends me.yokeyword.fragmentation.SupportActivity implements ResultCallback, PermissionUtil.PermissionCallback {

    String tag = MainActivity.class.getSimpleName();
    /**
     * Created in onCreate before loadConfig runs, because every request method in this class adds
     * its request to this queue.
     */
    private RequestQueue mQueue;
    private SharedPreferences mSharedPreferences;
    /**
     * Set in onCreate by casting the application context. It carries the user state (sex, token,
     * member id, product code, mobile, Bluetooth service) that the callbacks read and write.
     */
    xingqubangApp app;
    ViewPager viewPager;
    TabPagerAdapter tabPagerAdapter;
    String[] tabTitles = null;
    /**
     * Filled by initTabs; the order of the additions is the ViewPager page order, so the tab
     * listener's positions 0 and 1 depend on it.
     */
    List<HorizontalFragment> fragmentList = new ArrayList<>();
    public ParentFragment parentFragment;
    private String languageType = "";
    /**
     * Assigned first thing in onCreate; onCreate itself reads it back to obtain app, so that
     * assignment must come first.
     */
    public static MainActivity instance;
    /**
     * Static so other classes can reach the tab bar. It is only wired to the pager when the
     * language preference is "china".
     */
    public static TabLayout tabLayout;
    // popupwindow
    private PopupWindow upgrade_popu;
    private ProgressBar upgrade_progress;
    private TextView upgrade_progress_int;
    private TextView pop_new_apk_code;
    private TextView pop_new_apk_des;
    private Button pop_new_apk_bottom_next;
    private Button pop_new_apk_bottom_update;
    private Button pop_new_apk_bottom_fource_update;
    private AutoLinearLayout pop_new_apk_bottom;
    private AutoRelativeLayout pop_new_apk_bottom_fource;
    public static String appImgUrl = "";
    /**
     * These three static addresses are filled from the get-urls reply, or from its cached copy.
     * apiUrl prefixes both member-id requests, so it has to be assigned before those requests are
     * built.
     */
    public static String apiUrl = "";
    public static String wwwUrl = "";
    /**
     * Anchor view for the update popup. It is bound in bindPopPubView, which the get-urls
     * callbacks call before any member reply can arrive and trigger checkNewApk.
     */
    public static TextView pop_pub_view;

    /**
     * Looks up the widgets of the update popup layout and attaches the three button actions. Later
     * steps (fillUpdateInfo, updateHandler) write to these fields, so this must run before the
     * popup is filled or any download progress is posted.
     */
    private void bindUpdateViews(View view) {

        upgrade_progress = (ProgressBar) view.findViewById(R.id.update_progress);
        upgrade_progress_int = (TextView) view.findViewById(R.id.update_progress_int);
        pop_new_apk_code = (TextView) view.findViewById(R.id.new_apk_pop_code);
        pop_new_apk_des = (TextView) view.findViewById(R.id.new_apk_des);
        pop_new_apk_bottom = (AutoLinearLayout) view.findViewById(R.id.new_apk_pop_bottom);
        pop_new_apk_bottom_fource = (AutoRelativeLayout) view.findViewById(R.id.new_apk_pop_bottom_fource);
        pop_new_apk_bottom_next = (Button) view.findViewById(R.id.new_apk_pop_bottom_next);
        pop_new_apk_bottom_update = (Button) view.findViewById(R.id.new_apk_pop_bottom_update);
        pop_new_apk_bottom_fource_update = (Button) view.findViewById(R.id.new_apk_pop_bottom_fource_update);

        // Forced update: the progress widgets are shown and the button is hidden, so the user
        // cannot start a second download. The in-app downloader then runs, and on failure the
        // handler shows the button again.
        pop_new_apk_bottom_fource_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade_progress.setVisibility(View.VISIBLE);
                upgrade_progress_int.setVisibility(View.VISIBLE);
                pop_new_apk_bottom_fource_update.setVisibility(View.GONE);
                downloadApk();
            }
        });
        // Only the optional layout has this button, so a forced update cannot be dismissed this
        // way.
        pop_new_apk_bottom_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade_popu.dismiss();
            }
        });
        // The optional update closes the popup and passes download_url to UpdateService. That
        // service stores the file under a directory named after app_name, sends broadcasts and
        // posts a notification on success; the in-app progress bar is not used on this path.
        pop_new_apk_bottom_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade_popu.dismiss();
                UpdateService.Builder.create(download_url).setStoreDir(getApplicationContext().getResources().getString(R.string.app_name))
                        .setIsSendBroadcast(true).setUpdateProgress(1).setDownloadSuccessNotificationFlag(1).setIcoResId(R.drawable.logo).setIcoSmallResId(R.drawable.logo).build(MainActivity.this);
            }
        });
    }

    /**
     * Builds a fresh full-screen popup every time it is called, fills it from the version JSON and
     * shows it. iswa selects the forced (1) or optional (0) button bar.
     */
    private void OpenDownloadPop(JSONObject result, int iswa) {

        View view = null;
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.activity_new_apk_layout, null);
            bindUpdateViews(view);
        }
        // The popup is created after bindUpdateViews, so the button listeners already refer to the
        // new view tree; upgrade_popu is assigned before any click can dismiss it.
        upgrade_popu = new PopupWindow(view);
        upgrade_popu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        upgrade_popu.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        fillUpdateInfo(result, iswa);

        upgrade_popu.setFocusable(true);
        upgrade_popu.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        upgrade_popu.setOutsideTouchable(false);

        // Only the optional popup gets a background drawable; the forced popup is shown without
        // one.
        if (iswa == 0) {
            upgrade_popu.setBackgroundDrawable(new BitmapDrawable());
        }

        upgrade_popu.setAnimationStyle(R.style.mypopwindow_anim_style);
        // Anchored at offset 0,0 below pop_pub_view, with height MATCH_PARENT, so it covers the
        // layout beneath the anchor.
        upgrade_popu.showAsDropDown(pop_pub_view, 0, 0);

    }

    /**
     * Reads the whole file into one byte array sized to the file length and decodes it with the
     * platform default charset. It is meant for the small id file, not for large files.
     */
    private static String readTextFile(File inputFile) throws IOException {
        RandomAccessFile inFile = null;
        inFile = new RandomAccessFile(inputFile, "r");
        byte[] buffer = new byte[(int) inFile.length()];
        inFile.readFully(buffer);
        inFile.close();
        return new String(buffer);
    }


    /**
     * Returns a per-installation id. The first call writes a random UUID into
     * filesDir/INSTALLATION and later calls read the same file back, so the value stays stable
     * until app data is cleared. Any I/O failure is rethrown unchecked.
     */
    private String getInstallationId(String android_id_old) {

        File installation = new File(getApplicationContext().getFilesDir(), "INSTALLATION");
        try {
            if (!installation.exists())
                createInstallationFile(installation);

            return readTextFile(installation);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the string form of a random UUID, 36 characters, with no trailing newline, so
     * readTextFile returns exactly that string.
     */
    private static void createInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }


    /**
     * Copies the version JSON into the popup: the button bar, the "V"-prefixed version name, the
     * optional description and the download URL.
     */
    private void fillUpdateInfo(JSONObject version, int isafouce) {

        // Any value other than 1 is treated as optional; checkNewApk only ever passes 0 or 1.
        if (isafouce == 1) {

            pop_new_apk_bottom_fource.setVisibility(View.VISIBLE);
            pop_new_apk_bottom.setVisibility(View.GONE);
        } else {
            pop_new_apk_bottom_fource.setVisibility(View.GONE);
            pop_new_apk_bottom.setVisibility(View.VISIBLE);
        }

        try {
            String app_new_version = version.getString("version_name");
            pop_new_apk_code.setText("V" + app_new_version);

            String app_new_content = version.getString("update_content");
            // An empty update_content hides the description view instead of showing a blank area.
            if (app_new_content != null && app_new_content.length() > 0) {
                pop_new_apk_des.setVisibility(View.VISIBLE);
                pop_new_apk_des.setText(app_new_content);
            } else {
                pop_new_apk_des.setVisibility(View.GONE);
            }

            // org.json getString throws when a key is missing. Keys read before the failing one
            // are still applied, so a reply without download_path keeps the previous download_url.
            String durl = version.getString("download_path");
            // The server sends a path, not a full URL. For example, "/apk/x.apk" becomes
            // NetConfig.BASE_URL + "/apk/x.apk".
            download_url = NetConfig.BASE_URL + durl;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created in onCreate with mTtsInitListener. mTtsListener reports synthesis progress through
     * toasts.
     */
    private SpeechSynthesizer mTts;
    /**
     * Two parallel arrays from resources, read in onCreate; the entry at index i pairs with the
     * value at index i.
     */
    private String[] mCloudVoicersEntries;
    private String[] mCloudVoicersValue;

    /**
     * 统一登录后用户引导
     *
     * @param responseBody
     */
    private void getMemberInfo(String responseBody) {
        // Any parse failure lands in the outer catch below. This includes the empty string that
        // the error paths pass when nothing is cached. In that case the user sees a server error
        // and the tabs are never built.
        try {
            JSONObject bodyJson = new JSONObject(responseBody);

            JSONObject dataJsonObject = bodyJson.getJSONObject("data");

            // sex is stored as text. An empty value becomes 0, so later checks treat the user as
            // neither 2 nor non-zero.
            String sexText = dataJsonObject.getString("sex");

            int sex = 0;
            if (!TextUtils.isEmpty(sexText)) {

                sex = Integer.parseInt(sexText);
            }

            app.setSex(sex);

            String memberIdText = dataJsonObject.getString("id");

            // Everything after this point, including building the tabs, happens only when the
            // reply carries a non-empty member id.
            if (!TextUtils.isEmpty(memberIdText)) {
                Log.d(tag, "获取用户ID json:%s" + responseBody);
                app.setMemberId(Long.parseLong(memberIdText));
                // Only users with sex 2 get the device binding info. A missing "bindinfo" object
                // makes getJSONObject throw, and the catch below then clears the product code.
                if (app.getSex() == 2) {

                    try {
                        JSONObject bindInfo = dataJsonObject.getJSONObject("bindinfo");
                        if (bindInfo != null) {
                            if (!TextUtils.isEmpty(bindInfo.getString("product_code"))) {
                                app.setProductCode(bindInfo.getString("product_code"));
                            }
                            // product_id is saved to preferences, not to app, so it is still
                            // available on the next launch.
                            if (!TextUtils.isEmpty(bindInfo.getString("product_id"))) {
                                PrefsUtil.putString(getApplicationContext(), IntentKeys.PRODUCT_ID_KEY, bindInfo.getString("product_id"));
                            }
                        }
                    } catch (Exception e) {
                        app.setProductCode("");
                    }
                }

                // A missing nimaccount key throws here and skips the tabs, because the outer catch
                // handles it.
                String nimaccount = dataJsonObject.getString("nimaccount");

                if (!TextUtils.isEmpty(nimaccount)) {

                    LogUtil2.debug("", "nimaccount:" + nimaccount);
                    try {
                        // nimaccount arrives encoded; ParamEncoder.decode turns it into JSON
                        // holding accid, name and token. These go both to preferences and to
                        // ImAccountManager. A failure here is only logged, so tab setup still goes
                        // ahead.
                        String nimaccountJson = ParamEncoder.decode(nimaccount);

                        JSONObject nimAccountJson = new JSONObject(nimaccountJson);
                        PrefsUtil.putString(this, IntentKeys.NIM_ID_KEY, nimAccountJson.getString("accid"));
                        PrefsUtil.putString(this, IntentKeys.NIM_NAME_KEY, nimAccountJson.getString("name"));
                        PrefsUtil.putString(this, IntentKeys.NIM_TOKEN_KEY, nimAccountJson.getString("token"));

                        ImAccountManager.setAccount(nimAccountJson.getString("accid"));
                        ImAccountManager.setToken(nimAccountJson.getString("token"));
                    } catch (Exception e) {
                        Log.d("MainActivity", "nimaccountJson error: " + e.getMessage());
                    }
                }

                // A user with a known sex but no token is sent to bind a mobile number, type "2".
                // The tabs are still built behind that screen.
                if (app.getSex() != 0) {
                    //判断是否设置过手机号
                    if (app.getToken() == null || app.getToken().length() <= 0) {
                        Intent intent_bindmobile = new Intent(this, manBindMobileActivity.class);
                        intent_bindmobile.putExtra("type", "2");
                        startActivity(intent_bindmobile);
                    }
                }
                // Builds the tabs, creates AccountHelper and starts the version check.
                initMainTabs();
            }
        } catch (Exception e) {
            // The toast uses the generic server error text whatever the cause, and the real
            // message goes only to the log.
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
            Log.d("MainActivity", "MainActivity error: " + e.getMessage());
        }
    }

    private void bindPopPubView() {
        pop_pub_view = (TextView) findViewById(R.id.pop_pub_view);
    }

    /**
     * The "china" language setting gives two titled pages (TalikeFragment, ParentFragment). Any
     * other setting gives only ParentFragment with null titles, and the tab bar is left unwired.
     */
    private void initTabs() {

        // Reads the "islanguse" preference. An unset value is "", which takes the single-page
        // branch.
        languageType = PrefsUtil.getString(getApplicationContext(), "islanguse", "");

        if (languageType.equals("china")) {
            tabTitles = new String[]{getApplicationContext().getResources().getString(R.string.main_top_bar_one), getApplicationContext().getResources().getString(R.string.main_top_bar_two)};
        }
        if (languageType.equals("china")) {

            TalikeFragment talikTalikeFragment = new TalikeFragment();
            fragmentList.add(talikTalikeFragment);
            parentFragment = new ParentFragment();
            fragmentList.add(parentFragment);
        } else {
            parentFragment = new ParentFragment();
            fragmentList.add(parentFragment);
        }

        // Views are looked up after the fragment list is complete, because the adapter built next
        // takes the list as it stands.
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList, this, tabTitles);

        viewPager.setAdapter(tabPagerAdapter);
        // Only the two-page layout gets tabs. The listener sets the pager page itself from the tab
        // position.
        if (languageType.equals("china")) {
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.getTabAt(0).select();
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    // Page 1 is ParentFragment. For a signed-in user with sex 2, choosing it
                    // either starts Bluetooth (when a product code exists) or asks for the device
                    // code first.
                    if (tab.getPosition() == 1) {
                        if (app.getToken() != null && app.getToken().length() > 0 && app.getSex() == 2) {
                            if (app.getProductCode() != null && app.getProductCode().length() > 0) {
                                // No BLE service yet: request 6 checks permission 5 and creates
                                // BleConnectionManager directly if it is already granted.
                                // onDestroy clears the service, so after a restart this runs
                                // again.
                                if (app.getBluetoothService() == null) {
                                    onPermissionResult(6);
                                }
                            } else {
                                // No product code: the equipment-code screen opens and gets the
                                // user's mobile number. The pager still moves to page 1 below.
                                Intent intent_equipmentcode = new Intent(getApplicationContext(), EquipmentCodeSetActivity.class);
                                intent_equipmentcode.putExtra("mobile", app.getMobile());
                                startActivity(intent_equipmentcode);
                            }
                        }
                        // This runs for every user; the checks above only add side effects before
                        // the page switch.
                        viewPager.setCurrentItem(1);
                    } else {
                        viewPager.setCurrentItem(0);
                    }
                    LogUtil2.log("mTabLayout onTabSelected");
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    LogUtil2.log("mTabLayout onTabUnselected");
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    LogUtil2.log("mTabLayout onTabReselected");
                }
            });
        }
    }

    /**
     * Prepares cloud recognition: the recognizer, the grammar text from assets and the local
     * component helper. onCreate then replaces mSharedPreferences and mToast, so the values set
     * here last only briefly.
     */
    private void initSpeech() {

        engineType = SpeechConstant.TYPE_CLOUD;
        mSharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mRecognizer = SpeechRecognizer.createRecognizer(this, mInitListener);
        // ABNF grammar text kept in mContent for a grammar build. A successful build is reported
        // to grammarListener.
        mContent = AssetTextLoader.readAsset(this, "grammar_sample.abnf", "utf-8");
        localSpeechHelper = new LocalSpeechHelper(this);
    }

    private Vibrator vibrator;
    /**
     * Vibration step that grows by 10 on each recognized result, up to a cap of 100.
     */
    private int VIBRATORLENTH = 0;

    /**
     * Only the cloud engine counts as a match. It gives haptic feedback and a toast, while any
     * other engine type shows the "not OK" toast.
     */
    private void parseResult(RecognizerResult results, boolean isLast) {

        if (results != null) {
            if (SpeechConstant.TYPE_CLOUD.equalsIgnoreCase(engineType)) {

                Log.d(tag, "recognizer result 震动: " + VIBRATORLENTH);

                String text = RecognizerResultParser.parseGrammarResult(results.getResultString()) + "/r/n" + "震动：" + VIBRATORLENTH;
                vibrate();

                showToast("匹配OK");
            } else {
                showToast("匹配不OK");
            }
        } else {
            Log.d(tag, "recognizer result : null");
        }
    }

    private void vibrate() {
        // The step rises by 10 per call and stops at 100. For example, the third call gives 30,
        // and every call from the tenth on gives 100.
        VIBRATORLENTH = Math.min(VIBRATORLENTH + 10, 100);

        vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        long timer = 100;

        // Alternating off/on durations in milliseconds, with repeat -1 meaning no repeat. With a
        // step of 30 the pattern is {70, 130, 70, 130}. As the step rises, the pauses get shorter
        // and the buzzes longer.
        long[] pattern = {100 - VIBRATORLENTH, timer + VIBRATORLENTH, 100 - VIBRATORLENTH, timer + VIBRATORLENTH};
        vibrator.vibrate(pattern, -1);
        // A second vibrate call for 2000 ms follows the pattern request straight away.
        vibrator.vibrate(2000);
    }

    private void loadConfig() {

        getgeturls();
    }

    /**
     * POSTs to the fixed get-urls endpoint and reads data.api_url, appimg_url and www_url. Whether
     * the call succeeds or fails, it goes on to a member-id request and binds the popup anchor.
     */
    private void getgeturls() {

        String url = NetConfig.GET_URLS_URL;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            LogUtil2.info("MainActivity", "geturls response: " + response);

                            JSONObject myObject = new JSONObject(response);
                            // The three getString calls must all succeed before the reply is
                            // cached, so the cache only ever holds a reply that yielded all three
                            // addresses.
                            myObject = myObject.getJSONObject("data");

                            apiUrl = myObject.getString("api_url");
                            appImgUrl = myObject.getString("appimg_url");
                            wwwUrl = myObject.getString("www_url");
                            PrefsUtil.putString(getApplicationContext(), NetConfig.GET_URLS_URL, response);

                            // When a mobile number is known, the user is looked up by mobile;
                            // otherwise by device id.
                            if (app.getMobile() != null && app.getMobile().length() > 0) {
                                getMemberIdByMobile();
                            } else {
                                getMemberId();
                            }
                            // The anchor is bound synchronously, while the member request just
                            // queued has not replied yet, so the view exists before checkNewApk
                            // can show the popup.
                            bindPopPubView();
                        } catch (Exception e) {

                            LogUtil2.info("MainActivity", "geturls error: " + e.getMessage());
                            // a reply that does not parse counts as none: the last cached one is used
                            String cached = PrefsUtil.getString(getApplicationContext(), NetConfig.GET_URLS_URL, "");
                            // This re-entry runs at most once. If the cached text also fails, the
                            // nested call finds that cached equals its own input and stops. An
                            // empty cache fails parsing the same way and stops.
                            if (!cached.equals(response)) {
                                onResponse(cached);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String strProblem = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                // Server-error messages are not toasted; other Volley error texts are shown.
                if (strProblem != null && strProblem.length() > 0 && !strProblem.equals(getApplicationContext().getResources().getString(R.string.server_error)))
                    ToastUtil.show(strProblem, getApplicationContext());

                // fall back to the last cached response
                String responseData = PrefsUtil.getString(getApplicationContext(), NetConfig.GET_URLS_URL, "");
                // If the cache is empty or unparseable, the three addresses keep their previous
                // values, and the member request below is still sent.
                try {
                    JSONObject myObject = new JSONObject(responseData);
                    myObject = myObject.getJSONObject("data");

                    apiUrl = myObject.getString("api_url");
                    appImgUrl = myObject.getString("appimg_url");
                    wwwUrl = myObject.getString("www_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The same routing as on success, so a network failure never stops the startup
                // chain here.
                if (app.getMobile() != null && app.getMobile().length() > 0) {
                    getMemberIdByMobile();
                } else {
                    getMemberId();
                }
                bindPopPubView();
            }
        }) {
            // Every request in this class sends the same headers from RequestHeaders.buildHeaders.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header_param = RequestHeaders.buildHeaders(getApplicationContext());
                return header_param;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * Identifies the user by mobile number. The reply is cached under the GET_MEMBER_ID_PATH key,
     * the same key getMemberId uses, so either path can fall back to the other's last reply.
     */
    private void getMemberIdByMobile() {

        String url = apiUrl + NetConfig.GET_MEMBER_ID_BY_MOBILE_PATH;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Cached before parsing, so a reply that fails getMemberInfo is still
                        // stored and will be parsed again on the next fallback.
                        PrefsUtil.putString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, response);
                        LogUtil2.info("MainActivity", "getMemberId responseBody:" + response);
                        getMemberInfo(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String strProblem = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (strProblem != null && strProblem.length() > 0 && !strProblem.equals(getApplicationContext().getResources().getString(R.string.server_error)))
                    ToastUtil.show(strProblem, getApplicationContext());

                // Offline fallback to the last member reply. With nothing cached, "" goes to
                // getMemberInfo, which shows a server-error toast.
                String responseData = PrefsUtil.getString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, "");
                getMemberInfo(responseData);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header_param = RequestHeaders.buildHeaders(getApplicationContext());
                return header_param;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The mobile number is sent as "uuid", and "flag" is
                // ParamEncoder.encode("uuid=<mobile>") with newlines removed, so the server
                // receives the value together with its encoded form.
                params.put("uuid", app.getMobile());
                String flag_source = "uuid=" + app.getMobile();
                String flag = ParamEncoder.encode(flag_source).replace("\n", "");
                try {
                    params.put("flag", flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        mQueue.add(stringRequest);
    }

    /**
     * Identifies the user by a device id, which is computed once and cached under DEVICE_ID_KEY.
     * Replies and the offline fallback go through the same cache key as getMemberIdByMobile.
     */
    private void getMemberId() {

        String url = apiUrl + NetConfig.GET_MEMBER_ID_PATH;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        PrefsUtil.putString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, response);
                        LogUtil2.info("MainActivity", "getMemberId responseBody:" + response);
                        getMemberInfo(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String strProblem = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (strProblem != null && strProblem.length() > 0 && !strProblem.equals(getApplicationContext().getResources().getString(R.string.server_error)))
                    ToastUtil.show(strProblem, getApplicationContext());

                String responseData = PrefsUtil.getString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, "");
                getMemberInfo(responseData);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header_param = RequestHeaders.buildHeaders(getApplicationContext());
                return header_param;
            }

            @Override
            protected Map<String, String> getParams() {

                // Volley calls getParams when it builds the request body, so on a first launch the
                // hardware lookups below run at that point.
                String DEVICE_ID = PrefsUtil.getString(getApplicationContext(), IntentKeys.DEVICE_ID_KEY, "");

                // no cached id: try IMEI, then Wi-Fi MAC, then Bluetooth address, then ANDROID_ID
                if (DEVICE_ID == null || DEVICE_ID.length() <= 0) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    DEVICE_ID = telephonyManager.getDeviceId();

                    // Checks the IMEI result against null, empty and the literal compared here,
                    // and if any matches, moves on to the Wi-Fi MAC.
                    if (DEVICE_ID == null || DEVICE_ID.length() <= 0 || DEVICE_ID.equals("000000000000000")) {

                        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                        String mac_adress = wm.getConnectionInfo().getMacAddress();
                        if (mac_adress != null && mac_adress.length() > 0) {
                            // The MAC-based id is Build.SERIAL followed by the MAC. For example,
                            // serial "S1" and MAC "aa:bb" give "S1aa:bb".
                            DEVICE_ID = Build.SERIAL + mac_adress;
                        } else {
                            mac_adress = BluetoothAdapter.getDefaultAdapter().getAddress();

                            if (mac_adress != null && mac_adress.length() > 0) {
                                DEVICE_ID = Build.SERIAL + mac_adress;
                            } else {
                                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                // When ANDROID_ID equals the literal compared here, the
                                // per-installation UUID from getInstallationId is used instead.
                                if (android_id.equals("9774d56d682e549c")) {
                                    android_id = getInstallationId(android_id);
                                }
                                DEVICE_ID = android_id;
                            }
                        }
                    }

                    LogUtil2.info("getMemberId", "DEVICE_ID:" + DEVICE_ID);

                    // Saved even when it came from the installation file, so later launches skip
                    // all of these lookups.
                    PrefsUtil.putString(getApplicationContext(), IntentKeys.DEVICE_ID_KEY, DEVICE_ID);
                }
                Map<String, String> params = new HashMap<>();
                // Same signing scheme as the mobile path: an id "abc" gives a flag_source of
                // "uuid=abc", which is then encoded and stripped of newlines.
                String flag_source = "uuid=" + DEVICE_ID;
                String flag = ParamEncoder.encode(flag_source).replace("\n", "");

                LogUtil2.info("getMemberId", "flag:" + flag);

                params.put("uuid", DEVICE_ID);
                try {
                    params.put("flag", flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        mQueue.add(stringRequest);
    }

    /**
     * Called from getMemberInfo only after a member id has been accepted. Tabs come first, then
     * the account helper, then the version check whose popup may cover the tabs.
     */
    private void initMainTabs() {

        initTabs();
        new AccountHelper(this);
        checkNewApk();
    }

    /**
     * Asks the server for the latest release (app_type 0, debug_type 0) and opens the update popup
     * when its version code is newer. Errors are only toasted, with no fallback.
     */
    private void checkNewApk() {

        String url = NetConfig.GET_VERSION_URL;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        LogUtil2.info("MainActivity", "getnewapk responseBody:" + response);

                        try {

                            JSONObject resultJSON = new JSONObject(response);
                            // The release record sits at data.result; a missing level throws and
                            // skips the popup.
                            resultJSON = resultJSON.getJSONObject("data");
                            resultJSON = resultJSON.getJSONObject("result");


                            int nnlen = resultJSON.getInt("version_code");
                            // A strict comparison with the installed versionCode: server 12
                            // against installed 11 opens the popup, while 11 against 11 does
                            // nothing.
                            if (nnlen > ActivityUtil.getVersionCode(getApplicationContext())) {
                                int fourceupdate = resultJSON.getInt("fourceupdate");

                                // Only 1 (forced) and 0 (optional) open the popup; any other
                                // fourceupdate value shows nothing.
                                if (fourceupdate == 1) {
                                    OpenDownloadPop(resultJSON, fourceupdate);

                                } else if (fourceupdate == 0) {
                                    OpenDownloadPop(resultJSON, fourceupdate);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String strProblem = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (strProblem != null && strProblem.length() > 0 && !strProblem.equals(getApplicationContext().getResources().getString(R.string.server_error)))
                    ToastUtil.show(strProblem, getApplicationContext());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header_param = RequestHeaders.buildHeaders(getApplicationContext());
                return header_param;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_type", "0");
                params.put("debug_type", "0");
                return params;
            }
        };

        mQueue.add(stringRequest);
    }


    private SpeechRecognizer mRecognizer;
    private String engineType;

    LocalSpeechHelper localSpeechHelper;
    private Toast mToast;


    /**
     * Listening starts only after a grammar has been built. mGrammarReady is set in
     * grammarListener, which then calls this method itself.
     */
    public void startRecognition() {

        if (mGrammarReady == true) {
            if (!setRecognizerParams()) {
                showToast("请先构建语法。");
                return;
            }

            // The result code is kept in the ret field. Code 21001 makes LocalSpeechHelper install
            // its component, and any other failure is toasted.
            ret = mRecognizer.startListening(mRecognizerListener);
            if (ret != ErrorCode.SUCCESS) {

                if (ret == 21001) {
                    localSpeechHelper.installComponent();
                } else
                    showToast("识别失败,错误码: " + ret);
            }
        }
    }

    /**
     * ResultCallback implementation; the list it receives is ignored in this class.
     */
    @Override
    public void onResult(List<String> caller_location_data) {

    }

    /**
     * Configures the recognizer for the current engine. It returns false only on the cloud engine
     * with no stored grammar id, and startRecognition then stops with a toast.
     */
    public boolean setRecognizerParams() {
        boolean result = true;

        // 设置识别引擎
        mRecognizer.setParameter(SpeechConstant.ENGINE_TYPE, engineType);
        // 设置返回结果为json格式
        mRecognizer.setParameter(SpeechConstant.RESULT_TYPE, "json");

        if (SpeechConstant.TYPE_CLOUD.equalsIgnoreCase(engineType)) {

            // Read from whatever mSharedPreferences holds at call time. After onCreate that is the
            // "com.iflytek.setting" file, the same one grammarListener writes to.
            String grammarId = mSharedPreferences.getString(KEY_GRAMMAR_ABNF_ID, null);

            if (TextUtils.isEmpty(grammarId)) {

                result = false;
            } else {

                mRecognizer.setParameter(SpeechConstant.CLOUD_GRAMMAR, grammarId);
            }
        } else {
            // 设置语法名称
            mRecognizer.setParameter(SpeechConstant.LOCAL_GRAMMAR, "call");
            // 设置识别门限值
            mRecognizer.setParameter(SpeechConstant.ASR_THRESHOLD, "30");
        }

        // 设置音频保存路径
        mRecognizer.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        // Audio is recorded to msc/asr.wav on external storage, so that location needs to be
        // writable.
        mRecognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/msc/asr.wav");

        return result;
    }

    /**
     * Receives both direct calls and PermissionUtil's result callback. Request code 6 means
     * "check, then start BLE", and 5 means "permission 5 was granted, start BLE".
     */
    @Override
    public void onPermissionResult(int position) {
        // 權限相關

        switch (position) {

            case 5:
                new BleConnectionManager(this);
                break;
            case 6:
                if (PermissionUtil.checkPermission(this, 5) != PackageManager.PERMISSION_GRANTED)
                    PermissionUtil.requestPermission(this, 5);
                else
                    new BleConnectionManager(this);
                break;
        }
    }

    /**
     * Percent written by the download thread and read by updateHandler on the main thread.
     */
    private int pro = 0; // 当前进度
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int FAILE_NETWORK = 3;
    /**
     * Set by fillUpdateInfo; both the UpdateService path and downloadApk read it.
     */
    private String download_url = "";

    //更新进度条
    private Handler updateHandler = new Handler() {

        // Runs on the thread whose looper the handler was created with, the activity's main
        // thread, so it can touch the popup views that the download thread must not.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    // The progress bar and the text show the same pro value, for example 50 and
                    // "50%".
                    upgrade_progress.setProgress(pro);
                    upgrade_progress_int.setText(pro + "%");
                    break;
                case DOWNLOAD_FINISH:
                    if (upgrade_popu != null)
                        upgrade_popu.dismiss();
                    // The installer starts only after the popup is closed; installApk then ends
                    // the process.
                    installApk();
                    break;
                case FAILE_NETWORK:

                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
                    // After a failed download the forced-update button is shown again so the user
                    // can retry.
                    pop_new_apk_bottom_fource_update.setVisibility(View.VISIBLE);

                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Directory path at first, then replaced by the full APK path inside downloadApk. installApk
     * reads the final value.
     */
    private String apkPath;

    /**
     * Streams download_url to <root>/<app_name>/update.apk on a new thread in 1 KB chunks, posting
     * progress after each read and a finish message at the end. Any exception posts FAILE_NETWORK.
     */
    public void downloadApk() {
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(download_url);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Total size in bytes from the response headers, used as the denominator of
                    // the progress percentage.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    // mkdir creates only the last directory level, so the root path from
                    // BitmapFileUtil must already exist.
                    apkPath = BitmapFileUtil.getRootPath() + "/" + getApplicationContext().getResources().getString(R.string.app_name) + "/";
                    File file = new File(apkPath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    String apkFile = apkPath + "update.apk";
                    // The full file path is kept so installApk can find the file after the thread
                    // ends.
                    apkPath = apkFile;
                    File apkFiles = new File(apkFile);
                    FileOutputStream fos = new FileOutputStream(apkFiles);
                    int count = 0;
                    byte buf[] = new byte[1024];
                    do {
                        int numread = is.read(buf);
                        count += numread;
                        // Progress is computed before the end-of-stream check. With length 2048,
                        // reads of 1024 give 50 and then 100.
                        pro = (int) (((float) count / length) * 100);
                        // 更新进度
                        updateHandler.sendEmptyMessage(DOWNLOAD);
                        // A non-positive read means end of stream, and the finish message is
                        // posted before the stream is closed.
                        if (numread <= 0) {
                            // 下载完成通知安装
                            updateHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (true);
                    fos.close();
                    is.close();
                } catch (Exception e) {

                    updateHandler.sendEmptyMessage(FAILE_NETWORK);

                    e.printStackTrace();
                    LogUtil2.error("eeeeeeeeeee", e.getMessage());

                }

            }
        }.start();
    }

    /**
     * Opens the system installer for the downloaded APK through a content URI and then ends this
     * process. If the file is missing, it returns without doing anything.
     */
    public void installApk() {

        File apkfile = new File(apkPath);

        // This covers a finish message arriving when no APK was written.
        if (!apkfile.exists()) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);

        // NEW_TASK is required because the intent starts from the application context; the read
        // grant lets the installer open the content URI.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FileProvider resolves the URI through a provider registered under the authority
        // <package>.fileprovider; getUriForFile fails if no such provider covers the file's
        // location.
        i.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", apkfile), "application/vnd.android.package-archive");

        getApplicationContext().startActivity(i);

        finish();

        // The process exits right after the installer intent is sent, so no code after this point
        // runs.
        System.exit(0);
    }

    /**
     * Opens BannerActivity on a fixed page address with the distribution channel appended, and
     * asks it to show its language option.
     */
    public void logoClick(View view) {

        String channel = ActivityUtil.getChannel(getApplicationContext());

        Intent goWebView = new Intent(getApplicationContext(), BannerActivity.class);
        goWebView.putExtra("isshowlanguage", true);
        goWebView.putExtra("imageurl", "https://m.vendor.example/mob/infos/" + channel);
        startActivity(goWebView);
    }

    /**
     * Startup order matters. The static instance and layout come first, the request queue must
     * exist before loadConfig, and the speech setup runs before mSharedPreferences and mToast are
     * replaced with the settings used from then on.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        LogUtil2.debug("mainactivity:", "mainactivity oncreat");
        instance = this;

        setContentView(R.layout.activity_main);

        mQueue = Volley.newRequestQueue(this);

        // Reads instance, assigned a few lines above, so this works only after that assignment.
        app = ((xingqubangApp) MainActivity.instance.getApplicationContext());

        ShareSDK.initSDK(this);

        initSpeech();

        // 合成
        mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);
        mCloudVoicersEntries = getResources().getStringArray(R.array.voicer_cloud_entries);
        mCloudVoicersValue = getResources().getStringArray(R.array.voicer_cloud_values);

        // Replaces the preferences file opened in initSpeech. The grammar id is read and written
        // here from now on.
        mSharedPreferences = getSharedPreferences("com.iflytek.setting", MODE_PRIVATE);
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // Starts the network chain last, after all fields its callbacks use have been set.
        loadConfig();
    }


    /**
     * Releases the Bluetooth LE service when one is bound and clears the reference in app, so a
     * later tab selection starts a new connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭蓝牙任务
        if (app.getBluetoothService() != null) {
            BleConnectionManager.unbindBleService();
            app.setBluetoothService((BluetoothLeService) null);
        }
        LogUtil2.debug("mainactivity", "app destory");
    }

    // 用户返回键退出
    private long lastBackPressTime = 0L;

    /**
     * Double-press exit: the first back press shows a hint and records the time, and a second one
     * within 2000 ms sends the task to the background instead of finishing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // Every press more than 2 s after the last recorded one restarts the window. For
            // example, presses at 0 s and 1.5 s go to the background, while presses at 0 s and 3 s
            // show the hint twice.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.click_more_exit), getApplicationContext());
                lastBackPressTime = System.currentTimeMillis();
            } else {

                moveTaskToBack(false);
            }

            // Back is always consumed here, so super never handles it and the activity is not
            // finished by back.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forwards the system result to PermissionUtil, which calls back onPermissionResult on this
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * super is not called, so the activity's and fragments' view state is not written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // nothing is saved
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Last startListening result, kept in a field that startRecognition writes.
     */
    int ret = 0;

    /**
     * Reports recognizer engine startup; a non-success code is shown as a toast.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(tag, "SpeechRecognizer init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                showToast("初始化失败,错误码：" + code);
            }
        }
    };

    // 语音识别监听器
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        // Every stage of recognition shows a toast, and because showToast reuses one Toast, each
        // message replaces the last.
        @Override
        public void onBeginOfSpeech() {
            showToast("开始说话");
        }

        @Override
        public void onError(SpeechError error) {
            showToast("onError Code：" + error.getErrorCode());
        }

        @Override
        public void onEndOfSpeech() {
            showToast("结束说话");
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {

            parseResult(results, isLast);
        }

        // Reports the volume level on each callback and logs the size of the audio chunk.
        @Override
        public void onVolumeChanged(int volume, byte[] data) {

            showToast("当前正在说话，音量大小：" + volume);
            Log.d(tag, "返回音频数据：" + data.length);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

    };

    /**
     * Reports synthesizer startup, in the same way as the recognizer's listener.
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(tag, "InitListener init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                showToast("初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * 语音合成监听。
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {

        @Override
        public void onSpeakBegin() {

            showToast("开始播放");
        }

        @Override
        public void onSpeakPaused() {
            showToast("暂停播放");
        }

        @Override
        public void onSpeakResumed() {
            showToast("继续播放");
        }

        // Buffering and playback progress share two fields, so each toast shows both percentages
        // through the tts_toast_format string.
        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            // 合成进度
            mPercentForBuffering = percent;
            showToast(String.format(getString(R.string.tts_toast_format), mPercentForBuffering, mPercentForPlaying));
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
            mPercentForPlaying = percent;
            showToast(String.format(getString(R.string.tts_toast_format), mPercentForBuffering, mPercentForPlaying));
        }

        @Override
        public void onCompleted(SpeechError error) {
            if (error == null) {
                showToast("播放完成");
            } else if (error != null) {
                showToast(error.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    private String mEngineType = "local";
    /**
     * Progress percentages kept between the two synthesizer callbacks; both start at 0.
     */
    private int mPercentForBuffering = 0;
    private int mPercentForPlaying = 0;
    private String mVoicerCloud = "xiaoyan";

    /**
     * Callbacks may arrive on other threads, so the toast is updated on the UI thread. The single
     * mToast is reused so that rapid messages replace one another instead of piling up.
     */
    private void showToast(final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mToast.setText(msg);
                mToast.show();
            }
        });
    }

    /**
     * 语法构建回调。
     */
    private GrammarListener grammarListener = new GrammarListener() {
        @Override
        public void onBuildFinish(String grammarId, SpeechError error) {

            // On a successful build the id is stored, the ready flag is set and listening starts
            // at once. A failed build only shows its error code.
            if (error == null) {

                String grammarId_ = new String(grammarId);
                SharedPreferences.Editor editor = mSharedPreferences.edit();

                // An empty id is not written, so an earlier stored id stays in place.
                // setRecognizerParams can still use that earlier id.
                if (!TextUtils.isEmpty(grammarId)) {
                    editor.putString(KEY_GRAMMAR_ABNF_ID, grammarId_);
                }

                editor.commit();

                showToast("语法构建成功：" + grammarId);

                mGrammarReady = true;

                startRecognition();
            } else {
                showToast("语法构建失败,错误码：" + error.getErrorCode());
            }
        }
    };

    /**
     * Preferences key under which the cloud grammar id is stored and read back.
     */
    private static String KEY_GRAMMAR_ABNF_ID = "grammar_abnf_id";
    /**
     * ABNF grammar text loaded from assets in initSpeech.
     */
    private String mContent;
    /**
     * Starts false, so startRecognition does nothing until grammarListener reports a successful
     * build.
     */
    boolean mGrammarReady = false;
}
