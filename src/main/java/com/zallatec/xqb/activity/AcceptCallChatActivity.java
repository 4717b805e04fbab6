/*
 * Shows an incoming call screen where the user can accept or decline a call handled by
 * CallSession. onCreate loads the stored nickname, binds the views and GIF animation, creates the
 * session and registers this activity with it, then checks permissions without answering.
 * Accepting goes through handleAction and onPermissionResult, and acceptCall runs only once
 * permission indexes 8 and 0 both check as granted; requests for a missing index come back through
 * onRequestPermissionsResult. Declining, or pressing back twice within two seconds, hangs up and
 * unsubscribes before finishing. When the session reports a result through showMessage, the
 * activity unsubscribes and closes, and it opens PlayByVoiceActivity when the answer succeeded.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatec.xqb.R;
import com.zallatec.xqb.callback.AnswerCallback;
import com.zallatec.xqb.call.CallSession;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.PermissionUtil;
import com.zallatec.xqb.util.PermissionUtil.PermissionCallback;
import com.zallatec.xqb.util.ToastUtil;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AcceptCallChatActivity extends Activity implements View.OnClickListener, AnswerCallback, PermissionCallback {
    private TextView nameText;
    private String nickname;
    private ImageView callImage;
    CallSession callSession;
    private Button refuseButton, acceptButton;
    /**
     * Time of the last back press that showed the exit toast. It is 0 until then, so the first
     * press always shows the toast.
     */
    private long lastBackTime;
    //待申请的权限：1 申请权限8，2 申请权限0
    private int permissionState = 0;
    /**
     * Set to this in onCreate. onPermissionResult uses it for the index 0 check and request, so it
     * must be assigned before any permission callback arrives.
     */
    private Activity activity;
    private GifImageView gifView;
    SharedPreferences prefs;
    private String pendingAction = "";

    /**
     * The nickname is shown only when it is non-empty; otherwise the layout's own text stays. The
     * picture is always the same drawable resource cropped to a circle.
     */
    private void showCallerInfo()  {
        if (nickname != null && nickname.length() > 0) {
            nameText.setText(nickname);
        }
        Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.mao_big_two);
        Bitmap circleBitmap = BitmapUtils.cropToCircle(bitmap);
        Drawable drawable = new BitmapDrawable(circleBitmap);
        callImage.setImageDrawable(drawable);
    }

    /**
     * 检查通话所需权限，权限齐全时执行指定操作，否则申请缺少的权限
     */
    private void handleAction(String act)  {
        // Stored so onPermissionResult, which runs after a permission request returns, still knows
        // what to do. Only "accept" ever calls acceptCall; onCreate passes "request" to check
        // permissions without answering.
        pendingAction = act;
        // A result of 0 counts as granted. Index 8 is checked first; permissionState records which index
        // is missing so step 100 requests exactly that one.
        if (PermissionUtil.checkPermission(AcceptCallChatActivity.this, 8) == 0) {
            if (PermissionUtil.checkPermission(AcceptCallChatActivity.this, 0) == 0) {
                if (pendingAction.equals("accept")) {
                    callSession.acceptCall();
                }
            }
            else {
                permissionState = 2;
                onPermissionResult(100);
            }
        } else {
            permissionState = 1;
            onPermissionResult(100);
        }
    }

     private void findViews() {
        callImage = (ImageView) findViewById(R.id.call_chat_imag);
        nameText = (TextView) findViewById(R.id.call_chat_my_him_name);
        refuseButton = (Button) findViewById(R.id.call_chat_refuse);
        acceptButton = (Button) findViewById(R.id.call_chat_accept);
        refuseButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);

        //call animation
        gifView = (GifImageView) findViewById(R.id.chat_gif);
        // A failure to load the animation is only printed, and the rest of the screen still works.
        try {
            GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.chat);
            gifView.setImageDrawable(gifDrawable);
        }catch (Exception ex)  {
            ex.printStackTrace();
        }
    }

    /**
     * getString's default of "" keeps nickname non-null, and showCallerInfo relies on that when it
     * calls length.
     */
    private void loadNickname() {
        prefs = getSharedPreferences("itwocats_nick",
                MODE_PRIVATE);
        nickname = prefs.getString("nickname_sex", "");
    }

    /**
     * Ends the call with code 2 and drops both session subscriptions before finishing, so the
     * closing activity stops observing the call. closeWithAnimation runs after finish so that its
     * exit transition is used.
     */
    private void hangUp() {
        callSession.hangUp2(2);
        callSession.unobserveCalleeAck();
        callSession.unobserveCallEvents();
        finish();
        closeWithAnimation();
    }

    /**
     * 关闭动画
     */
    private void closeWithAnimation() {
        overridePendingTransition(0, R.anim.pop_exit_no_anim);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            confirmExit();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The first press, or any press more than 2000 ms after the last toast, only warns and
     * restarts the timer. A press at t+1500 after a toast at t hangs up; a press at t+2500 shows
     * the toast again.
     */
    public void confirmExit()
    {
        boolean outTime = (System.currentTimeMillis()-lastBackTime)>2000;
        if(outTime)
        {
            String exit=getApplicationContext().getResources().getString(R.string.refuse_again);
            ToastUtil.show(exit, this);
            lastBackTime=System.currentTimeMillis();
        }
        else
        {
            hangUp();
        }
    }

    @Override
    public void showMessage(String result)  {
        //这个回调收到就不处理其他任何关于通话相关的信息，只是关闭自己,防止再次触发相关操作
        callSession.unobserveCalleeAck();
        callSession.unobserveCallEvents();

        // Only a result equal to the answer_success string opens the voice screen, and only if
        // that activity is not already running. Any other result just closes this screen.
        if (result.equals(getApplicationContext().getResources().getString(R.string.answer_success))) {
            if (!ActivityUtil.isActivityRunning("com.zallatec.xqb", "com.zallatec.xqb.activity.PlayByVoiceActivity", getApplicationContext())) {
                Intent intent = new Intent(this, PlayByVoiceActivity.class);
                intent.putExtra("status", 2);
                intent.putExtra("accept", "accept");
                startActivity(intent);
                // The speaker is switched on and callEventsPending is set only on the path that
                // starts PlayByVoiceActivity with status 2 and accept.
                callSession.enableSpeaker();
                callSession.callEventsPending = true;
            }
        }
        finish();
        closeWithAnimation();
    }

    /**
     * 权限处理步骤：0 已授权，8 继续检查权限0，100 申请缺少的权限
     */
    @Override
    public void onPermissionResult(int grantIndex) {
        // Step 8 repeats the index 0 check, so acceptCall runs only once both indexes are in
        // place. Other values, or step 100 while permissionState is still 0, do nothing.
        if (grantIndex == 0)  {
            if (pendingAction.equals("accept")) {
                callSession.acceptCall();
            }
            return;
        }
        else if (grantIndex == 8)  {
            if (PermissionUtil.checkPermission(activity, 0) == 0) {
                if (pendingAction.equals("accept")) {
                    callSession.acceptCall();
                }
            }
            else {
                PermissionUtil.requestPermission(activity, 0);
            }
            return;
        }
        else if (grantIndex == 100)  {
            if (permissionState == 1) {
                PermissionUtil.requestPermission(this, 8);
            }
            else if (permissionState == 2)    {
                PermissionUtil.requestPermission(this, 0);
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_chat_refuse:
                // Refuse repeats hangUp's teardown: hang up with code 2, unsubscribe both
                // observers, then finish.
                callSession.hangUp2(2);
                callSession.unobserveCalleeAck();
                callSession.unobserveCallEvents();
                finish();
                break;
            case R.id.call_chat_accept:
                // Accepting goes through the permission check, so the call is answered only once
                // both indexes are granted.
                handleAction("accept");
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_call_chat_layout);
        activity=this;
        activity.overridePendingTransition(R.anim.pop_exit_no_anim,
                0);

        loadNickname();
        findViews();
        showCallerInfo();

        // The session must exist before handleAction, because handleAction may call acceptCall on
        // it.
        callSession = new CallSession(this, 1);
        callSession.attachView(this, false);
        callSession.attachView(this, true);
        // "request" asks for any missing permission when the screen opens but never answers the
        // call.
        handleAction("request");
    }

    /**
     * 退出动画
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.overridePendingTransition(0,
                R.anim.pop_exit_no_anim);
    }

    @Override
    /**
     * 动态权限申请回调
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Passes the system result to PermissionUtil, with this activity as the
        // PermissionCallback.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }
}
