/*
 * Drives the device home screen: it shows the bound device id and battery state, offers a
 * five-item menu, runs an SMS-verified unbind dialog, and asks the server for the partner-binding
 * state to choose which screen to open. Bluetooth LE events arrive as broadcasts in gattReceiver,
 * which updates shared xingqubangApp state (service, charging flag, sub-device type), collects
 * discovered characteristics and hands incoming data to BleCommandCodec, which holds this fragment
 * as its BleCommandCallback. Every server call goes through one Volley queue created in
 * onCreateView. On errcode 4, each call clears the session fields in app and reloads
 * MainActivity's fragments. Order matters: onAttach stores activity and app, onCreateView builds
 * the queue, codec and root view, and each onResume re-registers the GATT receiver and rebuilds
 * the views through lazyInit.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.MyView.MyGridView;
import com.zallatec.xqb.R;
import com.zallatec.xqb.base.HorizontalFragment;
import com.zallatec.xqb.adapter.MainMenuAdapter;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.listener.MenuClickListener;
import com.zallatec.xqb.blelib.BleCommandCallback;
import com.zallatec.xqb.blelib.BleCommandCodec;
import com.zallatec.xqb.blelib.BleConnectionManager;
import com.zallatec.xqb.blelib.BluetoothLeService;
import com.zallatec.xqb.blelib.GattAttributes;
import com.zallatec.xqb.model.Option;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.NetworkUtil;
import com.zallatec.xqb.util.PermissionUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.xingqubangApp;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as the menu click target for MainMenuAdapter, as the BLE command callback for
 * BleCommandCodec and as the permission callback passed to PermissionUtil, so all three feed back
 * into this one fragment.
 */
public class IspaceFragment extends HorizontalFragment implements MenuClickListener, BleCommandCallback, PermissionUtil.PermissionCallback {
    TextView selectModeTitle;

    private TextView deviceIdText;
    TextView unbindButton;
    MyGridView menuGrid;
    TextView electricityText;
    private ImageView batteryIcon;
    AVLoadingIndicatorView loadingIndicator;
    private ImageView openWoAndHimButton;
    RelativeLayout ecPersentLayout;
    RelativeLayout mimiLayout;
    xingqubangApp app;
    View rootView;

    String tag="IspaceFragment";


    /**
     * Created in onCreateView with this fragment as its callback; handleReceivedData sends every
     * incoming BLE string through it.
     */
    BleCommandCodec bleCommandHandler;
    private BluetoothLeService bleService;

    /**
     * One inner list per discovered GATT service, in the order the service returned them, so group
     * index 3 is the fourth service; startListeningBleData depends on that order.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<>();


    Button getCodeButton;
    EditText mobileInput;
    EditText checkCodeInput;


    /**
     * Phone number shared by the get-code and confirm handlers and read inside getParams, which
     * Volley calls when it builds the request body, so the value used is the one held at send
     * time.
     */
    String mobile = "";

    /**
     * Rebuilt on every click of the unbind button; the dialog handlers dismiss whichever popup was
     * created last.
     */
    private PopupWindow unbindPopup;

    /**
     * Keys for the per-service name and UUID maps built in loadGattServices.
     */
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";

    private boolean notifyEnabled = false;

    /**
     * Lets a disconnect close PlayByVoiceActivity at most once per connection; set back to true on
     * every GATT_CONNECTED, cleared after the close broadcast is sent.
     */
    private boolean shouldSendClose=true;

    private int count = 0;

    private boolean isFirstLoad = true;


    /**
     * Registered in onResume with createGattIntentFilter, so the action strings tested here must
     * match the ones added there exactly.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Re-read on every broadcast, because the disconnect branch clears the service held by
            // app and a new connection may put a different one there.
            bleService=app.getBluetoothService();
            // A connect resets both flags: connected re-arms the low-battery jump in onDeviceData,
            // and shouldSendClose re-arms the one-time close broadcast.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                connected=true;
                shouldSendClose=true;
                ToastUtil.show(activity.getResources().getString(R.string.ble_connecting), activity);

                LogUtil2.log("蓝牙已连接");
                // If the connect screen is still open, the broadcast asks it to close now that the
                // link is up.
                if(ActivityUtil.isActivityRunning("com.zallatec.xqb","com.zallatec.xqb.activity.BlueConnActivity",getActivity())){
                    Intent intent2=new Intent("com.zallatec.xqb.closebleactivity");
                    getActivity().sendBroadcast(intent2);
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Marks the UI as unconnected and resets the shared state so the menu checks in
                // onMenuClick treat the device as absent until the next connection.
                LogUtil2.log("蓝牙已断开连接");
                electricityText.setText(getActivity().getResources().getString(R.string.unconnected));
                batteryIcon.setImageBitmap(BitmapUtils.drawableToBitmap(getActivity().getResources().getDrawable(R.drawable.duankailianjie)));
                connected=false;
                // Clearing the service in app is what makes connectReceiver and onPermissionResult
                // start a fresh BleConnectionManager on the next connect request.
                BleConnectionManager.unbindBleService();
                app.setBluetoothService(null);
                app.setCharging(false);
                app.setSubDeviceType(0);
                // While the voice screen is open it is closed once per connection instead of
                // showing a toast; otherwise the user gets the disconnect toast.
                if(ActivityUtil.isActivityRunning("com.zallatec.xqb","com.zallatec.xqb.activity.PlayByVoiceActivity",getActivity())){
                  if(shouldSendClose) {
                      Intent intent2 = new Intent("com.zallatec.xqb.closeactivity");
                      getActivity().sendBroadcast(intent2);
                      shouldSendClose=false;
                  }
                }else{
                    ToastUtil.show(activity.getResources().getString(R.string.ble_disconnecting), activity);
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                // Checks the service held by app, but reads characteristics from the local
                // bleService taken from app at the top of this call.
                if(app.getBluetoothService()!=null){
                    loadGattServices(bleService.getSupportedGattServices());
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The payload is the string extra of the data broadcast; handleReceivedData passes
                // it on to the codec.
                handleReceivedData(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };


    /**
     * Listens for the connect-only broadcast that onMenuClick sends when no BLE service exists; it
     * starts the permission check and connect path only when app has no service yet.
     */
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zallatec.xqb.connectbleonly")) {
                if(app.getBluetoothService()==null){
                    onPermissionResult(6);
                }

            }
        }
    };


    /**
     * Does nothing on a null list. Otherwise it rebuilds characteristicGroups from scratch and
     * then enables notifications through startListeningBleData.
     */
    private void loadGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices != null) {

            ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
            ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                    = new ArrayList<>();
            // Replaced rather than appended so that a second discovery does not shift the service
            // indices that startListeningBleData uses.
            characteristicGroups = new ArrayList<>();

            LogUtil2.debug("", "gattServices size:" + gattServices.size());


            for (BluetoothGattService gattService : gattServices) {
                HashMap<String, String> currentServiceData = new HashMap<String, String>();
                String uuid = gattService.getUuid().toString();
                currentServiceData.put(nameKey, GattAttributes.lookupName(uuid, "unknow service"));
                currentServiceData.put(uuidKey, uuid);
                gattServiceData.add(currentServiceData);

                ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                        new ArrayList<>();
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> charas =
                        new ArrayList<>();

                // Loops through available Characteristics.
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    charas.add(gattCharacteristic);
                }
                // Added even when a service has no characteristics, which keeps the group index
                // equal to the service index.
                characteristicGroups.add(charas);
            }


            // Called only after every service has been grouped, because it reads a fixed group
            // position.
            startListeningBleData();
        }
    }

    /**
     * 处理蓝牙接收到的数据
     */
    private void handleReceivedData(final String dataString) {

        LogUtil2.debug("", "收到蓝牙数据:" + dataString);
        // Tries the codec's success and rejected checks first; any other string goes to
        // handleResponse with the current service so the codec can answer or report back.
        if (bleCommandHandler.isSuccess(dataString)) {
            bleCommandHandler.getErrorMessage(dataString);

        } else if (bleCommandHandler.isRejected(dataString)) {
            bleCommandHandler.findValue(dataString, 2);
        } else {
            // The application context is passed, so the codec's work does not hold on to the
            // activity.
            bleCommandHandler.handleResponse(activity.getApplicationContext(), dataString, bleService);
        }
    }


    /**
     * Wires the freshly inflated unbind dialog. It must run before loadBoundMobile, which writes
     * to the mobileInput found here. Flow: get code starts a 60 second countdown and requests an
     * SMS; confirm checks the code, and only a data.code of 200 starts the unbind request.
     */
    private void initUnbindDialog(View view) {
        mobileInput = (EditText) view.findViewById(R.id.etMobile);
        checkCodeInput = (EditText) view.findViewById(R.id.etCheckCode);

        getCodeButton = (Button) view.findViewById(R.id.btnGetcode);
        getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mobile = mobileInput.getText().toString();

                // An empty number or no network stops the request before the button is disabled,
                // so the user can try again at once.
                if (TextUtils.isEmpty(mobile)) {
                    mobileInput.setFocusable(true);
                    ToastUtil.show(activity.getResources().getString(R.string.input_binding_mobile), activity);
                } else if(!NetworkUtil.isNetworkAvailable(getActivity())){
                    ToastUtil.show(activity.getResources().getString(R.string.network_error), activity);
                }else {
                    getCodeButton.setText(getActivity().getResources().getString(R.string.getting));
                    getCodeButton.setEnabled(false);
                    //开始倒计时
                    if (countdownTimer != null) {
                        // The old timer and task are cancelled and replaced, because a cancelled
                        // Timer or TimerTask cannot be scheduled again.
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    countdownTimer = new Timer();

                    if (countdownTask != null) {
                        countdownTask.cancel();
                        countdownTask = null;
                    }
                    countdownTask = new CountdownTask();
                    // First tick after one second, then one per second; CountdownTask counts the
                    // button down and enables it again once the count passes zero.
                    countdownTimer.schedule(countdownTask, 1000, 1000);


                    // The response is only logged and parsed; the button stays disabled until the
                    // countdown ends, whatever the server answers.
                    StringRequest stringRequest = new StringRequest(
                            StringRequest.Method.POST,
                            MainActivity.apiUrl + NetConfig.GET_SMS_CODE_PATH,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    LogUtil2.info("client.post", "responseBody sented smscheckcode result : " + response + "----");

                                    try {
                                        JSONObject resultObj = new JSONObject(response);
                                    } catch (Exception ex) {
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    String errorInfo = VolleyErrorUtil.getErrorMessage(error,activity);
                                    // A null or empty error message shows nothing. Otherwise the
                                    // text from VolleyErrorUtil is shown as a toast.
                                    if (errorInfo != null && errorInfo.length() > 0) {

                                        if (errorInfo.equals(activity.getResources().getString(R.string.server_error))) {
                                            ToastUtil.show(activity.getResources().getString(R.string.server_error), activity);
                                        } else {
                                            ToastUtil.show(errorInfo, activity);
                                        }
                                    }
                                }
                            }) {
                        @Override
                        /**
                         * Passing some request headers
                         */
                        public Map<String, String> getHeaders() {

                            // Headers come from RequestHeaders for the current activity; every
                            // request in this fragment uses the same helper.
                            Map<String, String> headers = RequestHeaders.buildHeaders(getActivity());
                            return headers;
                        }

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();

                            params.put("mobile", mobile);

                            // The flag is the ParamEncoder output for the phone number alone. The
                            // confirm request encodes a longer query-style string instead.
                            String signedStr = ParamEncoder.encode(mobile);
                            params.put("flag", signedStr);

                            return params;
                        }
                    };

                    // Adding request to volley request queue
                    requestQueue.add(stringRequest);

                }
            }
        });

        Button btnOk = (Button) view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Checks the code before the number. The number can be filled by loadBoundMobile
                // or by an earlier get-code click.
                if (TextUtils.isEmpty(checkCodeInput.getText())) {
                    checkCodeInput.setFocusable(true);
                    ToastUtil.show(activity.getResources().getString(R.string.input_sms_code), activity);
                } else if (TextUtils.isEmpty(mobile)) {
                    mobileInput.setFocusable(true);
                    ToastUtil.show(activity.getResources().getString(R.string.input_binding_mobile), activity);
                } else {

                    // Shown here and hidden on every path except the errcode 4 reset, which
                    // dismisses the popup instead.
                    loadingIndicator.show();
                    loadingIndicator.setVisibility(View.VISIBLE);

                    StringRequest stringRequest = new StringRequest(
                            StringRequest.Method.POST,
                            MainActivity.apiUrl + NetConfig.CHECK_SMS_CODE_PATH,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    LogUtil2.info("client.post", "responseBody sented smscheckcode result : " + response + "----");

                                    try {
                                        JSONObject resultObj = new JSONObject(response);
                                        // On errcode 4: shows the binding_other_already message,
                                        // clears product code, sex, mobile and token in app,
                                        // reloads MainActivity's fragments with null and syncs the
                                        // member. This block recurs in the unbind response and in
                                        // openWoAndHim.
                                        if (resultObj.getJSONObject("result").getInt("errcode") == 4) {
                                            ToastUtil.show(getActivity().getResources().getString(R.string.binding_other_already), getActivity());
                                            app.setProductCode(null);
                                            app.setSex(0);
                                            app.setMobile("");
                                            app.setToken("");
                                            MainActivity.instance.parentFragment.loadFragments(null);
                                            // Tab 1 is selected only when the stored islanguse
                                            // preference equals "china"; with the default empty
                                            // string the current tab stays.
                                            if (PrefsUtil.getString(activity, "islanguse", "").equals("china"))
                                            ((MainActivity) activity).tabLayout.getTabAt(1).select();
                                            MemberSync.sync(getActivity(), app);
                                            unbindPopup.dismiss();

                                        } else if (resultObj != null) {
                                            JSONObject dataObj = resultObj.getJSONObject("data");
                                            if (dataObj != null) {
                                                int result = dataObj.getInt("code");
                                                // Only a data.code of exactly 200 sends the unbind
                                                // request. Any other code, for example 400, hides
                                                // the loader and shows sms_code_error.
                                                if (result == 200) {
                                                    //开始解除绑定
                                                    app = (xingqubangApp) activity.getApplication();
                                                    // The second request is nested in the first
                                                    // response, so the unbind call can never be sent
                                                    // before the code check has passed.
                                                    StringRequest stringRequest = new StringRequest(
                                                            StringRequest.Method.POST,
                                                            MainActivity.apiUrl + NetConfig.UNBIND_PRODUCT_PATH,
                                                            new Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String response) {
                                                                    loadingIndicator.hide();
                                                                    LogUtil2.info("client.post", "responseBody sented unbind result : " + response + "----");

                                                                    try {
                                                                        JSONObject resultObj = new JSONObject(response);
                                                                        if (resultObj.getJSONObject("result").getInt("errcode") == 4) {
                                                                            ToastUtil.show(getActivity().getResources().getString(R.string.binding_other_already), getActivity());
                                                                            app.setProductCode(null);
                                                                            app.setSex(0);
                                                                            app.setMobile("");
                                                                            app.setToken("");
                                                                            MainActivity.instance.parentFragment.loadFragments(null);
                                                                            if (PrefsUtil.getString(activity, "islanguse", "").equals("china"))
                                                                            ((MainActivity) activity).tabLayout.getTabAt(1).select();
                                                                            MemberSync.sync(getActivity(), app);

                                                                        } else if (resultObj != null) {
                                                                            JSONObject dataObj = resultObj.getJSONObject("data");
                                                                            if (dataObj != null) {
                                                                                String result = dataObj.getString("result");
                                                                                // Success is a substring test, so any data.result
                                                                                // containing "ok" counts. On success the popup
                                                                                // closes and the same session fields are cleared as
                                                                                // on errcode 4, but without a member sync.
                                                                                if (result.contains("ok")) {
                                                                                    unbindPopup.dismiss();
                                                                                    app.setProductCode(null);
                                                                                    app.setSex(0);
                                                                                    app.setMobile("");
                                                                                    app.setToken("");
                                                                                    MainActivity.instance.parentFragment.loadFragments(null);
                                                                                    if (PrefsUtil.getString(activity, "islanguse", "").equals("china"))
                                                                                    ((MainActivity) activity).tabLayout.getTabAt(1).select();

                                                                                    ToastUtil.show(activity.getResources().getString(R.string.unbundling_success), activity);
                                                                                } else {
                                                                                    ToastUtil.show(activity.getResources().getString(R.string.server_error), activity);
                                                                                }
                                                                            }
                                                                        }
                                                                    } catch (Exception ex) {


                                                                    }

                                                                }
                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    String errorInfo = VolleyErrorUtil.getErrorMessage(error,activity);
                                                                    if (errorInfo != null && errorInfo.length() > 0) {
                                                                        if (errorInfo.equals(activity.getResources().getString(R.string.server_error))) {
                                                                            ToastUtil.show(activity.getResources().getString(R.string.server_error), activity);
                                                                        } else {
                                                                            ToastUtil.show(errorInfo, activity);
                                                                        }
                                                                    }
                                                                    // Hides the loader after the toast, so a failed
                                                                    // unbind leaves the dialog open for another try.
                                                                    loadingIndicator.hide();
                                                                }
                                                            }) {
                                                        @Override
                                                        /**
                                                         * Passing some request headers
                                                         */
                                                        public Map<String, String> getHeaders() {

                                                            Map<String, String> headers = RequestHeaders.buildHeaders(getActivity());
                                                            return headers;
                                                        }


                                                        @Override
                                                        protected Map<String, String> getParams() {
                                                            Map<String, String> params = new HashMap<String, String>();

                                                            // Reads the member id from app when the body is
                                                            // built; the number is the one entered or loaded in
                                                            // this dialog.
                                                            long memberId = app.getMemberId();
                                                            params.put("mobile", mobile);
                                                            params.put("member_id", memberId + "");
                                                            return params;
                                                        }
                                                    };


                                                    // Adding request to volley request queue
                                                    requestQueue.add(stringRequest);
                                                } else {
                                                    loadingIndicator.hide();
                                                    ToastUtil.show(activity.getResources().getString(R.string.sms_code_error), activity);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // Any parse failure, such as a missing result or data
                                        // object, ends with the loader hidden and a server_error
                                        // toast.
                                        loadingIndicator.hide();
                                        ToastUtil.show(activity.getResources().getString(R.string.server_error), activity);
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    String errorInfo = VolleyErrorUtil.getErrorMessage(error,activity);
                                    if (errorInfo != null && errorInfo.length() > 0) {

                                        if (errorInfo.equals(activity.getResources().getString(R.string.server_error))) {
                                            ToastUtil.show(activity.getResources().getString(R.string.server_error), activity);
                                        } else {
                                            ToastUtil.show(errorInfo, activity);
                                        }
                                    }
                                    loadingIndicator.hide();
                                }
                            }) {
                        @Override
                        /**
                         * Passing some request headers
                         */
                        public Map<String, String> getHeaders() {

                            Map<String, String> headers = RequestHeaders.buildHeaders(getActivity());
                            return headers;
                        }


                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();

                            params.put("mobile", mobile);
                            params.put("smscode", checkCodeInput.getText().toString());

                            // The flag signs the query-style pair "mobile=...&smscode=..." built
                            // from the same two values as the params. Newlines in the encoder
                            // output are removed before it is sent.
                            String unsignedString = "mobile=" + mobile + "&smscode=" + checkCodeInput.getText().toString();
                            String signedStr = ParamEncoder.encode(unsignedString);
                            signedStr = signedStr.replace("\n", "");

                            params.put("flag", signedStr);

                            LogUtil2.debug("unbind map:", mobile);
                            return params;
                        }
                    };


                    // Adding request to volley request queue
                    requestQueue.add(stringRequest);
                }
            }
        });
        // Closing only dismisses the popup. A running countdown is cancelled on the next unbind
        // click, not here.
        ImageButton btnClose = (ImageButton) view.findViewById(R.id.btnCloseDialog);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbindPopup.dismiss();
            }
        });
    }

    /**
     * Unregisters first and ignores the exception Android throws for a receiver that is not
     * registered, so repeated view creation never leaves two registrations.
     */
    private void registerConnectReceiver() {
        final IntentFilter connectFilter = new IntentFilter();
        connectFilter.addAction("com.zallatec.xqb.connectbleonly");
        try { getActivity().unregisterReceiver(connectReceiver); } catch (Exception ex) { }
        ActivityUtil.registerOwnReceiver(getActivity(), connectReceiver, connectFilter);
    }


    /**
     * Runs on every onResume through lazyInit, so the view lookups, texts and click listeners are
     * set again each time the fragment comes back.
     */
    private void initViews() {

        selectModeTitle=(TextView)rootView.findViewById(R.id.tvSelectmodeltitle);
        selectModeTitle.setText(getActivity().getResources().getString(R.string.select_mode));

        deviceIdText = (TextView) rootView.findViewById(R.id.tvECAlarm);
        // The device id text is taken from app at this moment; an unbind clears the product code
        // and reloads the fragments rather than updating this text.
        deviceIdText.setText(getActivity().getResources().getString(R.string.device_id)+"："+app.getProductCode());

        ecPersentLayout = (RelativeLayout) rootView.findViewById(R.id.llECpersent);


        ecPersentLayout.setVisibility(View.VISIBLE);

        menuGrid = (MyGridView) rootView.findViewById(R.id.gvMenu);
        // A transparent selector hides the grid's default press highlight.
        menuGrid.setSelector(new ColorDrawable(0));
        unbindButton = (TextView) rootView.findViewById(R.id.btnUNBind);
        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a token the unbind popup opens; without one the user is sent to
                // manBindMobileActivity with type "2" to bind a number first.
                if(app.getToken()!=null&&app.getToken().length()>0){
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                if (countdownTask != null) {
                    countdownTask.cancel();
                    countdownTask = null;
                }
                //初始化PopupWindow
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View dialogView = inflater.inflate(R.layout.unbind_dialog, null);

                // The dialog view is wired before the popup exists; its close and confirm handlers
                // use unbindPopup, which is assigned on the next line.
                initUnbindDialog(dialogView);

                unbindPopup = new PopupWindow(dialogView);
                unbindPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                unbindPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                // Must come after initUnbindDialog has found mobileInput; it also fills the shared
                // mobile field used by the confirm handler.
                loadBoundMobile();
                unbindPopup.setFocusable(true);
                unbindPopup.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
                unbindPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                unbindPopup.setOutsideTouchable(true);
                // A background drawable is set so that, together with setOutsideTouchable,
                // touching outside the popup can dismiss it.
                unbindPopup.setBackgroundDrawable(new BitmapDrawable());

                // 定义popupwindow的显示和消失动画
                unbindPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
                // 设置popupwindow显示的位置，参照某个控件
                unbindPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
            }else {
                Intent intent=new Intent(_mActivity, manBindMobileActivity.class);
                intent.putExtra("type","2");
                startActivity(intent);
            }
            }
        });
        electricityText = (TextView) rootView.findViewById(R.id.tvElectricity);
        batteryIcon = (ImageView) rootView.findViewById(R.id.ivSd);

        // The loader and the mimi layout are used by openWoAndHim, which hides the layout while
        // the status request is running and shows it again afterward.
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.aviWoHeTaMM);
        openWoAndHimButton = (ImageView) rootView.findViewById(R.id.btnMimi);
        openWoAndHimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWoAndHim();
            }
        });
        // The button and its surrounding layout both start the same status query.
        mimiLayout = (RelativeLayout) rootView.findViewById(R.id.rlmimi);
        mimiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWoAndHim();
            }
        });
    }

    /**
     * 填充已绑定的手机号码
     */
    private void loadBoundMobile() {
        // Prefills the dialog with the number held in app, which lets the user press confirm
        // without requesting a new code only if one was already received.
        mobile =  app.getMobile();
        mobileInput.setText(mobile);
    }

    /**
     * List order sets the click position passed to onMenuClick: 0 voice, 1 partner status, 2
     * waiting screen, 3 favourites, 4 falls to the default branch and does nothing.
     */
    private void initMenu() {
        List<Option> menuList = new ArrayList<Option>();
        Option op1 = new Option();
        op1.setLabel(getActivity().getResources().getString(R.string.ispace_menu_love));
        op1.setValue(R.drawable.yuyin);
        menuList.add(op1);

        Option op2 = new Option();
        op2.setLabel(getActivity().getResources().getString(R.string.ispace_menu_gentle));
        op2.setValue(R.drawable.yutaanniu);
        menuList.add(op2);

        Option op3 = new Option();
        op3.setLabel(getActivity().getResources().getString(R.string.ispace_menu_meet));
        op3.setValue(R.drawable.duichuqu);
        menuList.add(op3);

        Option op4 = new Option();
        op4.setLabel(getActivity().getResources().getString(R.string.ispace_menu_favor));
        op4.setValue(R.drawable.wodefanan);
        menuList.add(op4);

        Option op5 = new Option();
        op5.setLabel(getActivity().getResources().getString(R.string.ispace_menu_continue));
        op5.setValue(R.drawable.defaultnopic);
        menuList.add(op5);

        // The adapter gets this fragment as its MenuClickListener, so item taps arrive in
        // onMenuClick.
        MainMenuAdapter menuAdapter = new MainMenuAdapter(_mActivity, menuList, this);
        menuGrid.setAdapter(menuAdapter);
    }


    /**
     * Enables notifications on the first characteristic of the fourth discovered service and reads
     * it once. With fewer than four services, an empty group or no service, the exception is
     * caught and logged, and nothing is listened to.
     */
    private void startListeningBleData() {

        try {
            BluetoothGattCharacteristic target = characteristicGroups.get(3).get(0);

            Log.d(tag, "characteristic UUID:" + target.getUuid());
            // Notification is turned on, the characteristic is read, and then notification is set
            // again on the same characteristic taken from the same position.
            bleService.setCharacteristicNotification(characteristicGroups.get(3).get(0), true);
            bleService.readCharacteristic(target);
            target = characteristicGroups.get(3).get(0);
            bleService.setCharacteristicNotification(target, true);

        } catch (Exception ex) {
            LogUtil2.error("", "startListeningBLESendData:" + ex.getMessage());

        }
    }


    /**
     * Every item first needs a token (otherwise manBindMobileActivity opens) and a product code
     * (otherwise EquipmentCodeSetActivity opens). Only then is the position dispatched.
     */
    @Override
    public void onMenuClick(int position) {
        if(app.getToken()!=null&&app.getToken().length()>0){
        if(app.getProductCode()!=null&&app.getProductCode().length()>0){
        switch (position) {
            case 0:
                if(NetworkUtil.isNetworkAvailable(getActivity())) {
                    if (app.getBluetoothService() != null) {
                        // Sub-device types 0 and 1 are both refused with link_device_first; any
                        // other value passes. Type 0 is also what the disconnect branch sets.
                        if (app.getSubDeviceType() != 0 && app.getSubDeviceType() != 1) {
                            if (app.isCharging()) {
                                ToastUtil.show(getActivity().getResources().getString(R.string.charging_statues), getActivity());

                            } else {
                                // Checks the running activity first, so a second tap never opens
                                // another copy of the voice screen; the charging flag is tested
                                // before that.
                                if(!ActivityUtil.isActivityRunning("com.zallatec.xqb","com.zallatec.xqb.activity.PlayByVoiceActivity",getActivity())) {
                                    Intent intent1 = new Intent(activity, PlayByVoiceActivity.class);
                                    intent1.putExtra("status", 0);
                                    activity.startActivity(intent1);
                                }
                            }
                        } else {
                            ToastUtil.show(activity.getResources().getString(R.string.link_device_first), activity);
                        }
                    }else{
                        ToastUtil.show(activity.getResources().getString(R.string.link_ble_device), activity);
                        // With no BLE service this broadcast is caught by connectReceiver, which
                        // goes through onPermissionResult(6) to start a connection.
                        Intent intent = new Intent("com.zallatec.xqb.connectbleonly");
                        getActivity().sendBroadcast(intent);
                    }
                }else{
                    ToastUtil.show(activity.getResources().getString(R.string.network_error), activity);
                }
                break;
            case 1:
                openWoAndHim();
                break;
            case 2:
                // Opens the waiting screen with no token, network or BLE checks beyond the outer
                // token and product code tests.
                Intent intent = new Intent(activity, HeControlWaitingActivity.class);
                activity.startActivity(intent);
                break;
            case 3:

                // Same device checks as item 0 but without the network and charging tests.
                if(app.getBluetoothService()!=null) {
                    if (app.getSubDeviceType() != 0 && app.getSubDeviceType() != 1) {
                        Intent intent2 = new Intent(activity, ILikeSchemeActivity.class);
                        activity.startActivity(intent2);
                    } else {
                        ToastUtil.show(activity.getResources().getString(R.string.link_device_first), activity);
                    }
                }else{
                    ToastUtil.show(activity.getResources().getString(R.string.link_ble_device), activity);
                    Intent intent2 = new Intent("com.zallatec.xqb.connectbleonly");
                    getActivity().sendBroadcast(intent2);
                }
                break;

            default:
                break;
        }}else{
            // A token without a product code means no device is bound, so the bound number is
            // passed to the code entry screen.
            ToastUtil.show(activity.getResources().getString(R.string.binding_device_first), activity);
            Intent intent=new Intent(_mActivity, EquipmentCodeSetActivity.class);
            intent.putExtra("mobile", app.getMobile());
            _mActivity.startActivity(intent);
        }}else{
            Intent intent=new Intent(_mActivity, manBindMobileActivity.class);
            intent.putExtra("type","2");
            startActivity(intent);
        }
    }


    /**
     * Only dataType 1 updates the UI; any other type is just logged. For dataType 1, str "1" shows
     * the charging label and icon, any other value shows current_power.
     */
    @Override
    public void onDeviceData(int dataType,String str, int data) {
        //1电量提醒
        switch (dataType) {

            case 1:

                LogUtil2.debug(tag," Blectricity电量"+data);
                // The low-battery screen opens when the level is below 30 while connected and that
                // screen is not running. Then connected is cleared, so it fires once per
                // connection. Example: data 25, str "0" opens BlueCtricityActivity with "25" and
                // shows the current_power text with "25%".
                if(data<30&&connected) {
                    LogUtil2.debug(tag," 电量不足,跳转界面");
                    if(!ActivityUtil.isActivityRunning("com.zallatec.xqb","com.zallatec.xqb.activity.BlueCtricityActivity",getActivity())){

                    Intent intent = new Intent(activity, BlueCtricityActivity.class);
                    intent.putExtra("blectricity", "" + data);
                    startActivity(intent);
                    connected =false;
                    }
                }

                // The charging and non-charging branches differ only in label and icon; the
                // percentage is shown in both.
                if(str.equals("1")) {
                    electricityText.setText(getActivity().getResources().getString(R.string.charging) +":"+ data + "%");
                    batteryIcon.setImageBitmap(BitmapUtils.drawableToBitmap(getActivity().getResources().getDrawable(R.drawable.charging)));
                }else{
                    electricityText.setText(getActivity().getResources().getString(R.string.current_power)+":" + data + "%");
                    batteryIcon.setImageBitmap(BitmapUtils.drawableToBitmap(getActivity().getResources().getDrawable(R.drawable.shandian)));
                }

                LogUtil2.debug(tag,"当前电量"+data+"%");
                break;


            default:
                LogUtil2.debug(tag,str + data);
                break;
        }
    }

    /**
     * Empty or null messages are ignored. A message equal to the ble_pin_error resource text opens
     * BlueConnActivity with status "3"; any other text is shown as a toast.
     */
    @Override
    public void onErrorMessage(String err) {
        if (err != null && err.length() > 0) {

            LogUtil2.debug("", "afterGeneralBleCommand:" + err);
            if (err.equals(activity.getResources().getString(R.string.ble_pin_error))) {
                Intent intent = new Intent(activity, BlueConnActivity.class);
                intent.putExtra("status", "3");
                activity.startActivity(intent);
            } else {
                ToastUtil.show(err, getActivity());
            }
        }
    }

    /**
     * Reason 6 checks permission 5 and either requests it or connects at once. Reason 5 connects
     * without a check. Both connect only when app holds no BLE service, so repeated calls do not
     * create a second BleConnectionManager.
     */
    @Override
    public void onPermissionResult(int reason) {

        if(reason==6){
            int result = PermissionUtil.checkPermission(activity, 5);

            if (result != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.requestPermission(activity, 5);
            }else{
                if(app.getBluetoothService()==null){
                    new BleConnectionManager(activity);
                }
            }
        }else if(reason==5){
            if(app.getBluetoothService()==null){
                new BleConnectionManager(activity);
            }
        }

    }

    /**
     * Only logs; the real view setup is done by lazyInit from onResume.
     */
    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        LogUtil2.log(getClass().getName() + " fragment event onLazyInitView");

    }

    /**
     * Reloads app from _mActivity and then builds views and menu. Because onResume calls it, both
     * run again on every resume.
     */
    public void lazyInit() {
        LogUtil2.debug("IspaceFragment", "--lazyInit");
        app = (xingqubangApp) _mActivity.getApplication();
        LogUtil2.log("lazyInit:已经绑定设备，开是显示界面");
        initViews();
        initMenu();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stored by onAttach(Activity); the fragment's other code uses the activity field or
     * _mActivity instead.
     */
    Activity attachedActivity;
    static IspaceFragment instance;

    /**
     * Sets app early so handlers that run before onCreateView can reach the shared application
     * state.
     */
    @Override
    public void onAttach(Activity activity) {
        this.attachedActivity = activity;
        super.onAttach(activity);
        app = (xingqubangApp) activity.getApplication();
    }

  private  Activity activity;
    /**
     * The activity field is filled here from getActivity() and used by most toasts, resources and
     * receiver calls, so these need the fragment to be attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Initializing volley request queue
        requestQueue = Volley.newRequestQueue(getActivity());

        // Built with this fragment as callback, so onDeviceData and onErrorMessage share the
        // fragment's fields with the receivers.
        bleCommandHandler = new BleCommandCodec(this);


        // Depends on activity set by onAttach(Context); onCreateView assumes attach has already
        // happened.
        app = (xingqubangApp) activity.getApplication();

        // Keeps a static reference to the newest instance, overwritten each time a view is
        // created.
        instance = this;
        rootView = inflater.inflate(R.layout.activity_main_wospace,
                container, false);


        // Only the connect-only receiver is registered here; the GATT receiver is registered in
        // onResume.
        registerConnectReceiver();

        return rootView;
    }

    /**
     * Created again in every onCreateView, so requests made after a view rebuild go to the new
     * queue.
     */
    private RequestQueue requestQueue;

    /**
     * Unregisters both receivers and ignores the exception for a receiver that is not registered,
     * so a fragment destroyed before onResume still ends cleanly.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            activity.unregisterReceiver(gattReceiver);
        } catch (Exception ex) {

        }
        try { activity.unregisterReceiver(connectReceiver); } catch (Exception ex) { }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil2.log("onHiddenChanged " + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "IspaceFragment onPause");
    }

    /**
     * Passes the system result to PermissionUtil with this fragment as callback, so the decision
     * comes back through onPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionUtil.onRequestPermissionsResult(activity,requestCode,permissions,grantResults,this);

    }

    /**
     * True from GATT_CONNECTED until a disconnect or the first low-battery jump, which stops that
     * jump from repeating while the link stays up.
     */
    private boolean connected=false;
    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "IspaceFragment onResume");
        // Unregister then register keeps exactly one registration of the GATT receiver, no matter
        // how many times the fragment resumes.
        try { activity.unregisterReceiver(gattReceiver); } catch (Exception ex) { }
        ActivityUtil.registerOwnReceiver(activity, gattReceiver, IspaceFragment.createGattIntentFilter());
        lazyInit();
        // Increments app.sessionState once on each resume of this fragment.
        app.sessionState++;

    }

    /**
     * Static so other code can register for the same four actions. Any action added here needs a
     * matching branch in gattReceiver to have an effect.
     */
    public static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }


    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(tag, "IspaceFragment onStop");
    }

    /**
     * 查询绑定状态
     */
    public void openWoAndHim() {
        // Hides the clickable layout while the request runs so it cannot be tapped again; both the
        // success and error paths show it again.
        loadingIndicator.show();
        loadingIndicator.setVisibility(View.VISIBLE);
        mimiLayout.setVisibility(View.INVISIBLE);

        // Sends the member id from preferences (0 when none is stored), type "0" and a fixed flag.
        // The answer picks the screen to open from apply_status and request_memberid.
        StringRequest stringRequest = new StringRequest(
                StringRequest.Method.POST,
                MainActivity.apiUrl + NetConfig.BIND_STATUS_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingIndicator.hide();
                        mimiLayout.setVisibility(View.VISIBLE);
                        try {
                            Log.i("", "getrequeststatus result:" + response);
                            JSONObject jsonObj = new JSONObject(response);

                            // Errcode 4 leads to the same session reset as in the unbind dialog,
                            // and no screen is opened.
                            if (jsonObj.getJSONObject("result").getInt("errcode") == 4) {
                                ToastUtil.show(getActivity().getResources().getString(R.string.binding_other_already), getActivity());
                                app.setProductCode(null);
                                app.setSex(0);
                                app.setMobile("");
                                app.setToken("");
                                MainActivity.instance.parentFragment.loadFragments(null);
                                if (PrefsUtil.getString(activity, "islanguse", "").equals("china"))
                                ((MainActivity) activity).tabLayout.getTabAt(1).select();
                                MemberSync.sync(getActivity(), app);

                            } else {
                                // If data is not an object it is read again as a string. An empty
                                // string shows the bind-device dialog, and its OK opens
                                // EquipmentCodeSetActivity. Any other shape leaves dataJSON null,
                                // and the outer catch ends the handler with a log line.
                                JSONObject dataJSON = null;
                                try {
                                    dataJSON = jsonObj.getJSONObject("data");
                                } catch (Exception ex) {
                                    LogUtil2.debug("", "openrequest error " + ex.getMessage());

                                    try {
                                        String tempData = jsonObj.getString("data");
                                        if (TextUtils.isEmpty(tempData)) {

                                            DialogHelper dialogHelper = new DialogHelper(_mActivity, dialogListener);
                                            dialogHelper.showOkDialog(getActivity().getResources().getString(R.string.binding_device_first), getActivity().getResources().getString(R.string.system_prompt), null);
                                            return;
                                        }

                                    } catch (Exception ex2) {
                                    }

                                }

                                // apply_status, apply_time, member_id, product_code, id and
                                // request_msg are required; if any is missing the outer catch logs
                                // it and no screen opens.
                                String applyStatus = dataJSON.getString("apply_status");
                                LogUtil2.debug("", "apply_status:" + applyStatus);

                                String applyTime = dataJSON.getString("apply_time");
                                String memberId = dataJSON.getString("member_id");
                                // Stays 0 unless request_memberid is a number. A string value is
                                // only read for logging, so an empty request_memberid leads to the
                                // no-request screen.
                                long requestId = 0;

                                try {
                                    requestId = dataJSON.getLong("request_memberid");
                                } catch (Exception ex) {
                                    try {
                                        String tempStr = dataJSON.getString("request_memberid");
                                        if (TextUtils.isEmpty(tempStr)) {
                                            LogUtil2.debug("", "request_memberid get null");
                                        }
                                    } catch (Exception ex2) {
                                        LogUtil2.debug("", "request_memberid get error:" + ex2.getMessage());
                                    }
                                }
                                String productCode = dataJSON.getString("product_code");
                                Long bindId = dataJSON.getLong("id");
                                String requestMobile = dataJSON.getString("request_msg");


                                // Only a positive requester id uses apply_status; otherwise
                                // IAndHimNoRequestActivity opens whatever the status is.
                                if (requestId > 0) {

                                    // Status "1" is tested on its own before the "0"/"2" chain;
                                    // the values are distinct, so at most one screen opens. Any
                                    // other status opens nothing.
                                    if (applyStatus.equals("1")) {
                                        //已绑定他，跳转我和他界面
                                        Intent intent = new Intent(_mActivity, MyHimSpaceActivity.class);
                                        startActivity(intent);
                                    }


                                    // Status "0" opens ReceiveRequestActivity with the binding id,
                                    // requester id, member id, status, product code and request
                                    // message from the response.
                                    if (applyStatus.equals("0")) {
                                        //未处理请求，跳转处理页面
                                        Intent intent = new Intent(activity, ReceiveRequestActivity.class);
                                        intent.putExtra("bindid", bindId);
                                        intent.putExtra("request_memberid", requestId);
                                        intent.putExtra("member_id", memberId);

                                        intent.putExtra("status", applyStatus);
                                        intent.putExtra("product_code", productCode);
                                        intent.putExtra("request_mobile", requestMobile);
                                        startActivity(intent);

                                    } else if (applyStatus.equals("2")) {
                                        //无邀请，进入未发出多条邀请界面（所有请求都忽略或拒绝）
                                        Intent intent = new Intent(activity, IAndHimNoRequestActivity.class);
                                        activity.startActivity(intent);
                                    }
                                } else {
                                    //进入未发出多条邀请界面（所有请求都忽略或拒绝）
                                    Intent intent = new Intent(activity, IAndHimNoRequestActivity.class);
                                    // Also reached when request_memberid is 0 or missing.
                                    activity.startActivity(intent);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("", "getrequeststatus error:" + ex.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error path shows the message when there is one and always restores
                        // the loader and the layout, so the button can be used again.
                        String errorInfo = VolleyErrorUtil.getErrorMessage(error,activity);
                        if (errorInfo != null && errorInfo.length() > 0) {
                            if (errorInfo.equals(activity.getResources().getString(R.string.server_error))) {
                                ToastUtil.show(activity.getResources().getString(R.string.server_error), activity);
                            } else {
                                ToastUtil.show(errorInfo, activity);
                            }
                        }
                        loadingIndicator.hide();
                        mimiLayout.setVisibility(View.VISIBLE);

                    }
                }) {
            @Override
            /**
             * Passing some request headers
             */
            public Map<String, String> getHeaders() {

                Map<String, String> headers = RequestHeaders.buildHeaders(getActivity());
                return headers;
            }


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Reads the logged-in member id from preferences rather than from app.
                long memberid = PrefsUtil.getLong(_mActivity, IntentKeys.USER_ID_KEY, 0l);
                Log.i("", "getrequeststatus memberid:" + memberid);
                params.put("memberid", memberid + "");
                params.put("type", "0");
                params.put("flag", "--");
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }


    /**
     * Seconds left before the get-code button is enabled again; CountdownTask sets it back to 60
     * only after it drops below zero.
     */
    private int countdown = 60;

    /**
     * 定时器
     */
    Timer countdownTimer = new Timer();
    /**
     * Placeholder timer and task so the cancel calls in the click handlers always have an object;
     * both are replaced when a code is requested.
     */
    TimerTask countdownTask = new CountdownTask();

    /**
     * 计时Handler
     */
    Handler countdownHandler = new Handler() {
        // On message what 1 it writes the current count to the button and then lowers the count by
        // one.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (countdown == 0) {
                }
                getCodeButton.setText(Integer.toString(countdown--));
            }
        }
    };


    /**
     * 倒计时TimeTask
     */
    class CountdownTask extends TimerTask {
        /**
         * Runs on the Timer thread, so the count and the button are changed inside runOnUiThread;
         * the countdown field is therefore changed on the UI thread only.
         */
        @Override
        public void run() {
            _mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Decrements before showing the value. From 60 the ticks show 59 down to 0,
                    // and the 61st tick reaches -1: it cancels the timer, resets to 60, restores
                    // the get_code label and enables the button.
                    countdown--;
                    getCodeButton.setText(countdown + "");
                    if (countdown < 0) {
                        countdownTimer.cancel();
                        countdown = 60;
                        getCodeButton.setText(activity.getResources().getString(R.string.get_code));
                        getCodeButton.setEnabled(true);

                    }
                }
            });
        }
    }


    /**
     * Listener for the bind-device dialog in openWoAndHim: OK opens the code entry screen with the
     * number from app, cancel does nothing.
     */
    DialogClickListener dialogListener = new DialogClickListener() {
        @Override
        public void onDialogClickOK(View v) {
            Intent intent = new Intent(_mActivity, EquipmentCodeSetActivity.class);
            intent.putExtra("mobile", app.getMobile());
            _mActivity.startActivity(intent);
        }

        @Override
        public void onDialogClickCancel(View v) {

        }
    };
}
