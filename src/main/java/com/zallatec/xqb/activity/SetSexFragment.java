/*
 * Lets the user pick a sex by tapping one of two images, confirms the choice in a full-screen
 * popup, then posts a bind request to the server: a product-unlock request for sexType 1 and a
 * mobile bind for sexType 2. The sexType field is written by onClick and read later by the dialog
 * text, the bind button handler and finishBind, so a tap must come before any request. On errcode
 * 1 with a member id equal to the stored one, finishBind saves sex and token, reloads the main
 * page and sets the activity result. With a different member id, the token is saved and
 * fetchMemberInfo reloads sex, member id, product data and the NIM account before refreshing the
 * main page. Users with no stored mobile skip the dialog and are sent to another activity instead.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.zallatec.xqb.nim.common.account.ImAccountManager;
import com.zallatec.xqb.util.AccountHelper;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the click listener for both sex images, so onClick tells them apart by view id.
 */
public class SetSexFragment extends HorizontalFragment implements View.OnClickListener {
    // 绑定弹窗
    private PopupWindow bindDialog;
    private TextView dialogTitle;
    private TextView dialogContent;
    private Button bindButton;
    /**
     * Application object cast in onCreateView; it holds the mobile, member id, sex and token that
     * the requests read and write.
     */
    xingqubangApp app;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Set in onAttach, which runs before onCreateView, so finishBind can use it for the preference
     * lookup.
     */
    private Activity hostActivity;
    // 性别按钮
    private ImageView manImage, womanImage;

    // 性别
    private int sexType = 0;
    // 请求队列
    private RequestQueue requestQueue;
    // 弹窗定位用的View
    private TextView sexText;

    // 根View
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.set_sex_fragment, container, false);
        // The cast requires the application class to be xingqubangApp and the fragment to be
        // attached, since getActivity() is dereferenced here.
        app = (xingqubangApp) getActivity().getApplicationContext();
        // initViews searches rootView, so rootView must be assigned before this call.
        initViews();
        return  rootView;
    }

    // 绑定成功后设置Token，Sex,发通知更新主页面
    private void finishBind(String token) {
        loadingIndicator.hide();
        // Saves the sexType chosen in onClick, which is reliable because finishBind is only
        // reached from a bind request that the dialog started after that tap.
        app.setSex(sexType);
        //Token生成
        app.setToken(token);
        // 绑定OK后刷新主页面
        MainActivity.instance.parentFragment.loadFragments(null);
        // With no braces, only the tab select depends on the "china" value; the intent and
        // setResult lines after it run in every case.
        if (PrefsUtil.getString(hostActivity, "islanguse", "").equals("china"))
        MainActivity.tabLayout.getTabAt(1).select();
        Intent intent = new Intent();
        intent.putExtra("mobile", app.getMobile());
        // Hands result code 2 with the mobile to the host activity's caller; the method does not
        // finish the activity itself.
        getActivity().setResult(2, intent);
    }

    // 初始化Dialog的显示内容及相应事件
    private void initDialog(View view) {
        // 标题
        dialogTitle = (TextView) view.findViewById(R.id.tvTitle);
        // 内容
        dialogContent = (TextView) view.findViewById(R.id.tvContext);
        // 设置标题内容
        if (sexType == 1) {
            // With sexType 0 neither branch runs and the views keep their layout text, but the
            // dialog only opens after onClick has set 1 or 2.
            dialogTitle.setText(getActivity().getResources().getString(R.string.im_male));
            dialogContent.setText("确认选择后将进入男生功能页面");
        } else if (sexType == 2) {
            dialogTitle.setText(getActivity().getResources().getString(R.string.im_female));
            dialogContent.setText("确认选择后将进入设备绑定");
        }
        // 按钮
        bindButton = (Button) view.findViewById(R.id.btnBind);
        // Chooses the request by sexType at tap time: 1 goes to the password/unlock request and 2
        // to the mobile bind.
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both show() and VISIBLE are applied so the indicator appears whatever visibility
                // the layout gives it.
                loadingIndicator.show();
                loadingIndicator.setVisibility(View.VISIBLE);
                if (sexType == 1) {
                    requestBindByPassword();
                } else if (sexType == 2) {
                    requestBindByMobile();
                }
                // The popup closes right after the request is queued; the response comes later,
                // and its callbacks hide the indicator.
                bindDialog.dismiss();
            }
        });
        // 关闭按钮
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.btnCloseDialog);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindDialog.dismiss();
            }
        });
    }

    private void initViews() {
        // Each creation of the view makes its own Volley queue.
        requestQueue = Volley.newRequestQueue(getActivity());
        // Progress indicator shown while a bind is pending and hidden by every response path.
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.aviWoHeTaMM);

        manImage = (ImageView) rootView.findViewById(R.id.man);
        womanImage = (ImageView) rootView.findViewById(R.id.women);
        sexText = (TextView) rootView.findViewById(R.id.pop_pub_set_sex);
        // Both images use this fragment's onClick.
        womanImage.setOnClickListener(this);
        manImage.setOnClickListener(this);
    }

    // 性别确认弹窗
    private void showBindDialog() {
        // 计算对话框尺寸
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // 渲染自定义弹窗View
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the view is hosted by a PopupWindow, not by the
        // fragment's hierarchy.
        View popUpView = layoutInflater.inflate(R.layout.main_bind_mobile_dialog, null);
        // 初始化Dialog组件及相关事件
        initDialog(popUpView);
        // 初始化自定义弹窗，指定大小及相应控件
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        bindDialog = new PopupWindow(popUpView, width, height);
        bindDialog.setFocusable(true);
        // A non-null background drawable is what lets PopupWindow react to outside touches and
        // close.
        bindDialog.setOutsideTouchable(true);
        bindDialog.setBackgroundDrawable(new BitmapDrawable());
        bindDialog.setAnimationStyle(R.style.mypopwindow_anim_style);
        // Because the popup is exactly display size, these offsets work out to zero: on a
        // 1080-wide display, 1080/2 - 1080/2 = 0, and the same happens for height.
        int x = wm.getDefaultDisplay().getWidth() / 2 - bindDialog.getWidth() / 2;
        int y = wm.getDefaultDisplay().getHeight() / 2 - bindDialog.getHeight() / 2;
        // With zero offsets, the popup opens directly below sexText.
        bindDialog.showAsDropDown(sexText, x, y);
    }

    // 女士手机绑定请求
    private void requestBindByMobile() {
        // Posts to MainActivity.apiUrl plus the mobile-bind path; the success and error listeners
        // below run on the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MainActivity.apiUrl
                + NetConfig.SHE_BIND_MOBILE_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // A response that arrives after the fragment is detached is dropped before any
                // view or resource is touched.
                if (getActivity() == null) return;
                try {
                    Log.d("BindEquipmentActivity", "shebindmobile response received");
                    JSONObject jb = null;
                    jb = new JSONObject(s);
                    // The reply carries result.errcode: 1 means success, 4013 shows binding_other,
                    // and any other code shows binding_error.
                    JSONObject resultJson = jb.getJSONObject("result");
                    int errcode = resultJson.getInt("errcode");
                    if (errcode == 1) {
                        // 成功处理
                        jb = jb.getJSONObject("data");
                        // On success the token and member_id are read from data.result; a missing
                        // key throws and is handled in the catch below.
                        JSONObject json = jb.getJSONObject("result");
                        String token = json.getString("token");
                        long memberid = json.getLong("member_id");
                        // When the member id matches, the user goes to EquipmentCodeSetActivity
                        // with type 2, and finishBind then stores the token. Otherwise the
                        // indicator stays visible until fetchMemberInfo's callback hides it.
                        if (memberid == app.getMemberId()) {
                            Intent mIntent = new Intent(getActivity(), EquipmentCodeSetActivity.class);
                            mIntent.putExtra("type", 2);
                            mIntent.putExtra("mobile", app.getMobile());
                            startActivity(mIntent);
                            finishBind(token);
                        } else {
                            // Token更新
                            app.setToken(token);
                            // member_id取得
                            fetchMemberInfo();
                        }
                    } else if (errcode == 4013) {
                        loadingIndicator.hide();
                        ToastUtil.show(getActivity().getResources().getString(
                                R.string.binding_other), getActivity());
                    } else {
                        loadingIndicator.hide();
                        ToastUtil.show(getActivity().getResources().getString(
                                R.string.binding_error), getActivity());
                    }
                } catch (Exception e) {
                    // Any JSON failure, such as a missing result or data object, hides the
                    // indicator and shows binding_error.
                    loadingIndicator.hide();
                    ToastUtil.show(getActivity().getResources().getString(
                            R.string.binding_error), getActivity());
                    Log.d("BindEquipmentActivity", "shebindmobile error" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Callbacks use getActivity(): an answer that arrives after the fragment has left
                // its screen is dropped.
                if (getActivity() == null) return;
                // server_error is replaced by the bind-specific message, and other messages are
                // shown as they are; if the message is empty, no toast appears but the indicator
                // is still hidden.
                String networkStatus = VolleyErrorUtil.getErrorMessage(volleyError, getActivity());
                if (networkStatus != null && networkStatus.length() > 0) {
                    if (networkStatus.equals(getActivity().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(
                                getActivity().getResources().getString(
                                        R.string.binding_error), getActivity());
                    } else {
                        ToastUtil.show(networkStatus, getActivity());
                    }
                }
                loadingIndicator.hide();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the current activity each time Volley sends.
                return RequestHeaders.buildHeaders(getActivity());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Device id from preferences, or "" if it was never stored.
                String uuid = PrefsUtil.getString(getActivity(), IntentKeys.DEVICE_ID_KEY, "");
                // Built by concatenation: mobile "m", member id 5 and uuid "u" give
                // {"mobile":"m","member_id":"5","uuid":"u"}, so the member id travels as a quoted
                // string.
                String paramsStr = "{\"mobile\":\"" + app.getMobile() + "\",\"member_id\":\""
                        + app.getMemberId() + "\",\"uuid\":\"" + uuid + "\"}";
                LogUtil2.debug("", "shebindmobile paramsStr:" + paramsStr);
                // The whole JSON string is encoded and sent as the single form field "params".
                paramsStr = ParamEncoder.encode(paramsStr);
                params.put("params", paramsStr);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    // 取得memberid
    private void fetchMemberInfo() {
        // Requests the member record for the stored mobile; it runs only after a bind reply with
        // errcode 1 whose member id differs from the local one.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.GET_MEMBER_ID_BY_MOBILE_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (getActivity() == null) return;
                // The indicator is handled before parsing, so every outcome of this response on a
                // shown fragment, including exceptions, passes through it once.
                loadingIndicator.hide();
                // 结果写入
                PrefsUtil.putString(getActivity(),
                        NetConfig.GET_MEMBER_ID_PATH, s.toString());
                // The raw body was already saved under the endpoint-path key before parsing, so a
                // body that fails to parse still replaces the cached copy.
                LogUtil2.info("MainActivity", "getMemberId responseBody:" + s);
                JSONObject jb = null;
                try {
                    jb = new JSONObject(s);
                    // Every field read below comes from the data object, and a missing key throws
                    // to the outer catch.
                    jb = jb.getJSONObject("data");
                    // bindInfo设置
                    String sex = jb.getString("sex");
                    // An empty sex string gives 0; "2" gives 2, and a non-numeric value throws
                    // NumberFormatException into the outer catch.
                    int intSex = 0;
                    if (!TextUtils.isEmpty(sex)) {
                        intSex = Integer.parseInt(sex);
                    }
                    app.setSex(intSex);
                    // 用户ID
                    String sMemberId = jb.getString("id");
                    // Every remaining step, including the main page refresh, runs only when id is
                    // non-empty.
                    if (!TextUtils.isEmpty(sMemberId)) {
                        LogUtil2.info("", "获取用户ID json:%s" + s);
                        app.setMemberId(Long.parseLong(sMemberId));
                        // 蓝牙进入设置UUID;
                        if (app.getSex() == 2) {
                            // Only for sex 2 is product data read from bindinfo; a missing
                            // bindinfo or key throws into the inner catch, which clears the
                            // product code.
                            try {
                                JSONObject bindInfo = jb.getJSONObject("bindinfo");
                                if (bindInfo != null) {
                                    // 设备编码UUID准备
                                    String productCode = bindInfo.getString("product_code");
                                    // An empty product_code leaves the previously stored code in
                                    // place.
                                    if (!TextUtils.isEmpty(productCode)) {
                                        app.setProductCode(bindInfo.getString("product_code"));
                                    }
                                    // 女士产品Id ID准备
                                    String productId = bindInfo.getString("product_id");
                                    if (!TextUtils.isEmpty(productId)) {
                                        // The product id is kept in preferences rather than on the
                                        // application object.
                                        PrefsUtil.putString(getActivity(), IntentKeys.PRODUCT_ID_KEY,
                                                bindInfo.getString("product_id"));
                                    }
                                }
                            } catch (Exception e) {
                                app.setProductCode("");
                            }
                        }
                        // nim准备
                        String nimAccountJsonStr = jb.getString("nimaccount");
                        // nimaccount holds an encoded JSON string with accid, name and token. A
                        // missing nimaccount key throws from getString to the outer catch, and
                        // then the refresh does not run.
                        if (!TextUtils.isEmpty(nimAccountJsonStr)) {
                            LogUtil2.debug("", "nimaccount:" + nimAccountJsonStr);
                            try {
                                // The value is decoded before it is parsed; the three fields go to
                                // preferences and the account and token also go to
                                // ImAccountManager.
                                nimAccountJsonStr = ParamEncoder
                                        .decode(nimAccountJsonStr);
                                LogUtil2.debug("", "nimaccount decrypted");
                                JSONObject nimAccountJson = new JSONObject(
                                        nimAccountJsonStr);
                                PrefsUtil.putString(getActivity(),
                                        IntentKeys.NIM_ID_KEY,
                                        nimAccountJson.getString("accid"));
                                PrefsUtil.putString(getActivity(),
                                        IntentKeys.NIM_NAME_KEY,
                                        nimAccountJson.getString("name"));
                                PrefsUtil.putString(getActivity(),
                                        IntentKeys.NIM_TOKEN_KEY,
                                        nimAccountJson.getString("token"));
                                ImAccountManager.setAccount(nimAccountJson
                                        .getString("accid"));
                                ImAccountManager.setToken(nimAccountJson
                                        .getString("token"));
                            } catch (Exception e) {
                                // A decode or parse failure here is only logged, and the method
                                // goes on to the token check and refresh.
                                Log.d("MainActivity",
                                        "nimaccountJson error: "
                                                + e.getMessage());
                            }
                        }
                        // If a sex is set and no token is stored, the mobile binding screen opens
                        // with the string extra "2". Right after this, AccountHelper is created
                        // only when the NIM account and token are both empty.
                        if (app.getSex() != 0
                                && (app.getToken() == null || app.getToken().length() <= 0)) {
                            // 如果用户未绑定手机，引导绑定
                            Intent mIntent = new Intent(getActivity(),
                                    manBindMobileActivity.class);
                            mIntent.putExtra("type", "2");
                            startActivity(mIntent);
                        }
                        // 判断网易云信account和密码是否存在
                        if (TextUtils.isEmpty(ImAccountManager.getAccount()) && TextUtils.isEmpty(ImAccountManager.getToken())) {
                            // 获取网易云信账号
                            new AccountHelper(getActivity());
                        }
                        // 刷新主页面
                        MainActivity.instance.parentFragment.loadFragments(null);
                        // The tab switch here depends on the islanguse pref equalling "china". A
                        // missing pref gives "" and no switch, as in finishBind, which also switches
                        // only in that mode.
                        String talSkip = PrefsUtil.getString(getActivity(), "islanguse", "");
                        if (talSkip.equals("china")) {
                            MainActivity.tabLayout.getTabAt(1).select();
                        }

                    }

                } catch (Exception e) {
                    // Reached for parse failures anywhere above, and it shows server_error. The
                    // indicator was already hidden at the top of onResponse.
                    ToastUtil.show(
                            getActivity().getResources().getString(
                                    R.string.server_error), getActivity());
                    Log.d("MainActivity", "MainActivity error: "
                            + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() == null) return;
                // Unlike the bind requests, server_error is shown here under its own name rather
                // than replaced with binding_error.
                String networkStatus = VolleyErrorUtil.getErrorMessage(volleyError, getActivity());
                if (networkStatus != null && networkStatus.length() > 0) {
                    if (networkStatus.equals(getActivity().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getActivity().getResources().getString(
                                R.string.server_error), getActivity());
                    } else {
                        ToastUtil.show(networkStatus, getActivity());
                    }
                }
                loadingIndicator.hide();
                PrefsUtil.getString(getActivity(), NetConfig.GET_MEMBER_ID_PATH, "");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getActivity());
            }

            @Override
            protected Map<String, String> getParams() {
                // 参数
                Map<String, String> params = new HashMap<String, String>();
                // The plain field "uuid" carries the mobile, not the device id used by the bind
                // requests.
                params.put("uuid", app.getMobile());
                // 加密操作
                String paramsStrUUID = ParamEncoder.encode("uuid=" + app.getMobile()).replace("\n", "");
                try {
                    params.put("flag", paramsStrUUID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    // 男士密码绑定请求
    private void requestBindByPassword() {
        // Posts to the unlock-product path; the reply has the same result/data shape as the mobile
        // bind.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, MainActivity.apiUrl
                + NetConfig.UNLOCK_PRODUCT_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Same detach guard as the other callbacks, so late replies change
                        // nothing.
                        if (getActivity() == null) return;
                        try {
                            LogUtil2.info("client.post", "bindPassword result received");
                            JSONObject jb = null;
                            jb = new JSONObject(s);
                            JSONObject resultJson = jb.getJSONObject("result");
                            int errcode = resultJson.getInt("errcode");
                            // errcode 1 succeeds, 4013 shows binding_other, and any other code
                            // shows binding_error.
                            if (errcode == 1) {
                                jb = jb.getJSONObject("data");
                                JSONObject json = jb.getJSONObject("result");
                                String token = json.getString("token");
                                long memberid = json.getLong("member_id");
                                // bind成功，返回操作成功
                                if (memberid == app.getMemberId()) {
                                    finishBind(token);
                                } else {
                                    // Token更新
                                    app.setToken(token);
                                    // member_id取得
                                    fetchMemberInfo();
                                }
                            } else if (errcode == 4013) {
                                loadingIndicator.hide();
                                ToastUtil.show(getActivity().getResources()
                                        .getString(R.string.binding_other), getActivity());
                            } else {
                                loadingIndicator.hide();
                                ToastUtil.show(getActivity().getResources()
                                        .getString(R.string.binding_error), getActivity());
                            }
                        } catch (Exception e) {
                            // Malformed JSON or missing keys land here, and the indicator is
                            // hidden before the toast.
                            loadingIndicator.hide();
                            Log.d("MainActivity", "bindPassword error" + e.getMessage());
                            ToastUtil.show(getActivity().getResources()
                                    .getString(R.string.binding_error), getActivity());

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() == null) return;
                // server_error is mapped to binding_error, as in the mobile bind.
                String networkStatus = VolleyErrorUtil.getErrorMessage(volleyError, getActivity());
                if (networkStatus != null && networkStatus.length() > 0) {
                    if (networkStatus.equals(getActivity().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(
                                getActivity().getResources().getString(
                                        R.string.binding_error), getActivity());
                    } else {
                        ToastUtil.show(networkStatus, getActivity());
                    }
                }
                loadingIndicator.hide();
            }
        }) {
            @Override
            public Map<String, String> getHeaders()  {
                return RequestHeaders.buildHeaders(getActivity());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Reads the same device-id preference through the application context.
                String uuid = PrefsUtil.getString(getActivity().getApplicationContext(), IntentKeys.DEVICE_ID_KEY, "");
                // This body uses the key "memberid", without the underscore the mobile bind sends,
                // for example {"mobile":"m","memberid":"5","uuid":"u"}.
                String paramsStr = "{\"mobile\":\"" + app.getMobile() + "\",\"memberid\":\"" + app.getMemberId() + "\",\"uuid\":\"" + uuid + "\"}";
                LogUtil2.debug("", "bingInfo paramsStr:" + paramsStr);
                paramsStr = ParamEncoder.encode(paramsStr);
                params.put("params", paramsStr);
                // Logs the encoded form after the plain one.
                LogUtil2.debug("", "bingInfo paramsStr:" + paramsStr);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity.
        hostActivity = (Activity) context;
    }

    @Override
    public void onClick(View v) {
        // sexType is set before anything else in each case, because the dialog text and the bind
        // button handler read it later.
        switch (v.getId()) {
            case R.id.man:
                sexType = 1;
                // A null or empty mobile sends the user to manBindMobileActivity with the string
                // extra "1", with no dialog and no request.
                if (app.getMobile() == null || app.getMobile().length() <= 0) {
                    // 绑定未绑定手机的用户
                    Intent mIntent = new Intent(getActivity(),
                            manBindMobileActivity.class);
                    mIntent.putExtra("type", "1");
                    startActivity(mIntent);
                } else {
                    showBindDialog();
                }
                break;
            case R.id.women:
                sexType = 2;
                // Without a mobile, sexType 2 opens BindEquipmentActivity with no extras, and
                // sexType keeps the value 2.
                if (app.getMobile() == null || app.getMobile().length() <= 0) {
                    // 未绑定手机的用户进入设备绑定
                    startActivity(new Intent(getActivity(), BindEquipmentActivity.class));
                } else {
                    // With a stored mobile, both sexes go through the same confirmation popup.
                    showBindDialog();
                }
                break;
        }
    }
}
