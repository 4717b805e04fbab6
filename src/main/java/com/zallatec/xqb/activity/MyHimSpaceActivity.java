/*
 * Shows the current user's paired partner and lets the user rename that partner, send a message of
 * up to 140 characters, mark the partner's latest message as read, unbind through a confirmation
 * popup, and start a call. Every resume runs loadPartnerInfo. Its success fills heMemberId, accId
 * and heNickname, then runs loadLatestMessage, which also queues loadModels, so the message and
 * model views load only after the partner lookup succeeds. All requests go through one Volley
 * queue built in initViews. Each request calls TrustAllCertificates.install first, takes its
 * headers from RequestHeaders, and reads its POST fields when Volley sends it, so those fields
 * reflect the ids at send time. Any response whose result.errcode is 4 clears the session fields
 * on the application object, reloads MainActivity's fragments, selects tab 1 and closes the
 * screens.
 */
package com.zallatec.xqb.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.zallatec.xqb.adapter.SchemeListAdapter;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.http.TrustAllCertificates;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.model.Article2;
import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.DateUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.NetworkUtil;
import com.zallatec.xqb.util.PermissionUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the call, rename and mark-read views. It also receives
 * PermissionUtil callbacks, which drive the permission chain that must finish before a call can
 * start.
 */
public class MyHimSpaceActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, PermissionUtil.PermissionCallback {
    private ImageView callButton;
    EditText messageInput;
    TwoBtnTopbar topbar;
    TextView moreButton;
    /**
     * Taken from ActivityStack when the field is initialised. onCreate registers this screen with
     * it, and the errcode 4 branches call finishAll on it so that every registered screen closes
     * together.
     */
    private ActivityStack activityStack = ActivityStack.getInstance(this);
    /**
     * Rebuilt on every tap of the top bar's right button. The unbind callbacks only run from
     * inside a popup that is showing, so they can dismiss it without a null check.
     */
    private PopupWindow popupWindow;
    /**
     * Confirmation text field inside the unbind popup. It is re-bound each time the popup is
     * inflated, so it always points at the popup that is currently open.
     */
    private EditText checkCodeInput;
    /**
     * Last nickname known to be saved for the partner. It is filled by loadPartnerInfo and
     * replaced only after a successful rename. The rename handler compares the input against it to
     * skip unchanged saves, and openWoAndHim passes it to CallChatActivity.
     */
    private String heNickname;
    Button sendButton;
    ScrollView scrollView;
    // 输入框的光标开始位置
    private int selectionStart;
    /**
     * Cursor end position recorded after each edit. afterTextChanged uses it as the end of the
     * range it trims.
     */
    private int selectionEnd;
    xingqubangApp app;
    /**
     * Opened in initViews on the "itwocats_nick" preferences file. A successful rename writes
     * "nickname_sex" here, and only when the sex value is 1.
     */
    SharedPreferences prefs;

    private TextView msgTimeView;
    private TextView msgContentView;
    private Button markReadButton;
    private RelativeLayout msgLayout;
    /**
     * Comes from the "accid" field of the partner info response. openWoAndHim passes it to
     * CallChatActivity under the "accid" extra.
     */
    private String accId;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * The same list instance is handed to each new SchemeListAdapter. Every loadModels response
     * clears it before refilling it.
     */
    List<Article2> models = new ArrayList<Article2>();
    /**
     * String form of the user id stored under IntentKeys.USER_ID_KEY, read with a default of 0.
     * loadPartnerInfo refreshes it on every resume, before any other request reads it.
     */
    private String memberId;
    TextView titleView;
    MyGridView modelGrid;
    private TextView spaceView;
    private ImageView topBackground;
    private ImageView friendPortrait;
    /**
     * Partner id from the "id" field of the partner info response. It stays null until that
     * response arrives, and the send, rename, unbind, message and model requests all put it into
     * their POST fields.
     */
    private String heMemberId;
    private ImageView modifyNameButton;
    private TextView callHintView;
    /**
     * Id of the message currently shown. markMessageRead sends it as msg_id, clears it on success,
     * and the reload that follows sets the next one.
     */
    private String unreadMsgId;
    private EditText nicknameInput;
    /**
     * Only assigned here, so loadModels always asks for page_index 1.
     */
    private int pageIndex=1;
    /**
     * Created first in initViews because every request in this class is added to it.
     */
    private RequestQueue requestQueue;
    /**
     * Shows the send button only while the message box has text, and trims text past 140
     * characters.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        // Holds the CharSequence given to beforeTextChanged. afterTextChanged checks its length
        // against the 140 limit.
        private CharSequence textBeforeChange;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            textBeforeChange = s;
            selectionStart = messageInput.getSelectionStart();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the input does
            // not resize when the first character is typed or the last one is deleted.
            if (s.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionEnd = messageInput.getSelectionEnd();
            // Text over 140 characters, typed just before the cursor, is deleted; the delete calls
            // this watcher again, which moves selectionEnd to the cursor left after it.
            if (textBeforeChange.length() > 140) {
                // Example: the box holds 143 characters with the cursor at 50 after a paste, so
                // this deletes the range 47 to 50, which removes the three characters just before
                // the cursor.
                s.delete(selectionEnd - (s.length() - 140), selectionEnd);
                // Continuing the example, the re-entered watcher left selectionEnd at 47, so the
                // cursor is placed at 47 after the trim.
                messageInput.setSelection(selectionEnd);
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.max_comments),getApplicationContext());
            }
        }
    };
    /**
     * True after the nickname field is touched. While true, the Back key only hides the cursor
     * instead of closing the screen, and the rename button sets it back to false.
     */
    private boolean nicknameEditing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_him_space);
        app = (xingqubangApp)getApplication();
        initViews();
        activityStack.addActivity(MyHimSpaceActivity.this);
    }
    /**
     * Wires the inflated popup view. Close dismisses the popup. OK opens a confirm dialog only
     * when the typed text equals the unbind_low string exactly, and that dialog's OK runs
     * unbindDialogListener.
     */
    private void setupUnbindDialog(View view) {
        ImageButton closeButton = (ImageButton)view.findViewById(R.id.btnCloseDialog);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        Button okButton = (Button)view.findViewById(R.id.btnOk);
        checkCodeInput = (EditText)view.findViewById(R.id.etCheckCode);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The match uses equals, so case and spaces count. Empty input fails the length
                // test and shows the input_unbinding toast instead.
                if (checkCodeInput.getText().toString()!=null && checkCodeInput.getText().toString().length()>0 && checkCodeInput.getText().toString().equals(getApplicationContext().getResources().getString(R.string.unbind_low))) {
                    DialogHelper dialog = new DialogHelper(MyHimSpaceActivity.this,unbindDialogListener);
                    String message = getApplicationContext().getResources().getString(R.string.device_unbind_low_request);
                    String title = getApplicationContext().getResources().getString(R.string.system_prompt);
                    dialog.showOkCancelDialog(message, title, v);
                    }else{
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_unbinding),getApplicationContext());
                }
            }
        });
    }
    /**
     * Confirm-dialog handler for unbinding. OK posts the unbind request, and both outcomes dismiss
     * the popup that opened the dialog.
     */
    DialogClickListener unbindDialogListener = new DialogClickListener() {

        @Override
        public void onDialogClickOK(View view) {
            TrustAllCertificates.install();
            String url = MainActivity.apiUrl + NetConfig.UNBIND_HIM_PATH;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseBody) {
                            try {
                                LogUtil2.debug("MyHimSpaceActivity", "unbindhim responseBody:" + responseBody);
                                JSONObject jsonObj = new JSONObject(responseBody);
                                JSONObject result = jsonObj.getJSONObject("result");
                                int resultCode = result.getInt("errcode");
                                // errcode 4 clears the product code, sex, mobile and token on the
                                // application object, reloads MainActivity's fragments with null,
                                // selects tab 1, runs MemberSync and finishes every stacked
                                // screen. All other requests except the bind status check repeat
                                // this branch unchanged.
                                if (resultCode == 4) {
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already),getApplicationContext());

                                    app.setProductCode(null);
                                    app.setSex(0);
                                    app.setMobile("");
                                    app.setToken("");
                                    MainActivity.instance.parentFragment.loadFragments(null);

                                    MainActivity.tabLayout.getTabAt(1).select();
                                    MemberSync.sync(getApplicationContext(),app);
                                    activityStack.finishAll();
                                } else {
                                    try{
                                        // Success means data.result is exactly the string "1". Any
                                        // other value shows server_error, and a missing data
                                        // object falls into the catch below.
                                        JSONObject dataObj = jsonObj.getJSONObject("data");
                                        String successResult = dataObj.getString("result");
                                        if (successResult != null && successResult.length() > 0 && successResult.equals("1")) {
                                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.unbinding_success),getApplicationContext());
                                            // finish does not return early, so the popup dismiss
                                            // below still runs on success.
                                            finish();
                                        } else {
                                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                                        }
                                        popupWindow.dismiss();
                                    }catch (Exception e){
                                        // The inner try keeps a second failure while reporting
                                        // from escaping. Both paths still dismiss the popup and
                                        // show server_error.
                                        try {
                                            popupWindow.dismiss();
                                            LogUtil2.debug("MyHimSpaceActivity", "unbindhim error: " + e.getMessage());
                                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                                        }catch (Exception ee){
                                            popupWindow.dismiss();
                                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                                            LogUtil2.error("MyHimSpaceActivity", "unbindhim error:" + ee.getMessage());
                                        }
                                    }
                                }
                            }catch (Exception e){
                                // Reached when the body is not JSON or lacks result or errcode.
                                // The popup is dismissed so the user is not left inside it.
                                popupWindow.dismiss();
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                                LogUtil2.error("MyHimSpaceActivity", "unbindhim error:" + e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // VolleyErrorUtil turns the error into display text. An empty or null
                            // result shows nothing, and either branch toasts the same text it
                            // compared against. The popup closes in every case.
                            String errorString = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                            if (errorString != null && errorString.length() > 0) {
                                if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                                } else {
                                    ToastUtil.show(errorString,getApplicationContext());
                                }
                            }
                            popupWindow.dismiss();
                        }
                    }) {
                // 添加header
                @Override
                public Map<String, String> getHeaders() {
                    // Volley calls this when the request is sent, so headers are rebuilt from the
                    // current context for each request.
                    return RequestHeaders.buildHeaders(getApplicationContext());
                }
                // 在这里设置需要post的参数
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Role order depends on sex. With sex 2, member_id is the user and
                    // he_member_id is the partner; any other value swaps them. Example: user 10,
                    // partner 20, sex 1 gives member_id=20 and he_member_id=10.
                    if(app.getSex()==2) {
                        params.put("member_id", memberId);
                        params.put("he_member_id", heMemberId);
                    }else{
                        params.put("member_id", heMemberId);
                        params.put("he_member_id", memberId);
                    }
                    return params;
                }
            };
            // Volley delivers both listeners on the main thread, which is why they can touch views
            // and the popup directly.
            requestQueue.add(stringRequest);
        }

        @Override
        public void onDialogClickCancel(View view) {
            // Cancel only closes the popup and sends nothing.
            popupWindow.dismiss();
        }
    };
    @Override
    protected void onResume() {
        // Runs on first start and on every return, for example from CallChatActivity, so the
        // partner, the latest message and the model grid are all fetched again each time.
        super.onResume();
        // 刷新用户名备注
        loadPartnerInfo();
    }
    /**
     * URL for the next rename request, chosen by sex just before the request is built.
     */
    private String modifyUrl = "";

    /**
     * Records which permission checkCallPermission found missing: 1 or 2. onPermissionResult(100)
     * reads it to decide which permission to request.
     */
    private int permissionStep=0;
    private void initViews() {
        // The loading indicator shown here stays visible until loadPartnerInfo's response or error
        // hides it.
        requestQueue = Volley.newRequestQueue(MyHimSpaceActivity.this);
        prefs = getSharedPreferences("itwocats_nick",MODE_PRIVATE);
        loadingIndicator = (AVLoadingIndicatorView)findViewById(R.id.aviBle);
        loadingIndicator.show();
        loadingIndicator.setVisibility(View.VISIBLE);
        callButton = (ImageView) findViewById(R.id.my_him_call);
        callHintView = (TextView) findViewById(R.id.activity_my_him_view);
        callButton.setOnClickListener(this);

        friendPortrait = (ImageView)findViewById(R.id.ivFriendPortrait);
        // The portrait uses a fixed drawable cropped to a circle. The header background blurs the
        // same drawable, passing 50 to blurBitmap.
        Bitmap circlePortrait = BitmapUtils.cropToCircle(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.mao_small_five));
        friendPortrait.setImageDrawable(new BitmapDrawable(circlePortrait));
        topBackground = (ImageView)findViewById(R.id.myhimspacetopbk);
        topBackground.setImageBitmap(BitmapUtils.blurBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mao_small_five), 50));
        spaceView = (TextView)findViewById(R.id.pop_pub_view_space);
        msgLayout = (RelativeLayout)findViewById(R.id.rlMsg);
        scrollView = (ScrollView)findViewById(R.id.svFather);

        nicknameInput = (EditText)findViewById(R.id.tvFriendname);
        // Returning true consumes the touch, so focus, cursor placement at the end of the text and
        // the keyboard are all handled here rather than by the default behaviour. This also sets
        // nicknameEditing, which changes what Back does.
        nicknameInput.setOnTouchListener(new View.OnTouchListener() {//edittext 的触摸监听
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nicknameEditing=true;
                nicknameInput.setCursorVisible(true);//显示光标
                nicknameInput.setFocusable(true);
                nicknameInput.setFocusableInTouchMode(true);
                nicknameInput.requestFocus();
                nicknameInput.findFocus();
                nicknameInput.setSelection(nicknameInput.getText().toString()
                        .length());
                showKeyboard(v);
                return true;
            }
        });

        modifyNameButton = (ImageView)findViewById(R.id.ivModifyName);
        modifyNameButton.setOnClickListener(this);
        msgTimeView = (TextView) findViewById(R.id.tvMsgicon);
        msgContentView = (TextView) findViewById(R.id.tvMsg);
        markReadButton = (Button) findViewById(R.id.tvReadflag);
        markReadButton.setOnClickListener(this);
        modelGrid = (MyGridView)findViewById(R.id.gvHisScheme);
        topbar = (TwoBtnTopbar)findViewById(R.id.topbar);
        // The title is chosen once at creation from app.getSex(): sex 2 uses one resource and
        // every other value uses the other.
        titleView = topbar.titleView;
        // 标题
        if(app.getSex()==2) {
            titleView.setText("@" + getApplicationContext().getResources().getString(R.string.ispace_menu_gentle));
        }else{
            titleView.setText("@"+getApplicationContext().getResources().getString(R.string.the_secret_of_us));
        }
        messageInput = (EditText) findViewById(R.id.etMsg);
        messageInput.addTextChangedListener(textWatcher);
        sendButton = (Button) findViewById(R.id.btnSend);
        // No empty-text check is needed here because the watcher hides the button whenever the box
        // is empty.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrustAllCertificates.install();
                String url = MainActivity.apiUrl + NetConfig.SEND_HIM_MSG_PATH;
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseBody) {
                                try {
                                    LogUtil2.debug("MyHimSpaceActivity", "sendmsg responseBody:" + responseBody);
                                    JSONObject jsonObj = new JSONObject(responseBody);
                                    JSONObject result = jsonObj.getJSONObject("result");
                                    int resultCode = result.getInt("errcode");
                                    // Same errcode 4 session reset as the unbind handler, followed
                                    // by closing every stacked screen.
                                    if (resultCode == 4) {
                                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already),getApplicationContext());
                                        app.setProductCode(null);
                                        app.setSex(0);
                                        app.setMobile("");
                                        app.setToken("");
                                        MainActivity.instance.parentFragment.loadFragments(null);
                                        MainActivity.tabLayout.getTabAt(1).select();
                                        MemberSync.sync(getApplicationContext(),app);
                                        activityStack.finishAll();
                                    } else {
                                        try{
                                            JSONObject dataObj = jsonObj.getJSONObject("data");
                                            String successResult = dataObj.getString("result");
                                            if (successResult != null && successResult.length() > 0 && successResult.equals("1")) {
                                                // 清空评论输入框
                                                messageInput.setText("");
                                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.send_mess_success),getApplicationContext());
                                                scrollView.smoothScrollTo(0,20);
                                            }
                                        }catch (Exception e){
                                            // A missing data object is only logged, and the user
                                            // gets no toast when the send result cannot be read.
                                            try{
                                                LogUtil2.debug("MyHimSpaceActivity", "sendmsg error: " + e.getMessage());
                                            }catch (Exception ee) {
                                                LogUtil2.error("", "sendmsg error:" + ee.getMessage());
                                            }
                                        }
                                    }
                                }catch (Exception e){
                                    LogUtil2.error("", "sendmsg error:" + e.getMessage());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String errorString = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                                if (errorString != null && errorString.length() > 0) {
                                    if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                                    } else {
                                        ToastUtil.show(errorString,getApplicationContext());
                                    }
                                }
                            }
                        }) {
                    // 添加header
                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestHeaders.buildHeaders(getApplicationContext());
                    }
                    // 在这里设置需要post的参数
                    @Override
                    protected Map<String, String> getParams() {
                        // The content is read from the box when Volley sends the request, not when
                        // the button was tapped. receive_id is the partner and send_id is the
                        // user.
                        Map<String, String> params = new HashMap<String, String>();
                        Log.i("MyHimSpaceActivity","sendmsg");
                        params.put("receive_id", heMemberId);
                        params.put("send_id", memberId);
                        params.put("content", messageInput.getText().toString());
                        LogUtil2.info("MyHimSpaceActivity",memberId+heMemberId+messageInput.getText().toString());
                        return params;
                    }
                };
                requestQueue.add(stringRequest);
            }
        });
        // The right button of the top bar opens the unbind popup.
        moreButton = topbar.rightButton;
        moreButton.setBackgroundResource(R.drawable.genduo);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置按钮事件
                View popupWindowsView = LayoutInflater.from(MyHimSpaceActivity.this).inflate(R.layout.tws_his_space_set_dialog,null);
                setupUnbindDialog(popupWindowsView);
                // A new full-screen, focusable popup is built on each tap. It is touchable
                // outside, uses an empty BitmapDrawable as its background, and is centred on the
                // tapped view.
                popupWindow = new PopupWindow(popupWindowsView);
                popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
                popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(nicknameEditing){
                nicknameInput.setCursorVisible(false);
                nicknameEditing=false;
            }else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Checks permission 8 first, then 0, then the network. A missing permission records its step
     * and goes through onPermissionResult(100). Example: 8 granted and 0 missing sets step 2,
     * which requests 0.
     */
    private void checkCallPermission() {
        if(PermissionUtil.checkPermission(this,8)==PackageManager.PERMISSION_GRANTED){
            if(PermissionUtil.checkPermission(this,0)==PackageManager.PERMISSION_GRANTED){
                if(NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    openWoAndHim();
                }else{
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error),getApplicationContext());
                    // onClick disabled the button before calling here, so each exit path that does
                    // not start a request re-enables it.
                    callButton.setEnabled(true);
                }
            }else{
                permissionStep=2;
                onPermissionResult(100);
            }
        }else{
            permissionStep=1;
            onPermissionResult(100);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvReadflag:
                // Sends the read mark for the message currently shown.
                markMessageRead();
                break;
            case R.id.ivModifyName:
                // Tapping the rename icon also ends nickname editing: it hides the keyboard and
                // the cursor, then saves the nickname.
                hideKeyboard();
                nicknameInput.setCursorVisible(false);
                nicknameEditing=false;
                // 修改好友备注
                if(nicknameInput.getText().toString()!=null&&nicknameInput.getText().length()>0) {
                    if(!nicknameInput.getText().toString().equals(heNickname)) {
                        // Sex 1 uses RESET_SHE_NICKNAME_PATH and sex 2 uses
                        // RESET_HIM_NICKNAME_PATH, each appended to MainActivity.apiUrl.
                        if(app.getSex()==1){
                            modifyUrl = MainActivity.apiUrl + NetConfig.RESET_SHE_NICKNAME_PATH;
                        }else if(app.getSex()==2){
                            modifyUrl = MainActivity.apiUrl + NetConfig.RESET_HIM_NICKNAME_PATH;
                        }
                        TrustAllCertificates.install();
                        // 确定修改好友备注
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, modifyUrl,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String responseBody) {
                                        try {
                                            LogUtil2.debug("MyHimSpaceActivity", "modifyname responseBody:" + responseBody);
                                            JSONObject jsonObj = new JSONObject(responseBody);
                                            JSONObject result = jsonObj.getJSONObject("result");
                                            int resultCode = result.getInt("errcode");
                                            if (resultCode == 4) {
                                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already),getApplicationContext());
                                                app.setProductCode(null);
                                                app.setSex(0);
                                                app.setMobile("");
                                                app.setToken("");
                                                MainActivity.instance.parentFragment.loadFragments(null);
                                                MainActivity.tabLayout.getTabAt(1).select();
                                                MemberSync.sync(getApplicationContext(),app);
                                                activityStack.finishAll();
                                            } else {
                                                try{
                                                    JSONObject dataObj = jsonObj.getJSONObject("data");
                                                    String successResult = dataObj.getString("result");
                                                    if (successResult != null && successResult.length() > 0 && successResult.equals("1")) {
                                                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.modify_name_success),getApplicationContext());

                                                        // heNickname changes only after the server reports
                                                        // "1", so a failed save can be retried with the same
                                                        // text.
                                                        heNickname = nicknameInput.getText().toString();
                                                        // Only sex 1 keeps a local copy of the nickname,
                                                        // under "nickname_sex" in prefs.
                                                        if(app.getSex()==1){
                                                            prefs.edit().putString("nickname_sex",heNickname).commit();
                                                        }
                                                    } else {
                                                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                                                    }
                                                }catch (Exception e){
                                                    try{
                                                        LogUtil2.debug("MyHimSpaceActivity", "modifyname error: " + e.getMessage());
                                                    }catch (Exception ee) {
                                                        LogUtil2.error("", "modifyname error:" + ee.getMessage());
                                                    }
                                                }
                                            }
                                        }catch (Exception e){
                                            LogUtil2.error("", "modifyname error:" + e.getMessage());
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        String errorString = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                                        if (errorString != null && errorString.length() > 0) {
                                            if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                                            } else {
                                                ToastUtil.show(errorString,getApplicationContext());
                                            }
                                        }
                                    }
                                }) {
                            // 添加header
                            @Override
                            public Map<String, String> getHeaders() {
                                return RequestHeaders.buildHeaders(getApplicationContext());
                            }
                            // 在这里设置需要post的参数
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                // Sex 1 sends she_member_id as the partner and he_member_id as the
                                // user. Sex 2 sends member_id as the user and he_member_id as the
                                // partner. Any other value sends an empty map.
                                if(app.getSex()==1){
                                    params.put("she_member_id", heMemberId);
                                    params.put("he_member_id", memberId);
                                    params.put("nickname", nicknameInput.getText().toString());
                                    modifyUrl = MainActivity.apiUrl + NetConfig.RESET_SHE_NICKNAME_PATH;
                                }else if(app.getSex()==2) {
                                    params.put("member_id", memberId);
                                    params.put("he_member_id", heMemberId);
                                    params.put("nickname", nicknameInput.getText().toString());
                                    modifyUrl = MainActivity.apiUrl + NetConfig.RESET_HIM_NICKNAME_PATH;
                                }
                                Log.i("MyHimSpaceActivity","modifyname:"+params);
                                return params;
                            }
                        };
                        requestQueue.add(stringRequest);
                    }else{
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.modify_name_null),getApplicationContext());
                    }
                }else{
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_name),getApplicationContext());
                }
                break;
            case R.id.my_him_call:
                // Disabling the button blocks repeated taps. The network failure, permission
                // result and bind status callbacks re-enable it.
                callButton.setEnabled(false);
                checkCallPermission();
                break;
        }
    }
    private void hideKeyboard() {
        // peekDecorView can return null before the window has a decor view, and in that case no
        // keyboard call is made.
        View v = MyHimSpaceActivity.this.getWindow().peekDecorView();
        if (null != v) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    /**
     * Asks the input method to show the keyboard for the view passed in, which is the touched
     * nickname field.
     */
    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtil.onRequestPermissionsResult(this,requestCode,permissions,grantResults, this);
        callButton.setEnabled(true);
    }
    @Override
    public void onPermissionResult(int permission) {
        if(permission==0){
            if(NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                openWoAndHim();
            }else{
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error),getApplicationContext());
                callButton.setEnabled(true);
            }
        }else if(permission==8) {
            if(PermissionUtil.checkPermission(this,0)==PackageManager.PERMISSION_GRANTED){
                if(NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    openWoAndHim();
                }else {
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
                    callButton.setEnabled(true);
                }
            }else{
                PermissionUtil.requestPermission(this,0);
            }
        }else if(permission==100) {
            // permissionStep 1 means 8 is missing and step 2 means 0 is missing. Any other step
            // does nothing.
            if(permissionStep==1){
                PermissionUtil.requestPermission(this,8);
            }else if(permissionStep==2){
                PermissionUtil.requestPermission(this,0);
            }
        }
    }
    /**
     * Asks the server for the bind status before a call. If apply_status is "0", a dialog is shown
     * whose OK finishes this screen. Otherwise the call needs the network, a Bluetooth service,
     * and a subDeviceType other than 0 or 1 before CallChatActivity opens.
     */
    public void openWoAndHim(){
        loadingIndicator.show();
        loadingIndicator.setVisibility(View.VISIBLE);
        TrustAllCertificates.install();
        final String getBindStatusUrl = MainActivity.apiUrl + NetConfig.BIND_STATUS_PATH;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getBindStatusUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        loadingIndicator.hide();
                        try {
                            Log.i("", "getrequeststatus result:" + result);
                            // 根据请求结果更新UI
                            JSONObject resultObj = new JSONObject(result);
                            JSONObject statusResult = resultObj.getJSONObject("result");
                            int resultCode = statusResult.getInt("errcode");
                            // Unlike the other handlers, this errcode 4 path ends with finish on
                            // this screen only, not finishAll.
                            if(resultCode==4){
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already),getApplicationContext());
                                app.setProductCode(null);
                                app.setSex(0);
                                app.setMobile("");
                                app.setToken("");
                                MainActivity.instance.parentFragment.loadFragments(null);
                                MainActivity.tabLayout.getTabAt(1).select();
                                MemberSync.sync(getApplicationContext(),app);
                                finish();
                            }else {
                                JSONObject statusData = resultObj.getJSONObject("data");
                                // apply_status is compared as a string. A missing field throws
                                // into the catch below, which re-enables the call button.
                                if (statusData.getString("apply_status").equals("0")) {
                                    DialogHelper dialog = new DialogHelper(MyHimSpaceActivity.this, finishDialogListener);
                                    // The dialog text is a literal rather than a string resource.
                                    // OK runs finishDialogListener.
                                    String message = "\u5bf9\u65b9\u5df2\u89e3\u9664\u7ed1\u5b9a";
                                    String title = getApplicationContext().getResources().getString(R.string.system_prompt);
                                    dialog.showOkDialog(message, title, null);
                                } else  {
                                    // 判断是否可以播出去（已连接蓝牙）
                                    if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                                        if (app.getBluetoothService() != null) {

                                            // subDeviceType 0 or 1 shows link_device_first. Any
                                            // other value writes "fromwitch"="2" and opens
                                            // CallChatActivity with accid, nickname and
                                            // selected_pair_id.
                                            if(app.getSubDeviceType()==0||app.getSubDeviceType()==1) {
                                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_device_first), getApplicationContext());
                                            }else{
                                                // 写入
                                                PrefsUtil.putString(getApplicationContext(), "fromwitch", "2");
                                                Intent intent = new Intent(MyHimSpaceActivity.this, CallChatActivity.class);
                                                intent.putExtra("accid", accId);
                                                intent.putExtra("nickname", heNickname);
                                                intent.putExtra("selected_pair_id", heMemberId);
                                                startActivity(intent);
                                            }
                                        }else{
                                            LogUtil2.log("lazyInit:蓝牙未连接，则打开蓝牙连接页面");
                                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_ble_device),getApplicationContext());
                                            // 启动蓝牙连接
                                            Intent bleIntent = new Intent("com.zallatec.xqb.connectbleonly");
                                            getApplicationContext().sendBroadcast(bleIntent);
                                        }
                                    } else {
                                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error),getApplicationContext());
                                    }
                                }
                                // Re-enables the button after every path except errcode 4, which
                                // finishes the screen instead.
                                callButton.setEnabled(true);
                            }
                        }catch (Exception e){
                            Log.e("", "getrequeststatus error:" + e.getMessage());
                            callButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorString = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                        if (errorString != null && errorString.length() > 0) {
                            if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                            } else {
                                ToastUtil.show(errorString,getApplicationContext());
                            }
                        }
                        // The loading indicator shown at the start of openWoAndHim is also hidden
                        // on a network error.
                        loadingIndicator.hide();
                        callButton.setEnabled(true);
                    }
                }) {
            // 添加header
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }
            // 在这里设置需要post的参数
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Reads the user id fresh from prefs rather than using memberId. type "0" and flag
                // "--" are always sent unchanged.
                long memberid = PrefsUtil.getLong(getApplicationContext(), IntentKeys.USER_ID_KEY,0);
                Log.i("","getrequeststatus memberid:"+memberid);
                params.put("memberid", ""+memberid);
                params.put("type", "0");
                params.put("flag", "--");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Used by the bind status dialog. OK closes this screen and Cancel does nothing.
     */
    DialogClickListener finishDialogListener = new DialogClickListener() {

        @Override
        public void onDialogClickOK(View view) {
            finish();
        }

        @Override
        public void onDialogClickCancel(View view) {
        }
    };
    private void loadPartnerInfo() {
        // memberId is refreshed from prefs on every resume, so a changed stored id reaches every
        // later request.
        long memberid = PrefsUtil.getLong(this, IntentKeys.USER_ID_KEY,0);
        memberId = ""+memberid;
        TrustAllCertificates.install();
        // 读取对方信息及记录
        String url = MainActivity.apiUrl + NetConfig.GET_HE_INFO_PATH;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseBody) {
                        try {
                            LogUtil2.debug("MyHimSpaceActivity", "getUseRecords responseBody:" + responseBody);
                            JSONObject jsonObj = new JSONObject(responseBody);
                            JSONObject result = jsonObj.getJSONObject("result");

                            int resultCode = result.getInt("errcode");

                            if(resultCode==4){
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already),getApplicationContext());
                                app.setProductCode(null);
                                app.setSex(0);
                                app.setMobile("");
                                app.setToken("");
                                MainActivity.instance.parentFragment.loadFragments(null);
                                MainActivity.tabLayout.getTabAt(1).select();
                                MemberSync.sync(getApplicationContext(),app);
                                activityStack.finishAll();
                            }else {
                                try{
                                    JSONObject dataObj = jsonObj.getJSONObject("data");
                                    // The loading indicator hides as soon as a data object is
                                    // present, even if fields read after this point are missing.
                                    loadingIndicator.hide();
                                    JSONObject recordResult = dataObj.getJSONObject("result");
                                    // Sex 1 reads my_nickname and other values read
                                    // request_nickname as the partner's display name.
                                    if(app.getSex()==1) {
                                        heNickname = recordResult.getString("my_nickname");
                                    }else{
                                        heNickname = recordResult.getString("request_nickname");
                                    }
                                    // 设置好友备注
                                    if (heNickname != null && heNickname.length() > 0) {
                                        nicknameInput.setText(heNickname.toString());
                                    } else {
                                        heNickname= getApplicationContext().getResources().getString(R.string.my_caty);
                                        nicknameInput.setText(getApplicationContext().getResources().getString(R.string.my_caty));
                                    }

                                    accId = recordResult.getString("accid");
                                    heMemberId = recordResult.getString("id");
                                    // Also stores the partner id in prefs under "he_member_id" for
                                    // readers outside this screen.
                                    PrefsUtil.putString(getApplicationContext(), "he_member_id", heMemberId);
                                    // Only sex 2 sees the call button; other values see the hint
                                    // text in its place.
                                    if(app.getSex()==2){
                                        callButton.setVisibility(View.VISIBLE);
                                        callHintView.setVisibility(View.GONE);
                                    }else{
                                        callButton.setVisibility(View.GONE);
                                        callHintView.setVisibility(View.VISIBLE);
                                    }
                                    // Chaining here ensures heMemberId is set before the message
                                    // and model requests read it.
                                    loadLatestMessage();
                                }catch (Exception e){
                                    // A missing field stops the chain, so neither the message nor
                                    // the model grid is loaded on this resume.
                                    try{
                                        loadingIndicator.hide();
                                        LogUtil2.debug("MyHimSpaceActivity", "getheinfo error: "+e.getMessage());
                                    }catch (Exception ee) {
                                        LogUtil2.error("", "getheinfo error:" + ee.getMessage());
                                        loadingIndicator.hide();
                                    }
                                }
                            }
                        }catch (Exception e){
                            LogUtil2.error("", "getheinfo error:" + e.getMessage());
                            loadingIndicator.hide();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorString = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                        if (errorString != null && errorString.length() > 0) {
                            if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                            } else {
                                ToastUtil.show(errorString,getApplicationContext());
                            }
                        }
                        loadingIndicator.hide();
                    }
                }) {
            // 添加header
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }
            // 在这里设置需要post的参数
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Log.i("","getheinfo memberid:"+memberId);
                params.put("member_id", memberId);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
    /**
     * Fetches the models shared by the pair and shows them in the grid through SchemeListAdapter,
     * storing each model's fields in Article2 setters whose names differ from the JSON keys.
     */
    private void loadModels(){
        TrustAllCertificates.install();
        String url = MainActivity.apiUrl + NetConfig.GET_HE_MODELS_PATH;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseBody) {
                        // The list is cleared before parsing, so nothing from an earlier response
                        // survives into the new adapter.
                        models.clear();
                        try {
                            LogUtil2.debug("MyHimSpaceActivity", "gethemodels responseBody:" + responseBody);
                            if (!TextUtils.isEmpty(responseBody)) {
                                try {
                                    JSONObject jsonObj = new JSONObject(responseBody);
                                    JSONObject result = jsonObj.getJSONObject("result");
                                    int resultCode = result.getInt("errcode");
                                    if(resultCode==4){
                                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already),getApplicationContext());
                                        app.setProductCode(null);
                                        app.setSex(0);
                                        app.setMobile("");
                                        app.setToken("");
                                        MainActivity.instance.parentFragment.loadFragments(null);
                                        MainActivity.tabLayout.getTabAt(1).select();
                                        MemberSync.sync(getApplicationContext(),app);
                                        activityStack.finishAll();
                                    }else {
                                        if (jsonObj != null) {
                                            try{
                                                JSONArray modelArray = jsonObj.getJSONObject("data").getJSONArray("ru");
                                                for (int i = 0; i < modelArray.length(); i++) {
                                                    JSONObject object = modelArray.getJSONObject(i);
                                                    if (object != null) {
                                                        Article2 article = new Article2();
                                                        // Mapping: model_name to title, model_id to
                                                        // timestamp, used_count to author, portrait to
                                                        // imageUrl, update_time to body, last_use_time to
                                                        // date, type to avatar, and terminal_type to
                                                        // nickname.
                                                        article.setTitle(object.getString("model_name"));
                                                        article.setTimestamp(object.getLong("model_id"));
                                                        article.setAuthor(object.getString("used_count"));
                                                        article.setImageUrl(object.getString("portrait"));
                                                        article.setBody(object.getString("update_time"));
                                                        article.setDate(object.getString("last_use_time"));
                                                        article.setAvatar(object.getString("type"));
                                                        article.setNickname(object.getString("terminal_type"));
                                                        // Sex 2 keeps only models whose terminal_type equals
                                                        // the current subDeviceType as text. Example:
                                                        // subDeviceType 3 keeps entries whose terminal_type
                                                        // is "3".
                                                        if(app.getSex()==2){
                                                            if(article.getNickname().equals(""+app.getSubDeviceType())){
                                                                models.add(article);
                                                            }
                                                        }else{
                                                            models.add(article);
                                                        }
                                                    }
                                                }
                                                // Sex 1 always ends the list with an item whose
                                                // timestamp is -1, a value no real model_id loaded
                                                // here is given.
                                                if(app.getSex()==1){
                                                    Article2 article = new Article2();
                                                    article.setTimestamp(-1L);
                                                    models.add(article);
                                                }
                                                SchemeListAdapter schemeAdapter = new SchemeListAdapter(MyHimSpaceActivity.this,models);
                                                modelGrid.setAdapter(schemeAdapter);
                                            }catch (Exception e){
                                                // A missing data or ru still rebuilds the grid, so
                                                // with sex 1 the grid shows only the -1 item.
                                                if(app.getSex()==1){
                                                    Article2 article = new Article2();
                                                    article.setTimestamp(-1L);
                                                    models.add(article);
                                                }
                                                SchemeListAdapter schemeAdapter = new SchemeListAdapter(MyHimSpaceActivity.this,models);
                                                modelGrid.setAdapter(schemeAdapter);
                                                LogUtil2.error("", "gethemodels error:" + e.getMessage());
                                            }
                                        }
                                        else{
                                            LogUtil2.error("", "gethemodels:总对象为空");
                                        }
                                    }
                                }catch (Exception e){
                                    LogUtil2.error("", "gethemodels error:" + e.getMessage());
                                }
                            }
                        }catch (Exception e){
                            LogUtil2.error("", "gethemodels error:" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorString = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                        if (errorString != null && errorString.length() > 0) {
                            if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                            } else {
                                ToastUtil.show(errorString,getApplicationContext());
                            }
                        }
                    }
                }) {
            // 添加header
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }
            // 在这里设置需要post的参数
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Log.i("MyHimSpaceActivity","gethemodels");
                if(app.getSex()==2) {
                    params.put("member_id", memberId);
                    params.put("he_member_id", heMemberId);
                }else{
                    params.put("member_id", heMemberId);
                    params.put("he_member_id", memberId);
                }
                // page_index is sent as text, and is always "1" here.
                params.put("page_index",""+pageIndex);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
    /**
     * Fetches the latest message the partner sent to the user. The send time is formatted with
     * DateUtils.formatHourMinute, and the id is kept for markMessageRead. The message panel is
     * hidden when there is no data or the request fails.
     */
    private void loadLatestMessage(){
        TrustAllCertificates.install();
        String url = MainActivity.apiUrl + NetConfig.GET_HIM_MSG_PATH;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseBody) {
                        try {
                            LogUtil2.debug("MyHimSpaceActivity", "getmsg responseBody:" + responseBody);
                            JSONObject jsonObj = new JSONObject(responseBody);
                            JSONObject result = jsonObj.getJSONObject("result");

                            int resultCode = result.getInt("errcode");
                            if(resultCode==4){
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already),getApplicationContext());
                                app.setProductCode(null);
                                app.setSex(0);
                                app.setMobile("");
                                app.setToken("");
                                MainActivity.instance.parentFragment.loadFragments(null);
                                MainActivity.tabLayout.getTabAt(1).select();
                                MemberSync.sync(getApplicationContext(),app);
                                activityStack.finishAll();
                            }else {
                                try{
                                    JSONObject dataObj = jsonObj.getJSONObject("data");
                                    JSONObject recordResult = dataObj.getJSONObject("result");
                                    String time = DateUtils.formatHourMinute(recordResult.getString("send_time"));
                                    msgTimeView.setText(time);
                                    // The content is followed by a grey, non-breaking-spaced
                                    // markread_and_cleared label, and the whole string is rendered
                                    // through Html.fromHtml.
                                    String sourceContent = recordResult.getString("content") + "<font color='#999999'>&nbsp;" + getApplicationContext().getResources().getString(R.string.markread_and_cleared) + "</font>";
                                    msgContentView.setText(Html.fromHtml(sourceContent));
                                    unreadMsgId = recordResult.getString("id");
                                    msgLayout.setVisibility(View.VISIBLE);
                                }catch (Exception e){
                                    try{
                                        LogUtil2.debug("MyHimSpaceActivity", "getmsg error: " + e.getMessage());
                                        msgLayout.setVisibility(View.GONE);
                                    }catch (Exception ee) {
                                        msgLayout.setVisibility(View.GONE);
                                        LogUtil2.error("", "getmsg error:" + ee.getMessage());
                                    }
                                }
                            }
                        }catch (Exception e){
                            msgLayout.setVisibility(View.GONE);
                            LogUtil2.error("", "getmsg error:" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorString = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                        if (errorString != null && errorString.length() > 0) {
                            if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                            } else {
                                ToastUtil.show(errorString,getApplicationContext());
                            }
                        }
                        msgLayout.setVisibility(View.GONE);
                    }
                }) {
            // 添加header
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }
            // 在这里设置需要post的参数
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Log.i("MyHimSpaceActivity","getmsg");
                params.put("receive_id", memberId);
                params.put("send_id", heMemberId);
                return params;
            }
        };
        requestQueue.add(stringRequest);
        // Queued right after the message request, so both are in flight together and their
        // responses can arrive in either order.
        loadModels();
    }
    /**
     * Reports unreadMsgId as read. receive_id is the user and send_id is the partner.
     */
    private void markMessageRead(){
        TrustAllCertificates.install();
        String url = MainActivity.apiUrl + NetConfig.READ_HIM_MSG_PATH;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseBody) {
                        try {
                            LogUtil2.debug("MyHimSpaceActivity", "readedmsg responseBody:" + responseBody);
                            JSONObject jsonObj = new JSONObject(responseBody);
                            JSONObject result = jsonObj.getJSONObject("result");

                            int resultCode = result.getInt("errcode");
                            if(resultCode==4){
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already),getApplicationContext());
                                app.setProductCode(null);
                                app.setSex(0);
                                app.setMobile("");
                                app.setToken("");
                                MainActivity.instance.parentFragment.loadFragments(null);
                                MainActivity.tabLayout.getTabAt(1).select();
                                MemberSync.sync(getApplicationContext(),app);
                                activityStack.finishAll();
                            }else {
                                try{
                                    JSONObject dataObj = jsonObj.getJSONObject("data");
                                    String successResult = dataObj.getString("result");
                                    if (successResult != null && successResult.length() > 0 && successResult.equals("1")) {
                                        // 清空已读消息并重新加载
                                        unreadMsgId="";
                                        msgContentView.setText("");
                                        msgTimeView.setText("");
                                        scrollView.smoothScrollTo(0,20);
                                        msgLayout.setVisibility(View.GONE);
                                        loadLatestMessage();
                                    }
                                }catch (Exception e){
                                    try{
                                        LogUtil2.debug("MyHimSpaceActivity", "readedmsg error: " + e.getMessage());
                                    }catch (Exception ee) {
                                        LogUtil2.error("", "readedmsg error:" + ee.getMessage());
                                    }
                                }
                            }
                        }catch (Exception e){
                            LogUtil2.error("", "readedmsg error:" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorString = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
                        if (errorString != null && errorString.length() > 0) {
                            if (errorString.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
                            } else {
                                ToastUtil.show(errorString,getApplicationContext());
                            }
                        }
                    }
                }) {
            // 添加header
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }
            // 在这里设置需要post的参数
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Log.i("MyHimSpaceActivity","sendmsg");
                params.put("receive_id", memberId);
                params.put("send_id", heMemberId);
                // msg_id is whatever unreadMsgId holds when Volley sends the request, which is ""
                // right after a successful read mark until the reload sets it again.
                params.put("msg_id", unreadMsgId);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
}
