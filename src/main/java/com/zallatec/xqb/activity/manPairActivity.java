/*
 * Runs a pairing screen that animates while it waits and, on request, pairs the user with another
 * member and starts an audio call. The bind button's handler bindGirl checks two permission codes
 * and the network, then loginNim signs in to the NIM service with credentials read from
 * preferences, and its success callback calls doPair, which posts the pair request. A positive
 * selected_pair_id hands the partner's accid to callHandler, which starts the call through
 * CallSession; showMessage then opens PlayByVoiceActivity once the call is accepted. Failed
 * logins, empty or unparsable replies and network errors retry the whole login-then-pair sequence
 * after 2000 ms, counted in retryCount. Timers, a ticker thread and chained fade animations drive
 * the decoration, and onDestroy stops them and posts a delete-pair request.
 */
package com.zallatec.xqb.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.netease.nim.uikit.cache.DataCacheManager;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nim.uikit.permission.MPermission;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.zallatec.xqb.MyView.RoundImageView;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.call.CallSession;
import com.zallatec.xqb.callback.AnswerCallback;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.nim.NimAccountHelper;
import com.zallatec.xqb.nim.common.account.ImAccountManager;
import com.zallatec.xqb.nim.config.preference.NimNotificationConfig;
import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.NetworkUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.util.PermissionUtil;
import com.zallatec.xqb.util.PermissionUtil.PermissionCallback;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements AnswerCallback, for call-accept notices through showMessage, and PermissionCallback,
 * for permission outcomes through onPermissionResult; onRequestPermissionsResult passes this
 * activity to PermissionUtil as that callback.
 */
public class manPairActivity extends android.support.v7.app.AppCompatActivity implements AnswerCallback, PermissionCallback {

    /**
     * Records which check failed in bindGirl before it calls onPermissionResult(100). 1 means
     * permission code 8 and 2 means code 0. It stays 0 until then.
     */
    private int bindStep = 0;



    /**
     * Built in onCreate with the App Indexing API, connected in onStart and disconnected in
     * onStop, around the start and end of the view action from getAppIndexAction.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    private static final String TAG = HeControlWaitingActivity.class.getSimpleName();
    CallSession avChatLauncher;
    /**
     * Sent as request_mobile. doPair reloads it from preferences on each call, and an empty value
     * sends the user to the bind-mobile screen instead of posting.
     */
    private String requestMobile = "";
    /**
     * Read from preferences as a long just before loginNim and widened to double, so it reaches
     * the request text with a decimal part; for example, 12345 becomes "12345.0".
     */
    private double requestMemberId;
    private RequestQueue requestQueue;
    /**
     * Same object as this; kept so listeners and PermissionUtil calls can reach the activity.
     */
    private Activity hostActivity;
    /**
     * The activity registers itself here in onCreate; an errcode 4 reply to the pair request calls
     * finishAll on it.
     */
    private ActivityStack activityStack = ActivityStack.getInstance(this);
    /**
     * Taken from the application object in onCreate and sent as member_id by deletePair.
     */
    private long memberId;
    /**
     * Holds the login call in flight; dismissLoginDialog clears it once the login reports back.
     */
    private AbortableFuture<LoginInfo> loginFuture;
    /**
     * Counts retries of the login-then-pair sequence. retryLogin increments it, and once a failure
     * arrives with the count above 5 the screen gives up and resets it to 0. Starting from 0, the
     * first attempt plus retries at counts 1 to 6 make seven attempts before the bind button comes
     * back.
     */
    private int retryCount = 0;

    /**
     * loginNim overwrites this value and loginToken from preferences before any login, so these
     * initial values are not what gets sent.
     */
    String loginAccount = "sample_account05";
    String loginToken = "YOUR_NIM_TOKEN";
    /**
     * Replaced by the accid from a successful pair reply before callHandler starts the call with
     * it.
     */
    String partnerAccid = "sample_account06";
    /**
     * Holds selected_apply_memberid from the pair reply, passed to startCall as its third
     * argument.
     */
    private int selectedApplyMemberId;
    /**
     * baseNumber is drawn once in initViews from 1000 to 1999. randomOffset is redrawn from 0 to
     * 99 on each tick, and the title shows their sum.
     */
    private int baseNumber;
    private int randomOffset;
    /**
     * Replaced with fresh Timer objects on each window focus change, since a cancelled Timer
     * cannot schedule again; onDestroy cancels whichever three are current.
     */
    Timer firstTimer = new Timer(),secondTimer = new Timer(),thirdTimer = new Timer();
    /**
     * The current task for each timer, kept so onWindowFocusChanged can cancel it before
     * scheduling a new one.
     */
    FirstImageTask firstImageTask;
    SecondImageTask secondImageTask;
    ThirdImageTask thirdImageTask;

    private TextView topTitleText;
    private Button bindButton;
    private TextView pairStatusText;

    /**
     * centerImage runs the endless fade loop started by loadCenterAvatar and is cleared in
     * onDestroy.
     */
    private RoundImageView centerImage,centerImageTwo;
    /**
     * Nine bubble views in three groups of three, one group per timer task: views 1 to 3, 4 to 6
     * and 7 to 9.
     */
    ImageView maoyouImage1,maoyouImage2,maoyouImage3,maoyouImage4,maoyouImage5,maoyouImage6,maoyouImage7,maoyouImage8,maoyouImage9;
    xingqubangApp appInstance;
    RelativeLayout himControlLayout,topTitleHaveLayout;
    /**
     * Request code handed to MPermission for the storage permission request in
     * requestStoragePermission.
     */
    private final int permissionRequestCode = 110;

    /**
     * Created on the main thread while the activity is constructed, so messages from the ticker
     * thread are handled on the main thread, where the title view may be changed.
     */
    Handler numberHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            randomOffset = new Random().nextInt(100);
            // The addition runs before the string concatenation, so base 1500 and offset 42 give
            // "1542", not "150042".
            String myStr = baseNumber+randomOffset+"";
            topTitleText.setText(" "+myStr+" ");
        }
    };

    /**
     * Shared by the bubble and center image methods, which all run on the main thread.
     */
    Random random = new Random();



    /**
     * Fades a random bubble (index 0 to 20) in from 2000 to 3000 ms after the call. Because the
     * fade-out has no offset, it fades out from 3000 to 4000 ms, ending as the 4000 ms timer
     * period closes. All nine slot methods share this shape and differ only in offsets, and each
     * finishes fully transparent at 4000 ms.
     */
    private void flashBubbleSlot8(final ImageView myImg) {
        int bubbleIndex = random.nextInt(21);
        myImg.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(),bubbleIndex));

        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setStartOffset(2000);
        // Keeps the view opaque after the fade-in so it holds until the fade-out starts; the
        // fade-out's own fillAfter leaves it transparent until the next call.
        animation.setFillAfter(true);
        myImg.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Built when the fade-in ends, so its offset counts from that moment rather than
                // from the call.
                AlphaAnimation animationOut = new AlphaAnimation(1.0f , 0.0f);
                animationOut.setDuration(1000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myImg.setAnimation(animationOut);
                animationOut.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();
    }

    /**
     * Fade-in runs from 1000 to 2000 ms; the fade-out waits 1000 ms after it ends and runs from
     * 3000 to 4000 ms.
     */
    private void flashBubbleSlot9(final ImageView myImg) {
        int bubbleIndex = random.nextInt(21);
        myImg.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(),bubbleIndex));

        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setStartOffset(1000);
        animation.setFillAfter(true);
        myImg.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animationOut = new AlphaAnimation(1.0f , 0.0f);
                animationOut.setStartOffset(1000);
                animationOut.setDuration(1000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myImg.setAnimation(animationOut);
                animationOut.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();
    }

    /**
     * Fade-in starts at once, 0 to 1000 ms. The fade-out waits 2000 ms and runs from 3000 to 4000
     * ms, so the bubble stays shown for 2000 ms, the longest hold, shared with slots 7 and 4.
     */
    private void flashBubbleSlot10(ImageView myImg) {
        int bubbleIndex = random.nextInt(21);
        myImg.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(),bubbleIndex));
        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setStartOffset(0);
        animation.setFillAfter(true);
        myImg.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animationOut = new AlphaAnimation(1.0f , 0.0f);
                animationOut.setStartOffset(2000);
                animationOut.setDuration(1000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myImg.setAnimation(animationOut);
                animationOut.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();
    }

    /**
     * Same timing as flashBubbleSlot10: in from 0 to 1000 ms, held 2000 ms, out from 3000 to 4000
     * ms.
     */
    private void flashBubbleSlot7(final ImageView myImg) {
        int bubbleIndex = random.nextInt(21);
        myImg.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(),bubbleIndex));

        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setStartOffset(0);
        animation.setFillAfter(true);
        myImg.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animationOut = new AlphaAnimation(1.0f , 0.0f);
                animationOut.setStartOffset(2000);
                animationOut.setDuration(1000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myImg.setAnimation(animationOut);
                animationOut.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();

    }

    /**
     * In from 1200 to 2200 ms; the 800 ms fade-out offset brings the fade-out to 3000 to 4000 ms
     * like the other slots.
     */
    private void flashBubbleSlot6(final ImageView myImg) {
        int bubbleIndex = random.nextInt(21);
        myImg.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(),bubbleIndex));

        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setStartOffset(1200);
        animation.setFillAfter(true);
        myImg.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animationOut = new AlphaAnimation(1.0f , 0.0f);
                animationOut.setStartOffset(800);
                animationOut.setDuration(1000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myImg.setAnimation(animationOut);
                animationOut.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();
    }

    /**
     * Same timing as flashBubbleSlot8: in from 2000 to 3000 ms, then straight out from 3000 to
     * 4000 ms with no hold.
     */
    private void flashBubbleSlot5(final ImageView myImg) {
        int bubbleIndex = random.nextInt(21);
        myImg.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(),bubbleIndex));

        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setStartOffset(2000);
        animation.setFillAfter(true);
        myImg.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animationOut = new AlphaAnimation(1.0f, 0.0f);
                animationOut.setDuration(1000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myImg.setAnimation(animationOut);
                animationOut.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();
    }

    /**
     * Same timing as flashBubbleSlot10 and flashBubbleSlot7: in at 0, held 2000 ms, out from 3000
     * to 4000 ms.
     */
    private void flashBubbleSlot4(final ImageView myImg) {
        int bubbleIndex = random.nextInt(21);
        myImg.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(),bubbleIndex));

        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setStartOffset(0);
        animation.setFillAfter(true);
        myImg.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animationOut = new AlphaAnimation(1.0f , 0.0f);
                animationOut.setStartOffset(2000);
                animationOut.setDuration(1000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myImg.setAnimation(animationOut);
                animationOut.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();

    }

    /**
     * In from 900 to 1900 ms; the 1100 ms offset starts the fade-out at 3000 ms, ending at 4000.
     */
    private void flashBubbleSlot3(final ImageView myImg) {
        int bubbleIndex = random.nextInt(21);
        myImg.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(),bubbleIndex));

        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setStartOffset(900);
        animation.setFillAfter(true);
        myImg.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animationOut = new AlphaAnimation(1.0f , 0.0f);
                animationOut.setStartOffset(1100);
                animationOut.setDuration(1000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myImg.setAnimation(animationOut);
                animationOut.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();

    }

    /**
     * In from 1700 to 2700 ms; a 300 ms hold puts the fade-out at 3000 to 4000 ms.
     */
    private void flashBubbleSlot2(final ImageView myImg) {
        int bubbleIndex = random.nextInt(21);
        myImg.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(),bubbleIndex));

        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setStartOffset(1700);
        animation.setFillAfter(true);
        myImg.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animationOut = new AlphaAnimation(1.0f , 0.0f);
                animationOut.setStartOffset(300);
                animationOut.setDuration(1000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myImg.setAnimation(animationOut);
                animationOut.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();

    }
    /**
     * 初始化各种视图
     */
    private void initViews() {

        // One Volley queue for the screen, used by both doPair and deletePair.
        requestQueue = Volley.newRequestQueue(this);
        bindButton = (Button) this.findViewById(R.id.main_bind);
        pairStatusText = (TextView) this.findViewById(R.id.tv_pair_star);

        topTitleText = (TextView) this.findViewById(R.id.tvTopTitle_two);
        // A random value from 1000 to 1999, shown now and later added to the ticker's offset.
        baseNumber = new Random().nextInt(1000)+1000;
        String myStr =baseNumber+"" ;
        topTitleText.setText(" "+myStr+" ");

        himControlLayout = (RelativeLayout) this.findViewById(R.id.activity_him_control);
        maoyouImage1 = (ImageView) this.findViewById(R.id.ivMaoyou1);
        maoyouImage2 = (ImageView) this.findViewById(R.id.ivMaoyou2);
        maoyouImage3 = (ImageView) this.findViewById(R.id.ivMaoyou3);
        maoyouImage4 = (ImageView) this.findViewById(R.id.ivMaoyou4);
        maoyouImage5 = (ImageView) this.findViewById(R.id.ivMaoyou5);
        maoyouImage6 = (ImageView) this.findViewById(R.id.ivMaoyou6);
        maoyouImage7 = (ImageView) this.findViewById(R.id.ivMaoyou7);
        maoyouImage8 = (ImageView) this.findViewById(R.id.ivMaoyou8);
        maoyouImage9 = (ImageView) this.findViewById(R.id.ivMaoyou9);

        centerImage = (RoundImageView) this.findViewById(R.id.activity_mam_pair_center);
        centerImageTwo = (RoundImageView) this.findViewById(R.id.activity_mam_pair_center_two);
        topTitleHaveLayout = (RelativeLayout) this.findViewById(R.id.tv_top_title_have);


        // Starts the center image loop, which keeps itself going through its own animation
        // listeners.
        loadCenterAvatar();

        // Starts the background ticker that redraws the title number at random intervals.
        startNumberTicker();

        TitleLayout myTitle = (TitleLayout) this.findViewById(R.id.titleBar);
        myTitle.setTitle(this.getApplicationContext().getResources().getString(R.string.user_interaction));
    }

    private void startNumberTicker() {

        // onDestroy interrupts it, which ends its loop.
        numberThread = new Thread(new NumberTickRunnable());
        numberThread.start();

    }

    private Thread numberThread;

    /**
     * Runs on its own thread and only sends messages; the title change itself happens in
     * numberHandler on the main thread.
     */
    public class NumberTickRunnable implements Runnable{

        @Override
        public void run() {
            while (true)
            {
                try {
                    // Waits 0, 1000, 2000, 3000 or 4000 ms; a draw of 0 sends the next tick at
                    // once. An interrupt (the screen is gone) ends the loop.
                    Thread.sleep(new Random().nextInt(5)*1000);
                    Message msg = new Message();
                    msg.what = 1;
                    numberHandler.sendMessage(msg);

                } catch ( InterruptedException e) {
                    return;
                }

            }

        }
    }

    /**
     * Shows a random center image (index 0 to 5), fades it in over 2000 ms and out over 2000 ms,
     * then calls itself from the fade-out's end. A new image therefore appears every 4000 ms with
     * no timer.
     */
    private void loopFadeImage(final ImageView myView) {
        int imageIndex = random.nextInt(6);
        myView.setImageBitmap(BitmapUtils.getCenterBitmap(getApplicationContext(),imageIndex));
        final AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
        animation.setDuration(2000);//设置动画持续时间
        animation.setFillAfter(true);
        myView.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                AlphaAnimation animationOut = new AlphaAnimation(1.0f , 0.0f);
                animationOut.setDuration(2000);//设置动画持续时间
                animationOut.setFillAfter(true);
                myView.setAnimation(animationOut);
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loopFadeImage(myView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animationOut.start();


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // startNow begins the fade-in at the current time instead of waiting for the next frame's
        // start time.
        animation.startNow();

    }

    private void loadCenterAvatar() {

        loopFadeImage(centerImage);

    }

    /**
     * Reads the NIM account and token saved in preferences and starts an asynchronous login; its
     * callbacks decide between pairing, retrying or giving up.
     */
    private void loginNim() {
        loginAccount = PrefsUtil.getString(this, IntentKeys.NIM_ID_KEY,"");
        loginToken = PrefsUtil.getString(this, IntentKeys.NIM_TOKEN_KEY,"");

        // Requests storage permissions on every login attempt, retries included; the request does
        // not wait for or affect the login below.
        requestStoragePermission();

        // Both values must be non-empty to log in; the else branch only logs and schedules no
        // retry.
        if(!TextUtils.isEmpty(loginAccount) && !TextUtils.isEmpty(loginToken)) {
            LogUtil2.debug("",String.format("loginaccounttoken:%s,%s",loginAccount,"***"));
            // 登录
            loginFuture = NIMClient.getService(AuthService.class).login(new LoginInfo(loginAccount,loginToken));
            loginFuture.setCallback(new RequestCallback<LoginInfo>() {
                @Override
                public void onSuccess(LoginInfo loginInfo) {
                    LogUtil.i(TAG, "login success");
                    dismissLoginDialog();
                    // Records the signed-in account in NimAccountHelper and saves account and
                    // token through ImAccountManager before the notification and cache setup that
                    // follows.
                    NimAccountHelper.setAccount(loginAccount);
                    saveNimCredentials(loginAccount, loginToken);

                    // 初始化消息提醒
                    NIMClient.toggleNotification(NimNotificationConfig.isNotificationEnabled());


                    // A default status bar configuration is set only when none has been stored, so
                    // a saved one is kept.
                    if (NimNotificationConfig.getStatusBarConfig() == null) {
                        NimNotificationConfig.setStatusBarConfig(NimAccountHelper.getDefaultNotificationConfig());
                    }

                    // 更新配置
                    NIMClient.updateStatusBarNotificationConfig(NimNotificationConfig.getStatusBarConfig());
                    // 构建缓存
                    DataCacheManager.buildDataCacheAsync();

                    // Pairing starts only after a successful login.
                    doPair();
                }

                @Override
                public void onFailed(int code) {
                    dismissLoginDialog();
                    // Uses the same give-up rule as the pair request. After the retry at count 6
                    // fails, the bind button shows again and the count resets; otherwise the whole
                    // login is retried in 2000 ms.
                    if(retryCount > 5){
                        bindButton.setVisibility(View.VISIBLE);
                        pairStatusText.setVisibility(View.GONE);
                        retryCount = 0;
                    } else {
                        retryHandler.postDelayed(retryRunnable, 2000);
                    }
                }

                @Override
                public void onException(Throwable exception) {
                    // Schedules no retry, unlike onFailed.
                    dismissLoginDialog();
                }
            });
        } else {
            LogUtil2.debug("",String.format("loginaccounttoken:%s","获取登录账号错误"));
        }
    }

    /**
     * Keeps the account and token through ImAccountManager once a login succeeds.
     */
    private void saveNimCredentials(String account, String nimToken) {
        ImAccountManager.setAccount(account);
        ImAccountManager.setToken(nimToken);

    }

    private void requestStoragePermission() {
        // 申请权限
        MPermission.with(this)
                .addRequestCode(permissionRequestCode)
                .permissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .request();
    }
    /**
     * Drops the reference to the finished login and closes the progress dialog shown by
     * DialogMaker, if any.
     */
    private void dismissLoginDialog(){
        if (loginFuture != null)
        {
            loginFuture = null;
        }
        DialogMaker.dismissProgressDialog();
    }


    /**
     * 启动音频聊天
     */
    private void startAvChat() {

        // Creates a fresh CallSession per call and keeps it in avChatLauncher, which showMessage
        // later uses.
        avChatLauncher = new CallSession(this, 1);

        // Passes the partner's accid, the audio call type and the applying member id from the pair
        // reply; attachView follows startCall.
        avChatLauncher.startCall(partnerAccid, AVChatType.AUDIO,selectedApplyMemberId);
        avChatLauncher.attachView(this, false);

    }

    /**
     * Sends the pair request once a mobile number is known, and turns each reply into one of three
     * outcomes: a call, a retry, or giving up. With no saved mobile it opens manBindMobileActivity
     * and waits for onActivityResult instead.
     */
    private void doPair() {

        requestMobile = PrefsUtil.getString(this,IntentKeys.MOBILE_KEY, "");

        // The sex stored in preferences, 0 when absent, sent unquoted as request_sex.
        int reqsex = PrefsUtil.getInt(this,IntentKeys.USER_SEX_KEY,0);

        if(TextUtils.isEmpty(requestMobile))
        {
            Intent intent = new Intent(this,manBindMobileActivity.class);
            intent.putExtra("type","2");
            // Request code 1 matches the check in onActivityResult, which resumes pairing when the
            // result code is 2.
            startActivityForResult(intent,1);
        }
        else
        {
            pairStatusText.setText(this.getApplicationContext().getResources().getString(R.string.waiting_for_interested));

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    MainActivity.apiUrl + NetConfig.MEMBER_REQUEST_PAIR_PATH,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // An empty reply goes to the retry branch at the bottom.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject responseJson = new JSONObject(response);
                                    JSONObject result = responseJson.getJSONObject("result");
                                    int errorcode = result.getInt("errcode");
                                    // errcode 4 shows binding_other_already and clears the
                                    // product code, sex, mobile and token on the app
                                    // object. It then syncs the app object through MemberSync and
                                    // finishes every activity in the ActivityStack.
                                    if(errorcode == 4){
                                        ToastUtil.show(manPairActivity.this.getApplicationContext().getResources().getString(R.string.binding_other_already), manPairActivity.this.getApplicationContext());
                                        appInstance.setProductCode(null);
                                        appInstance.setSex(0);
                                        appInstance.setMobile("");
                                        appInstance.setToken("");
                                        // Reloads MainActivity's fragments with no data and, when
                                        // the stored islanguse value is "china", selects its
                                        // second tab before syncing and closing the stack. This
                                        // relies on the static MainActivity.instance and tabLayout
                                        // being set.
                                        MainActivity.instance.parentFragment.loadFragments(null);
                                        if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china"))
                                        MainActivity.tabLayout.getTabAt(1).select();
                                        MemberSync.sync(manPairActivity.this.getApplicationContext(),appInstance);
                                        activityStack.finishAll();
                                    }
                                    else
                                    {
                                        // A missing data, selected_pair_id,
                                        // selected_apply_memberid or accid throws, and the catch
                                        // below handles it.
                                        JSONObject data = responseJson.getJSONObject("data");

                                        LogUtil2.debug("","addFriend to  data:"+data);

                                        // The pair id decides the outcome; the apply member id is
                                        // stored even when no partner was found.
                                        int pairid = data.getInt("selected_pair_id");
                                        selectedApplyMemberId = data.getInt("selected_apply_memberid");

                                        // A zero or negative id means no partner yet, which is
                                        // retried like a failure.
                                        if(pairid > 0){

                                            String accid = data.getString("accid");
                                            LogUtil2.debug("","addFriend to accid:"+accid);
                                            partnerAccid = accid;
                                            // The call is started through callHandler rather than
                                            // directly. Volley delivers this callback on the main
                                            // thread, so the message queues startAvChat to run
                                            // after the current callback.
                                            callHandler.sendEmptyMessage(0);
                                        }
                                        else{
                                            LogUtil2.debug("","selected_pair_id:"+pairid);

                                            if(retryCount > 5){

                                                ToastUtil.show(manPairActivity.this.getApplicationContext().getResources().getString(R.string.do_pair_null), manPairActivity.this.getApplicationContext());
                                                bindButton.setVisibility(View.VISIBLE);
                                                pairStatusText.setVisibility(View.GONE);
                                                retryCount = 0;

                                            } else {
                                                retryHandler.postDelayed(retryRunnable, 2000);

                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any parse failure in the branch above lands here and follows
                                    // the same retry-or-give-up rule as an empty reply.
                                    LogUtil2.error("","doPairresultstr :"+e.getMessage());
                                    if(retryCount > 5){

                                        ToastUtil.show(manPairActivity.this.getApplicationContext().getResources().getString(R.string.do_pair_null), manPairActivity.this.getApplicationContext());
                                        bindButton.setVisibility(View.VISIBLE);
                                        retryCount = 0;
                                        pairStatusText.setVisibility(View.GONE);
                                    } else {
                                        retryHandler.postDelayed(retryRunnable, 2000);

                                    }
                                }
                            } else {
                                LogUtil2.error("","doPairresultstr :resultstr is null");
                                if(retryCount > 5){

                                    ToastUtil.show(manPairActivity.this.getApplicationContext().getResources().getString(R.string.do_pair_null), manPairActivity.this.getApplicationContext());
                                    bindButton.setVisibility(View.VISIBLE);
                                    pairStatusText.setVisibility(View.GONE);
                                    retryCount = 0;

                                } else {
                                    retryHandler.postDelayed(retryRunnable, 2000);

                                }
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Network and HTTP errors from Volley take the same retry-or-give-up
                            // path as a bad reply.
                            if(retryCount > 5){

                                ToastUtil.show(manPairActivity.this.getApplicationContext().getResources().getString(R.string.do_pair_null), manPairActivity.this.getApplicationContext());
                                bindButton.setVisibility(View.VISIBLE);
                                pairStatusText.setVisibility(View.GONE);
                                retryCount = 0;

                            } else {
                                retryHandler.postDelayed(retryRunnable, 2000);

                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {

                    // Headers come from RequestHeaders for this context; deletePair uses the same
                    // builder.
                    return RequestHeaders.buildHeaders(manPairActivity.this.getApplicationContext());
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> myMap = new HashMap<String, String>();

                    // Builds the JSON text by hand. The member id is quoted and carries ".0"
                    // because it is a double, the mobile is quoted as stored, and the sex is a
                    // bare number. For id 12345 and sex 1 the text starts
                    // {"request_memberid":"12345.0" and ends "request_sex":1}.
                    String paramstr = "{\"request_memberid\":\"" + requestMemberId + "\",\"request_mobile\":\"" + requestMobile + "\",\"request_sex\":" + reqsex + "}";
                    LogUtil2.debug("","dopair params:"+paramstr);
                    LogUtil2.debug("","dopair params:"+paramstr);

                    // The encoded text goes in one form field named params. getParams runs when
                    // Volley builds the body, so requestMobile is read then, while reqsex was
                    // captured above.
                    myMap.put("params", ParamEncoder.encode(paramstr));
                    return myMap;
                }
            };

            // Sends asynchronously; doPair returns at once and the listeners above run later.
            requestQueue.add(stringRequest);


        }
    }



    /**
     * Counts the attempt before starting it, so the give-up checks in the callbacks see the number
     * of retries made so far.
     */
    private void retryLogin(){
        retryCount++;
        loginNim();
    }

    /**
     * The failure paths retry through this after 2000 ms, so the main thread is not held while
     * they wait; onDestroy drops a retry still waiting.
     */
    Handler retryHandler = new Handler();
    /**
     * Each run restarts from login, not from the pair request.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            retryLogin();
        }
    };

    /**
     * 音视频通话处理类
     */

    Handler callHandler = new Handler(){
        // Any message starts the call; doPair sends what 0.
        public void handleMessage(Message msg){
            startAvChat();
        }
    };




    /**
     * Posts member_id to the delete-pair endpoint and reports the outcome by toast. onDestroy
     * calls it, so replies arrive after the screen is gone; its toasts use the application
     * context.
     */
    private void deletePair()
    {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                MainActivity.apiUrl + NetConfig.DELETE_PAIR_PATH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            LogUtil2.info("client.post", "delete pair : " + response + "----");
                            JSONObject resp = new JSONObject(response);
                            JSONObject result = resp.getJSONObject("result");
                            int errorcode = result.getInt("errcode");
                            // errcode 4 clears the same application state as in doPair and syncs
                            // it, but does not finish the activity stack.
                            if(errorcode == 4){
                                ToastUtil.show(manPairActivity.this.getApplicationContext().getResources().getString(R.string.binding_other_already), manPairActivity.this.getApplicationContext());

                                appInstance.setProductCode(null);
                                appInstance.setSex(0);
                                appInstance.setMobile("");
                                appInstance.setToken("");

                                MainActivity.instance.parentFragment.loadFragments(null);
                                if (PrefsUtil.getString(getApplicationContext(), "islanguse", "").equals("china"))
                                MainActivity.tabLayout.getTabAt(1).select();
                                MemberSync.sync(manPairActivity.this.getApplicationContext(),appInstance);
                            }
                            else
                            {


                                JSONObject dataJson = null;
                                try {
                                    dataJson = resp.getJSONObject("data");
                                } catch (Exception e) {
                                    LogUtil2.debug("", "delete pair " + e.getMessage());
                                }
                                String jsoncontent = dataJson.getString("result");

                                // Only a data.result of "1" shows the success toast; any other
                                // value shows nothing.
                                if (jsoncontent.equals("1")) {

                                    ToastUtil.show(manPairActivity.this.getApplicationContext().getResources().getString(R.string.exit_pair_success), manPairActivity.this.getApplicationContext());
                                    LogUtil2.debug("", "delete pair success");
                                }
                            }
                        } catch (Exception e) {
                            Log.e("", "delete pair  error:" + e.getMessage());


                        }
                    }


                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // VolleyErrorUtil turns the error into text; null or empty text shows no
                        // toast.
                        String errorstring = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());

                        if (errorstring != null && errorstring.length() > 0) {
                            // The generic server error is replaced by the exit_pair_fail message;
                            // any other text is shown as it is.
                            if (errorstring.equals(getApplicationContext().getResources().getString(R.string.server_error))) {

                                ToastUtil.show(manPairActivity.this.getApplicationContext().getResources().getString(R.string.exit_pair_fail), getApplicationContext());

                            } else {

                                ToastUtil.show(errorstring, getApplicationContext());

                            }


                        }


                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(manPairActivity.this.getApplicationContext());
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> myMap = new HashMap<String, String>();

                // memberId is a long concatenated into text, so 12345 is sent as "12345".
                myMap.put("member_id", "" + memberId);

                return myMap;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Describes this screen for App Indexing as a completed view action; onStart and onStop each
     * build it fresh for their start and end calls.
     */
    public com.google.android.gms.appindexing.Action getAppIndexAction() {
        com.google.android.gms.appindexing.Thing appUri = new com.google.android.gms.appindexing.Thing.Builder()
                .setName("manPair Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();

        return new com.google.android.gms.appindexing.Action.Builder("http://schema.org/ViewAction")
                .setObject(appUri)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }


    @Override
    public void showMessage(String account) {
        // The callback argument is compared with the accept_success_patry string resource; any
        // other text is ignored.
        if(account.equals(this.getApplicationContext().getResources().getString(R.string.accept_success_patry)))
        {
            // Skips opening the call screen when PlayByVoiceActivity is already running, checked
            // by package and class name.
            if(!ActivityUtil.isActivityRunning("com.zallatec.xqb", "com.zallatec.xqb.activity.PlayByVoiceActivity",getApplicationContext())) {
                // Stops watching for the callee's acknowledgement before handing over to the call
                // screen; this relies on avChatLauncher having been set by startAvChat.
                avChatLauncher.unobserveCalleeAck();
                Intent intent = new Intent(hostActivity, PlayByVoiceActivity.class);
                intent.putExtra("status", 2);
                startActivity(intent);

                avChatLauncher.enableSpeaker();

            } else {
                LogUtil2.debug("manpairactivity", "isrunning");
            }
            // In both cases the screen returns to its idle state and the retry count restarts.
            bindButton.setVisibility(View.VISIBLE);
            pairStatusText.setVisibility(View.GONE);
            retryCount = 0;
        }
    }

    @Override
    public void onPermissionResult(int state) {

        // State 0 goes straight to the network check and login. State 8 first checks permission
        // code 0 and requests it if missing. State 100 is what bindGirl passes itself.
        if (state==0) {

            if (NetworkUtil.isNetworkAvailable(getApplicationContext()))
            {
                bindButton.setVisibility(View.GONE);
                pairStatusText.setVisibility(View.VISIBLE);
                requestMemberId = PrefsUtil.getLong(this, IntentKeys.USER_ID_KEY, 0L);
                loginNim();

            }
            else{
                ToastUtil.show(this.getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
            }
        } else if(state == 8){
            // Code 0 must also be granted before the network check and login.
            int audioAccess = PermissionUtil.checkPermission(hostActivity,0);
            if(audioAccess == PackageManager.PERMISSION_GRANTED) {
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    bindButton.setVisibility(View.GONE);
                    pairStatusText.setVisibility(View.VISIBLE);
                    requestMemberId = PrefsUtil.getLong(this, IntentKeys.USER_ID_KEY, 0L);
                    loginNim();
                } else {
                    ToastUtil.show(this.getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
                }
            } else {
                PermissionUtil.requestPermission(hostActivity,0);
            }
        } else if (state == 100) {
           // bindStep 1 requests code 8 and 2 requests code 0; any other value does nothing.
           if(bindStep == 1){
               PermissionUtil.requestPermission(hostActivity,8);
           } else if (bindStep == 2) {
               PermissionUtil.requestPermission(hostActivity, 0);
           }
        }

    }

    /**
     * Button entry point. It checks permission code 8, then code 0, then the network, in that
     * order. The first missing permission is recorded in bindStep and requested through
     * onPermissionResult(100).
     */
    public void bindGirl(View view) {



        int locationAccess = PermissionUtil.checkPermission(this, 8);
        if(locationAccess == PackageManager.PERMISSION_GRANTED)
        {
            int audioAccess = PermissionUtil.checkPermission(this,0);
            if(audioAccess == PackageManager.PERMISSION_GRANTED)
            {
                if (NetworkUtil.isNetworkAvailable(getApplicationContext()))
                {
                    bindButton.setVisibility(View.GONE);
                    pairStatusText.setVisibility(View.VISIBLE);
                    // Read here, before loginNim, so later retries reuse the same id without
                    // reading preferences again.
                    requestMemberId = PrefsUtil.getLong(this, IntentKeys.USER_ID_KEY, 0L);
                    loginNim();
                }
                else
                {
                    ToastUtil.show(this.getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
                }
            } else {
                bindStep = 2;
                onPermissionResult(100);
            }
        } else {
            bindStep = 1;
            onPermissionResult(100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Result code 2 for request code 1 comes from the bind-mobile screen with the new number
        // in the mobile extra; other codes do nothing.
        if(resultCode == 2 && requestCode == 1)
        {
            requestMobile = data.getStringExtra("mobile");
            // Restarts from login through retryLogin, so this counts as one retry.
            retryLogin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before initViews looks up its views; memberId is read here before
        // any deletePair can send it.
        setContentView(R.layout.activity_mam_pair);
        hostActivity = this;
        appInstance = (xingqubangApp) hostActivity.getApplication();
        memberId = appInstance.getMemberId();

        // Only built here; onStart connects it.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(com.google.android.gms.appindexing.AppIndex.API).build();
        initViews();
        // Registered after the views exist, so finishAll on errcode 4 also closes this screen.
        activityStack.addActivity(this);


    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        maoyouImage1.clearAnimation();
        maoyouImage2.clearAnimation();
        maoyouImage3.clearAnimation();
        maoyouImage4.clearAnimation();
        maoyouImage5.clearAnimation();
        maoyouImage6.clearAnimation();
        maoyouImage7.clearAnimation();
        maoyouImage8.clearAnimation();
        maoyouImage9.clearAnimation();
        centerImage.clearAnimation();
        numberThread.interrupt();
        firstTimer.cancel();
        secondTimer.cancel();
        thirdTimer.cancel();
        retryHandler.removeCallbacks(retryRunnable);
        // Asks the server to remove this member's pairing as the screen closes, whether or not a
        // partner was found.
        deletePair();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to PermissionUtil with this activity as the
        // PermissionCallback.
        PermissionUtil.onRequestPermissionsResult(hostActivity,requestCode,permissions,grantResults,this);

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects before AppIndexApi.start, which uses the client.
        apiClient.connect();



        com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(apiClient, getAppIndexAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends the view action before disconnecting the client it uses.
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, getAppIndexAction());
        apiClient.disconnect();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain and loss. Each previous timer and task is cancelled before a new
        // one is scheduled, so at most one task drives each group of bubble views. The three groups
        // start at 0, 800 and 1600 ms, and all repeat every 4000 ms.
        firstTimer.cancel();
        firstTimer = new Timer();
        if(firstImageTask != null){
            firstImageTask.cancel();
            firstImageTask = null;
        }
        firstImageTask = new FirstImageTask();
        firstTimer.schedule(firstImageTask,0,4000);

        secondTimer.cancel();
        secondTimer = new Timer();
        if(secondImageTask != null){
            secondImageTask.cancel();
            secondImageTask = null;
        }
        secondImageTask = new SecondImageTask();
        secondTimer.schedule(secondImageTask,800,4000);

        thirdTimer.cancel();
        thirdTimer = new Timer();
        if(thirdImageTask != null){
            thirdImageTask.cancel();
            thirdImageTask = null;
        }
        thirdImageTask = new ThirdImageTask();
        thirdTimer.schedule(thirdImageTask,1600,4000);

    }

    /**
     * Timer tasks run on the timer's own thread, so each one posts its work with runOnUiThread to
     * the UI thread, where views and animations may be changed.
     */
    class FirstImageTask extends TimerTask{

        @Override
        public void run() {

            manPairActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Group one ticks every 4000 ms from 0 ms. Views 1 to 3 get the slot10, slot9
                    // and slot8 timings, fading in at 0, 1000 and 2000 ms after the tick.
                    flashBubbleSlot10(maoyouImage1);
                    flashBubbleSlot9(maoyouImage2);
                    flashBubbleSlot8(maoyouImage3);
                }
            });

        }
    }
    class SecondImageTask extends TimerTask{

        @Override
        public void run() {
            manPairActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Group two starts at 800 ms. Views 4 to 6 fade in 0, 1200 and 2000 ms after
                    // the tick, so they appear at 800, 2000 and 2800 ms of each 4000 ms cycle.
                    flashBubbleSlot7(maoyouImage4);
                    flashBubbleSlot6(maoyouImage5);
                    flashBubbleSlot5(maoyouImage6);
                }
            });

        }
    }

    class ThirdImageTask extends TimerTask{

        @Override
        public void run() {

           manPairActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   // Group three starts at 1600 ms. Views 7 to 9 fade in 0, 900 and 1700 ms after
                   // the tick, so they appear at 1600, 2500 and 3300 ms of each cycle.
                   flashBubbleSlot4(maoyouImage7);
                   flashBubbleSlot3(maoyouImage8);
                   flashBubbleSlot2(maoyouImage9);
               }
           });

        }
    }
}
