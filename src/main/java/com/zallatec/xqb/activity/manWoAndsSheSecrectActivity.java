/*
 * Runs a screen where the user enters a product code, a mobile number and an SMS code to apply for
 * a device binding. getCheckCode asks the server to send an SMS code and starts a one-second
 * countdown on the code button. goWoandTAsecrect checks the inputs and opens a full-screen
 * confirmation popup that shows the code in groups of four. Confirming calls verifySmsCode, and
 * only a data code of 200 leads on to requestBindProduct, whose reply sets bindStatus and shows a
 * dialog; dialogListener then reads bindStatus to pick the next screen. Both server calls treat
 * errcode 4 the same way: they clear the app's stored binding values, resync and close every
 * activity in activityStack.
 */
package com.zallatec.xqb.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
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
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.xingqubangApp;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Holds the views, the Volley queue and the binding state for one pass through the flow. initViews
 * and bindDialogViews fill the view fields, so those fields stay null until onCreate has run and
 * the popup has been inflated.
 */
public class manWoAndsSheSecrectActivity extends AppCompatActivity {
    xingqubangApp app;
    TitleLayout titleLayout;
    AVLoadingIndicatorView loadingIndicator;
    EditText productCodeEdit;
    EditText mobileEdit;
    EditText checkCodeEdit;
    Button getCodeButton;
    /**
     * Created once in initViews, and all three requests in this class are queued on it.
     */
    private RequestQueue requestQueue;
    private TextView contextText;
    private Button bindButton;
    private PopupWindow popupWindow;
    /**
     * Anchor view that goWoandTAsecrect opens the confirmation popup against.
     */
    private TextView popAnchorView;
    /**
     * Nothing in this class assigns memberId, so dialogListener always sends 0 as
     * request_memberid.
     */
    private long memberId = 0;
    /**
     * Starts as the application's stored number, set in onCreate, and is replaced by the typed
     * number each time getCheckCode runs. verifySmsCode and requestBindProduct send this field,
     * not the text box, so a number edited after a code was requested is not what gets sent.
     */
    String mobile = "";
    /**
     * Set by requestBindProduct's getParams to the plain JSON before it is encoded, so the
     * response handler can log the request next to the reply.
     */
    private String lastParams;

    private ActivityStack activityStack = ActivityStack.getInstance(this);

    /**
     * A java.util.Timer cannot schedule again once cancelled, and a TimerTask cannot be scheduled
     * twice. For that reason getCheckCode replaces both this timer and the task before each
     * countdown.
     */
    Timer countdownTimer = new Timer();
    TimerTask countdownTask = new CountdownTask();
    /**
     * Counts down from 60. CountdownTask puts it back to 60 once it drops below zero.
     */
    private int secondsLeft = 60;
    //0:申请绑定；1：已经绑定；其他：服务器返回的错误码
    int bindStatus = 0;


    DialogClickListener emptyDialogListener = new DialogClickListener() {
        @Override
        public void onDialogClickCancel(View view) {

        }

        @Override
        public void onDialogClickOK(View view) {

        }
    };

    /**
     * Runs on the Timer's own thread but does all its work through runOnUiThread, because the
     * button may only be changed on the UI thread. Each tick takes one off secondsLeft and shows
     * the number. With the 1000 ms period set in getCheckCode, a start of 60 shows 59 after one
     * second. On the tick that reaches -1, the timer is cancelled, the count is reset to 60 and
     * the button shows the get-code label again.
     */
    class CountdownTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    secondsLeft--;
                    getCodeButton.setText("" + secondsLeft);
                    if (secondsLeft < 0) {
                        countdownTimer.cancel();
                        secondsLeft = 60;
                        getCodeButton.setText(getApplicationContext().getResources().getString(R.string.get_code));
                    }
                }
            });
        }

    }

    /**
     * Must run after setContentView, because every findViewById here searches that layout. It must
     * also run after onCreate reads mobile from the application, because it copies that number
     * into the mobile box.
     */
    private void initViews() {
        requestQueue = Volley.newRequestQueue(this);
        //titlelayout
        titleLayout = (TitleLayout) findViewById(R.id.activity_option_toolbar);
        titleLayout.setTitle(getApplicationContext().getResources().getString(R.string.binding_device));

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aviWoHeTaMM);

        productCodeEdit = (EditText) findViewById(R.id.etEqcode);
        mobileEdit = (EditText) findViewById(R.id.etMobile);
        popAnchorView = (TextView) findViewById(R.id.pop_pub_view_woanshe);


        mobileEdit.setText(mobile);
        checkCodeEdit = (EditText) findViewById(R.id.etCheckcode);
        getCodeButton = (Button) findViewById(R.id.btnGetCode);

    }

    /**
     * Wires the views of the inflated popup layout. The click handlers read the popupWindow field
     * only at click time, so the window may be created after this call. contextText, set here, is
     * the view that showFormattedProductCode writes to.
     */
    private void bindDialogViews(View view) {

        contextText = (TextView) view.findViewById(R.id.tvContext);
        bindButton = (Button) view.findViewById(R.id.btnBind);

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed and the indicator shown before the request is sent, and
                // the indicator stays up across both calls. verifySmsCode hides it when the code
                // is rejected or the request fails, and requestBindProduct hides it when its reply
                // arrives.
                popupWindow.dismiss();
                loadingIndicator.show();
                loadingIndicator.setVisibility(View.VISIBLE);

                verifySmsCode();
            }
        });

        ImageButton bodyCloseBtn = (ImageButton) view.findViewById(R.id.btnCloseDialog);
        bodyCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

    }

    /**
     * Splits the typed product code into groups of four joined by dashes for the confirmation
     * text. For a 10-character code, loopTime is 10/4 = 2, plus 1 for the remainder, so 3 passes
     * add "ABCD-", then "EFGH-", then "IJ", giving "ABCD-EFGH-IJ". For 8 characters loopTime is 2,
     * and the last group of exactly four gets no dash. A code of four characters or fewer is shown
     * unchanged, and an empty box shows an empty string.
     */
    private void showFormattedProductCode() {
        String productCode = "";
        String outCode = "";
        String inCode = "";
        outCode = productCodeEdit.getText().toString();
        if (outCode != null && outCode.length() > 0) {
            if (outCode.length() > 4) {
                int loopTime = outCode.length() / 4;
                if (outCode.length() % 4 > 0)
                    loopTime += 1;
                for (int i = 0; i < loopTime; i++) {

                    if (outCode.length() > 4) {
                        inCode = outCode.substring(0, 4);
                        productCode += inCode + "-";
                        outCode = outCode.substring(4, outCode.length());
                    } else {
                        if (outCode.length() > 0) {
                            inCode = outCode;
                            productCode += inCode;
                        } else {
                            // When nothing is left of the code, this drops the dash that was added
                            // after the previous group.
                            productCode = productCode.substring(0, productCode.length() - 1);
                        }
                    }

                }
            } else {
                productCode = outCode;
            }
        } else {
            productCode = "";
        }
        contextText.setText(productCode);
    }


    /**
     * Sends the mobile number and the typed SMS code to be checked. A data code of 200 chains
     * straight into requestBindProduct. Any other data code shows the SMS-code error and hides the
     * indicator.
     */
    private void verifySmsCode() {

        String url = MainActivity.apiUrl + NetConfig.CHECK_SMS_CODE_PATH;
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil2.log("client.post", "responseBody sented smscheckcode result : " + response + "----");
                        // A reply that is not JSON, or that lacks result, errcode, data or code,
                        // throws into the catch below. That catch does nothing, so no toast is
                        // shown.
                        try {
                            JSONObject json = new JSONObject(response);
                            // errcode 4 under result is checked before data is touched, so this
                            // case is handled even when the reply has no data object.
                            if (json.getJSONObject("result").getInt("errcode") == 4) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                                //表示手机已经绑定清除原来的devicecode
                                app.setProductCode(null);
                                app.setSex(0);
                                app.setMobile("");
                                app.setToken("");
                                MainActivity.instance.parentFragment.loadFragments(null);
                                // Tab 1 is selected only when the saved islanguse preference
                                // equals "china". A missing preference reads as the empty default
                                // and never matches.
                                if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china"))
                                MainActivity.tabLayout.getTabAt(1).select();
                                MemberSync.sync(getApplicationContext(), app);
                                activityStack.finishAll();
                            } else {
                                if (json != null) {
                                    JSONObject data = json.getJSONObject("data");
                                    if (data != null) {
                                        if (data.getInt("code") == 200) {
                                            requestBindProduct();

                                        } else {
                                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.sms_code_error), getApplicationContext());
                                            loadingIndicator.hide();
                                        }
                                    }
                                }
                            }


                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String errorString = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                        // A null or empty message shows no toast. The server_error text is shown
                        // as its own resource string, and any other message is shown as returned.
                        // The indicator is hidden in every case, so the form can be used again.
                        if (errorString != null && errorString.length() > 0) {
                            if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());}
                            else {
                                ToastUtil.show(errorString, getApplicationContext()); }
                        }

                        loadingIndicator.hide();

                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the SMS code box is
                // read at send time rather than when the request is queued.
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobile);
                params.put("smscode", checkCodeEdit.getText().toString());
                // flag carries the same two values, written as a query string and passed through
                // ParamEncoder, with newline characters removed from the encoded result.
                params.put("flag", ParamEncoder.encode("mobile=" + mobile + "&smscode=" + checkCodeEdit.getText().toString()).replace("\n", ""));
                return params;
            }
        };

        requestQueue.add(request);
    }


    /**
     * Posts the binding request. The reply's data code is turned into a dialog and a bindStatus
     * value that dialogListener acts on when the dialog is closed.
     */
    private void requestBindProduct() {

        String url = MainActivity.apiUrl + NetConfig.REQUEST_BIND_PRODUCT_PATH;

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // The indicator is hidden first, so it goes away whatever the reply
                            // holds, including a reply that fails to parse.
                            loadingIndicator.hide();

                            LogUtil2.log("requestbindproduct_post", "requestbindproduct_post:" + NetConfig.REQUEST_BIND_PRODUCT_PATH + "  " + response + "\r\n" + lastParams);

                            JSONObject json = new JSONObject(response);
                            if (json.getJSONObject("result").getInt("errcode") == 4) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                                //表示手机已经绑定清除原来的devicecode
                                app.setProductCode(null);
                                app.setSex(0);
                                app.setMobile("");
                                app.setToken("");
                                MainActivity.instance.parentFragment.loadFragments(null);
                                if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china"))
                                MainActivity.tabLayout.getTabAt(1).select();
                                MemberSync.sync(getApplicationContext(), app);
                                activityStack.finishAll();
                            } else {
                                int resultInt = 0;
                                // getJSONObject, getString and getInt throw if data, result or
                                // code is missing. In that case no dialog is shown, and the
                                // exception is only logged by the catch below.
                                JSONObject data = json.getJSONObject("data");
                                String msg = data.getString("result");
                                resultInt = data.getInt("code");


                                // The dialog reports its buttons to dialogListener, so the
                                // bindStatus value set in the switch decides what OK and cancel
                                // do.
                                DialogHelper resultDialog = new DialogHelper(manWoAndsSheSecrectActivity.this, dialogListener);
                                // Codes 1, 11, 12 and 13 count as a successful application and set
                                // bindStatus to 0, so OK opens the waiting screen. 403 sets
                                // bindStatus to 1, so OK opens MyHimSpaceActivity and cancel
                                // finishes this screen. 401, 402, 404, 405 and 406 store the code
                                // itself, which is above 400, so the user stays here. Any other
                                // code shows no dialog and leaves bindStatus unchanged.
                                switch (resultInt) {
                                    case 1:
                                    case 11:
                                    case 12:
                                    case 13:
                                        bindStatus = 0;
                                        resultDialog.showOkDialog(getApplicationContext().getResources().getString(R.string.application_successful), getApplicationContext().getResources().getString(R.string.system_prompt), null);
                                        break;
                                    case 401:
                                        bindStatus = resultInt;
                                        resultDialog.showOkDialog(getApplicationContext().getResources().getString(R.string.the_product_is_not_registered), getApplicationContext().getResources().getString(R.string.system_prompt), null);
                                        break;
                                    case 402:
                                        bindStatus = resultInt;
                                        resultDialog.showOkDialog(getApplicationContext().getResources().getString(R.string.query_error), getApplicationContext().getResources().getString(R.string.system_prompt), null);
                                        break;
                                    case 403:
                                        bindStatus = 1;
                                        resultDialog.showOkDialog("你们已经绑定成功，请不要重复申请", getApplicationContext().getResources().getString(R.string.system_prompt), null);
                                        break;
                                    case 404:
                                        bindStatus = resultInt;
                                        resultDialog.showOkDialog(getApplicationContext().getResources().getString(R.string.the_other_no_binding_device), getApplicationContext().getResources().getString(R.string.system_prompt), null);
                                        break;
                                    case 405:
                                        bindStatus = resultInt;
                                        resultDialog.showOkDialog(getApplicationContext().getResources().getString(R.string.no_application_is_allowed_within_days), getApplicationContext().getResources().getString(R.string.system_prompt), null);
                                        break;
                                    case 406:
                                        bindStatus = resultInt;
                                        resultDialog.showOkDialog(getApplicationContext().getResources().getString(R.string.device_has_been_bound), getApplicationContext().getResources().getString(R.string.system_prompt), null);
                                        break;
                                    default:
                                }
                            }

                        } catch (Exception e) {
                            Log.d("requestbindproduct_post", "Exception:" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String errorString = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                        if (errorString != null && errorString.length() > 0) {
                            // At this step the generic server error is replaced by the
                            // binding-error text. Other messages are shown as given, and an empty
                            // message shows nothing.
                            if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error)))
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_error), manWoAndsSheSecrectActivity.this);
                            else
                                ToastUtil.show(errorString, getApplicationContext());
                        }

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
                // The JSON is built by hand from three values: the member id saved under
                // USER_ID_KEY (0 when none is saved), the product code as typed without the
                // display dashes, and the mobile field. Every value is quoted as a string, so
                // member 7 becomes "member_id":"7".
                String paramsJson = "{\"member_id\":\"" + PrefsUtil.getLong(manWoAndsSheSecrectActivity.this, IntentKeys.USER_ID_KEY, 0L) + "\",\"product_code\":\"" + productCodeEdit.getText().toString() + "\",\"mobile\":\"" + mobile + "\"}";
                lastParams = paramsJson;
                Log.i("aa", "paramsStr:" + paramsJson);
                // Only the encoded form is sent, as the single params field.
                String encodedParams = ParamEncoder.encode(paramsJson);
                Log.i("aa", "paramsStrRsa:" + encodedParams);
                params.put("params", encodedParams);
                return params;
            }
        };
        requestQueue.add(request);
    }


    /**
     * Click handler bound from the layout. When the mobile box is not empty, it saves the number
     * into mobile, restarts the countdown and requests an SMS code. When the box is empty, it only
     * shows a prompt.
     */
    public void getCheckCode(View view) {

        if (!TextUtils.isEmpty(mobileEdit.getText())) {
            mobile = mobileEdit.getText().toString();
            getCodeButton.setText(getApplicationContext().getResources().getString(R.string.getting));

            // Cancelling and replacing both the Timer and the task lets a second tap restart the
            // count, since neither can be scheduled again once cancelled. secondsLeft is not reset
            // here, so a restart in mid-count carries on from the current value.
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            countdownTimer = new Timer();
            countdownTask.cancel();
            if (countdownTask != null) {
                countdownTask.cancel();
                countdownTask = null;
            }
            countdownTask = new CountdownTask();

            // The first tick comes after one second, then one every second.
            countdownTimer.schedule(countdownTask, 1000, 1000);

            String url = MainActivity.apiUrl + NetConfig.GET_SMS_CODE_PATH;
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        // A successful reply is only logged. The countdown runs on whatever the
                        // outcome of this request.
                        @Override
                        public void onResponse(String response) {
                            Log.d("client.post", "responseBody sented msg result : " + response + "----");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            String errorString = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                            if (errorString != null && errorString.length() > 0) {
                                if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error)))
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), manWoAndsSheSecrectActivity.this);
                                else
                                    ToastUtil.show(errorString, getApplicationContext());
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    return RequestHeaders.buildHeaders(getApplicationContext());
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("flag", "xxx");
                    return params;
                }
            };

            requestQueue.add(request);
        } else
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_mobile), this);
    }

    /**
     * Submit handler bound from the layout. An empty product code returns early with a prompt. A
     * code with no SMS code only shows a prompt. Otherwise it builds and shows the confirmation
     * popup, whose bind button starts verifySmsCode.
     */
    public void goWoandTAsecrect(View view) {
        if (productCodeEdit.getText().toString() == null || productCodeEdit.getText().toString().length() <= 0) {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_device_code_low), this);
            return;
        }
        if (TextUtils.isEmpty(checkCodeEdit.getText().toString()))
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_sms_code), this);
        else {

            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            View bindview = LayoutInflater.from(this).inflate(R.layout.main_wo_she_secrect_bind_dialog, null);

            // Must run before showFormattedProductCode, because it sets contextText, which the
            // formatter writes to.
            bindDialogViews(bindview);

            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            // The popup is sized to the whole default display.
            popupWindow = new PopupWindow(bindview, width, height);
            showFormattedProductCode();
            // Being focusable and outside-touchable, with a background drawable set, lets touches
            // outside the popup and the back key close it.
            popupWindow.setFocusable(true);

            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

            // The popup is exactly as large as the display, so both offsets work out to zero; for
            // a width of 1080, 1080/2 - 1080/2 = 0. The popup therefore opens at the anchor view
            // with no shift.
            int xPos = windowManager.getDefaultDisplay().getWidth() / 2
                    - popupWindow.getWidth() / 2;
            int yPos = windowManager.getDefaultDisplay().getHeight() / 2
                    - popupWindow.getHeight() / 2;
            popupWindow.showAsDropDown(popAnchorView, xPos, yPos);
        }

    }

    /**
     * Reads bindStatus as left by requestBindProduct's last reply. Cancel closes this screen only
     * after a 403, when the pair is already bound.
     */
    DialogClickListener dialogListener = new DialogClickListener() {
        @Override
        public void onDialogClickCancel(View view) {

            if (bindStatus == 1) {
                finish();
            }
        }

        @Override
        public void onDialogClickOK(View view) {
            if (bindStatus == 0) {
                // request_memberid comes from memberId, and member_id and status are sent as 0.
                // The product code is the raw typed text. finish removes this screen, so going
                // back does not return to the form.
                Intent intent = new Intent(manWoAndsSheSecrectActivity.this, manWaitingForApplyPairActivity.class);
                intent.putExtra("request_memberid", memberId);
                intent.putExtra("status", 0);
                intent.putExtra("product_code", productCodeEdit.getText().toString());
                intent.putExtra("member_id", 0);
                intent.putExtra("product_code", productCodeEdit.getText().toString());
                startActivity(intent);
                finish();
            }
            if (bindStatus == 1) {
                // Reached only after a 403 reply, which set bindStatus to 1.
                Intent intent = new Intent(manWoAndsSheSecrectActivity.this, MyHimSpaceActivity.class);
                startActivity(intent);
                finish();
            }
            if (bindStatus > 400) {


            }
        }
    };

    /**
     * app and mobile must be set before initViews, which copies mobile into the mobile box.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_man_woandshesecrect);

        app = (xingqubangApp) getApplication();
        mobile = app.getMobile();
        initViews();
        // Registering here lets finishAll close this screen on errcode 4.
        activityStack.addActivity(this);

    }


}
