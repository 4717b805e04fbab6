/*
 * Shows an incoming binding request and lets the user accept or refuse it. The request id and the
 * requester's mobile come from the launching intent. doBindHim posts the id with status 1, while
 * doRefuse asks for confirmation before refuseListener posts it with status 2. Both replies are
 * read the same way: errcode 4 resets the app's binding state and closes every activity in the
 * stack; a "data" containing "ok" confirms; "norequest" opens a dialog whose OK closes the screen.
 * Anything else gives an error toast. The activity adds itself to the shared ActivityStack in
 * onCreate, so finishAll reaches it too.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 收到约对邀请界面
 */

public class ReceiveRequestActivity extends AppCompatActivity {

    TitleLayout titleLayout;
    private TextView mainMsgText;
    private TextView mobileText;

    /**
     * Id of the request to answer, from the "bindid" extra. 0 means none was passed, and then
     * neither action sends anything.
     */
    long bindId = 0;
    /**
     * Obtained while the activity is being constructed, before onCreate runs; the activity joins
     * the stack only at the end of onCreate.
     */
    private ActivityStack activityStack = ActivityStack.getInstance(this);
    private String requestMobile;
    private RequestQueue requestQueue;
    private xingqubangApp app;

    /**
     * OK handler for the "request already cancelled" dialog shown by both reply paths. OK closes
     * this screen and Cancel does nothing.
     */
    DialogClickListener exitListener = new DialogClickListener() {

        @Override
        public void onDialogClickOK(View v) {
            finish();
        }

        @Override
        public void onDialogClickCancel(View v) {

        }
    };

    /**
     * Runs when the refusal is confirmed. The request is only queued here, and the reply is
     * handled by the listeners below.
     */
    DialogClickListener refuseListener = new DialogClickListener() {
        @Override
        public void onDialogClickOK(View v) {
            if (bindId != 0) {
                StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl
                        + NetConfig.APPLY_REQUEST_PATH,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String result) {
                                try {
                                    Log.i("", "doBindHim result:" + result);
                                    JSONObject jsResult = new JSONObject(
                                            result);
                                    // The top-level "result" object holds errcode. A reply without
                                    // it throws into the catch below, which only logs, so the user
                                    // sees nothing.
                                    JSONObject jsheader = jsResult
                                            .getJSONObject("result");
                                    // errcode 4 means the requester is already bound to someone
                                    // else. The local binding is wiped (product code, sex, mobile,
                                    // token), home is refreshed, tab 1 is selected
                                    // and synced, and every stacked activity is finished. app is
                                    // reset before MemberSync.sync receives it.
                                    if (jsheader.getInt("errcode") ==
                                            4) {
                                        ToastUtil.show(
                                                getApplicationContext()
                                                        .getResources()
                                                        .getString(
                                                                R.string.binding_other_already),
                                                getApplicationContext()); // 已跟他人绑定
                                        app.setProductCode(null);
                                        app.setSex(0);
                                        app.setMobile("");
                                        app.setToken("");
                                        // Needs MainActivity.instance and its parentFragment to be
                                        // set. A null here throws, the catch below only logs it,
                                        // and the tab switch, sync and finishAll are skipped.
                                        MainActivity.instance.parentFragment.loadFragments(null);
                                        // 退出程序
                                        if (com.zallatec.xqb.util.PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china"))
                                        MainActivity.tabLayout.getTabAt(1)
                                                .select();
                                        // The language check above has no braces, so it covers
                                        // only the tab select. This sync and finishAll run for
                                        // every errcode 4 reply.
                                        MemberSync.sync(getApplicationContext(), app);
                                        activityStack.finishAll();
                                    } else {
                                        // getString throws when "data" is missing, which lands in
                                        // the catch and shows nothing.
                                        String data = jsResult
                                                .getString("data");
                                        // Matching is by substring, and "ok" is tested first, so a
                                        // data string containing both words counts as a success.
                                        if (!TextUtils.isEmpty(data)
                                                && data.contains("ok")) {
                                            ToastUtil.show(
                                                    getApplicationContext().getResources().getString(R.string.refuse_binding_success),
                                                    getApplicationContext());// 拒绝绑定成功
                                            finish();
                                        } else if (!TextUtils
                                                .isEmpty(data)
                                                && data.contains("norequest")) {
                                            // The dialog gets exitListener, so its OK closes this
                                            // screen; no view is passed.
                                            DialogHelper dialog = new DialogHelper(
                                                    ReceiveRequestActivity.this,
                                                    exitListener);
                                            dialog.showOkDialog(
                                                    getApplicationContext()
                                                            .getResources()
                                                            .getString(
                                                                    R.string.binding_cancle_already), getApplicationContext()
                                                            .getResources()
                                                            .getString(
                                                                    R.string.system_prompt),
                                                    null); // 对方已取消
                                        } else {
                                            // Any other data, including an empty string, ends
                                            // here.
                                            ToastUtil.show(getApplicationContext()
                                                    .getResources()
                                                    .getString(R.string.server_error), getApplicationContext()); // 服务器繁忙,稍后再试
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtil2.error("", "doBindHim error:"
                                            + e.getMessage());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Every non-empty message is shown; the generic server error keeps
                                // its own server_error text. doBindHim differs here: it swaps that
                                // message for binding_error.
                                String errorStr = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                                if (errorStr != null && errorStr.length() > 0) {
                                    if (errorStr
                                            .equals(getApplicationContext()
                                                    .getResources()
                                                    .getString(
                                                            R.string.server_error)))
                                        ToastUtil.show(getApplicationContext()
                                                .getResources()
                                                .getString(R.string.server_error), getApplicationContext()); // 服务器繁忙,稍后再试
                                    else
                                        ToastUtil.show(errorStr, getApplicationContext());
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestHeaders.buildHeaders(getApplicationContext());
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        // Both values travel as one JSON string, which ParamEncoder encodes into
                        // the single form field "params". With bindId 42 the plain string is
                        // {"id":42,"status":2} before encoding.
                        Map<String, String> params = new HashMap<String, String>();
                        String paramstr = "{\"id\":"
                                + bindId
                                + ",\"status\":2}";
                        params.put("params", ParamEncoder.encode(paramstr));
                        return params;
                    }
                };
                requestQueue.add(request);
            }
            // Runs straight after queuing, and also when bindId is 0. The screen therefore starts
            // closing before any reply arrives.
            finish();
        }

        @Override
        public void onDialogClickCancel(View v) {
        }
    };


    /**
     * Accepts the request; with bindId 0 the tap does nothing and shows nothing. The reply is read
     * as in refuseListener except on success, on unmatched data and on server errors.
     */
    public void doBindHim(View v) {
        if (bindId != 0) {
            StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl
                    + NetConfig.APPLY_REQUEST_PATH,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            try {
                                Log.i("", "doBindHim result:" + result);
                                JSONObject jsResult = new JSONObject(
                                        result);
                                JSONObject jsheader = jsResult
                                        .getJSONObject("result");
                                // Same reset as the refuse path: errcode 4 clears the binding held
                                // by the application object and closes the whole stack.
                                if (jsheader.getInt("errcode") == 4) {
                                    ToastUtil.show(
                                            getApplicationContext().getResources().getString(R.string.binding_other_already),
                                            getApplicationContext()); // 已跟他人绑定
                                    app.setProductCode(null);
                                    app.setSex(0);
                                    app.setMobile("");
                                    app.setToken("");
                                    // Has the same dependency on MainActivity.instance as the
                                    // refuse path; a null here skips the rest of this branch
                                    // through the catch.
                                    MainActivity.instance.parentFragment.loadFragments(null);
                                    // 退出程序
                                    if (com.zallatec.xqb.util.PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china"))
                                    MainActivity.tabLayout.getTabAt(1)
                                            .select();
                                    // Runs whatever the language setting is, because the if above
                                    // covers only the tab select.
                                    MemberSync.sync(getApplicationContext(), app);
                                    activityStack.finishAll();
                                } else {
                                    String data = jsResult
                                            .getString("data");
                                    // On "ok" the user is taken to MyHimSpaceActivity, and this
                                    // screen is finished so Back does not return to the request.
                                    if (!TextUtils.isEmpty(data)
                                            && data.contains("ok")) {
                                        ToastUtil.show(
                                                getApplicationContext().getResources().getString(R.string.binding_success),
                                                getApplicationContext()); // 绑定成功
                                        Intent intent = new Intent(ReceiveRequestActivity.this, MyHimSpaceActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (!TextUtils
                                            .isEmpty(data)
                                            && data.contains("norequest")) {
                                        DialogHelper dialog = new DialogHelper(
                                                ReceiveRequestActivity.this,
                                                exitListener);
                                        dialog.showOkDialog(
                                                getApplicationContext()
                                                        .getResources()
                                                        .getString(
                                                                R.string.binding_cancle_already), getApplicationContext()
                                                        .getResources()
                                                        .getString(
                                                                R.string.system_prompt),
                                                null);
                                    } else {
                                        // Unlike the refuse path, unmatched data here shows
                                        // binding_error rather than server_error.
                                        ToastUtil.show(getApplicationContext()
                                                .getResources()
                                                .getString(R.string.binding_error), getApplicationContext());
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil2.error("", "doBindHim error:"
                                        + e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The generic server error is replaced with binding_error. Any other
                            // non-empty message is shown as it is, and an empty one shows nothing.
                            String errorStr = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                            if (errorStr != null && errorStr.length() > 0) {
                                if (errorStr
                                        .equals(getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.server_error)))
                                    ToastUtil.show(getApplicationContext()
                                            .getResources()
                                            .getString(R.string.binding_error), getApplicationContext());
                                else
                                    ToastUtil.show(errorStr, getApplicationContext());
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
                    // Status 1 is the accept value; the refuse path sends 2 with the same id.
                    String paramstr = "{\"id\":"
                            + bindId
                            + ",\"status\":1}";
                    params.put("params", ParamEncoder.encode(paramstr));
                    return params;
                }
            };
            requestQueue.add(request);
        }
    }


    /**
     * Only asks for confirmation; the request itself is sent by refuseListener. The tapped view is
     * handed on to the dialog.
     */
    public void doRefuse(View v) {
        DialogHelper dialog = new DialogHelper(ReceiveRequestActivity.this,
                refuseListener);
        dialog.showOkCancelDialog(getApplicationContext().getResources().getString(R.string.deny_binding_request),
                getApplicationContext().getResources().getString(R.string.system_prompt), v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_request);
        // The cast needs the application context to be the app's own application class, or it
        // throws here.
        app = (xingqubangApp) getApplicationContext();
        Intent intent = getIntent();
        // With no "bindid" extra, bindId stays 0. Both actions then send nothing, though
        // confirming a refusal still closes the screen.
        bindId = intent.getLongExtra("bindid", 0);
        requestMobile = intent.getStringExtra("request_mobile");
        initViews();
        // Added last, so that finishAll can close this screen when an errcode 4 reply arrives.
        activityStack.addActivity(this);
    }

    private void initViews() {
        requestQueue = Volley.newRequestQueue(this);
        titleLayout = (TitleLayout) findViewById(R.id.titleLayout);
        titleLayout.setTitle(getApplicationContext().getResources().getString(R.string.ispace_menu_gentle));

        mainMsgText = (TextView) findViewById(R.id.tvMainMsg);
        mainMsgText.setText(getApplicationContext().getResources().getString(R.string.love_calling));

        mobileText = (TextView) findViewById(R.id.tvFromMobile);
        // The mobile is shown only when it is exactly 11 characters long. A 10- or 12-character
        // value leaves the layout's own text in place.
        if (requestMobile != null && requestMobile.length() > 0) {
            if (requestMobile.length() == 11)
                mobileText.setText(requestMobile);
        }
    }

}
