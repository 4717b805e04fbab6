/*
 * Shows a pairing code and, depending on the intent extras, a waiting note, an unbind button, or a
 * countdown after a partner's request was refused. onCreate reads the extras, formats the code
 * into dash-separated groups of four, and reads both member ids before calling initViews, which
 * sets button visibility from memberId. The unbind button posts both ids through the Volley queue
 * created in initViews. The response either clears the stored pairing data, opens the binding
 * screen, or shows an error toast. The app object fetched in onCreate is shared by the request
 * parameters and the response handler.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.AppConfigUtil;
import com.zallatec.xqb.util.DateUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class manWaitingForApplyPairActivity extends AppCompatActivity {

    //码的状态，可用，不可用
    TextView statusView;
    //码的内容
    TextView codeView;
    /**
     * Holds the hint line; only the refused-countdown branch in onCreate changes its text.
     */
    TextView hintView;
    //解绑按钮
    Button cancelBindButton;
    /**
     * Looked up in initViews, but nothing in this class sets its text or visibility.
     */
    TextView infoView;
    //绑定另一半按钮
    private Button bindOtherButton;
    TitleLayout titleLayout;
    private RequestQueue requestQueue;
    /**
     * Visible only while memberId is 0, taking the place of the unbind button.
     */
    private TextView waitingView;
    xingqubangApp app;

    /**
     * From the "request_memberid" extra, defaulting to 0. A value of 0 means the user applied for
     * the code, and the status extras are then ignored.
     */
    long requestMemberId;
    /**
     * From the "member_id" extra, defaulting to 0. It is sent as member_id when unbinding, and a
     * value of 0 hides the unbind button.
     */
    long  memberId;
    /**
     * Needs memberId to be read from the intent first, because the visibility choice below depends
     * on it.
     */
    private void initViews(){
         titleLayout = (TitleLayout)findViewById(R.id.activity_option_toolbar);
         titleLayout.setTitle(getApplicationContext().getResources().getString(R.string.just_us));
         // This queue must exist before unbindHim runs, because every unbind request is added to
         // it.
         requestQueue = Volley.newRequestQueue(this);
         statusView = (TextView) findViewById(R.id.tv1);
         codeView = (TextView)findViewById(R.id.tv2);
         hintView = (TextView) findViewById(R.id.tv3);
         cancelBindButton = (Button)findViewById(R.id.cancel_bind);
         infoView = (TextView)findViewById(R.id.tv5);
         bindOtherButton = (Button)findViewById(R.id.bind_other);
         waitingView = (TextView)findViewById(R.id.tv4);

         // Hidden by default; only the refused-within-three-days branch in onCreate shows it
         // again.
         bindOtherButton.setVisibility(View.GONE);

        if (memberId==0){
            waitingView.setVisibility(View.VISIBLE);
            cancelBindButton.setVisibility(View.GONE);
        }else {
            waitingView.setVisibility(View.GONE);
            cancelBindButton.setVisibility(View.VISIBLE);
        }
        // Opens the binding screen and closes this one, so going back does not return to a stale
        // pairing state.
        bindOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //绑定另一半
                Intent intent = new Intent(getApplicationContext(),manWoAndsSheSecrectActivity.class);
                startActivity(intent);
                finish();
            }
        });
        cancelBindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbindHim();
            }
        });
    }

    /**
     * 解绑
     */
    private void unbindHim() {
        // Sends member_id as this screen's memberId and he_member_id as the id stored in the app
        // object (see getParams).
        String url = MainActivity.apiUrl + NetConfig.UNBIND_HIM_PATH;
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseBody) {
                try {
                    LogUtil2.debug("MyHimSpaceActivity", "unbindhim responseBody:" + responseBody);
                    JSONObject responseJson = new JSONObject(responseBody);
                    // A missing "result" object or "errcode" throws here and is caught by the
                    // outer catch, which shows the server-error toast.
                    int errcode = responseJson.getJSONObject("result").getInt("errcode");
                    // errcode 4 is handled before "data" is read. It clears the product code, sex,
                    // mobile and token, reloads the main fragments, persists the app config, and
                    // closes this screen.
                    if (errcode == 4) {
                        /**
                         * 重绑提示语
                         */
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                        /**
                         * 无绑定，清除配置，更新UI
                         */
                        app.setProductCode((String) null);
                        app.setSex(0);
                        app.setMobile("");
                        app.setToken("");
                        MainActivity.instance.parentFragment.loadFragments(null);
                        // Selects the second tab only when the saved "islanguse" preference equals
                        // "china"; with no saved value the default "" leaves the tab unchanged.
                        if (com.zallatec.xqb.util.PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china"))
                        MainActivity.tabLayout.getTabAt(1).select();
                        // Saved after the app fields are reset, so the persisted config no longer
                        // holds the cleared pairing data.
                        AppConfigUtil.save( getApplicationContext(),app);
                        finish();
                        return;
                    }
                    // This inner try covers only the "data" part of the response, so a missing or
                    // malformed "data" shows a server-error toast without reaching the outer
                    // catch.
                    try {
                        JSONObject data = responseJson.getJSONObject("data");
                        String result = data.getString("result");
                        // Only the exact string "1" counts as success; any other value, including
                        // an empty one, leads to the server-error toast.
                        if (result!=null&&result.length()>0&&result.equals("1")){
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.cancel_unbinding_success), getApplicationContext());
                            //跳到绑定页面
                            Intent intent = new Intent(getApplicationContext(), manWoAndsSheSecrectActivity.class);
                            startActivity(intent);
                            finish();
                        }else {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                        }
                    } catch (Exception e) {
                        LogUtil2.debug("MyHimSpaceActivity","unbindhim error: " + e.getMessage());
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                    }
                }catch (Exception e){
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                    LogUtil2.error("MyHimSpaceActivity","unbindhim error:"+e.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An empty or null message from the helper shows nothing; otherwise the message
                // text itself is shown.
                String errorString = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                if (errorString!=null&&errorString.length()>0){
                    if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                    }else {
                        ToastUtil.show(errorString, getApplicationContext());
                    }
                }
            }
        }){
            // Every unbind request carries the shared headers built from the application context.
            @Override
            public Map<String, String> getHeaders() {
                //添加headers
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<String,String>();
                // Both ids are sent as decimal strings, so an id of 0 is sent as "0".
                params.put("member_id", memberId+"");
                params.put("he_member_id", app.getMemberId() +"");
                LogUtil2.log("unbindhim:member_id"+ memberId+",he_member_id"+ app.getMemberId() );
                return params;
            }
        };
        // The request runs asynchronously; the listeners above handle the outcome.
        requestQueue.add(request);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_man_waiting_pair);
        // Must be assigned before initViews and before any unbind request, because getParams and
        // the errcode-4 branch both use it.
        app  = ((xingqubangApp) getApplicationContext());
        Intent intent = getIntent();
        String code = intent.getStringExtra("product_code");
        // Stays empty when the "product_code" extra is null or empty, and the code view then shows
        // nothing.
        String resultCode ="";
        if (code!=null&&code.length()>0){
            if (code.length()>4){
                // The group count rounds up. Example: "ABCDEFGHIJ" (10 characters) gives 10/4 = 2,
                // and the remainder of 2 raises it to 3. The loop then builds "ABCD-", then
                // "ABCD-EFGH-", then appends "IJ", giving "ABCD-EFGH-IJ".
                int divide = code.length()/4;
                if (code.length()%4>0){
                    divide+=1;
                }
                // Each pass moves four characters into resultCode with a dash while more than four
                // remain. The last group of one to four characters is appended without a dash, so
                // "ABCDEFGH" becomes "ABCD-EFGH".
                for (int i=0;i<divide;i++){
                    if (code.length()>4){
                        resultCode += code.substring(0,4)+"-";
                        code = code.substring(4,code.length());
                    }else{
                        if (code.length()>0){
                            resultCode+=code;
                        }else {
                            resultCode = resultCode.substring(0,resultCode.length()-1);
                        }
                    }
                }
            }else {
                // Codes of four characters or fewer are shown unchanged, without a dash.
                resultCode = code;
            }
        }
          requestMemberId = intent.getLongExtra("request_memberid",0);
          memberId = intent.getLongExtra("member_id",0);
        // Runs after both member ids are read, because its visibility choice depends on memberId.
        initViews();
        if (requestMemberId==0){
            //当前人自己申请的配对码
            codeView.setText(resultCode);
        }else {
            //带参数的，说明是对方申请的配对码,显示他申请的时间、是否操作等
            codeView.setText(resultCode);
             // Only the value "2" changes the screen; "0" and "1" leave the formatted code as it
             // is.
             if (!TextUtils.isEmpty(intent.getStringExtra("status"))){
                 String applyStatus = intent.getStringExtra("status");

                 Log.i("","applyStatus:"+applyStatus);
                 if (applyStatus.equals("1")){
                     //暂不处理
                 }
                 if (applyStatus.equals("2")){
                     //2已拒绝
                     if (!TextUtils.isEmpty(intent.getStringExtra("applyTime"))){
                         String time = intent.getStringExtra("applyTime");
                         Date oldDate = null;
                         try{
                            // If parsing fails, the stack trace is printed and oldDate stays null
                            // when it is passed to daysBetween below.
                            oldDate = DateUtils.parseDateTimeStrict(time);
                         }catch (ParseException e){
                             e.printStackTrace();
                         }
                         Date newDate = new Date(System.currentTimeMillis());
                         int diffDays = DateUtils.daysBetween(oldDate,newDate);
                         // Within three days, the countdown replaces the code. Otherwise the
                         // binding screen is started, but this activity is not finished.
                         if (diffDays<3){
                    /*
                    * 距离72小时之内
                    * */
                             long [] times = DateUtils.diffParts(oldDate,newDate);
                             //前两天是天的间隔
                             times[0] = 2-times[0];
                             //一天可间隔之内的小时数
                             times[1] = 23-times[1];
                             //一小时可分配的分钟数
                             times[2] = 60-times[2];

                             statusView.setText(getApplicationContext().getResources().getString(R.string.request_refused));

                        // This replaces the formatted code with the countdown sentence, so the
                        // code itself is no longer shown in this state.
                        codeView.setText(getApplicationContext().getResources().getString(R.string.is_have)+ times[0]+
                                getApplicationContext().getResources().getString(R.string.day)+ times[1]+
                                getApplicationContext().getResources().getString(R.string.hours)+ times[2]+
                                getApplicationContext().getResources().getString(R.string.minutes)+
                                getApplicationContext().getResources().getString(R.string.left_unlocked));
                             hintView.setText(getApplicationContext().getResources().
                                     getString(R.string.comfim_number_and_no_send_request));
                             // Swaps the unbind button for the bind button, which opens the
                             // binding screen and finishes this one.
                             cancelBindButton.setVisibility(View.GONE);
                             bindOtherButton.setVisibility(View.VISIBLE);

         }else {
                             //时间间隔超过，跳到绑定页面
                startActivity(new Intent(this,manWoAndsSheSecrectActivity.class));
         }
        }
                 }
                 if (applyStatus.equals("0")){
                     //暂不处理
                 }
         }


      }
    }



}
