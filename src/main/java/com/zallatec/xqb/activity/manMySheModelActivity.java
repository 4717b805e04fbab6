/*
 * Shows a private message screen between the signed-in member and one linked partner. On create,
 * the views are bound and a loading indicator is shown, then a profile request fetches the
 * partner's nickname and id. Only after that response succeeds is a second request sent for the
 * partner's message to the member, because that request needs partnerId. Sending a message and
 * marking the shown message as read are separate POSTs started by buttons, and they rely on
 * memberId, partnerId and msgId set by the earlier responses. Every request goes through one
 * Volley queue with the same headers and is parsed as JSON with a nested data/result object.
 */
package com.zallatec.xqb.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.MyView.MyGridView;
import com.zallatec.xqb.MyView.TwoBtnTopbar;
import com.zallatec.xqb.R;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is itself the click listener for the read-flag button, while the send, more, close
 * and confirm buttons use their own listeners.
 */
public class manMySheModelActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    TwoBtnTopbar topbar;            // 顶部栏
    /**
     * Created in initViews, which must run before loadFriendInfo adds the first request to it.
     */
    private RequestQueue requestQueue;      // 存放请求数据的队列
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Holds the most recently inflated settings panel; the close button and both dialog callbacks
     * remove this reference from rootLayout, so after two taps on the more button only the newer
     * panel is tracked.
     */
    View dialogView;

    TextView titleView;
    private EditText friendNameInput;     // 宝贝的昵称
    Button sendButton;
    TextView moreView;

    EditText messageInput;
    private TextView sendTimeView;
    private TextView contentView;

    /**
     * Bound only when the settings panel is opened; okClickListener reads it, and that listener is
     * only attached inside the panel.
     */
    private EditText checkCodeInput;
    private Button readButton;          // 阅读标志按钮
    /**
     * Set from the message response in loadMessage and sent as msg_id by the read request; it
     * stays null until a message has loaded.
     */
    private String msgId;           // 消息ID

    MyGridView schemeGrid;
    /**
     * The stored user id turned into a string, so a missing preference gives "0".
     */
    private String memberId;            // 会员ID
    /**
     * Filled from the profile response's "id"; the message, send and read requests all read it.
     */
    private String partnerId;            // 好友编号

    RelativeLayout rootLayout;


    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews calls findViewById, and initViews must run
        // before loadFriendInfo because it creates requestQueue and shows the indicator.
        setContentView(R.layout.activity_my_him_space);

        initViews();

        // 资料
        loadFriendInfo();

    }

    /**
     * Fetches the partner's profile for the stored member. On success it sets the nickname and
     * partnerId, then chains loadMessage. Every outcome, including parse failures and network
     * errors, reaches loadingIndicator.hide().
     */
    private void loadFriendInfo() {
        // 用户编号
        memberId = PrefsUtil.getLong(manMySheModelActivity.this, IntentKeys.USER_ID_KEY,0L) + "";


        // Volley delivers both listeners on the main thread, so the handlers can update views
        // directly.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, MainActivity.apiUrl + NetConfig.GET_HE_INFO_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            LogUtil2.log("MyModelInfoActivity", "getUseRecords responseBody:" + response);

                            // Three nested try blocks separate bad JSON (outer), a missing "data"
                            // object (middle) and a missing "result" object or field (inner); each
                            // one logs the exception message and hides the indicator.
                            JSONObject responseJson = new JSONObject(response);
                            JSONObject data;
                            try {

                                data = responseJson.getJSONObject("data");
                                JSONObject result;
                                try{

                                    // Hidden before result is read, so the indicator is gone even
                                    // when a later step throws; the inner catch hides it again,
                                    // which has no further effect.
                                    loadingIndicator.hide();

                                    result= data.getJSONObject("result");
                                    // getString throws when the key is absent, which lands in the
                                    // inner catch, so the fallback below only covers an empty
                                    // nickname.
                                    String strFriendname = result.getString("request_nickname");

                                    if(strFriendname != null && strFriendname.length() > 0)
                                    {
                                        friendNameInput.setText(strFriendname.toString());
                                    }
                                    else
                                    {
                                        // An empty nickname is replaced by a string resource
                                        // rather than left blank.
                                        friendNameInput.setText(getApplicationContext().getResources().getString(R.string.my_caty));
                                    }

                                    // 对方账户ID
                                    partnerId = result.getString("id");

                                    // 取消息
                                    loadMessage();

                                }catch (Exception e){

                                    loadingIndicator.hide();
                                    Log.d("manMySheModelActivity", "getheinfo error: " + e.getMessage());
                                }

                            }catch (Exception e){
                                loadingIndicator.hide();
                                Log.d("manMySheModelActivity", "getheinfo error: " + e.getMessage());
                            }

                        }catch (Exception e){
                            Log.e("", "getheinfo error:" + e.getMessage());
                            loadingIndicator.hide();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A non-empty error message is toasted, with the server_error resource
                        // text shown as that same resource; a null or empty message shows nothing,
                        // but the indicator is hidden in every case.
                        String err = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                        if(err != null && err.length() > 0){
                            if(err.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                            }else{
                                ToastUtil.show(err, getApplicationContext());
                            }

                        }
                        loadingIndicator.hide();

                    }
                } ){
            @Override
            public Map<String, String> getHeaders() {
                // The same header builder is used by all four requests on this screen.
                return RequestHeaders.buildHeaders(getApplicationContext());
            }
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> map = new HashMap<>();

                Log.i("", "getheinfo memberid:" + memberId);
                // Sent as a form field, so the server sees "0" when no user id was stored.
                map.put("member_id",memberId);

                return map;
            }

        };
        // Start the request
        requestQueue.add(stringRequest);


    }


    /**
     * Fetches the message sent by the partner to the member (receive_id is the member, send_id the
     * partner, the reverse of the send request), then shows its time and content and stores its id
     * in msgId for the read request. Failures only log or toast; the indicator is not touched here
     * because the profile handler already hid it.
     */
    private void loadMessage() {


        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, MainActivity.apiUrl + NetConfig.GET_HIM_MSG_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            LogUtil2.log("MyModelInfoActivity", "getmsg responseBody:" + response);

                            JSONObject responseJson = new JSONObject(response);
                            JSONObject data;
                            try {

                                data = responseJson.getJSONObject("data");
                                JSONObject result;
                                try{
                                    result= data.getJSONObject("result");

                                    sendTimeView.setText(result.getString("send_time"));

                                    // A fixed string resource is appended after the message body.
                                    contentView.setText(result.getString("content")
                                            + getApplicationContext().getResources().getString(R.string.markread_and_cleared));

                                    // 消息ID
                                    msgId = result.getString("id");


                                }catch (Exception e){

                                    Log.d("manMySheModelActivity", "getmsg error: " + e.getMessage());
                                }

                            }catch (Exception e){
                                Log.d("manMySheModelActivity", "getmsg error: " + e.getMessage());
                            }

                        }catch (Exception e){
                            Log.e("", "getmsg error:" + e.getMessage());
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String err = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                        // Unlike the profile request, errors here leave the indicator alone.
                        if(err != null && err.length() > 0){
                            if(err.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                            }else{
                                ToastUtil.show(err, getApplicationContext());
                            }

                        }

                    }
                } ){
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> map = new HashMap<>();
                Log.i("manMySheModelActivity", "getmsg");
                map.put("receive_id",memberId);
                map.put("send_id",partnerId);

                return map;
            }

        };
        // Start the request
        requestQueue.add(stringRequest);

    }

    /**
     * Binds views, creates the request queue, shows the loading indicator and wires every
     * listener; it must run after setContentView because each lookup uses findViewById.
     */
    private void initViews() {
        // 初始化数据请求队列
        requestQueue = Volley.newRequestQueue(this);
        // 加载动画
        loadingIndicator = (AVLoadingIndicatorView)findViewById(R.id.aviBle);
        // The indicator stays visible until one of the profile request's handlers hides it.
        loadingIndicator.show();
        loadingIndicator.setVisibility(View.VISIBLE);


        scrollView = (ScrollView)findViewById(R.id.svFather);

        // 宝贝的昵称
        friendNameInput = (EditText) findViewById(R.id.tvFriendname);
        sendTimeView = (TextView)findViewById(R.id.tvMsgicon);
        contentView = (TextView)findViewById(R.id.tvMsg);

        rootLayout = (RelativeLayout)findViewById(R.id.rlRoot);

        // 阅读标志
        readButton = (Button)findViewById(R.id.tvReadflag);
        // Clicks on this button go to the activity's own onClick switch.
        readButton.setOnClickListener(this);


        schemeGrid = (MyGridView)findViewById(R.id.gvHisScheme);



        // 顶部栏
        topbar = (TwoBtnTopbar)findViewById(R.id.topbar);
        // 标题
        titleView = topbar.titleView;
        titleView.setText("@我和TA的秘密");


        // 输入的内容
        messageInput = (EditText)findViewById(R.id.etMsg);
        // The watcher shows the send button only while the input holds text; its starting
        // visibility comes from the layout.
        messageInput.addTextChangedListener(textWatcher);
        // 发送按钮
        sendButton = (Button)findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new request is built on each tap, so repeated taps send repeated messages.
                StringRequest stringRequest = new StringRequest(
                        Request.Method.POST, MainActivity.apiUrl + NetConfig.SEND_HIM_MSG_PATH,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    LogUtil2.log("MyModelInfoActivity", "sendmsg responseBody:" + response);

                                    JSONObject responseJson = new JSONObject(response);
                                    JSONObject data;
                                    try {

                                        data = responseJson.getJSONObject("data");
                                        try{
                                           String  strResult  = data.getString("result");

                                            // Only a result of exactly "1" counts as success; any
                                            // other value gives no feedback and leaves the input
                                            // as it was.
                                            if(strResult != null && strResult.length() > 0 && strResult.equals("1")){
                                                // 清除输入的内容
                                                messageInput.setText("");

                                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.send_mess_success), getApplicationContext());

                                                // Scrolls to 20 pixels from the top, not to a
                                                // message position.
                                                scrollView.smoothScrollTo(0,20);
                                            }

                                        }catch (Exception e){

                                            Log.d("manMySheModelActivity", "sendmsg error: " + e.getMessage());
                                        }

                                    }catch (Exception e){
                                        Log.d("manMySheModelActivity", "sendmsg error: " + e.getMessage());
                                    }

                                }catch (Exception e){
                                    Log.e("", "sendmsg error:" + e.getMessage());
                                }


                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String err = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                                if(err != null && err.length() > 0){
                                    if(err.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                                    }else{
                                        ToastUtil.show(err, getApplicationContext());
                                    }

                                }

                            }
                        } ){
                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestHeaders.buildHeaders(getApplicationContext());
                    }
                    @Override
                    protected Map<String,String> getParams(){
                        Map<String,String> map = new HashMap<>();
                        Log.i("manMySheModelActivity", "sendmsg");
                        // 接受者
                        map.put("receive_id",partnerId);
                        // 发送者
                        map.put("send_id",memberId);
                        // 内容
                        map.put("content",messageInput.getText().toString());

                        return map;
                    }

                };
                // Start the request
                requestQueue.add(stringRequest);






            }
        });


        // 更多
        moreView = topbar.rightButton;
        // 设置背景图
        moreView.setBackgroundResource(R.drawable.genduo);
        // 注册监听器
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The settings panel is an overlay added to rootLayout, not a dialog window; each
                // tap inflates and adds a new copy.
                LayoutInflater factory = manMySheModelActivity.this.getLayoutInflater();//提示框
                // 将自定义布局文件分配给对话框
                dialogView = factory.inflate(R.layout.tws_his_space_set_dialog, null);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                // The panel fills the root layout, so it covers the screen until it is removed.
                rootLayout.addView(dialogView, params);

                // 关闭按钮
                ImageButton btnClose = (ImageButton)dialogView.findViewById(R.id.btnCloseDialog);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rootLayout.removeView(dialogView);
                    }
                });

                // 确定值
                Button btnOk = (Button)dialogView.findViewById(R.id.btnOk);
                // okClickListener is shared by every copy of the panel, and it reads
                // checkCodeInput, which points at the newest copy.
                btnOk.setOnClickListener(okClickListener);

                // 验证码
                checkCodeInput = (EditText)dialogView.findViewById(R.id.etCheckCode);


            }
        });

    }


    // 填写CheckCode后点确定按钮
    private  View.OnClickListener okClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {

            // The trimmed input must equal the fixed phrase exactly; any other text, including an
            // empty field, does nothing and leaves the panel open.
            if(checkCodeInput.getText().toString().trim() != null &&
                    checkCodeInput.getText().toString().trim().length() > 0 &&
                    checkCodeInput.getText().toString().trim().equals("解除绑定"))
            {

                // The confirm dialog reports back through dialogListener, and the clicked view is
                // passed along to it.
                DialogHelper dialog = new DialogHelper(manMySheModelActivity.this,dialogListener);
                dialog.showOkCancelDialog("您确定解除绑定？", "提示", view);

            }

        }
    };

    // dialog监听
    DialogClickListener dialogListener = new DialogClickListener() {
        // Cancel shows a toast and removes the current panel from rootLayout.
        public void onDialogClickCancel(View vv) {
            Toast.makeText(manMySheModelActivity.this, "取消解除绑定", Toast.LENGTH_SHORT).show();
            // 清除对话框
            rootLayout.removeView(dialogView);
        }

        // OK shows a toast and removes the panel; no request is sent from this callback.
        public void onDialogClickOK(View vv) {
            Toast.makeText(manMySheModelActivity.this, "确定解除绑定", Toast.LENGTH_SHORT).show();
            rootLayout.removeView(dialogView);
        }
    };

    private TextWatcher  textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button is shown for any non-empty text, including only spaces, and INVISIBLE
            // keeps its layout space when hidden.
            if(s.length() > 0)
            {
                sendButton.setVisibility(View.VISIBLE);
            }else{
                sendButton.setVisibility(View.INVISIBLE);

            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Only the read-flag button is handled; other ids fall through to the empty default.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.tvReadflag:

                // Marks the shown message as read using msgId; on a result of "1" the message time
                // and text are cleared.
                StringRequest stringRequest = new StringRequest(
                        Request.Method.POST, MainActivity.apiUrl + NetConfig.READ_HIM_MSG_PATH,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    LogUtil2.log("MyModelInfoActivity", "readedmsg responseBody:" + response);

                                    JSONObject responseJson = new JSONObject(response);
                                    JSONObject data;
                                    try {

                                        data = responseJson.getJSONObject("data");
                                        try{
                                            String  strResult  = data.getString("result");

                                            // Any result other than "1" leaves the message on
                                            // screen with no feedback.
                                            if(strResult != null && strResult.length() > 0 && strResult.equals("1")){
                                                // 清除显示的消息
                                                contentView.setText("");
                                                sendTimeView.setText("");

                                                Toast toast = Toast.makeText(manMySheModelActivity.this, "焚毁成功", Toast.LENGTH_LONG);
                                                toast.show();

                                                // Same fixed 20-pixel scroll as after a send.
                                                scrollView.smoothScrollTo(0,20);
                                            }

                                        }catch (Exception e){

                                            Log.d("manMySheModelActivity", "readedmsg error: " + e.getMessage());
                                        }

                                    }catch (Exception e){
                                        Log.d("manMySheModelActivity", "readedmsg error: " + e.getMessage());
                                    }

                                }catch (Exception e){
                                    Log.e("", "readedmsg error:" + e.getMessage());
                                }


                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String err = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                                if(err != null && err.length() > 0){
                                    if(err.equals(getApplicationContext().getResources().getString(R.string.server_error))){
                                        // The server_error case is shown as a fixed failure text
                                        // here, instead of the resource text used by the other
                                        // requests.
                                        ToastUtil.show("焚毁失败", getApplicationContext());
                                    }else{
                                        ToastUtil.show(err, getApplicationContext());
                                    }

                                }

                            }
                        } ){
                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestHeaders.buildHeaders(getApplicationContext());
                    }
                    @Override
                    protected Map<String,String> getParams(){
                        Map<String,String> map = new HashMap<>();
                        Log.i("manMySheModelActivity", "sendmsg");
                        // 接受者
                        map.put("receive_id",memberId);
                        // 发送者
                        map.put("send_id",partnerId);
                        // 消息ID
                        map.put("msg_id",msgId);

                        return map;
                    }

                };
                // Start the request
                requestQueue.add(stringRequest);


                break;

            default:
                break;

        }



    }
}
