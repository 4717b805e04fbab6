/*
 * Fetches the member's saved models with a POST each time the screen resumes, keeps those matching
 * the current sub-device type, and rebuilds both grid adapters from each good reply. The two grids
 * share one edit-mode flag: a long press on either toggles it on both adapters, and the back key
 * clears it before it ever closes the screen. A sub-device change broadcast shows a dialog whose
 * OK closes every activity in the shared ActivityStack, which onCreate adds this screen to. Click
 * handlers index commonModels and systemModels directly, so those fields must stay the same lists
 * handed to the current adapters.
 */
package com.zallatec.xqb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.adapter.SchemeAdapter;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.model.Article2;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;
import com.wang.avi.AVLoadingIndicatorView;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the member's saved models in two grids. Entries with a non-empty used_count go to the
 * common grid and the rest go to the system grid, which ends with an extra placeholder item. Only
 * entries whose terminal_type matches the app's current sub-device type are shown.
 */
public class ILikeSchemeActivity extends AppCompatActivity {
    private String tag = "ILikeSchemeActivity";
    TitleLayout titleLayout;
    xingqubangApp app;
    private GridView commonGrid;
    private GridView systemGrid;
    private AutoRelativeLayout commonLayout;
    private AutoRelativeLayout systemLayout;
    private RequestQueue requestQueue;
    private AVLoadingIndicatorView loadingIndicator;
    SchemeAdapter commonAdapter;
    SchemeAdapter systemAdapter;

    /**
     * Shared stack of tracked activities; onCreate adds this screen, and both the dialog's OK and
     * the errcode 4 path call finishAll on it.
     */
    private ActivityStack activityStack = ActivityStack.getInstance(this);

    /**
     * Runs on the sub-device change broadcast; the isFinishing check keeps the dialog from being
     * shown on a screen that is already closing.
     */
    private BroadcastReceiver deviceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zallatec.xqb.subdeviceischange") && (!isFinishing())) {
                DialogHelper helper = new DialogHelper(ILikeSchemeActivity.this, dialogListener);
                helper.showOkDialog(getApplicationContext().getResources().getString(R.string.sub_device_change), getApplicationContext().getResources().getString(R.string.system_prompt), null);
            }
        }
    };

    private void registerDeviceChangeReceiver() {
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.zallatec.xqb.subdeviceischange");
        // Registered on the application context through ActivityUtil; onDestroy unregisters from
        // that same context, so the two calls must stay paired or the receiver stays registered
        // after the screen is gone.
        ActivityUtil.registerOwnReceiver(this.getApplicationContext(), this.deviceChangeReceiver, theFilter);
    }

    /**
     * OK closes every tracked activity; Cancel does nothing, so dismissing the dialog leaves this
     * screen open.
     */
    DialogClickListener dialogListener = new DialogClickListener() {
        @Override
        public void onDialogClickOK(View v) {
            activityStack.finishAll();
        }

        @Override
        public void onDialogClickCancel(View v) {
        }
    };


    /**
     * Common-grid entries; the click handler reads positions from this field, so it is swapped
     * whole after a full parse rather than edited in place.
     */
    List<Article2> commonModels = new ArrayList<>();

    private void loadModels() {
        // Volley delivers the reply on the main thread, so the handler updates views directly; the
        // errcode 4 check runs before the data object is read.
        StringRequest request = new StringRequest(Request.Method.POST, (MainActivity.apiUrl + NetConfig.GET_BLE_MODELS_PATH), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingIndicator.hide();
                // The lists are replaced only once every row of the reply's model array is read,
                // so repeated loads don't duplicate entries, and an empty, unreadable or incomplete
                // reply keeps the shown grids and the lists their clicks index.
                LogUtil2.debug("", "getModels:" + response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // errcode 4 resets the stored product code, sex, mobile and token.
                        // It then updates the home screen and syncs members, and closes
                        // every tracked activity last.
                        if (jsonObject.getJSONObject("result").getInt("errcode") == 4) {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                            app.setProductCode(null);
                            //Clear sex setting
                            app.setSex(0);

                            //Clear mobile
                            app.setMobile("");

                            //Clear token
                            app.setToken("");

                            MainActivity.instance.parentFragment.loadFragments(null);

                            MainActivity.tabLayout.getTabAt(1).select();


                            MemberSync.sync(getApplicationContext(), app);
                            activityStack.finishAll();
                        } else if (jsonObject != null) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data != null) {
                                // A missing "data" or "ru" key, or a row missing one of its keys,
                                // throws a JSONException. The catch at the bottom only logs it.
                                JSONArray resultArray = data.getJSONArray("ru");
                                List<Article2> readCommonModels = new ArrayList<>();
                                List<Article2> readSystemModels = new ArrayList<>();

                                for (int i = 0; i < resultArray.length(); i++) {
                                    JSONObject object = resultArray.getJSONObject(i);
                                    if (object != null) {
                                        // Reply fields land in Article2 setters of other names:
                                        // model_id in the timestamp, used_count in the author,
                                        // terminal_type in the nickname, type in the avatar,
                                        // createor and useror in the create and update times; any
                                        // code reading these objects must use the same mapping.
                                        Article2 model = new Article2();
                                        model.setTitle(object.getString("model_name"));
                                        model.setTimestamp(object.getLong("model_id"));
                                        model.setAuthor(object.getString("used_count"));
                                        model.setImageUrl(object.getString("portrait"));
                                        model.setBody(object.getString("update_time"));
                                        model.setDate(object.getString("last_use_time"));
                                        model.setAvatar(object.getString("type"));
                                        model.setCreateTime(object.getLong("createor"));
                                        model.setUpdateTime(object.getLong("useror"));
                                        model.setNickname(object.getString("terminal_type"));
                                        // terminal_type is compared as a decimal string; for
                                        // example, a sub-device type of 2 matches "2". Within the
                                        // matches, a non-empty used_count (stored via setAuthor)
                                        // puts the entry in the common list.
                                        if (model.getNickname().equals("" + app.getSubDeviceType())) {
                                            if (model.getAuthor() != null && model.getAuthor().length() > 0) {
                                                readCommonModels.add(model);
                                            } else {
                                                readSystemModels.add(model);
                                            }
                                        }
                                    }
                                }
                                commonModels = readCommonModels;
                                systemModels = readSystemModels;
                            } else {
                                LogUtil2.error("", "getModels:获得模式对象为空");
                            }
                            // The common section is hidden when no matching entry has a
                            // used_count.
                            if (commonModels != null && commonModels.size() > 0) {
                                commonLayout.setVisibility(View.VISIBLE);
                            } else {
                                commonLayout.setVisibility(View.GONE);
                            }

                            // Trailing placeholder item that opens the "add model" screen
                            Article2 lastModel = new Article2();
                            // The placeholder carries only a model_id of -1; the system click
                            // handler finds it by its last position, not by this value.
                            lastModel.setTimestamp(-1L);
                            systemModels.add(lastModel);

                            // After the placeholder is appended the list holds at least one item,
                            // so the system section shows even when no saved entry matches.
                            if (systemModels != null && systemModels.size() > 0) {
                                systemLayout.setVisibility(View.VISIBLE);
                            } else {
                                systemLayout.setVisibility(View.GONE);
                            }


                            // New adapters are built on every good reply, with flag 1 for common
                            // and 0 for system, matching the type strings the two click handlers
                            // send to the info screen.
                            commonAdapter = new SchemeAdapter(ILikeSchemeActivity.this, commonModels, 1);
                            commonGrid.setAdapter(commonAdapter);

                            systemAdapter = new SchemeAdapter(ILikeSchemeActivity.this, systemModels, 0);
                            systemGrid.setAdapter(systemAdapter);
                        } else {
                            LogUtil2.error("", "getModels:总对象为空");
                        }
                    } catch (Exception ex) {
                        LogUtil2.error("", "getModels error:" + ex.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // VolleyErrorUtil turns the error into a message; both branches show that text, a
                // null or empty message shows nothing, and the indicator is hidden either way.
                String errMsg = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());

                if (errMsg != null && errMsg.length() > 0) {
                    if (errMsg.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                    } else {
                        ToastUtil.show(errMsg, getApplicationContext());
                    }
                }

                loadingIndicator.hide();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // member_id falls back to 0 when no user id is stored; page_index is fixed at "0",
                // so a single request fetches the whole list.
                params.put("member_id", "" + PrefsUtil.getLong(getApplicationContext(), IntentKeys.USER_ID_KEY, 0L));
                params.put("page_index", "0");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }
        };

        requestQueue.add(request);
    }

    /**
     * System-grid entries; once a reply has filled the grid, its last index is the placeholder,
     * which the click handler relies on.
     */
    List<Article2> systemModels = new ArrayList<>();

    /**
     * Shared by both grids and the back key; it can only become true through a long press, which
     * needs items that a loaded reply puts in the grids, so both adapters exist whenever it is
     * true.
     */
    private boolean editMode = false;

    private void initViews() {
        // Each screen instance makes its own request queue, used by every loadModels call.
        requestQueue = Volley.newRequestQueue(this);

        commonLayout = (AutoRelativeLayout) findViewById(R.id.rlCommon);
        systemLayout = (AutoRelativeLayout) findViewById(R.id.rlSystem);

        commonGrid = (GridView) findViewById(R.id.gvCommon);
        // A fully transparent ColorDrawable as selector hides the grid's press highlight.
        commonGrid.setSelector(new ColorDrawable(0));
        commonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ILikeSchemeActivity.this, MyModelInfoActivity.class);
                Bundle bundle = new Bundle();
                // position indexes commonModels, the same list given to commonAdapter, so the
                // clicked entry is the one passed on as "model" with type "1".
                bundle.putSerializable("model", commonModels.get(position));
                bundle.putString("type", "1");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        commonGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press, so no item click follows it; both adapters
            // get the new flag so the two grids stay in step.
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (editMode) {
                    editMode = false;
                } else {
                    editMode = true;
                }
                systemAdapter.setEditMode(editMode);
                commonAdapter.setEditMode(editMode);
                return true;
            }
        });


        systemGrid = (GridView) findViewById(R.id.gvSystem);
        systemGrid.setSelector(new ColorDrawable(0));
        systemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last position is the placeholder. A sub-device type of 0 or 1 is treated as
                // having no usable sub-device. Any other value is passed to the add screen as the
                // sub_device string.
                if (position == (systemModels.size() - 1)) {
                    // Without a Bluetooth service, a toast asks the user to connect and the
                    // connectbleonly broadcast is sent instead of opening the add screen.
                    if (app.getBluetoothService() != null) {
                        if (app.getSubDeviceType() != 0 && app.getSubDeviceType() != 1) {
                            Intent intent = new Intent(ILikeSchemeActivity.this, BLEModelAddActivity.class);
                            intent.putExtra("sub_device", app.getSubDeviceType() + "");
                            startActivity(intent);
                        } else {
                            ToastUtil.show(getResources().getString(R.string.link_device_first), ILikeSchemeActivity.this);
                        }
                    } else {
                        ToastUtil.show(getResources().getString(R.string.link_ble_device), ILikeSchemeActivity.this);

                        Intent intent = new Intent("com.zallatec.xqb.connectbleonly");
                        getApplicationContext().sendBroadcast(intent);
                    }
                } else {
                    Intent intent = new Intent(ILikeSchemeActivity.this, MyModelInfoActivity.class);
                    Bundle bundle = new Bundle();
                    // Any position before the last is a saved entry, sent with type "0".
                    bundle.putSerializable("model", systemModels.get(position));
                    bundle.putString("type", "0");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        systemGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Same toggle as the common grid, so a long press on either grid flips edit mode for
            // both.
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (editMode) {
                    editMode = false;
                } else {
                    editMode = true;
                }
                commonAdapter.setEditMode(editMode);
                systemAdapter.setEditMode(editMode);
                return true;
            }
        });


        titleLayout = (TitleLayout) findViewById(R.id.activity_option_toolbar_wo_like);
        titleLayout.setTitle(getApplicationContext().getResources().getString(R.string.ispace_menu_favor));
        titleLayout.titleBar.setBackgroundColor(Color.WHITE);

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aviBle);
        // The indicator shows only here; the first reply or error hides it, and later resumes
        // reload without showing it again.
        loadingIndicator.show();
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wo_like_scheme);

        // app must be set before the first load, since the reply filter and the placeholder click
        // read the sub-device type from it.
        app = (xingqubangApp) getApplicationContext();

        initViews();

        // Joining the stack lets finishAll close this screen along with the others.
        activityStack.addActivity(this);

        registerDeviceChangeReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil2.debug("ilikeschemeactivity", "app destory");
        // Unregisters from the application context that registerDeviceChangeReceiver used.
        this.getApplicationContext().unregisterReceiver(deviceChangeReceiver);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat while back is held. In edit mode the first press
        // only leaves edit mode and consumes the key; otherwise the screen finishes and the event
        // still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (editMode) {
                editMode = false;
                commonAdapter.setEditMode(editMode);
                systemAdapter.setEditMode(editMode);
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(tag, "IspaceFragment onResume");
        // Reloading on every resume refreshes the grids after returning from the add or info
        // screens.
        loadModels();
    }
}
