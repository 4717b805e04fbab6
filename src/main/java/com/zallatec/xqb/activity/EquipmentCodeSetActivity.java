/*
 * Lets the user type or scan a device code and binds it to the stored member through one POST
 * request. submitCode reads the trimmed code and disables the next button, then calls
 * bindEquipment. That method checks the member id and the code, builds a JSON string, encodes it
 * into a single "params" form field and queues it on a Volley queue. On success the response
 * handler stores the token and code on the application object and closes the screen; otherwise it
 * shows a message chosen from the result text. The scan button goes through PermissionUtil to
 * CaptureActivity, whose "result" extra fills the input field.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.BoldBtnTopbar;
import com.zallatec.xqb.R;
import com.zallatec.xqb.callback.ResultCallback;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.request.SexUpdater;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PermissionUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.xingqubangApp;
import com.zallatec.xqb.zxing.zxing.activity.CaptureActivity;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements ResultCallback so SexUpdater results arrive in onResult, and PermissionCallback so
 * PermissionUtil outcomes arrive in onPermissionResult.
 */
public class EquipmentCodeSetActivity extends Activity implements ResultCallback, PermissionUtil.PermissionCallback {
    /**
     * Assigned in onCreate after initViews, and read only inside the bind response handler, where
     * it receives the token and product code.
     */
    xingqubangApp appContext;
    BoldBtnTopbar topBar;

    private Button nextButton;
    private EditText codeInput;
    private TextView agreementText;
    /**
     * Set by submitCode from the trimmed input, then read by bindEquipment and saved to the
     * application object on success.
     */
    String productCode;
    /**
     * Comes from the "type" extra and defaults to 0; a value of 1 makes a successful bind also
     * finish BindEquipmentActivity.
     */
    private int bindType = 0;
    private RequestQueue requestQueue;
    private AVLoadingIndicatorView loadingIndicator;
    private ImageButton scanButton;
    /**
     * Comes from the "mobile" extra and is copied into the request JSON exactly as given.
     */
    private String mobile;

    /**
     * Runs from onCreate right after setContentView, because every findViewById here needs the
     * inflated layout.
     */
    private void initViews() {
        loadingIndicator = findViewById(R.id.aviWoHeTaMM);
        requestQueue = Volley.newRequestQueue(this);

        topBar = findViewById(R.id.topBar);
        // The action button is hidden but still wired. A click sends sex 1 through SexUpdater, and
        // the result comes back in onResult.
        topBar.rightButton.setVisibility(View.GONE);
        topBar.rightButton.setText("男生点我");
        topBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SexUpdater sexUpdater = new SexUpdater(EquipmentCodeSetActivity.this, EquipmentCodeSetActivity.this);
                sexUpdater.setSex(1);
            }
        });

        TextView title = findViewById(R.id.tvTitle);
        title.setText(getApplicationContext().getResources().getString(R.string.device_connection));


        ImageView img = findViewById(R.id.btnBack);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish comes first, because overridePendingTransition inside playCloseAnimation
                // only sets the exit transition when it is called right after finish.
                finish();
                playCloseAnimation();
            }
        });

        codeInput = findViewById(R.id.etEqcode);
        scanButton = findViewById(R.id.btnScaneqcode);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open the scanner
                if (PermissionUtil.checkPermission(EquipmentCodeSetActivity.this, 4) == 0) {
                    Intent intent = new Intent(EquipmentCodeSetActivity.this, CaptureActivity.class);
                    // The request code 0 is never checked; onActivityResult looks only at
                    // resultCode.
                    startActivityForResult(intent, 0);
                } else {
                    // A non-zero check result passes 100 to onPermissionResult, which asks
                    // PermissionUtil to request group 4; group 4 coming back opens the scanner the
                    // same way as this branch.
                    onPermissionResult(100);
                }
            }
        });

        nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        agreementText = findViewById(R.id.tvTs);
        // The agreement name is wrapped in a coloured font tag and appended to the lead-in text,
        // so only the name shows in the accent colour.
        agreementText.setText(Html.fromHtml(
                getApplicationContext().getResources().getString(R.string.registre_you_agree) + "<font color='#e13396'>" + getApplicationContext()
                        .getResources().getString(R.string.itwocats_agreement) + "</font>"));

        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), BannerActivity.class);
                intent.putExtra("isshowlanguage", false);
                intent.putExtra("imageurl", "https://m.appvendor.example/mob/license");
                startActivity(intent);
            }
        });
    }

    /**
     * Expects submitCode to have set productCode and disabled the next button already. The
     * indicator is shown before the checks, so each early return must hide it again.
     */
    private void bindEquipment() {

        loadingIndicator.show();
        loadingIndicator.setVisibility(View.VISIBLE);

        final Long memberId = PrefsUtil.getLong(getApplicationContext(), IntentKeys.USER_ID_KEY, 0L);
        // A stored id of 0 is the default from PrefsUtil, meaning no member id has been saved.
        if (memberId == 0) {
            //could not bind if has no memberid
            nextButton.setEnabled(true);
            loadingIndicator.hide();
            return;
        }
        // Only reachable through submitCode, which already rejects an empty code with a toast, so
        // this return shows nothing.
        if (TextUtils.isEmpty(productCode)) {
            nextButton.setEnabled(true);
            loadingIndicator.hide();
            return;
        }

        // Only the product code goes through JSONObject.quote, which escapes quotes and
        // backslashes. For example, member 42 and code AB"1 give
        // "member_id":"42","product_code":"AB\"1". sex is always the number 2.
        final String paramsStr = "{\"member_id\":\"" + memberId + "\",\"product_code\":" + JSONObject.quote(productCode)
                + ",\"mobile\":\"" + mobile + "\",\"eqpassword\":\"" + "" + "\",\"sex\":" + 2 + "}";

        LogUtil2.log("", "bingInfo paramsStr:" + paramsStr);
        // Volley delivers both listeners on the main thread, so they can touch the button, the
        // indicator and the toasts directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.BIND_PRODUCT_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            Log.d("MainActivity", "bind s:" + s);

                            JSONObject jsonObject = new JSONObject(s);
                            // Expects result.errcode and data.result; a missing key throws
                            // JSONException, which the catch below turns into the generic binding
                            // error.
                            JSONObject result = jsonObject.getJSONObject("result");
                            int errcode = result.getInt("errcode");
                            // Any errcode other than 1 shows no message and falls straight through
                            // to the reset below.
                            if (errcode == 1) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String bindresutl = data.getString("result");
                                // The checks use contains, so the first substring found wins: a
                                // result of "20" contains "0" and takes that branch before "2" is
                                // tested.
                                if (bindresutl.contains("ok")) {
                                    String token = data.getString("token");
                                    nextButton.setEnabled(true);
                                    appContext.setToken(token);
                                    appContext.setProductCode(productCode);

                                    if (bindType == 1) {
                                        // Depends on BindEquipmentActivity.instance being set
                                        // whenever type 1 is passed, so that both screens close
                                        // together.
                                        BindEquipmentActivity.instance.finish();
                                    }
                                    finish();
                                    playCloseAnimation();
                                } else if (bindresutl.contains("-1")) {
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_code_error), getApplicationContext());
                                } else if (bindresutl.contains("0")) {
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.search_binding_code_error), getApplicationContext());
                                } else if (bindresutl.contains("2")) {
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_code_already), getApplicationContext());
                                } else if (bindresutl.contains("3")) {
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.myself_binding_code_already), getApplicationContext());
                                } else {
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error), getApplicationContext());
                                }
                            }
                            // Runs after every errcode branch, including success after finish, so
                            // the button and indicator are always reset.
                            nextButton.setEnabled(true);
                            loadingIndicator.hide();
                        } catch (Exception e) {
                            nextButton.setEnabled(true);
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error), getApplicationContext());
                            Log.d("MainActivity", "bingInfo error" + e.getMessage());
                            loadingIndicator.hide();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A message that equals the generic server_error text is replaced by
                // binding_error; a null or empty message shows no toast.
                String errorMessage = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                if (errorMessage != null && errorMessage.length() > 0) {
                    if (errorMessage.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error), getApplicationContext());
                    } else {
                        ToastUtil.show(errorMessage, getApplicationContext());
                    }
                }
                nextButton.setEnabled(true);
                loadingIndicator.hide();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("params", ParamEncoder.encode(paramsStr));

                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Passes 0 as the enter animation and activity_close as the exit animation; it only has an
     * effect right after finish.
     */
    private void playCloseAnimation() {
        overridePendingTransition(0, R.anim.activity_close);
    }

    /**
     * Disabling the button first blocks a second submit while a request is in flight; every path
     * through bindEquipment enables it again.
     */
    public void submitCode() {

        nextButton.setEnabled(false);

        codeInput = findViewById(R.id.etEqcode);
        // trim means a code made only of spaces counts as empty and is rejected below.
        productCode = codeInput.getText().toString().trim();

        if (TextUtils.isEmpty(productCode)) {
            nextButton.setEnabled(true);
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_device_code_low), getApplicationContext());
            return;
        }

        bindEquipment();
    }

    /**
     * 提交到服务器端后返回的方法
     */
    @Override
    public void onResult(List<String> stringList) {
        // Expects at least one element and inspects only the first; a result without "ok" leaves
        // the screen unchanged.
        if (stringList.get(0).contains("ok")) {
            //显示toast
            ToastUtil.show("设置性别成功...", this);

            // Reloads the main screen's fragments through static references on MainActivity.
            MainActivity.instance.parentFragment.loadFragments(null);

            String isOversea = PrefsUtil.getString(getApplicationContext(), "islanguse", "");
            // Only a stored "islanguse" value of "china" switches MainActivity to tab index 1.
            if (isOversea.equals("china")) {
                MainActivity.tabLayout.getTabAt(1).select();
            }
            Intent intent = new Intent(this, manBindMobileActivity.class);
            // The type travels as the string "1", not as an int.
            intent.putExtra("type", "1");
            startActivity(intent);
            finish();
            playCloseAnimation();
        }

    }

    @Override
    public void onPermissionResult(int permissionGroup) {
        // 4 is the camera group used by the scan button; 100 is a local code meaning the
        // permission still has to be requested.
        if (permissionGroup == 4) {
            startActivityForResult(new Intent(this, CaptureActivity.class), 0);
        }
        else if (permissionGroup == 100) {
            PermissionUtil.requestPermission(this, 4);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reads the "result" extra only on RESULT_OK, so a cancelled scan leaves the typed code
        // untouched.
        if (resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            String scanResult = bundle.getString("result");
            codeInput.setText(scanResult);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eqcode);
        // Plays the opening animation for this screen and no exit animation for the screen behind
        // it.
        overridePendingTransition(R.anim.activity_open, 0);

        initViews();

        // The extras are read after initViews; this works because the listeners only use them
        // later, on a click.
        mobile = getIntent().getStringExtra("mobile");
        bindType = getIntent().getIntExtra("type", 0);

        appContext = (xingqubangApp) getApplicationContext();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The close transition is set again here as well as after each finish call.
        playCloseAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A repeat count of 0 ignores auto-repeated back events; super still handles the key after
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            playCloseAnimation();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionUtil gets this activity as the callback, so the outcome comes back through
        // onPermissionResult.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

}
