/*
 * Places an outgoing audio call to the account in the "accid" extra and shows the callee's
 * nickname, a fixed round avatar and an animated GIF while waiting. onCreate reads the extras,
 * builds the views and starts the call through a CallSession that gets this activity as its
 * AnswerCallback. The call result comes back through showMessage: it stops the session's
 * observers, opens the voice screen when the call was accepted and that screen is not already
 * running, and then closes. The cancel button hangs up at once, while the back key needs two
 * presses within two seconds.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Intent;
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

import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.zallatec.xqb.R;
import com.zallatec.xqb.callback.AnswerCallback;
import com.zallatec.xqb.call.CallSession;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.ToastUtil;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CallChatActivity extends Activity implements View.OnClickListener, AnswerCallback {

    private ImageView avatarView;
    private TextView nameText;
    private Button cancelButton;

    private Activity activity;
    /**
     * Time of the last back press that showed the cancel toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long lastBackTime;
    private String accid, nickname;

    private String selectedPairId;

    private GifImageView gifView;

    /**
     * callManager is assigned here, and the cancel and result paths use it afterwards, so this
     * must run in onCreate before any of them can fire.
     */
    private void startCall() {
        callManager = new CallSession(this,
                2);
        // selectedPairId is converted with Integer.parseInt, so the "selected_pair_id" extra must
        // hold a decimal integer or a NumberFormatException is thrown here.
        callManager.startCall(accid, AVChatType.AUDIO, Integer.parseInt(selectedPairId));

        callManager.attachView(this, true);
        callManager.attachView(this, false);
    }

    private void showAvatar() {
        nameText.setText(nickname);
        Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.mao_big_two);
        // The bundled mao_big_two image is cropped to a circle for every call; the avatar does not
        // depend on who is being called.
        Bitmap circleBitmap = BitmapUtils.cropToCircle(bitmap);
        Drawable drawable = new BitmapDrawable(circleBitmap);
        avatarView.setImageDrawable(drawable);
    }

    private void initViews() {
        avatarView = (ImageView) findViewById(R.id.call_chat_imag);
        cancelButton = (Button) findViewById(R.id.call_chat_cancel);
        cancelButton.setOnClickListener(this);

        nameText = (TextView) findViewById(R.id.call_chat_my_him_name);
        gifView = (GifImageView) findViewById(R.id.chat_gif);

        // If the GIF cannot be decoded, the error is only printed, and the screen carries on
        // without the animation.
        try {
            GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.chat);
            gifView.setImageDrawable(gifFromResource);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void readIntentExtras() {
        accid = getIntent().getStringExtra("accid");
        nickname = getIntent().getStringExtra("nickname");
        selectedPairId = getIntent().getStringExtra("selected_pair_id");
    }

    private void cancelCallAndExit() {
        callManager.hangUp2(2);
        finish();
        closeWithAnimation();
    }

    private void closeWithAnimation() {
        overridePendingTransition(0, R.anim.pop_exit_no_anim);
    }

    // A second press within two seconds cancels the call.
    public void onCancelPressed() {
        long currentTime = System.currentTimeMillis();
        // For example, a toast at 10000 ms followed by a press at 11500 ms is 1500 ms apart, at
        // most 2000, so the call is cancelled. A press at 12500 ms would show the toast again and
        // restart the window.
        if (currentTime - lastBackTime > 2000L) {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.cancel_call), this);
            lastBackTime = System.currentTimeMillis();
        } else
            cancelCallAndExit();
    }

    @Override
    public void showMessage(String callResult) {
        callManager.unobserveCalleeAck();
        callManager.unobserveCallEvents();

        // Only the accepted result, matched by comparing it with a string resource, leads to the
        // voice screen. The running check stops a second copy from opening. Any other result just
        // closes this screen.
        if (callResult.equals(getApplicationContext().getResources().getString(R.string.accept_success_patry))
                && !ActivityUtil.isActivityRunning("com.zallatec.xqb", "com.zallatec.xqb.activity.PlayByVoiceActivity", getApplicationContext())) {
            Intent intent = new Intent(this, PlayByVoiceActivity.class);
            intent.putExtra("status", 2);
            startActivity(intent);

            // The speaker is switched on after the voice screen is started, and only on the
            // accepted path.
            callManager.enableSpeaker();
        }
        finish();
        closeWithAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_chat_cancel:
                // Hangs up with the same argument as cancelCallAndExit, but without the two-press
                // check used for the back key.
                callManager.hangUp2(2);
                finish();
                closeWithAnimation();
                break;
        }
    }

    CallSession callManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_chat_layout);

        activity = this;
        activity.overridePendingTransition(R.anim.pop_exit_no_anim, 0);

        readIntentExtras();

        initViews();

        showAvatar();

        startCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.overridePendingTransition(0, R.anim.pop_exit_no_anim);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCancelPressed();
            // Returns true so the default back handling never closes the screen; only
            // onCancelPressed decides whether to exit.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
