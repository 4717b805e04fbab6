/*
 * Lets a signed-in or signing-in user attach a mobile number to their account by SMS code, then
 * refreshes the shared session and closes. getCheckCode asks the server to text a code and runs a
 * one-second countdown on the button; bindPassword checks both inputs and branches on the "type"
 * extra: "1" opens a confirmation popup whose button runs verifySmsCode and then bindMobile, while
 * "2" runs verifySmsCode, then checkLoginSmsCode, fetchMemberIdByMobile and handleMemberInfo.
 * Every step reads and writes session fields on the application object (mobile, token, member id,
 * sex) and shares one request queue, one popup and one loading indicator. initViews must run first
 * because it creates that queue.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.callback.ResultCallback;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.nim.common.account.ImAccountManager;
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

import org.json.JSONObject;

/**
 * Screen for binding a mobile number. As a ResultCallback it restarts SMS verification when
 * onResult reports an "ok" entry.
 */
public class manBindMobileActivity extends Activity implements ResultCallback {
    /**
     * Application object holding the session (mobile, token, member id, sex, product code). It is
     * assigned in onCreate before initViews reads the stored mobile from it, and the network
     * callbacks overwrite it as the server answers.
     */
    xingqubangApp app;
    TitleLayout titleBar;

    EditText mobileInput;
    EditText checkCodeInput;
    Button getCodeButton;


    /**
     * Read from the "type" extra in onCreate. "1" sends the user through the confirmation popup
     * and bindMobile; "2" sends them through checkLoginSmsCode. Each branch calls equals on it, so
     * the starting intent is expected to carry that extra.
     */
    private String loginType;
    /**
     * Starts as an empty window so the many dismiss() calls in request callbacks are harmless on
     * the "2" path, where showBindDialog may never have replaced it.
     */
    private PopupWindow popupWindow = new PopupWindow();

    private TextView dialogTitle, dialogContent;
    private Button bindButton;

    private AVLoadingIndicatorView loadingView;
    private TextView agreementText;
    private TextView bindTip;

    /**
     * Countdown seconds shared by MyTimerTask and the handler; it starts at 60 and MyTimerTask
     * puts it back to 60 once it drops below zero.
     */
    private int i = 60;
    /**
     * For messages whose what is 1, shows the current count on the code button, then lowers it by
     * one.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (i == 0) {

                }
                getCodeButton.setText(Integer.toString(i--));
            }
        }
    };

    /**
     * Schedules the countdown ticks; getCheckCode cancels it and builds a new one on each press.
     */
    Timer timer = new Timer();


    /**
     * Current countdown task; getCheckCode replaces it together with the timer.
     */
    TimerTask timerTask = new MyTimerTask();

    /**
     * 初始化
     */
    private void initViews() {

        // Every request method in this class adds to this queue, so none of them may run before
        // initViews.
        requestQueue = Volley.newRequestQueue(manBindMobileActivity.this);

        titleBar = (TitleLayout) findViewById(R.id.titleBar);
        titleBar.setTitle(getApplicationContext().getResources().getString(R.string.phone_binding));
        bindTip = (TextView) findViewById(R.id.pop_pub_bind_mobile);
        mobileInput = (EditText) findViewById(R.id.etMobile);
        // Prefills the number already stored in the session.
        mobileInput.setText(app.getMobile());
        getCodeButton = (Button) findViewById(R.id.btnGetCode);
        checkCodeInput = (EditText) findViewById(R.id.etCheckcode);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.aviWoHeTaMM);
        agreementText = (TextView) findViewById(R.id.tvTs);
        // Joins the plain agreement sentence with the agreement title wrapped in a font tag, so
        // only the title is drawn in the accent colour.
        agreementText.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.registre_you_agree)
                + "<font color='#e13396'>" + getApplicationContext().getResources().getString(R.string.itwocats_agreement) + "</font>"));
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the agreement opens BannerActivity on a fixed page address passed as
                // "imageurl", with its language switch hidden.
                Intent intent = new Intent(getApplicationContext(), BannerActivity.class);
                intent.putExtra("isshowlanguage", false);
                intent.putExtra("imageurl", "https://m.appvendor.example/mob/license");
                startActivity(intent);
            }
        });

    }

    /**
     * 绑定手机号提示
     */
    private void showBindDialog(final int sexType) {

        // Builds the confirmation popup. sexType 0 is the first confirmation, shown before any
        // request; 1 is shown after the server answers errcode 4013 and leads to the follow-up
        // call.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(getApplicationContext().WINDOW_SERVICE);

        View view = LayoutInflater.from(this).inflate(R.layout.main_bind_mobile_dialog, null);

        fillDialog(view, sexType);

        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        // The popup gets the full display width and height, so it covers the screen.
        popupWindow = new PopupWindow(view, width, height);

        // Focusable, outside-touchable and given a background drawable, so the popup takes the
        // keys and touches while it is showing.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);


        // Because the popup is as large as the display, both offsets come to zero: for a 1080-wide
        // screen, 1080/2 - 1080/2 = 0. The popup is therefore dropped directly below bindTip.
        int xPos = wm.getDefaultDisplay().getWidth() / 2 - popupWindow.getWidth() / 2;
        int yPos = wm.getDefaultDisplay().getHeight() / 2 - popupWindow.getHeight() / 2;

        // Anchored to the bind tip view; the offsets computed above are both zero here.
        popupWindow.showAsDropDown(bindTip, xPos, yPos);

    }

    /**
     * 填充对话框
     */
    private void fillDialog(View dialog, final int sexType) {
        dialogTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        dialogContent = (TextView) dialog.findViewById(R.id.tvContext);

        // Chooses the title and message strings; any sexType other than 0 gets the second pair.
        if (sexType == 0) {
            dialogTitle.setText(getApplicationContext().getResources().getString(R.string.im_male));
            dialogContent.setText(getApplicationContext().getResources().getString(R.string.male_success_after));
        } else {
            dialogTitle.setText(getApplicationContext().getResources().getString(R.string.gender_last_female));
            dialogContent.setText(getApplicationContext().getResources().getString(R.string.emptied_after_confirming_gender));
        }


        bindButton = (Button) dialog.findViewById(R.id.btnBind);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is shown before the request; each failure path in the request
                // callbacks hides it again.
                loadingView.show();
                loadingView.setVisibility(View.VISIBLE);


                // The first confirmation still has to check the SMS code. The second one is only
                // reached after a code has already passed, so it goes straight to the binding or
                // login call.
                if (sexType == 0) {
                    verifySmsCode();
                } else {
                    // Inside this branch sexType is nonzero, so type "1" calls bindMobile with "0"
                    // as checkexists, and type "2" retries the SMS login check.
                    if (loginType.equals("1")) {
                        if (sexType == 0) {
                            bindMobile("1");
                        } else {
                            bindMobile("0");
                        }
                    } else if (loginType.equals("2")) {
                        checkLoginSmsCode();
                    }
                }


            }
        });

        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnCloseDialog);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only dismisses the popup; no request is made.
                popupWindow.dismiss();

            }
        });

    }

    /**
     * Created in initViews and shared by all requests of this screen.
     */
    private RequestQueue requestQueue;

    /**
     * 绑定手机号
     */
    private void bindMobile(final String checkexist) {
        // Refuses to send an empty number: it shows a toast, closes the popup and returns without
        // a request.
        if (TextUtils.isEmpty(mobileInput.getText().toString())) {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_mobile), manBindMobileActivity.this);
            popupWindow.dismiss();

            return;
        } else {
            // POSTs the bind request. The reply's result.errcode decides the outcome: 1 means
            // bound, 4013 asks for the second confirmation, and anything else is shown as a
            // binding error.
            StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.MAN_BIND_MOBILE_PATH, new Response.Listener<String>() {
                @Override
                public void onResponse(String responseBody) {


                    try {
                        LogUtil2.info("client.post", "bindPassword result received");
                        JSONObject obj = new JSONObject(responseBody);
                        JSONObject resultObj = obj.getJSONObject("result");
                        int errcode = resultObj.getInt("errcode");
                        // On success, data.result carries a token and member_id. The same member
                        // id as the session means this account was bound, so it finishes at once.
                        // A different id means the number belongs to another account: the session
                        // takes that token and mobile, and fetchMemberId loads that account's
                        // profile.
                        if (errcode == 1) {
                            JSONObject dataObj = obj.getJSONObject("data");
                            JSONObject objResult = dataObj.getJSONObject("result");
                            String token = objResult.getString("token");
                            long memberId = objResult.getLong("member_id");
                            if (memberId == app.getMemberId()) {
                                //一样的信息
                                onBindSuccess(token);
                            } else {
                                app.setMobile(mobileInput.getText().toString());
                                app.setToken(token);
                                fetchMemberId();
                                //不一样的信息
                            }

                        } else if (errcode == 4013) {

                            loadingView.hide();

                            popupWindow.dismiss();
                            showBindDialog(1);
                        } else {

                            loadingView.hide();

                            popupWindow.dismiss();
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error), manBindMobileActivity.this);

                        }


                    } catch (Exception e) {

                        loadingView.hide();

                        popupWindow.dismiss();

                        Log.d("MainActivity", "bindPassword error" + e.getMessage());

                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error), manBindMobileActivity.this);

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // The generic server-error text is swapped for the binding error message;
                    // other messages are shown as given. A null or empty message shows no toast,
                    // but the indicator and popup are still cleared.
                    String result = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                    if (null != result && result.length() > 0) {
                        if (result.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error), manBindMobileActivity.this);
                        } else {
                            ToastUtil.show(result, getApplicationContext());
                        }
                    }
                    loadingView.hide();

                    popupWindow.dismiss();

                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    // Same header builder as every other request on this screen.
                    return RequestHeaders.buildHeaders(getApplicationContext());
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    String uuid = PrefsUtil.getString(getApplicationContext(), IntentKeys.DEVICE_ID_KEY, "");
                    // Builds the JSON text by hand. JSONObject.quote escapes and quotes the mobile
                    // and uuid, while the member id and checkexists are placed inside literal
                    // quotes. Example: mobile 123, id 42, flag "1", uuid abc gives
                    // {"mobile":"123","memberid":"42","checkexists":"1","uuid":"abc"}.
                    String paramsStr = "{\"mobile\":" + JSONObject.quote(mobileInput.getText().toString()) + ",\"memberid\":\"" + app.getMemberId() + "\",\"checkexists\":\"" + checkexist + "\",\"uuid\":" + JSONObject.quote(uuid) + "}";

                    LogUtil2.debug("", "bingInfo paramsStr:" + paramsStr);

                    // The whole JSON string is encoded and sent as the single form field "params".
                    String regEnParamsStr = ParamEncoder.encode(paramsStr);
                    params.put("params", regEnParamsStr);
                    LogUtil2.debug("", "bingInfo paramsStr:" + regEnParamsStr);

                    return params;
                }
            };
            requestQueue.add(request);

        }
    }

    /**
     * 验证手机验证码
     */
    private void verifySmsCode() {
        // POSTs the mobile and typed code for checking. A data.code of "200" moves on by
        // loginType: "1" to bindMobile("1"), "2" to checkLoginSmsCode. Any other code shows the
        // SMS error.
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.CHECK_SMS_CODE_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                try {

                    Log.d("MainActivity", "sms s:" + s);


                    JSONObject obj = new JSONObject(s);
                    JSONObject dataObj = obj.getJSONObject("data");
                    // The code is compared as the string "200", so getString accepts the value
                    // whether the server sends it as a number or as text.
                    if (dataObj.getString("code").equals("200")) {
                        if (loginType.equals("1")) {
                            bindMobile("1");
                        } else if (loginType.equals("2")) {
                            checkLoginSmsCode();
                        }
                    } else {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.sms_code_error), manBindMobileActivity.this);
                        loadingView.hide();

                        popupWindow.dismiss();
                    }

                } catch (Exception e) {
                    Log.d("MainActivity", "MainActivity error" + e.getMessage());
                    // An unparseable reply or missing "data" key lands here and is shown as a
                    // generic server error.
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), manBindMobileActivity.this);
                    loadingView.hide();

                    popupWindow.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String result = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (null != result && result.length() > 0) {
                    if (result.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), manBindMobileActivity.this);
                    } else {
                        ToastUtil.show(result, getApplicationContext());
                    }
                }
                loadingView.hide();

                popupWindow.dismiss();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sends the fields in plain form and also as the encoded "flag" of a query-style
                // string, for example "mobile=123&smscode=4567".
                params.put("mobile", mobileInput.getText().toString());
                params.put("smscode", checkCodeInput.getText().toString());


                String paramsStr = "mobile" + "=" + mobileInput.getText().toString() + "&" + "smscode" + "=" + checkCodeInput.getText().toString();

                String regEnParamsStr = ParamEncoder.encode(paramsStr);

                // Line breaks in the encoder output are stripped before the value is sent.
                params.put("flag", regEnParamsStr.replace("\n", ""));
                return params;
            }
        };
        requestQueue.add(request);

    }

    /**
     * 处理会员详细信息
     */

    private void handleMemberInfo(String responseBody) {

        // Reads the profile under "data". An empty sex string counts as 0, while a non-numeric one
        // throws and ends in the catch below, with a server-error toast and the screen left open.
        try {

            JSONObject obj = new JSONObject(responseBody);
            JSONObject json = obj.getJSONObject("data");


            String sexStr = json.getString("sex");
            int sex = 0;
            if (!TextUtils.isEmpty(sexStr)) {
                sex = Integer.parseInt(sexStr);
            }

            app.setSex(sex);

            String idStr = json.getString("id");
            // Everything after this, including closing the screen, only happens when the profile
            // has a non-empty id; an empty id leaves the activity as it is.
            if (!TextUtils.isEmpty(idStr)) {

                LogUtil2.info("", "获取用户ID json:%s" + responseBody);

                app.setMemberId(Long.parseLong(idStr));

                // Sex 2 also copies the product code and product id from "bindinfo". A missing
                // "bindinfo" or missing key throws, and the product code is then set to an empty
                // string.
                if (app.getSex() == 2) {
                    try {
                        JSONObject bindJson = json.getJSONObject("bindinfo");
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
                // The IM account comes as an encoded string. Once decoded to JSON, its accid, name
                // and token go to preferences, and its accid and token to ImAccountManager. A
                // decode or parse failure is only logged and the rest of the method continues.
                String nimaccountStr = json.getString("nimaccount");
                if (!TextUtils.isEmpty(nimaccountStr)) {
                    LogUtil2.debug("", "nimaccount:" + nimaccountStr);

                    String nimAccountJson = null;
                    try {
                        nimAccountJson = ParamEncoder.decode(nimaccountStr);
                        LogUtil2.debug("", "nimaccount decoded");
                        JSONObject jsonObject = new JSONObject(nimAccountJson);
                        PrefsUtil.putString(this, IntentKeys.NIM_ID_KEY, jsonObject.getString("accid"));
                        PrefsUtil.putString(this, IntentKeys.NIM_NAME_KEY, jsonObject.getString("name"));
                        PrefsUtil.putString(this, IntentKeys.NIM_TOKEN_KEY, jsonObject.getString("token"));

                        ImAccountManager.setAccount(jsonObject.getString("accid"));
                        ImAccountManager.setToken(jsonObject.getString("token"));

                    } catch (Exception e) {
                        Log.d("MainActivity", "nimaccountJson error: " + e.getMessage());
                    }

                }


                // A nonzero sex with no session token opens a fresh copy of this screen in type
                // "2" (SMS login) mode, while the current one still finishes below.
                if (app.getSex() != 0) {
                    if (app.getToken() == null || app.getToken().length() <= 0) {

                        Intent intent1 = new Intent(this, manBindMobileActivity.class);
                        intent1.putExtra("type", "2");
                        startActivity(intent1);
                    }
                }


                // Constructs AccountHelper only when neither an IM account nor an IM token is set.
                if (TextUtils.isEmpty(ImAccountManager.getAccount()) && TextUtils.isEmpty(ImAccountManager.getToken())) {
                    new AccountHelper(this);
                }


                // Reloads the main screen's fragments through MainActivity's static instance, so
                // MainActivity must still be alive at this point.
                MainActivity.instance.parentFragment.loadFragments(null);

                // When the stored "islanguse" preference is "china", the main screen switches to
                // its second tab (index 1).
                if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china")) {
                    MainActivity.tabLayout.getTabAt(1).select();
                }

                // finish() is called first so that finishWithAnimation's transition override
                // applies to this exit.
                finish();
                finishWithAnimation();
            }
        } catch (Exception e) {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), manBindMobileActivity.this);
            Log.d("MainActivity", "MainActivity error: " + e.getMessage());
        }


    }

    /**
     * 获取会员详细信息
     */
    private void fetchMemberId() {
        // Loads the profile for the number just bound. The raw reply is cached in preferences
        // under the GET_MEMBER_ID_PATH key before handleMemberInfo parses it.
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.GET_MEMBER_ID_BY_MOBILE_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseBody) {

                PrefsUtil.putString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, responseBody.toString());

                LogUtil2.info("MainActivity", "getMemberId responseBody:" + responseBody);

                handleMemberInfo(responseBody);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String result = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (null != result && result.length() > 0) {
                    if (result.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), manBindMobileActivity.this);
                    } else {
                        ToastUtil.show(result, getApplicationContext());
                    }
                }
                PrefsUtil.getString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, "");
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The mobile number is sent under the "uuid" field name, both plain and inside the
                // encoded "flag".
                params.put("uuid", mobileInput.getText().toString());

                String paramsStr = "uuid" + "=" + mobileInput.getText().toString();

                String regEnParamsStr = ParamEncoder.encode(paramsStr);
                // Line breaks from the encoder are removed, as in verifySmsCode.
                String newParamsStr = regEnParamsStr.replace("\n", "");

                try {
                    params.put("flag", newParamsStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        requestQueue.add(request);


    }

    /**
     * 绑定成功跳转操作
     */

    private void onBindSuccess(String token) {

        loadingView.hide();
        popupWindow.dismiss();
        app.setSex(1);
        app.setMobile(mobileInput.getText().toString());
        app.setToken(token);


        MainActivity.instance.parentFragment.loadFragments(null);
        if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china")) {
            MainActivity.tabLayout.getTabAt(1).select();
        }


        Intent intent = new Intent();
        intent.putExtra("mobile", mobileInput.getText().toString());
        // Result code 2 with the "mobile" extra tells the caller which number was bound.
        manBindMobileActivity.this.setResult(2, intent);
        finish();
        finishWithAnimation();


    }

    /**
     * 获取会员详细信息
     */
    private void fetchMemberIdByMobile() {
        // Same profile request as fetchMemberId, used after an SMS login. It hides the indicator
        // before parsing and shows the login-success toast after handleMemberInfo returns.
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.GET_MEMBER_ID_BY_MOBILE_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseBody) {

                loadingView.hide();

                // Caches the raw reply under the same preference key as fetchMemberId.
                PrefsUtil.putString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, responseBody.toString());

                LogUtil2.info("MainActivity", "getMemberIdByMobile responseBody:" + responseBody);

                handleMemberInfo(responseBody);
                //提供Toast
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.check_login_success), manBindMobileActivity.this);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String result = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (null != result && result.length() > 0) {
                    if (result.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), manBindMobileActivity.this);
                    } else {
                        ToastUtil.show(result, getApplicationContext());
                    }
                }
                loadingView.hide();
                PrefsUtil.getString(getApplicationContext(), NetConfig.GET_MEMBER_ID_PATH, "");
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uuid", mobileInput.getText().toString());

                String paramsStr = "uuid" + "=" + mobileInput.getText().toString();

                String regEnParamsStr = ParamEncoder.encode(paramsStr);
                String newParamsStr = regEnParamsStr.replace("\n", "");

                try {
                    params.put("flag", newParamsStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        requestQueue.add(request);


    }

    /**
     * Logs in with the number and SMS code. errcode 4014 means the number is unregistered, 1 with
     * data.code "200" means logged in, 413 means no token could be issued, and 4013 asks for the
     * second confirmation.
     */
    private void checkLoginSmsCode() {
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.CHECK_LOGIN_SMS_CODE_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseBody) {
                try {
                    LogUtil2.info("client.post", "checkloginsmscode result received");
                    JSONObject obj = new JSONObject(responseBody);
                    JSONObject objResult = obj.getJSONObject("result");
                    int result = objResult.getInt("errcode");
                    if (result == 4014) {

                        loadingView.hide();
                        popupWindow.dismiss();

                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.mobile_not_registered), manBindMobileActivity.this);
                        // An unregistered number resets the session to a token-less state: no
                        // product code, sex 0 and an empty token, keeping only the typed mobile.
                        // The main screen is then reloaded and this one closes.
                        app.setProductCode((String) null);
                        app.setSex(0);
                        app.setMobile(mobileInput.getText().toString());
                        app.setToken("");

                        MainActivity.instance.parentFragment.loadFragments(null);
                        if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china")) {
                            MainActivity.tabLayout.getTabAt(1).select();
                        }

                        finish();
                        finishWithAnimation();


                    } else if (result == 1) {
                        JSONObject data = obj.getJSONObject("data");
                        String code = data.getString("code");
                        if (code.equals("200")) {
                            String token = data.getString("token");
                            String uuid = data.getString("uuid");
                            app.setMobile(mobileInput.getText().toString());


                            // The server's uuid replaces the stored device id, which bindMobile
                            // later sends as "uuid".
                            PrefsUtil.putString(getApplicationContext(), IntentKeys.DEVICE_ID_KEY, uuid);

                            app.setToken(token);

                            // The token must be in the session before the profile request, since
                            // the profile is loaded under the new login.
                            fetchMemberIdByMobile();

                        } else if (code.equals("413")) {
                            loadingView.hide();

                            popupWindow.dismiss();

                            // The server message is only logged; the user sees the fixed
                            // get-token-failed text.
                            String msg = data.getString("msg");
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.get_token_fail), manBindMobileActivity.this);
                            LogUtil2.debug("manBindMobileActivity", "checkloginsmscode" + msg);
                        }

                    } else if (result == 4013) {

                        loadingView.hide();

                        popupWindow.dismiss();
                        // Reopens the popup as the second confirmation; for type "2" its button
                        // calls this method again.
                        showBindDialog(1);
                    }

                } catch (Exception e) {
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), manBindMobileActivity.this);

                    loadingView.hide();

                    popupWindow.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String result = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (null != result && result.length() > 0) {
                    if (result.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), manBindMobileActivity.this);
                    } else {
                        ToastUtil.show(result, getApplicationContext());
                    }

                }
                loadingView.hide();

                popupWindow.dismiss();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                // Unlike the other requests, these fields are sent plainly with no encoded "flag";
                // the member id is sent as its decimal text.
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", mobileInput.getText().toString());
                params.put("smscode", checkCodeInput.getText().toString());
                params.put("member_id", "" + app.getMemberId());

                return params;
            }
        };
        requestQueue.add(request);

    }


    /**
     * Plays the close animation. It is called right after finish() and again from onDestroy.
     */
    private void finishWithAnimation() {

        overridePendingTransition(0, R.anim.activity_close);
    }


    /**
     * Expects at least one entry; only a first entry containing "ok" restarts SMS verification.
     */
    @Override
    public void onResult(List<String> perms) {
        if (perms.get(0).contains("ok")) {
            verifySmsCode();
        }
    }


    /**
     * Public with a single View parameter, the shape Android needs for a layout onClick handler.
     * It requires both a number and a code. Type "1" first asks for confirmation through the popup
     * with no request yet, while type "2" checks the code at once.
     */
    public void bindPassword(View v) {
        if (TextUtils.isEmpty(mobileInput.getText().toString())) {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_mobile), manBindMobileActivity.this);
        } else if (TextUtils.isEmpty(checkCodeInput.getText().toString())) {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_sms_code), manBindMobileActivity.this);
        } else {

            loadingView.show();
            loadingView.setVisibility(View.VISIBLE);

            if(loginType.equals("1")) {
                showBindDialog(0);
            }else if(loginType.equals("2")){
                verifySmsCode();
            }
        }
    }


    /**
     * Needs a non-empty number and a network connection. It then shows the "getting" label,
     * restarts the countdown and asks the server to send the SMS.
     */
    public void getCheckCode(View v) {
        if (!TextUtils.isEmpty(mobileInput.getText())) {

            if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
            } else {

                getCodeButton.setText(getApplicationContext().getResources().getString(R.string.getting));

                // A cancelled Timer or TimerTask cannot be scheduled again, so both are cancelled
                // and replaced with new ones.
                if (timer !=null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer();

                timerTask.cancel();

                if(timerTask !=null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                timerTask = new MyTimerTask();
                // The first tick comes after one second, then one every second.
                timer.schedule(timerTask, 1000, 1000);

                /*[Mark]发送短信链接*/

                StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.GET_SMS_CODE_PATH, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseBody) {
                        // A successful reply is only logged; the countdown already started gives
                        // the user feedback.
                        Log.d("client.post", "responseBody sented msg result : " + responseBody + "----");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String result = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                        if (null != result && result.length() > 0) {
                            if (result.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), manBindMobileActivity.this);
                            } else {
                                ToastUtil.show(result, getApplicationContext());
                            }
                        }

                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestHeaders.buildHeaders(getApplicationContext());
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("mobile", mobileInput.getText().toString());
                        // Here "flag" is the encoded mobile on its own, without line breaks
                        // stripped.
                        String regParamsEn = ParamEncoder.encode(mobileInput.getText().toString());

                        params.put("flag", regParamsEn);
                        return params;
                    }
                };

                requestQueue.add(request);

            }
        } else {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_mobile), manBindMobileActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_man_bind_mobile);


        // Plays the opening transition for this screen.
        overridePendingTransition(R.anim.activity_open, 0);

        // Decides which branch bindPassword and the popup buttons take.
        loginType = getIntent().getStringExtra("type");

        app = (xingqubangApp) getApplication();


        // Runs after app is assigned, because initViews reads the stored mobile from it.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Applies the close transition again as the activity is torn down.
        finishWithAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes with the close animation; it still passes to the default
        // handling, which sees an activity that is already finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {


            finish();

            finishWithAnimation();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the Timer's background thread and posts each tick to the UI thread, since views may
     * only be changed there.
     */
    class MyTimerTask extends TimerTask{

        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // From 60 the button shows 59s down to 0s. On the 61st tick i becomes -1: the
                    // timer stops, i goes back to 60 and the button label returns to the get-code
                    // text.
                    i--;
                    getCodeButton.setText(i+"s");
                    if (i<0){
                        // Cancels whichever timer the field holds at the time of this tick, which
                        // is the one getCheckCode created last.
                        timer.cancel();
                        i=60;
                        getCodeButton.setText(getApplicationContext().getResources().getString(R.string.get_code));
                    }
                }
            });
        }
    }


}
