/*
 * Drives SMS-verified mobile binding. getCheckCode asks the server to text a code and starts a
 * one-second countdown on the code button. Typing the code runs bindPassword, and its success
 * leads to bindMobile. A successful bind either finishes locally in onBindSuccess or calls
 * fetchMemberInfo, which loads sex, member id, bound product and chat account into the application
 * object and preferences before reloading MainActivity's fragments. All requests share one Volley
 * queue and RequestHeaders headers, and the mobile field carries the verified number from
 * bindPassword into bindMobile.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zallatec.xqb.MyView.BoldBtnTopbar;
import com.zallatec.xqb.R;
import com.zallatec.xqb.callback.ResultCallback;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.nim.common.account.ImAccountManager;
import com.zallatec.xqb.request.SexUpdater;
import com.zallatec.xqb.util.AccountHelper;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.NetworkUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.xingqubangApp;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for binding a mobile number with an SMS code. Once four characters are typed into the code
 * field, the code is checked. If the check passes, bindMobile("1") runs. If the server
 * answers errcode 4013, a popup asks the user to confirm, and confirming resends the bind with
 * bindMobile("0").
 */
public class BindEquipmentActivity extends Activity implements  TextWatcher,ResultCallback {
    /**
     * Number the requests send. bindPassword and getCheckCode set it from the input; bindMobile's
     * params and the EquipmentCodeSetActivity intent read it.
     */
    private String mobile;
    /**
     * Shown by onTextChanged and by the popup's confirm button before a request; the check, bind
     * and member-info replies hide it again, on success and on failure.
     */
    private AVLoadingIndicatorView loadingView;

    /**
     * Built in the constructor, so it is tied to the looper of the thread that constructs the
     * activity.
     */
    Handler countdownHandler;

    private RequestQueue requestQueue;

    private GoogleApiClient googleApiClient;

    /**
     * Static reference set in onCreate, so it always points at the most recently created screen.
     */
    public static BindEquipmentActivity instance;

    EditText mobileInput;
    EditText checkCodeInput;
    Button getCodeButton;
    /**
     * Anchor below which showBindPopup drops the confirmation popup.
     */
    private TextView anchorView;
    /**
     * Created anew by each showBindPopup call; the popup's button listeners read this field only
     * when clicked.
     */
    private PopupWindow popupWindow;
    private TextView dialogTitle;
    private TextView dialogContext;
    private Button bindButton;
    BoldBtnTopbar topBar;
    boolean isSmsSent = false;
    /**
     * Seconds left on the code button; CountdownTask counts it down and puts it back to 60 once it
     * drops below zero.
     */
    private int countdownSeconds = 60;
    /**
     * Replaced by getCheckCode on every code request, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    Timer countdownTimer;
    TimerTask countdownTask;

    xingqubangApp app;

    /**
     * Prepares the handler, a timer and a first task; in this class nothing is scheduled until
     * getCheckCode swaps both for new ones.
     */
    public BindEquipmentActivity() {

        countdownHandler = new Handler() {


            public void handleMessage(Message msg) {

                // Only message code 1 updates the button. The post-decrement shows the current
                // value first, so from 60 the button reads "60" and the counter becomes 59, with
                // no "s" suffix unlike CountdownTask.
                if (msg.what == 1) {

                    if (countdownSeconds == 0) {

                    }

                    getCodeButton.setText(Integer.toString(countdownSeconds--));

                }
            }
        };

        countdownTimer = new Timer();
        countdownTask = new CountdownTask();
    }

    /**
     * Called once from onCreate after app is set, because app.getMobile() prefills the mobile
     * field. It also creates the Volley queue that every request method uses, so no request can go
     * out before it runs.
     */
    private void initViews() {

        requestQueue = Volley.newRequestQueue(this);

        Intent intent = getIntent();

        topBar = (BoldBtnTopbar) findViewById(R.id.topBar);
        // The button is hidden here, so its listener only matters if the button is made visible.
        // SexUpdater reports back through onResult because this activity is passed as its
        // callback.
        topBar.rightButton.setVisibility(View.GONE);
        topBar.rightButton.setText("男生点我");

        topBar.rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SexUpdater sexUpdater = new SexUpdater(BindEquipmentActivity.this, BindEquipmentActivity.this);

                sexUpdater.setSex(1);
            }
        });

        mobileInput = (EditText) findViewById(R.id.etMobile);
        // The mobile field is prefilled from getMobile(), which a successful bind later
        // overwrites with the entered text.
        mobileInput.setText(app.getMobile());
        checkCodeInput = (EditText) findViewById(R.id.etCheckcode);
        // Registering the activity as watcher is what makes typing the code start the check in
        // onTextChanged.
        checkCodeInput.addTextChangedListener(this);
        getCodeButton = (Button) findViewById(R.id.btnGetCode);

        TextView topTitle = (TextView) findViewById(R.id.tvTitle);
        topTitle.setText(getApplicationContext().getResources().getString(R.string.device_connection));

        ImageView backButton = (ImageView) findViewById(R.id.btnBack);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                finish();

                // The transition override comes right after finish so that it applies to this
                // activity's exit.
                playCloseAnimation();

            }
        });

        loadingView = (AVLoadingIndicatorView)findViewById(R.id.aviWoHeTaMM);

        anchorView = (TextView) findViewById(R.id.pop_pub_view);
    }

    /**
     * Fills the freshly inflated confirmation layout and wires its two buttons. The listeners read
     * popupWindow at click time, which works because showBindPopup assigns it right after this
     * call.
     */
    private void initPopupViews(View popView){

        dialogTitle =  (TextView)popView.findViewById(R.id.tvTitle);
        dialogContext =  (TextView)popView.findViewById(R.id.tvContext);

        dialogTitle.setText(getApplicationContext().getResources().getString(R.string.gender_last_male));
        dialogContext.setText(getApplicationContext().getResources().getString(R.string.emptied_after_confirming_gender));

        bindButton = (Button)popView.findViewById(R.id.btnBind);

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming resends the bind with checkexists "0". The spinner is shown again
                // because the 4013 branch hid it before opening the popup.
                loadingView.show();
                loadingView.setVisibility(View.VISIBLE);
                bindMobile("0");

                popupWindow.dismiss();
            }
        });

        ImageButton closeButton = (ImageButton) popView.findViewById(R.id.btnCloseDialog);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Closing only dismisses: no bind is sent, and the typed code stays in the field.
                popupWindow.dismiss();

            }
        });

    }

    /**
     * Posts the bind for the mobile field. checkExists is "1" on the first attempt from
     * bindPassword and "0" after the user confirms the popup. The reply's result.errcode picks the
     * path: 1 binds, 4013 asks for confirmation, and any other value or a parse failure shows the
     * binding error toast.
     */
    private void bindMobile(final String checkExists) {

        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.SHE_BIND_MOBILE_PATH, new Response.Listener<String>() {

            @Override

            public void onResponse(String response) {


                try {
                    JSONObject jsonObjectS = new JSONObject(response);

                    JSONObject errcodeJson = jsonObjectS.getJSONObject("result");

                    int errorCode = errcodeJson.getInt("errcode");

                    if(errorCode==1) {

                        JSONObject dataJson = jsonObjectS.getJSONObject("data");

                        JSONObject resultJson = dataJson.getJSONObject("result");

                        // A missing token or member_id throws into the catch below. That catch
                        // shows the binding error even though errcode was 1.
                        String token = resultJson.getString("token");

                        long memberId = resultJson.getLong("member_id");

                        // app.getMemberId() holds the member id; it is sent as member_id below and
                        // set from the "id" field in fetchMemberInfo. A different member id, or an
                        // already stored product code, goes through fetchMemberInfo; otherwise binding
                        // finishes here.
                        if(memberId != app.getMemberId() || app.getProductCode() != null) {
                            app.setMobile(mobileInput.getText().toString());
                            app.setToken(token);

                            // setMobile must come before this call, because fetchMemberInfo
                            // sends getMobile() as its uuid parameter.
                            fetchMemberInfo();
                        }
                        else {
                            // Same member with no stored product code: the user goes on to
                            // EquipmentCodeSetActivity with type 1 and the verified number. This
                            // screen stays open underneath.
                            Intent intent = new Intent(getApplicationContext(), EquipmentCodeSetActivity.class);
                            intent.putExtra("type",1);
                            intent.putExtra("mobile",mobile);
                            BindEquipmentActivity.this.startActivity(intent);

                            onBindSuccess(token);
                        }
                    } else if(errorCode==4013){
                        // Hidden before the popup appears; the popup's confirm button shows it
                        // again.
                        loadingView.hide();

                        showBindPopup();
                    } else{
                        loadingView.hide();
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error),BindEquipmentActivity.this);
                    }
                } catch (Exception e) {

                    loadingView.hide();

                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error),BindEquipmentActivity.this);

                    Log.d("BindEquipmentActivity", "shebindmobile error" + e.getMessage());

                }

            }

        }, new Response.ErrorListener() {

            @Override

            public void onErrorResponse(VolleyError error) {

                // The generic server error text is swapped for the binding error text. A null or
                // empty message shows no toast, and the spinner is hidden in every case.
                String msg = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());

                if (msg != null && msg.length() > 0) {

                    if(msg.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error), BindEquipmentActivity.this);
                    }
                    else {
                        ToastUtil.show(msg, getApplicationContext());
                    }
                }

                loadingView.hide();

            }
        }) {

            @Override

            public Map<String, String> getHeaders() {



                Map<String, String> headers = RequestHeaders.buildHeaders(getApplicationContext());

                return headers;

            }


            @Override

            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<String, String>();

                // Device id from preferences, sent as uuid; an unset key falls back to the default
                // passed here.
                String uuid = PrefsUtil.getString(getApplicationContext(), IntentKeys.DEVICE_ID_KEY, "");

                // built as a JSONObject so that quotes in the input are escaped
                JSONObject paramsJson = new JSONObject();
                try {
                    paramsJson.put("mobile", String.valueOf(mobile));
                    paramsJson.put("member_id", String.valueOf(app.getMemberId()));
                    paramsJson.put("checkexists", String.valueOf(checkExists));
                    paramsJson.put("uuid", String.valueOf(uuid));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The plain JSON is logged, then encoded by ParamEncoder and sent as the single
                // form field "params", so the body has no plain fields.
                String paramsStr = paramsJson.toString();

                LogUtil2.log("", "shebindmobile paramsStr:" + paramsStr);

                paramsStr = ParamEncoder.encode(paramsStr);

                LogUtil2.log("","shebindmobile paramsStr:"+paramsStr);

                map.put("params", paramsStr);

                return map;
            }


        };

        // Volley sends the request off the main thread and delivers both listeners back on it,
        // which is why they can touch views directly.
        requestQueue.add(request);
    }

    /**
     * Builds a new full-screen confirmation popup on each 4013 reply and shows it below
     * anchorView.
     */
    private void showBindPopup(){

        //获取WindowManager
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        View popView = LayoutInflater.from(this).inflate(R.layout.main_bind_mobile_dialog, null);

        initPopupViews(popView);

        // Width and height come from the default display, so the popup covers the whole screen.
        int w = wm.getDefaultDisplay().getWidth();

        int h = wm.getDefaultDisplay().getHeight();

        popupWindow = new PopupWindow(popView, w,h);

        popupWindow.setFocusable(true);

        popupWindow.setOutsideTouchable(true);

        // The background drawable, together with focusable and outside-touchable, lets a back
        // press or a touch outside dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        // The popup is exactly display-sized, so both offsets come out zero. On a 1080-pixel-wide
        // display, x = 1080/2 - 1080/2 = 0, and y works the same way.
        int x = wm.getDefaultDisplay().getWidth()/2 - popupWindow.getWidth()/2;

        int y = wm.getDefaultDisplay().getHeight()/2 - popupWindow.getHeight()/2;

        popupWindow.showAsDropDown(anchorView, x, y);
    }

    /**
     * Finishes a bind without a member-info request. It writes sex, mobile and token into the
     * application object, reloads MainActivity's fragments and sets result code 2 with the number.
     * It does not call finish, so the caller receives that result only when this screen later
     * closes.
     */
    private void onBindSuccess(String token) {

        loadingView.hide();

        // Sex 2 is set directly here. In fetchMemberInfo the sex comes from the
        // server's "sex" field, and only type 2 reads bindinfo.
        app.setSex(2);
        app.setMobile(mobileInput.getText().toString());
        app.setToken(token);

        // Goes through MainActivity's static instance and tab layout, so MainActivity must already
        // exist when a bind succeeds.
        MainActivity.instance.parentFragment.loadFragments(null);

        // The tab switch happens only when the stored language preference equals "china"; an unset
        // preference reads as empty and skips it.
        if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china")) {
            MainActivity.tabLayout.getTabAt(1).select();
        }

        Intent intent = new Intent();
        intent.putExtra("mobile", mobileInput.getText().toString());
        setResult(2, intent);
    }

    /**
     * Checks the typed SMS code before binding. It snapshots the code and the mobile input, posts
     * them, and on a data.code of "200" calls bindMobile("1"). Any other code shows the SMS error
     * toast, an unparsable reply shows the server error, and both hide the spinner.
     */
    private void bindPassword() {

        checkCodeInput = (EditText)findViewById(R.id.etCheckcode);

        // smsCode is captured as a final local, while mobile is a field that getParams reads again
        // when Volley builds the body.
        final String smsCode = checkCodeInput.getText().toString();

        mobile = mobileInput.getText().toString();

        StringRequest request= new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.CHECK_SMS_CODE_PATH, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    Log.d("MainActivity", "sms s:" + response);

                    JSONObject jsonObjectS = new JSONObject(response);

                    JSONObject dataJson = jsonObjectS.getJSONObject("data");

                    String statusCode = dataJson.getString("code");

                    // Compared as text; getString coerces a numeric 200 in the JSON to "200", so
                    // either form matches.
                    if(statusCode.equals("200")) {

                        bindMobile("1");
                    }else{
                        Toast.makeText(BindEquipmentActivity.this, getApplicationContext().getResources().getString(R.string.sms_code_error), Toast.LENGTH_LONG).show();
                        loadingView.hide();
                    }

                } catch (Exception e) {

                    Log.d("MainActivity", "bindPassword error：" + e.getMessage());

                    Toast.makeText(BindEquipmentActivity.this, getApplicationContext().getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();

                    loadingView.hide();
                }
            }
        }, new Response.ErrorListener() {

        @Override
            public void onErrorResponse(VolleyError error) {

            String msg = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());

            if (msg != null && msg.length() > 0) {

                if(msg.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), BindEquipmentActivity.this);
                }
                else {
                    ToastUtil.show(msg, getApplicationContext());
                }
            }

            loadingView.hide();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                    Map<String, String>  headers = RequestHeaders.buildHeaders(getApplicationContext());

                    return headers;

            }
            @Override
            protected Map<String, String> getParams() {

                    Map<String,String> map = new HashMap<String, String>();
                    map.put("mobile", mobile);
                    map.put("smscode",smsCode );

                    // The flag is ParamEncoder's encoding of the same pair written as a query
                    // string, with newlines removed so it stays one field value.
                    String flag = ParamEncoder.encode("mobile=" + mobile + "&smscode="+ smsCode).replace("\n","");

                    map.put("flag", flag);

                    return map;
            }

            };

        requestQueue.add(request);
    }

    /**
     * Asks the server to text a code to the entered number and restarts the button countdown. An
     * empty number or no network shows a toast and sends nothing. Otherwise the button text
     * changes at once, and the first countdown tick comes one second later.
     */
    public void getCheckCode(View view){

        if(TextUtils.isEmpty(mobileInput.getText())){

            ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_mobile), BindEquipmentActivity.this);

            return;
        }

        if(!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
            return;
        }

        mobile = mobileInput.getText().toString();

        getCodeButton.setText(getApplicationContext().getResources().getString(R.string.getting));

        // Any running timer is cancelled and replaced, so an earlier countdown cannot keep ticking
        // alongside the new one.
        if(countdownTimer!=null)
        {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        countdownTask.cancel();
        if(countdownTask!=null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        // A TimerTask can be scheduled only once, so each request gets a new task, which then
        // ticks every 1000 ms.
        countdownTask = new CountdownTask();
        countdownTimer.schedule(countdownTask, 1000, 1000);


        StringRequest request= new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.GET_SMS_CODE_PATH, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // A successful reply is only logged; the countdown runs whatever the server
                // answers.
                LogUtil2.log("client.post","responseBody sented msg result : "+ response + "----");

            }
        }, new Response.ErrorListener() {

            @Override

            public void onErrorResponse(VolleyError error) {

                // Failures only toast; the countdown started above keeps running.
                String msg = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());

                if (msg != null && msg.length() > 0) {

                    if(msg.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), BindEquipmentActivity.this);
                    }
                    else {
                        ToastUtil.show(msg, getApplicationContext());
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String>  headers = RequestHeaders.buildHeaders(getApplicationContext());

                return headers;

            }
            @Override
            protected Map<String, String> getParams() {

                Map<String,String> map = new HashMap<String, String>();
                map.put("mobile", mobile);

                // Unlike the other requests, the flag here is a fixed literal rather than an
                // encoding of the parameters.
                map.put("flag", "xxx");

                return map;
            }

        };

        requestQueue.add(request);

    }

    /**
     * Fires on the Timer thread and moves each tick to the UI thread, since views may change only
     * there. From 60 the ticks show "59s" down to "0s". The next tick takes the counter to -1,
     * cancels the timer, resets the counter to 60 and restores the get-code text, so about 61
     * seconds pass before the button reads normally again.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    countdownSeconds--;


                    getCodeButton.setText(countdownSeconds+"s");

                    if(countdownSeconds<0){
                        // Cancels the timer held in the field, which getCheckCode made the one
                        // running this task.
                        countdownTimer.cancel();
                        countdownSeconds = 60;

                        getCodeButton.setText(getApplicationContext().getResources().getString(R.string.get_code));
                    }
                }

            });
        }

    }

    /**
     * 取消按钮播放的动画效果
     */
    private void playCloseAnimation() {

        // An enter animation of 0 means none; only the exit animation plays.
        overridePendingTransition(0, R.anim.activity_close);
    }


    /**
     * Result of the SexUpdater started from the top-bar button. The list must hold at least one
     * entry, since get(0) is read unchecked. Only a first entry containing "ok" acts: it reloads
     * MainActivity's fragments, closes this screen and opens manBindMobileActivity with type "1"
     * as a string.
     */
    @Override
    public void onResult(List<String> result) {

        if(result.get(0).contains("ok")){

            MainActivity.instance.parentFragment.loadFragments(null);

            if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china")) {
                MainActivity.tabLayout.getTabAt(1).select();
            }

            finish();

            playCloseAnimation();

            Intent intent = new Intent(this, manBindMobileActivity.class);
            intent.putExtra("type", "1");
            BindEquipmentActivity.this.startActivity(intent);
        }

    }



    /**
     * Loads the member record for app.getMobile() and copies it into the application object and
     * preferences. The raw reply is stored first, under NetConfig.GET_MEMBER_ID_PATH as the key.
     * Fields are then set one after another, so a failure midway leaves the earlier ones written,
     * shows the server error toast and keeps this screen open.
     */
    private void fetchMemberInfo(){

        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.GET_MEMBER_ID_BY_MOBILE_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseBody) {

                // Hidden before any parsing, so the spinner is off whatever the reply holds.
                loadingView.hide();

                PrefsUtil.putString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, responseBody.toString());

                LogUtil2.log("MainActivity", "getMemberId responseBody:" + responseBody);

                try {
                    JSONObject jsonObjectS = new JSONObject(responseBody);

                    JSONObject dataJson = jsonObjectS.getJSONObject("data");

                    String gender = dataJson.getString("sex");

                    // An empty sex value gives sex 0. A non-numeric value throws, and the
                    // outer catch shows the server error toast while the screen stays open.
                    int gender_i = 0;

                    if(!TextUtils.isEmpty(gender)) {
                        gender_i = Integer.parseInt(gender);
                    }

                    app.setSex(gender_i);

                    String memberIdStr = dataJson.getString("id");

                    // An empty id stops here: nothing more is stored, and the screen stays open
                    // with no message.
                    if (!TextUtils.isEmpty(memberIdStr)) {

                        LogUtil2.log("","获取用户ID json:%s" + responseBody);
                        app.setMemberId(Long.parseLong(memberIdStr));

                        if(app.getSex()==2) {
                            try {
                                // getJSONObject throws when bindinfo is absent; that lands in the
                                // catch, which clears the product code to "".
                                JSONObject bindJson = dataJson.getJSONObject("bindinfo");

                                if (bindJson != null) {
                                    if (!TextUtils.isEmpty(bindJson.getString("product_code"))) {
                                        app.setProductCode(bindJson.getString("product_code"));
                                    }
                                    if (!TextUtils.isEmpty(bindJson.getString("product_id"))) {
                                        PrefsUtil.putString(getApplicationContext(), IntentKeys.PRODUCT_ID_KEY, bindJson.getString("product_id"));
                                    }
                                }
                            } catch (Exception e) {
                                app.setProductCode("");
                            }
                        }

                        // getString throws when nimaccount is absent. That lands in the outer
                        // catch after sex and member id have already been stored.
                        String nimaccount = dataJson.getString("nimaccount");

                        if(!TextUtils.isEmpty(nimaccount)) {
                            LogUtil2.log("", "nimaccount:" + nimaccount);

                            try {
                                // The account value is ParamEncoder-encoded JSON. A decode or
                                // parse failure is only logged, leaving the stored chat account
                                // values unchanged.
                                nimaccount = ParamEncoder.decode(nimaccount);

                                JSONObject nimJson = new JSONObject(nimaccount);

                                PrefsUtil.putString(BindEquipmentActivity.this, IntentKeys.NIM_ID_KEY, nimJson.getString("accid"));

                                PrefsUtil.putString(BindEquipmentActivity.this, IntentKeys.NIM_NAME_KEY, nimJson.getString("name"));

                                PrefsUtil.putString(BindEquipmentActivity.this, IntentKeys.NIM_TOKEN_KEY, nimJson.getString("token"));

                                ImAccountManager.setAccount(nimJson.getString("accid"));
                                ImAccountManager.setToken(nimJson.getString("token"));
                            } catch (Exception e) {
                                Log.d("MainActivity", "nimaccountJson error: " + e.getMessage());
                            }
                        }

                        // The mobile binding screen opens only for a nonzero sex with no
                        // stored token.
                        if((app.getSex()!=0) && (app.getToken()==null || app.getToken().length()<=0) ){

                            Intent intent = new Intent(BindEquipmentActivity.this, manBindMobileActivity.class);
                            intent.putExtra("type","2");
                            BindEquipmentActivity.this.startActivity(intent);

                        }

                        // With no chat account or token held, an AccountHelper is built for this
                        // activity; the instance itself is not kept.
                        if (TextUtils.isEmpty(ImAccountManager.getAccount()) && TextUtils.isEmpty(ImAccountManager.getToken())) {
                            AccountHelper accountHelper = new AccountHelper(BindEquipmentActivity.this);
                        }

                        MainActivity.instance.parentFragment.loadFragments(null);

                        if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china")) {
                            MainActivity.tabLayout.getTabAt(1).select();
                        }
                        // Unlike onBindSuccess, this path closes the screen and sets no result.
                        finish();
                    }

                } catch (Exception e) {
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), BindEquipmentActivity.this);
                    Log.d("MainActivity", "MainActivity error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                String msg = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());

                if (msg != null && msg.length() > 0) {

                    if(msg.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), BindEquipmentActivity.this);
                    }
                    else {
                        ToastUtil.show(msg, getApplicationContext());
                    }
                }

                loadingView.hide();

                PrefsUtil.getString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, "");

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = RequestHeaders.buildHeaders(getApplicationContext());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();

                map.put("uuid", app.getMobile());

                // The flag encodes "uuid=" plus the same number, with newlines removed.
                String flag = ParamEncoder.encode("uuid=" + app.getMobile()).replace("\n", "");

                try {
                    map.put("flag", flag);

                } catch (Exception e) {

                    e.printStackTrace();
                }

                return map;
            }

        };

        requestQueue.add(request);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_eq_mobile_pw);

        // ADJUST_RESIZE resizes the window's layout when the soft keyboard opens, instead of
        // panning it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        overridePendingTransition(R.anim.activity_open,0); //入栈动画

        // app must be assigned before initViews, which reads app.getMobile() to prefill the
        // mobile field.
        app=(xingqubangApp) this.getApplicationContext();

        initViews();

         // The static instance is published only after initViews has run.
         instance = this;

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.appindexing.AppIndex.API)
                .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playCloseAnimation();
    }


    //返回键响应
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press finishes the screen with the close animation. The
        // event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            finish();
            playCloseAnimation();

        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The code is checked once, when it reaches its four characters; a fifth character sends
        // nothing.
        if(charSequence.length()==4){
            LogUtil2.log("onTextChanged 4");
            // With no mobile number the code is not checked; only a toast is shown.
            if(TextUtils.isEmpty(mobileInput.getText())){
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_mobile), this);
            }
            else {
                loadingView.show();
                loadingView.setVisibility(View.VISIBLE);

                bindPassword();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
