/*
 * Runs a pairing screen with three jobs: two counters that change at random intervals, an unbind
 * popup, and a pairing-status lookup that opens the matching activity. The order of setup matters:
 * onAttach stores the host activity, and onCreateView reads the application object before
 * initViews builds the request queue, wires the buttons and starts the tick thread that
 * onDestroyView interrupts. The unbind popup chains three POSTs: a get-code request that starts a
 * one-second countdown, a code check, and an unbind request that is sent only after the check
 * reports code 200. The popup listeners, the nested responses and the countdown share state
 * through fields: mobile, the popup's input views, timer, timerTask and countdown. Every network
 * path that ends the binding, in the check, the unbind or the status lookup, clears the same app
 * fields (product code, sex, mobile and token) and reloads the home fragment.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.R;
import com.zallatec.xqb.base.HorizontalFragment;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.AccountHelper;
import com.zallatec.xqb.util.DateUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.NetworkUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.xingqubangApp;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 配对页面（我和他（她））
 */
public class PairingFragment extends HorizontalFragment {

    /**
     * Inflated in onCreateView; initViews looks up every screen view from it, so it must be set
     * before initViews runs.
     */
    private View rootView;
    TextView titleView;
    private TextView pairSumView;
    ImageButton mimiButton;
    TextView unbindView;
    /**
     * Created in initViews, one per view creation; all four POST requests in this class are added
     * to it, so no button works before onCreateView.
     */
    private RequestQueue requestQueue;
    /**
     * Seconds shown on the get-code button. CountdownTask lowers it once a second, and after it
     * passes below zero the task resets it to 60 and re-enables the button.
     */
    private int countdown = 60;
    private RelativeLayout mimiLayout;
    private RelativeLayout bindingLayout;

    AVLoadingIndicatorView loadingIndicator;
    /**
     * A new popup is built on each unbind tap. It is dismissed by its close button, by a
     * successful unbind, or by errcode 4 in the code-check step.
     */
    private PopupWindow unbindPopup;
    /**
     * Set in onCreateView and set again in the unbind request's getParams. It holds the token that
     * gates every button, plus the mobile, product code, sex and member id that the clearing paths
     * reset.
     */
    xingqubangApp app;

    // 打开解绑弹出框，请求短信验证码所需的数据
    EditText mobileInput;
    EditText checkCodeInput;
    /**
     * Shared by the popup and all three popup requests. fillMobile seeds it when the popup opens,
     * and a get-code tap overwrites it with the typed text, so the check and unbind requests send
     * whichever of those came last, not the live input.
     */
    String mobile;
    Button getCodeButton;

    /**
     * Set in onAttach and used for resources and toasts. On the clearing paths it is also cast to
     * MainActivity to switch tabs, so the host must be a MainActivity.
     */
    Activity activity;

    private int state = 0;

    /**
     * 初始化弹出框数据
     */
    private void initDialogViews(View popviewRoot) {
        // Called once per popup build, so these fields always point at the views of the newest
        // popup. Each button listener is bound to that popup's inflated layout.
        mobileInput = (EditText) popviewRoot.findViewById(R.id.etMobile);
        checkCodeInput = (EditText) popviewRoot.findViewById(R.id.etCheckCode);
        getCodeButton = (Button) popviewRoot.findViewById(R.id.btnGetcode);

        // 获取验证码按钮图标
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared field is updated before the empty check, so even an empty entry
                // replaces the number fillMobile put in.
                mobile = mobileInput.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    mobileInput.setFocusable(true);
                    // An empty number only shows a toast; no timer starts and the button stays
                    // enabled.
                    ToastUtil.show(getActivity().getResources().getString(R.string.input_binding_mobile), activity);
                } else {
                    // 检测网络状态
                    if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                        ToastUtil.show(activity.getResources().getString(R.string.network_error), activity);
                    } else {
                        // The button is disabled so it can't be tapped again; it is re-enabled
                        // only when CountdownTask finishes, not when the request fails.
                        getCodeButton.setText(getActivity().getResources().getString(R.string.getting));
                        getCodeButton.setEnabled(false);
                        // A java.util.Timer cannot be scheduled again once it has been cancelled,
                        // and CountdownTask cancels it at the end of each run, so a fresh Timer is
                        // built for every countdown.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        timer = new Timer(); // 创建一个新的timer
                        timerTask.cancel();
                        if (timerTask != null) {
                            timerTask.cancel(); // 将原任务从队列中移除
                            timerTask = null;
                        }
                        // A TimerTask can be scheduled only once, so each countdown needs a new
                        // CountdownTask instance.
                        timerTask = new CountdownTask(); // 创建新的任务
                        // The first tick comes after 1000 ms and then one every second, so with
                        // countdown at 60 the button reads 59 after one second and 0 after sixty.
                        timer.schedule(timerTask, 1000, 1000);
                        // 开始倒计时

                        StringRequest smsRequest = new StringRequest(Request.Method.POST, MainActivity.apiUrl
                                + NetConfig.GET_SMS_CODE_PATH, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseBody) {
                                LogUtil2.info("client.post", "responseBody sented smscheckcode result : " + responseBody + "----");
                                try {
                                    JSONObject jsonObject = new JSONObject(responseBody);
                                } catch (Exception e) {
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A null or empty message shows no toast. The spinner is hidden on
                                // every error, even though this step never showed it.
                                String errorMsg = VolleyErrorUtil.getErrorMessage(error, activity);
                                if (errorMsg != null && errorMsg.length() > 0) {
                                    if (errorMsg.equals(activity.getResources().getString(R.string.server_error))) {
                                        ToastUtil.show(getActivity().getResources().getString(R.string.server_error), activity);
                                    } else {
                                        ToastUtil.show(errorMsg, activity);
                                    }
                                }
                                loadingIndicator.hide();
                            }
                        }) {
                            @Override
                            public Map<String, String> getHeaders() {
                                // Headers are built fresh for each request from the current
                                // activity.
                                return RequestHeaders.buildHeaders(getActivity());
                            }

                            @Override
                            protected Map<String, String> getParams() {
                                // The request carries the raw mobile plus a flag, which is the
                                // ParamEncoder output for that same mobile string.
                                Map<String, String> httpParams = new HashMap<>();
                                httpParams.put("mobile", mobile);
                                String flag = ParamEncoder.encode(mobile);
                                httpParams.put("flag", flag);
                                return httpParams;
                            }
                        };
                        requestQueue.add(smsRequest);
                    }
                }
            }
        });

        // 确定按钮
        Button btnOk = (Button) popviewRoot.findViewById(R.id.btnOk);
        // Checks the inputs, then runs the two-step chain: the code-check request, and inside its
        // success branch the unbind request.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检测校验码语句
                if (TextUtils.isEmpty(checkCodeInput.getText())) {
                    checkCodeInput.setFocusable(true);
                    ToastUtil.show(getActivity().getResources().getString(R.string.input_sms_code), activity);
                } else if (TextUtils.isEmpty(mobile)) {
                    mobileInput.setFocusable(true);
                    ToastUtil.show(getActivity().getResources().getString(R.string.input_binding_mobile), activity);
                } else {
                    // From here the spinner is hidden by the unbind response, by either error
                    // listener, or by a check reply whose code is not 200; the other reply paths
                    // leave it showing.
                    loadingIndicator.show(); // 显示正在提交的状态
                    loadingIndicator.setVisibility(View.VISIBLE);
                    StringRequest checkSMSCodeRequest = new StringRequest(Request.Method.POST, MainActivity.apiUrl
                            + NetConfig.CHECK_SMS_CODE_PATH, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseBody) {
                            LogUtil2.info("client.post", "responseBody sented smscheckcode result : " + responseBody + "----");
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                // A reply without a "result" object, or without errcode in it,
                                // throws JSONException, and the empty catch below swallows it, so
                                // nothing further happens.
                                int errorCode = jsonObject.getJSONObject("result").getInt("errcode");
                                // errcode 4 means the number is now bound by someone else. The
                                // local product code, sex, mobile and token are cleared,
                                // the home fragment reloads, tab 1 is handled and member data is
                                // synced again. This happens before data is read.
                                if (errorCode == 4) { // 绑定的手机号以前已被他人绑定
                                    ToastUtil.show(getActivity().getResources().getString(R.string.binding_other_already), getActivity());
                                    // 把自己的绑定取消
                                    app.setProductCode(null);
                                    app.setSex(0);
                                    app.setMobile("");
                                    app.setToken("");

                                    // parentFragment.loadFragments(null) reloads the home pages so
                                    // they reflect the cleared binding. The tab switch below runs
                                    // only when the saved "islanguse" preference equals "china".
                                    MainActivity.instance.parentFragment.loadFragments(null);
                                    MainActivity mainActivity = (MainActivity) activity;
                                    if (PrefsUtil.getString(activity, "islanguse", "").equals("china"))
                                    mainActivity.tabLayout.getTabAt(1).select();

                                    MemberSync.sync(getActivity(), app);
                                    unbindPopup.dismiss();
                                } else if (jsonObject != null) {
                                    // getJSONObject throws when "data" is absent rather than
                                    // returning null, so a missing key ends in the catch and not
                                    // in the null test.
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    if (data != null) {
                                        int code = data.getInt("code");
                                        // Only data.code 200 sends the unbind request. For
                                        // example, code 400 shows server_error and hides the
                                        // spinner, and the popup stays open so the user can retry.
                                        if (code == 200) {
                                            StringRequest requestUnbind = new StringRequest(Request.Method.POST, MainActivity.apiUrl
                                                    + NetConfig.UNBIND_PRODUCT_PATH, new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String responseBody) {
                                                    // The spinner is hidden before parsing, so it clears
                                                    // even if the body is malformed and the catch below
                                                    // swallows the error.
                                                    loadingIndicator.hide(); // 隐藏正在提交的状态
                                                    LogUtil2.info("client.post", "responseBody sented smscheckcode result : " + responseBody + "----");
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(responseBody);
                                                        // Handled like errcode 4 in the check step, except
                                                        // the popup is not dismissed here.
                                                        int errorCode = jsonObject.getJSONObject("result").getInt("errcode");
                                                        if (errorCode == 4) { // 绑定的手机号以前已被他人绑定
                                                            ToastUtil.show(getActivity().getResources().getString(R.string.binding_other_already), getActivity());
                                                            // 把自己的绑定取消
                                                            app.setProductCode(null);
                                                            app.setSex(0);
                                                            app.setMobile("");
                                                            app.setToken("");

                                                            MainActivity.instance.parentFragment.loadFragments(null);
                                                            MainActivity mainActivity = (MainActivity) activity;
                                                            if (PrefsUtil.getString(activity, "islanguse", "").equals("china"))
                                                            mainActivity.tabLayout.getTabAt(1).select();

                                                            MemberSync.sync(getActivity(), app);
                                                        } else if (jsonObject != null) {
                                                            JSONObject data = jsonObject.getJSONObject("data");
                                                            if (data != null) {
                                                                String unBindsuccess = data.getString("result");
                                                                // contains rather than equals, so any result text
                                                                // holding "ok" counts as success. For example, "ok"
                                                                // and "unbind_ok" both succeed, while "fail" goes to
                                                                // the server_error toast.
                                                                if (unBindsuccess.contains("ok")) { // 解绑成功
                                                                    unbindPopup.dismiss();

                                                                    // Clears the same local binding fields as the
                                                                    // errcode 4 path, but no MemberSync.sync call
                                                                    // follows here.
                                                                    app.setProductCode(null);
                                                                    app.setSex(0);
                                                                    app.setMobile("");
                                                                    app.setToken("");

                                                                    MainActivity.instance.parentFragment.loadFragments(null);
                                                                    MainActivity mainActivity = (MainActivity) activity;
                                                                    if (PrefsUtil.getString(activity, "islanguse", "").equals("china"))
                                                                    mainActivity.tabLayout.getTabAt(1).select();

                                                                    ToastUtil.show(activity.getResources().getString(R.string.unbundling_success), activity);
                                                                } else {
                                                                    ToastUtil.show(getActivity().getResources().getString(R.string.server_error), activity);
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // Same error handling as the get-code step. The
                                                    // spinner that the OK tap showed is hidden here.
                                                    String errorMsg = VolleyErrorUtil.getErrorMessage(error, activity);
                                                    if (errorMsg != null && errorMsg.length() > 0) {
                                                        if (errorMsg.equals(activity.getResources().getString(R.string.server_error))) {
                                                            ToastUtil.show(getActivity().getResources().getString(R.string.server_error), activity);
                                                        } else {
                                                            ToastUtil.show(errorMsg, activity);
                                                        }
                                                    }
                                                    loadingIndicator.hide();
                                                }
                                            }) {
                                                @Override
                                                public Map<String, String> getHeaders() {
                                                    return RequestHeaders.buildHeaders(getActivity());
                                                }

                                                @Override
                                                protected Map<String, String> getParams() {
                                                    Map<String, String> httpParams = new HashMap<>();
                                                    // 请求解绑要解绑的电话
                                                    app = (xingqubangApp) activity.getApplication();
                                                    // 获取会员的ID
                                                    long memberId = app.getMemberId();
                                                    httpParams.put("mobile", mobile);
                                                    // The id is sent as a decimal string; for example,
                                                    // memberId 1234 becomes "1234".
                                                    String memberIDStr = "" + memberId;
                                                    httpParams.put("member_id", memberIDStr);
                                                    return httpParams;
                                                }
                                            };
                                            requestQueue.add(requestUnbind);
                                        } else {
                                            // Reached when the check reply's data.code is anything
                                            // but 200.
                                            ToastUtil.show(getActivity().getResources().getString(R.string.server_error), activity);
                                            loadingIndicator.hide(); // 隐藏正在提交的状态
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failure of the code check. The spinner is hidden and
                            // the popup stays open.
                            String errorMsg = VolleyErrorUtil.getErrorMessage(error, activity);
                            if (errorMsg != null && errorMsg.length() > 0) {
                                if (errorMsg.equals(activity.getResources().getString(R.string.server_error))) {
                                    ToastUtil.show(getActivity().getResources().getString(R.string.server_error), activity);
                                } else {
                                    ToastUtil.show(errorMsg, activity);
                                }
                            }
                            loadingIndicator.hide();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            return RequestHeaders.buildHeaders(getActivity());
                        }

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> httpParams = new HashMap<>();
                            httpParams.put("mobile", mobile);
                            // getParams is called when Volley sends the request, so the code is
                            // read from the input at that moment.
                            httpParams.put("smscode", checkCodeInput.getText().toString());
                            // The string to encode joins both fields in a fixed order; for
                            // example, mobile 555 and code 1234 give "mobile=555&smscode=1234".
                            // Any newline in the encoded output is removed before it is sent.
                            String signText = "mobile=" + mobile + "&smscode=" + checkCodeInput.getText().toString();
                            String flag = ParamEncoder.encode(signText).replace("\n", "");
                            httpParams.put("flag", flag);
                            return httpParams;
                        }
                    };
                    requestQueue.add(checkSMSCodeRequest);
                }
            }
        });

        ImageButton btnCloseDialog = (ImageButton) popviewRoot.findViewById(R.id.btnCloseDialog);
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only dismisses the popup; a running countdown keeps ticking on the
                // timer.
                unbindPopup.dismiss();
            }
        });
    }

    /**
     * The title base is set once per view in initViews, in the range 6000 to 6999. The handler
     * adds a new offset to it on each tick.
     */
    private int titleBase;
    /**
     * The sum base is likewise set once per view, in the range 2000 to 2999.
     */
    private int sumBase;

    /**
     * These are replaced on each get-code tap. CountdownTask cancels whichever Timer this field
     * holds at that moment.
     */
    Timer timer = new Timer();
    TimerTask timerTask = new CountdownTask();

    /**
     * 倒计时任务
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the Timer's own thread, so the button updates are posted to the UI
            // thread.
            _mActivity.runOnUiThread(new Runnable() {
                // UI thread
                @Override
                public void run() {
                    // The value is lowered before display, so the first tick shows 59. On the 61st
                    // tick it becomes -1, and the same runnable then replaces that text with
                    // get_code, restores 60 and re-enables the button.
                    countdown--;

                    getCodeButton.setText("" + countdown);

                    if (countdown < 0) {
                        timer.cancel();
                        countdown = 60;
                        getCodeButton.setText(activity.getResources().getString(R.string.get_code));
                        getCodeButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * 启动ticker线程
     */
    private void startTickThread() {
        // Each call starts a new TickRunnable thread that posts what == 1 to handler. The handler
        // does not look at what. onDestroyView interrupts it, which ends its loop.
        TickRunnable tickRunnable = new TickRunnable();
        // Kept in a field so onDestroyView can interrupt the thread of the current view.
        subThread = new Thread(tickRunnable);
        subThread.start();
    }

    private Thread subThread;

    public class TickRunnable implements Runnable {
        @Override
        public void run() {
            // Only an InterruptedException ends this loop. The interrupt from onDestroyView
            // arrives during sleep, or is raised at the next sleep if it came between sleeps.
            while (true) {
                try {
                    // nextInt(5) * 1000 gives a sleep of 0, 1000, 2000, 3000 or 4000 ms, so two
                    // refreshes can follow each other with no delay. An interrupt (the view is
                    // gone) ends the loop.
                    Thread.sleep((new Random()).nextInt(5) * 1000);
                    Message msg = new Message();
                    msg.what = 1;
                    // A new Message is built for each tick. The handler ignores what and fields,
                    // so each message just means one refresh.
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the fragment, normally the main thread. That lets handleMessage change views sent
     * from the tick thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 在基数上加随机偏移，刷新显示的数字
            titleOffset = (new Random()).nextInt(200);
            // The sum offset ranges from 0 to 99; for example, a base of 2100 with 37 shows 2137.
            sumOffset = (new Random()).nextInt(100);

            int titleNum = titleBase + titleOffset;
            int pairedNum = sumBase + sumOffset;

            String titleNumStr = "" + titleNum;

            // Uses the same text format as initViews: the number is coloured by a font tag between
            // two localized strings, and Html.fromHtml turns it into styled text.
            questTitleView.setText(Html.fromHtml(activity.getResources().getString(R.string.the_having) + " " +
                    "<font color='#f255af'>" +
                    titleNumStr + "</font> " + activity.getResources().getString(R.string.request_match).toString()));

            // The sum is plain text followed by the localized success label.
            questSumView.setText(pairedNum + " " + activity.getResources().getString(R.string.match_success));
        }
    };

    private TextView questTitleView;
    private TextView questSumView;
    private int titleOffset;
    private int sumOffset;


    private void initViews() {
        requestQueue = Volley.newRequestQueue(getActivity());

        questTitleView = (TextView) rootView.findViewById(R.id.tvquesttitle);

        // nextInt(1000) gives 0 to 999, so the starting title number is between 6000 and 6999.
        titleBase = (new Random()).nextInt(1000) + 6000; // 随机数
        String titleNumStr = "" + titleBase;
        questTitleView.setText(Html.fromHtml(activity.getResources().getString(R.string.the_having) + " " +
                "<font color='#f255af'>" +
                titleNumStr + "</font> " + activity.getResources().getString(R.string.request_match).toString()));

        questSumView = (TextView) rootView.findViewById(R.id.tvQuestsum);
        // The sum starts between 2000 and 2999, and each tick then adds up to 99 to this base.
        sumBase = (new Random()).nextInt(1000) + 2000;
        questSumView.setText(sumBase + " " + activity.getResources().getString(R.string.match_success));

        // ticker线程
        startTickThread();

        // 解绑按钮
        unbindView = (TextView) rootView.findViewById(R.id.btnUNBind);
        // A non-empty token opens the unbind popup. A null or empty token opens the bind-mobile
        // screen with type "2".
        unbindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (app.getToken() != null && app.getToken().length() > 0) {
                    // 解绑当前填入的电话号码
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    // Inflated with a null parent, so the popup's size comes from the explicit
                    // MATCH_PARENT settings below.
                    View popviewRoot = inflater.inflate(R.layout.unbind_dialog, null);
                    // This must come before fillMobile, which writes into the mobileInput found
                    // here.
                    initDialogViews(popviewRoot);
                    unbindPopup = new PopupWindow(popviewRoot);

                    unbindPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    unbindPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

                    fillMobile();

                    unbindPopup.setFocusable(true);
                    // 设置点击窗口外边窗口消失
                    unbindPopup.setOutsideTouchable(true);
                    // A PopupWindow needs a background drawable for outside touches to dismiss it
                    // on older Android releases. An empty BitmapDrawable provides one.
                    unbindPopup.setBackgroundDrawable(new BitmapDrawable());
                    // 设置弹出窗体动画效果
                    unbindPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
                    // The popup is centred in the window of the tapped view, with no offset.
                    unbindPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                } else {
                    // 尚未绑定手机号码，跳转到添加绑定手机号页面
                    Intent bindMobileIntent = new Intent(_mActivity, manBindMobileActivity.class);
                    bindMobileIntent.putExtra("type", "2");
                    startActivity(bindMobileIntent);
                }
            }
        });


        // 请求配对按钮：已绑定则查询配对状态，否则跳转到添加绑定手机号页面
        mimiButton = (ImageButton) rootView.findViewById(R.id.btnMimi);
        // Uses the same token test as the unbind button. A bound user gets the status lookup;
        // anyone else gets the bind-mobile screen.
        mimiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (app.getToken() != null && app.getToken().length() > 0) {
                    // 根据发出的配对请求，显示请求的进度
                    openWoAndHim();
                } else {
                    // 尚未绑定手机号码，跳转到绑定手机号页面
                    Intent bindMobileIntent = new Intent(_mActivity, manBindMobileActivity.class);
                    bindMobileIntent.putExtra("type", "2");
                    startActivity(bindMobileIntent);
                }
            }
        });

        titleView = (TextView) rootView.findViewById(R.id.tvMmTitle);

        // It is found after the listeners above are set, which works because those listeners only
        // use it when tapped.
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.aviWoHeTaMM);

        pairSumView = (TextView) rootView.findViewById(R.id.tvPdsum);
        mimiLayout = (RelativeLayout) rootView.findViewById(R.id.rlmimi);
        bindingLayout = (RelativeLayout) rootView.findViewById(R.id.rlBing);


        // Uses the same token gate again; a bound user opens the pairing activity directly,
        // without a status lookup.
        bindingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getToken() != null && app.getToken().length() > 0) {
                    // 进入我和他（她）配对页面
                    Intent manWoAndsheintent = new Intent(activity, manPairActivity.class);
                    activity.startActivity(manWoAndsheintent);
                } else {
                    // 尚未绑定手机号码，跳转到绑定手机号页面
                    Intent bindMobileIntent = new Intent(_mActivity, manBindMobileActivity.class);
                    bindMobileIntent.putExtra("type", "2");
                    startActivity(bindMobileIntent);
                }
            }
        });
    }


    /**
     * 填入当前会员手机号
     */
    private void fillMobile() {
        // The stored number seeds the shared field, so the code check can run without a get-code
        // tap. If the app has no mobile, the field is whatever getMobile returns.
        mobile = app.getMobile();
        mobileInput.setText(mobile);
    }

    public PairingFragment() {
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Stored here so the listeners and the handler can reach resources. The cast requires the
        // context to be an Activity.
        activity = (Activity) context;
    }

    @Override // 创建视图View
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_man_wospance, container, false);

        // app must be set before initViews, because every listener wired there reads the token
        // from it.
        app = (xingqubangApp) getActivity().getApplication();

        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts a new tick thread with each view.
        subThread.interrupt();
    }


    public void openWoAndHim() {
        // The spinner shows and the pairing layout hides until a reply or an error restores them.
        loadingIndicator.show(); // 显示正在提交的状态
        loadingIndicator.setVisibility(View.VISIBLE);

        mimiLayout.setVisibility(View.INVISIBLE);

        StringRequest getStatusRequest = new StringRequest(Request.Method.POST, MainActivity.apiUrl
                + NetConfig.BIND_STATUS_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseBody) {
                // Both are restored before parsing, so every reply path leaves the layout visible.
                loadingIndicator.hide(); // 隐藏正在提交的状态
                mimiLayout.setVisibility(View.VISIBLE);
                try {
                    LogUtil2.debug("", "getrequeststatus result:" + responseBody);
                    JSONObject resultobj = new JSONObject(responseBody);
                    int errorCode = resultobj.getJSONObject("result").getInt("errcode");
                    if (errorCode == 4) { // 绑定的手机号以前已被他人绑定
                        ToastUtil.show(getActivity().getResources().getString(R.string.binding_other_already), getActivity());
                        // 把自己的绑定取消
                        app.setProductCode(null);
                        app.setSex(0);
                        app.setMobile("");
                        app.setToken("");

                        MainActivity.instance.parentFragment.loadFragments(null);
                        MainActivity mainActivity = (MainActivity) activity;
                        if (PrefsUtil.getString(activity, "islanguse", "").equals("china"))
                        mainActivity.tabLayout.getTabAt(1).select();

                        MemberSync.sync(getActivity(), app);
                    } else {
                        JSONObject data;
                        try {
                            // A reply without "data" means there is no pairing record; it opens
                            // the secret activity and returns before any field is read.
                            data = resultobj.getJSONObject("data");
                        } catch (Exception ex) {
                            // 没有配对数据时，跳转到manWoAndsSheSecrectActivity
                            Intent manWoAndsShesecrectactivity = new Intent(_mActivity, manWoAndsSheSecrectActivity.class);
                            startActivity(manWoAndsShesecrectactivity);
                            return;
                        }

                        // getString and getLong throw if a key is missing. Such a throw lands in
                        // the outer catch, which only logs and restores the views.
                        String status = data.getString("apply_status");

                        LogUtil2.debug("", "apply_status:" + status);
                        String apply_time = data.getString("apply_time");
                        String member_id = data.getString("member_id");
                        String request_memberid = data.getString("request_memberid");
                        String product_code = data.getString("product_code");
                        Long bind_id = data.getLong("id");
                        // An empty apply_time opens the waiting screen with the record id, both
                        // member ids, the status and the product code, whatever the status is.
                        if (TextUtils.isEmpty(apply_time)) {
                            Intent manWaitingForApplyPairactivity = new Intent(activity, manWaitingForApplyPairActivity.class);
                            manWaitingForApplyPairactivity.putExtra("bindid", bind_id);
                            // Long.parseLong throws NumberFormatException on non-numeric ids,
                            // which the outer catch also absorbs.
                            manWaitingForApplyPairactivity.putExtra("request_memberid", Long.parseLong(request_memberid));
                            manWaitingForApplyPairactivity.putExtra("member_id", Long.parseLong(member_id));
                            manWaitingForApplyPairactivity.putExtra("status", status);
                            manWaitingForApplyPairactivity.putExtra("product_code", product_code);
                            startActivity(manWaitingForApplyPairactivity);
                        } else {
                            // 格式化处理时间
                            Date date = DateUtils.parseDateTime(apply_time);

                            Date sysdate = new Date(System.currentTimeMillis());

                            // These three independent tests cover "1", "0" and "2". Any other
                            // status starts no activity, and the screen simply stays as it is.
                            if (status.equals("1")) {
                                Intent mimiactivity = new Intent(_mActivity, MyHimSpaceActivity.class);
                                startActivity(mimiactivity);

                                AccountHelper accountHelper = new AccountHelper(getActivity());
                            }

                            if (status.equals("0")) {
                                // Status "0" sends the apply time and both member ids, but not the
                                // record id or the product code.
                                Intent manWaitingForApplyPairactivity = new Intent(_mActivity, manWaitingForApplyPairActivity.class);
                                manWaitingForApplyPairactivity.putExtra("status", status);
                                manWaitingForApplyPairactivity.putExtra("applyTime", apply_time);
                                manWaitingForApplyPairactivity.putExtra("member_id", Long.parseLong(member_id));
                                manWaitingForApplyPairactivity.putExtra("request_memberid", Long.parseLong(request_memberid));
                                startActivity(manWaitingForApplyPairactivity);
                            }

                            if (status.equals("2")) {
                                // A day count below 3 opens the waiting screen with the current
                                // date attached. For example, a result of 2 waits, while 3 or more
                                // opens the secret activity.
                                long dayDiffs = DateUtils.daysBetween(date, sysdate);
                                if (dayDiffs < 3) {
                                    Intent manWaitingForApplyPairactivity = new Intent(_mActivity, manWaitingForApplyPairActivity.class);
                                    manWaitingForApplyPairactivity.putExtra("status", status);
                                    manWaitingForApplyPairactivity.putExtra("applyTime", apply_time);
                                    manWaitingForApplyPairactivity.putExtra("member_id", Long.parseLong(member_id));
                                    manWaitingForApplyPairactivity.putExtra("curdate", sysdate);
                                    manWaitingForApplyPairactivity.putExtra("request_memberid", Long.parseLong(request_memberid));
                                    startActivity(manWaitingForApplyPairactivity);
                                } else {
                                    Intent manWoAndsShesecrectactivity = new Intent(_mActivity, manWoAndsSheSecrectActivity.class);
                                    startActivity(manWoAndsShesecrectactivity);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // The views were already restored at the top of onResponse; restoring them
                    // here again covers a failure from any branch.
                    LogUtil2.error("", "getrequeststatus error:" + ex.getMessage());

                    mimiLayout.setVisibility(View.VISIBLE);
                    loadingIndicator.hide();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same toast rules as the popup requests. A null or empty message shows nothing,
                // but the layout and spinner are always restored.
                String errorMsg = VolleyErrorUtil.getErrorMessage(error, activity);
                if (errorMsg != null && errorMsg.length() > 0) {
                    if (errorMsg.equals(activity.getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getActivity().getResources().getString(R.string.server_error), activity);
                    } else {
                        ToastUtil.show(errorMsg, activity);
                    }
                }
                mimiLayout.setVisibility(View.VISIBLE);
                loadingIndicator.hide();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getActivity());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> httpParams = new HashMap<>();
                // The member id comes from preferences, with 0 when missing, not from
                // app.getMemberId() as the unbind request uses.
                long memberId = PrefsUtil.getLong(_mActivity, IntentKeys.USER_ID_KEY, 0L);
                LogUtil2.debug("", "getrequeststatus memberid:" + memberId);
                httpParams.put("memberid", memberId + "");
                // Fixed values are sent with every status request; only the member id varies.
                httpParams.put("type", "1");
                httpParams.put("flag", "--");
                return httpParams;
            }
        };
        requestQueue.add(getStatusRequest);
    }
}
