/*
 * Finds a BLE device whose name contains the app's key, binds BluetoothLeService to connect to it,
 * and then posts the device's MAC address to the server. All fields are static, so every instance
 * and the static scan and service callbacks share the activity, adapter, handler and device
 * address. Constructing a new manager replaces the activity they all use. Control runs from the
 * constructor through initBle and activateBle to a timed scan, then from a matching scan result to
 * bindService, then from onServiceConnected to connect and uploadMacAddress. The app's stored
 * Bluetooth service is checked before scanning, binding and storing, so these steps are skipped
 * once one is set.
 */
package com.zallatec.xqb.blelib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.BlueConnActivity;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BleConnectionManager {
    private static Activity activity;
    public static BluetoothAdapter bluetoothAdapter;
    private static BluetoothLeService bleService;
    private static String deviceAddress;
    private static Handler handler;
    private static String deviceName;
    static xingqubangApp app;

    /**
     * Runs 3000 ms after a scan starts. It stops the scan and, if no service was stored in the
     * meantime, opens BlueConnActivity with status "2" unless that activity is already on top.
     */
    static Runnable scanStopRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice2(false);
            if (app.getBluetoothService() == null) {
                if (!ActivityUtil.isTopActivity("com.zallatec.xqb", "com.zallatec.xqb.activity.BlueConnActivity", activity)) {
                    Intent intent = new Intent(activity,BlueConnActivity.class);
                    intent.putExtra("status", "2");
                    activity.startActivity(intent);
                }
            }
        }
    };

    public BleConnectionManager(Activity ac) {
        activity = ac;
        app = (xingqubangApp) ac.getApplication();
        initBle();
    }

    /**
     * Unbinding a connection that was never bound throws. Here the exception is only printed, so
     * calling this before any bind does not pass an error to the caller.
     */
    public static void unbindBleService() {
        if (serviceConnection != null) {
            try {
                activity.unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starting a scan also schedules its stop, and both are skipped when a service is already
     * stored. From API 23 the scan starts only if the GPS provider is on; otherwise the user is
     * sent to location settings and the scan is not retried here. Stopping removes the pending
     * stop runnable from the current handler.
     */
    private static void scanLeDevice2(final boolean enable) {
        Log.d("BLE", "scanLeDevice()" + String.valueOf(enable));
        if (enable) {
            if (Build.VERSION.SDK_INT < 23) {
                if (app.getBluetoothService() == null) {
                    handler.postDelayed(scanStopRunnable, 3000);
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
            } else {
                LocationManager locationManager = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);
                boolean open;
                open = locationManager.isProviderEnabled(locationManager.GPS_PROVIDER);
                if (open) {
                    if (app.getBluetoothService() == null) {
                        handler.postDelayed(scanStopRunnable, 3000);
                        bluetoothAdapter.startLeScan(leScanCallback);
                    }
                } else {
                    ToastUtil.show(activity.getResources().getString(R.string.open_gps_local), activity);
                    Intent intent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(intent);
                }
            }
        } else {
            handler.removeCallbacks(scanStopRunnable);
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Each result is handled on the UI thread. The first device whose name contains BT_KEY stops
     * the scan and becomes the target, and binding happens only while no service is stored.
     */
    private static BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    Log.d("BLE", "onLeScan");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("IspaceFragment", "onLeScan : " + device.getName() + " " + device.getAddress());
                            if (device != null && device.getName() != null && device.getName().length() > 0 && device.getName().contains(IntentKeys.BT_KEY)) {
                                scanLeDevice2(false);
                                deviceName = device.getName();
                                deviceAddress = device.getAddress();
                                if (app.getBluetoothService() == null) {
                                    Intent gattServiceIntent = new Intent(activity, BluetoothLeService.class);
                                    activity.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                }
                            }
                        }
                    });
                }
            };

    /**
     * Used by both bind and unbind. Being static final, it is the same object for every manager.
     */
    private static final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d("ContentValues", "mServiceConnection onServiceConnected ");
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged, and connect is still attempted.
            if (!bleService.initialize()) {
                Log.e("ContentValues", "Unable to initialize Bluetooth");
            }
            // The service is stored and the MAC uploaded only if none was stored before and
            // connect returns true. Otherwise the bound service is kept only in bleService.
            if (app.getBluetoothService() == null && bleService.connect(deviceAddress)) {
                LogUtil2.info("", "bindedService success");
                app.setBluetoothService(bleService);

                uploadMacAddress();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the app's service lets a later activateBle or scan run again.
            bleService = null;
            xingqubangApp application = (xingqubangApp) activity.getApplication();
            application.setBluetoothService(bleService);
            LogUtil2.info("", "bindedService  error");
        }
    };

    /**
     * A new Handler is created for each activation and bound to the calling thread's Looper, so
     * this must run on a thread that has one, such as the main thread. With Bluetooth off it opens
     * BlueConnActivity with status "1", unless that activity is already on top, and does not scan.
     */
    private void activateBle() {
        Log.d("BLE", "activeBLE()");

        handler = null;
        handler = new Handler();
        if (!bluetoothAdapter.isEnabled()) {
            if (!ActivityUtil.isTopActivity("com.zallatec.xqb","com.zallatec.xqb.activity.BlueConnActivity",activity)){
                Intent intent = new Intent(activity,BlueConnActivity.class);
                intent.putExtra("status", "1");
                activity.startActivity(intent);
            }
        } else {
            Log.d("BLE", "no startActivityForResult mBluetoothAdapter.isEnabled");
            if (app.getBluetoothService() == null) {
                scanLeDevice2(true);
            }
        }
    }

    /**
     * 上传设备
     */
    private static void uploadMacAddress(){
        // A new request queue is created for each upload.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, MainActivity.apiUrl + NetConfig.SET_MAC_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil2.info("", "setmac:" + response);
                        // An empty response is ignored. A body that is not JSON, or that lacks
                        // data.result, falls into the catch and is only logged.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject dataJson = new JSONObject(response);
                                JSONObject data = dataJson.getJSONObject("data");
                                if (data.getString("result").equals("1")) {
                                    LogUtil2.error("blueconnpub", "setmac success" + data.getString("result"));
                                } else {
                                    LogUtil2.error("blueconnpub", "setmac error" + data.getString("result"));
                                }
                            } catch (Exception e) {
                                LogUtil2.error("blueconnpub", "setmac error:" + e.getMessage());
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String msg = VolleyErrorUtil.getErrorMessage(error, activity);
                        // The generic server-error text is never shown as a toast; any other
                        // non-empty message is.
                        if (msg != null && msg.length() > 0 && !msg.equals(activity.getResources().getString(R.string.server_error))) {
                            ToastUtil.show(msg, activity);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(activity);
            }

            /**
             * 这里设置的是POST提交参数
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Every colon is removed, so six two-character groups become one twelve-character
                // string. The scan callback sets deviceAddress before binding, so it is filled by
                // the time this runs.
                params.put("mac", deviceAddress.replaceAll(":", ""));
                params.put("product_code", app.getProductCode());
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }


    /**
     * With no adapter, a toast is shown and there is no scan or binding; otherwise activation goes
     * ahead.
     */
    public void initBle() {
        activity = this.activity;
        Log.d("BLE", "initBLE()");
        final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = null;
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            ToastUtil.show(activity.getResources().getString(R.string.nonsupport_ble_device), activity);
            return;
        } else {
            activateBle();
        }
    }
}
