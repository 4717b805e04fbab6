/*
 * Registers this device with the server and loads the member profile. sync posts a device
 * identifier and an encoded flag to the member-id endpoint. getParams derives that identifier on
 * first use, trying several hardware and system IDs in turn and falling back to a random
 * installation UUID kept in a file, and then persists it. The response is cached in preferences
 * under the endpoint path and parsed by handleResponse, which sets sex, member id and product code
 * on the application object and stores chat account credentials; errors are shown as toasts.
 */
package com.zallatec.xqb.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.http.TrustAllCertificates;
import com.zallatec.xqb.nim.common.account.ImAccountManager;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.xingqubangApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MemberSync {
    private static RequestQueue requestQueue;

    /**
     * Reads the whole file as bytes and decodes it with the platform default charset; the file
     * length must fit in an int.
     */
    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    public static void sync(final Context context, final xingqubangApp app) {
        // Every call to sync creates a new request queue and replaces the static one.
        requestQueue = Volley.newRequestQueue(context);
        // The process-wide HTTPS socket factory is set before the request is queued.
        TrustAllCertificates.install();
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, MainActivity.apiUrl + NetConfig.GET_MEMBER_ID_PATH,
                new Listener<String>() {
                    @Override
                    public void onResponse(String responseBody) {
                        // The raw body is stored under the endpoint path as its preference key
                        // before parsing, so it is kept even if parsing later fails.
                        PrefsUtil.putString(context, NetConfig.GET_MEMBER_ID_PATH, responseBody.toString());

                        LogUtil2.info("MainActivity", "getMemberId responseBody:" + responseBody);
                        handleResponse(context, responseBody, app);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String message = VolleyErrorUtil.getErrorMessage(error, context);
                        // Both branches show the same text, because the first one only matches the
                        // server-error string; a null or empty message shows no toast.
                        if (message != null && message.length() > 0) {
                            if (message.equals(context.getResources().getString(
                                    R.string.server_error))) {
                                ToastUtil.show(
                                        context.getResources().getString(R.string.server_error), context);

                            } else {
                                ToastUtil.show(message, context);
                            }
                        }
                        PrefsUtil.getString(context, NetConfig.GET_MEMBER_ID_PATH, "");
                    }
                }) {
            // Headers come from RequestHeaders, so whatever member id is known when the request is
            // sent goes into Authorization.
            public Map<String, String> getHeaders() throws AuthFailureError {
                return RequestHeaders.buildHeaders(context);
            }

            protected Map<String, String> getParams() throws AuthFailureError {
                String deviceId = PrefsUtil.getString(context, IntentKeys.DEVICE_ID_KEY, "");
                // A stored device id always wins, so the fallback chain below runs only until a
                // value has been saved once.
                if (deviceId == null || deviceId.length() <= 0) {
                    String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    // Sources are tried in order: the telephony device id, then Build.SERIAL plus
                    // the Wi-Fi MAC, then Build.SERIAL plus the Bluetooth MAC, then ANDROID_ID.
                    if (imei == null || imei.length() <= 0 || imei.equals("000000000000000")) {
                        String wifiMac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                                .getConnectionInfo().getMacAddress();
                        if (wifiMac != null && wifiMac.length() > 0) {
                            imei = Build.SERIAL + wifiMac;
                        } else {
                            String blueToothMac = BluetoothAdapter.getDefaultAdapter().getAddress();
                            if (blueToothMac != null && blueToothMac.length() > 0) {
                                imei = Build.SERIAL + blueToothMac;
                            } else {
                                imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                // One fixed ANDROID_ID value is not used; a random UUID kept in
                                // the INSTALLATION file takes its place.
                                if (imei.equals("9774d56d682e549c")) {
                                    imei = getOrCreateInstallationId(context, imei);
                                }
                            }
                        }
                    }
                    LogUtil2.info("getMemberId", "DEVICE_ID:" + imei);
                    // Persisting the value here keeps the chosen id the same on later syncs.
                    PrefsUtil.putString(context, IntentKeys.DEVICE_ID_KEY,
                            imei);
                    deviceId = imei;
                }
                Map<String, String> params = new HashMap<String, String>();
                // The flag is the encoded form of uuid=<id> with line breaks removed, and it is
                // sent alongside the plain uuid.
                String flag = ParamEncoder.encode("uuid=" + deviceId).replace("\n", "");
                LogUtil2.info("getMemberId", "flag:" + flag);
                params.put("uuid", deviceId);
                try {
                    params.put("flag", flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        requestQueue.add(stringRequest);

    }

    private static String getOrCreateInstallationId(Context context, String s) {
        // The file is in app-private storage, so the UUID lasts until the app data is cleared; any
        // I/O failure is rethrown as an unchecked exception.
        File installation = new File(context.getFilesDir(), "INSTALLATION");
        try {
            if (!installation.exists())
                writeInstallationId(installation);
            return readFile(installation);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void handleResponse(Context context, String responseBody, xingqubangApp app) {
        try {
            // org.json getString and getJSONObject throw when a key is missing, which lands in the
            // outer catch and shows the server-error toast.
            JSONObject jsonObject = new JSONObject(responseBody).getJSONObject("data");
            String sex = jsonObject.getString("sex");
            // An empty sex string counts as 0; a non-numeric one throws into the outer catch.
            app.setSex(TextUtils.isEmpty(sex) ? 0 : Integer.parseInt(sex));
            String id = jsonObject.getString("id");
            // When id is empty, everything below is skipped, including the chat credentials.
            if (!TextUtils.isEmpty(id)) {
                LogUtil2.info("", "获取用户ID json:%s" + responseBody);
                app.setMemberId(Long.parseLong(id));
                // bindinfo is read only when sex is 2; a missing object or field sets the product
                // code to empty instead of failing the whole response.
                if(app.getSex() == 2)
                {
                    try
                    {
                        JSONObject bindinfo = jsonObject.getJSONObject("bindinfo");
                        if(null != bindinfo)
                        {
                            if(!TextUtils.isEmpty(bindinfo.getString("product_code")))
                            {
                                app.setProductCode(bindinfo.getString("product_code"));
                            }
                            if( !TextUtils.isEmpty(bindinfo.getString("product_id")))
                            {
                                PrefsUtil.putString(context.getApplicationContext(), IntentKeys.PRODUCT_ID_KEY,
                                        bindinfo.getString("product_id"));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        app.setProductCode("");
                    }
                }
                String nimaccount = jsonObject.getString("nimaccount");
                if (!TextUtils.isEmpty(nimaccount)) {
                    LogUtil2.debug("", "nimaccount:" + nimaccount);
                    try {
                        // nimaccount is an encoded JSON string. After decoding, accid, name and
                        // token are saved to preferences, and accid and token are also passed to
                        // ImAccountManager. A failure here is only logged, and the member id
                        // already set stays in place.
                        JSONObject nimObject = new JSONObject(ParamEncoder.decode(nimaccount));
                        PrefsUtil.putString(context,
                                IntentKeys.NIM_ID_KEY, nimObject.getString("accid"));
                        PrefsUtil.putString(context,
                                IntentKeys.NIM_NAME_KEY, nimObject.getString("name"));
                        PrefsUtil.putString(context,
                                IntentKeys.NIM_TOKEN_KEY, nimObject.getString("token"));
                        ImAccountManager.setAccount(nimObject.getString("accid"));
                        ImAccountManager.setToken(nimObject.getString("token"));
                    } catch (Exception e) {
                        Log.d("MainActivity", "nimaccountJson error: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            ToastUtil.show(context.getResources().getString(
                    R.string.server_error), context);
            Log.d("MainActivity", "MainActivity error: " + e.getMessage());
        }
    }

    private static void writeInstallationId(File installation) throws IOException {
        // The file is written once with a random UUID; later calls only read it back.
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
