/*
 * Sends the chosen sex to the server as one encoded params field and reports the outcome. setSex
 * makes a new Volley queue and posts to apiUrl plus SET_SEX_PATH with headers from RequestHeaders.
 * On a reply whose result contains "ok", it saves the value in the application object and then
 * calls the listener. Other replies and network errors end in toasts, and a reply that fails to
 * parse only prints a stack trace, so the listener is not called.
 */
package com.zallatec.xqb.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.callback.ResultCallback;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.xingqubangApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the chosen sex; on success it stores it with setSex and notifies the listener.
 */
public class SexUpdater {
    /**
     * Called only on success, with a list holding the single string "result:ok".
     */
    ResultCallback listener;
    private Context context;

    public SexUpdater(ResultCallback listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void setSex(final int sex) {
        // A new queue is made on each call rather than kept.
        RequestQueue  queue = Volley.newRequestQueue(this.context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.SET_SEX_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil2.info("", " setSex :"+response);

                        try {
                            JSONObject apiResult = new JSONObject(response);
                            JSONObject dataObj = apiResult.getJSONObject("data");
                            if (dataObj != null)
                            {
                                String result = dataObj.getString("result");

                                // A substring test, so any result text containing "ok" counts as
                                // success.
                                if ( result.contains("ok") )
                                {
                                    LogUtil2.info("", " setSex 设置成功 ");
                                    List<String> mockList = new ArrayList<String>();
                                    mockList.add("result:ok");

                                    // setSex runs before onResult, so the listener already
                                    // sees the new value.
                                    xingqubangApp appTmp = (xingqubangApp) context.getApplicationContext();
                                    appTmp.setSex(sex);

                                    listener.onResult(mockList);
                                }
                                else
                                {
                                    // Shows a failure toast only; the stored sex and the listener
                                    // are left alone.
                                    ToastUtil.show("设置不成功", context);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null or empty message shows nothing. The generic server error becomes the
                // set-sex-failed text, and other messages are shown as given.
                String errorMsg = VolleyErrorUtil.getErrorMessage(error, context);

                if ( errorMsg != null && errorMsg.length() > 0 ) {
                    if (errorMsg.equals(context.getResources().getString(R.string.server_error)) )
                    {
                        ToastUtil.show("设置性别失败", context);
                    }
                    else
                    {
                        ToastUtil.show(errorMsg, context);
                    }
                }
            }
        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestHeaders.buildHeaders(context);
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        HashMap hashMap = new HashMap();
                        // Example: with sex 1, the JSON holds memberid and sex 1, and its text is
                        // encoded into the single "params" field. If a put throws, the stack trace
                        // prints and an empty map is sent.
                        JSONObject param = new JSONObject();


                        // memberid comes from getMemberId. The application object must be an
                        // xingqubangApp, or the cast throws.
                        xingqubangApp appTmp = (xingqubangApp) context.getApplicationContext();
                        try {
                            param.put("memberid", appTmp.getMemberId());
                            param.put("sex", sex);

                            hashMap.put("params",
                                    ParamEncoder.encode(param.toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return hashMap;
                    }
                }

                ;
        // Nothing is sent until the request is added here. The callbacks arrive on the main
        // thread.
        queue.add(stringRequest);
    }
}
