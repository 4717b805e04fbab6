/*
 * Shows a waiting image and, when receiveRequest fires, posts the stored member id to the
 * bind-status endpoint. The screen it opens depends on the reply. A reply without a data object
 * opens manWoAndsSheSecrectActivity. Otherwise apply_status "1" opens MyHimSpaceActivity and "0"
 * opens ReceiveRequestActivity with the request id and mobile. Network errors show a toast, while
 * parse errors are only logged; this screen stays open in every case.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.DateUtils;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IAndHimNoRequestActivity extends AppCompatActivity {
    private ImageView statusImage;
    /**
     * Taken from data.id and passed on as the long extra "bindid", so the receiving screen must
     * read it as a long.
     */
    long requestId;
    TitleLayout titleLayout;
    private RequestQueue requestQueue;


    private void initViews(){
        requestQueue = Volley.newRequestQueue(this);
        titleLayout = (TitleLayout)findViewById(R.id.titleLayout);
        titleLayout.setTitle(getApplicationContext().getResources().getString(R.string.ispace_menu_gentle));
        statusImage = (ImageView)findViewById(R.id.tvmid);
        // A stored value of "china" selects one image; any other value selects the English image.
        String isOversea = PrefsUtil.getString(getApplicationContext(),"islanguse","");
        if(isOversea.equals("china")){
            statusImage.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.watingpairmid_two));
        }else{
            statusImage.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.watingpairmid_two_english));
        }

    }

    // Queries the bind request status and opens the matching screen
    private void fetchRequestStatus(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.BIND_STATUS_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            Log.i("", "getrequeststatus result:" + s);

                            JSONObject jsonObject = new JSONObject(s);
                            // If "data" is missing or not an object, the reply counts as no
                            // pending request: a different screen opens and the rest is skipped.
                            JSONObject dataObj = null;
                            try {
                                dataObj = jsonObject.getJSONObject("data");
                            }catch (Exception e){

                                Intent intent = new Intent(IAndHimNoRequestActivity.this, manWoAndsSheSecrectActivity.class);
                                startActivity(intent);
                                return;
                            }

                            // id, apply_status, apply_time and request_mobile are all required; a
                            // missing key jumps to the outer catch, which only logs it.
                            requestId = dataObj.getLong("id");

                            String applyStatus = dataObj.getString("apply_status");
                            String applyTimeStr = dataObj.getString("apply_time");
                            String requestMobile = dataObj.getString("request_mobile");
                            DateUtils.parseDateTimeStrict(applyTimeStr);

                            // The two checks are independent; a status other than "0" or "1" opens
                            // nothing.
                            if("1".equals(applyStatus)){
                                Intent intent = new Intent(IAndHimNoRequestActivity.this, MyHimSpaceActivity.class);
                                startActivity(intent);
                            }

                            if("0".equals(applyStatus)){
                                Intent intent = new Intent(IAndHimNoRequestActivity.this,ReceiveRequestActivity.class);
                                intent.putExtra("bindid",requestId);
                                intent.putExtra("request_mobile",requestMobile);
                                startActivity(intent);
                            }

                        }catch(Exception e){
                            Log.e("", "getrequeststatus error:" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Unlike the bind screen, the generic server_error text is shown here unchanged.
                String errorMessage = VolleyErrorUtil.getErrorMessage(volleyError,getApplicationContext());
                if(errorMessage != null && errorMessage.length() > 0) {
                    if (errorMessage.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                    } else {
                        ToastUtil.show(errorMessage, getApplicationContext());
                    }
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The id is read when Volley builds the body; if none is stored, "0" is sent. type
                // and flag are always fixed values.
                long memberid = PrefsUtil.getLong(IAndHimNoRequestActivity.this, IntentKeys.USER_ID_KEY, 0L);
                Log.i("", "getrequeststatus memberid:" + memberid);
                params.put("memberid",""+memberid);
                params.put("type","0");
                params.put("flag","--");
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wo_and_him);
        initViews();

    }

    /**
     * Takes a View so it can serve as a click handler; every click sends a new status request.
     */
    public void receiveRequest(View v){
        fetchRequestStatus();
    }
}
