/*
 * Drives a pairing waiting screen. While it is shown, three timers restart fade-in/fade-out
 * bubbles on nine images, the center avatar pulses in an endless loop, and a background thread
 * sends random ticks to a handler that redraws a number. A tap enters startPairFlow. Permission
 * answers come back through onPermissionResult, which resumes the same checks from where they
 * stopped. Once every check passes, the stored IM account logs in, registers a system-message
 * observer and posts a pairing request; a positive pair id adds the peer as a friend and opens a
 * call screen. Destroying the screen stops animations, timers and the observer and posts an unpair
 * request.
 */
package com.zallatec.xqb.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.netease.nim.uikit.cache.DataCacheManager;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nim.uikit.permission.MPermission;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.msg.SystemMessageObserver;
import com.netease.nimlib.sdk.msg.constant.SystemMessageType;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.MyView.RoundImageView;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.nim.NimAccountHelper;
import com.zallatec.xqb.nim.avchat.activity.AVChatActivity;
import com.zallatec.xqb.nim.common.account.ImAccountManager;
import com.zallatec.xqb.nim.config.preference.NimNotificationConfig;
import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.NetworkUtil;
import com.zallatec.xqb.util.PermissionUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.util.codec.ParamEncoder;
import com.zallatec.xqb.xingqubangApp;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Waiting screen for pairing. It shows fading avatars and a wandering counter, then runs one gated
 * chain when the user taps: permission 8, permission 0, network, Bluetooth service, sub-device type of
 * 2 or more, IM login, and finally the pair request. A missing condition stops the chain with a
 * toast or a permission request.
 */
public class HeControlWaitingActivity extends AppCompatActivity implements PermissionUtil.PermissionCallback {

    private static final String TAG = HeControlWaitingActivity.class.getSimpleName();
    /**
     * Request code handed to MPermission for the storage request; it is distinct from the codes 0,
     * 8 and 100 that onPermissionResult branches on.
     */
    private final int permissionRequestCode = 110;
    /**
     * Current task of each fade group. onWindowFocusChanged cancels and replaces these; each runs
     * on its timer's thread and hops to the UI thread.
     */
    FadeGroupOneTask groupOneTask;
    FadeGroupTwoTask groupTwoTask;
    FadeGroupThreeTask groupThreeTask;
    /**
     * Created with the activity so onWindowFocusChanged and onDestroy can cancel them even before
     * anything is scheduled. A cancelled Timer cannot schedule again, which is why
     * onWindowFocusChanged builds fresh ones.
     */
    Timer groupOneTimer = new Timer();
    Timer groupTwoTimer = new Timer();
    Timer groupThreeTimer = new Timer();
    TitleLayout titleBar;
    RelativeLayout rootLayout;
    /**
     * The nine floating images form three groups: 1–3 are driven by FadeGroupOneTask, 4–6 by
     * FadeGroupTwoTask and 7–9 by FadeGroupThreeTask.
     */
    ImageView floatImage1;
    ImageView floatImage2;
    ImageView floatImage3;
    ImageView floatImage4;
    ImageView floatImage5;
    ImageView floatImage6;
    ImageView floatImage7;
    ImageView floatImage8;
    ImageView floatImage9;
    /**
     * Assigned in onCreate by casting the application context; the errcode 4 branches reset fields
     * on it.
     */
    xingqubangApp app;
    /**
     * Set to this in onCreate and used as a context by the permission checks and onDestroy.
     */
    Activity activity;
    /**
     * Pulsed forever by pulseAvatarRandom and cleared in onDestroy.
     */
    private RoundImageView centerAvatar;
    private RoundImageView centerAvatarTwo;
    private TextView titleTwoText;
    private RelativeLayout titleHaveLayout;
    private TextView pairStatusText;
    /**
     * Picked once in initViews in the range 1000–1999; each tick shows it plus an offset of 0–99,
     * so the label stays within 1000–2098.
     */
    private int baseNumber;
    /**
     * Read from preferences (default 0) in onCreate and again just before login, then sent as
     * request_memberid. onDestroy's unpair call uses the application's member id, not this field.
     */
    private long memberId = 0;
    /**
     * Created first in initViews; both the pairing and the unpair request are queued here, so it
     * must exist before onDestroy runs.
     */
    private RequestQueue requestQueue;
    /**
     * This activity joins the stack in onCreate; the pairing errcode 4 branch finishes every
     * activity in it.
     */
    private ActivityStack activityStack = ActivityStack.getInstance(this);
    /**
     * The no-argument Handler binds to the looper of the constructing thread, the main thread for
     * field initializers, so the TextView is updated there even though ticks come from a worker
     * thread. Any message, whatever its what value, redraws the label. Example: baseNumber 1500
     * and offset 37 show " 1537 ".
     */
    Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A new Random per tick; the shared random field is left to the animation methods.
            randomOffset = new Random().nextInt(100);
            String shownNumber = "" + (baseNumber + randomOffset);
            titleTwoText.setText(" " + shownNumber + " ");
        }
    };
    /**
     * Shared by the pulse methods, which all run on the UI thread.
     */
    Random random = new Random();
    private int randomOffset;
    private Button bindButton;
    /**
     * 0 at start, 1 when permission 8 was found missing, 2 when permission 0 was; read only by
     * onPermissionResult(100) and never reset.
     */
    private int permissionStage = 0;
    // login
    private AbortableFuture<LoginInfo> loginFuture;
    /**
     * Overwritten from preferences in loadAccountAndLogin, the only caller of loginNim, so these
     * initial values are not what the login sends.
     */
    String accountId = "testuser05"; // 账号
    String accountToken = "YOUR_NIM_TOKEN";
    // add friend
    String peerAccid = "testuser06"; // 对方的云信ID
    /**
     * Registered only after a successful IM login, in loginNim's onSuccess; onDestroy removes it.
     */
    Observer<SystemMessage> systemMessageObserver = new Observer<SystemMessage>() {
        @Override
        public void onEvent(SystemMessage message) {
            // Called for every system message delivered while the observer is registered.
            handleSystemMessage(message);
        }
    };

    /**
     * Posts member_id as a form field with the common headers. A reply with errcode 4 resets the
     * app's binding fields, reloads the home fragments with null, selects tab 1 and syncs the
     * member, like the pairing path but without finishing the activity stack. Otherwise
     * data.result equal to "1" shows a success toast. Parse errors are only logged. Called from
     * onDestroy, so every context lookup uses the application context rather than the closing
     * activity.
     */
    private void unbindPair(final long memberid) {

        StringRequest request = new StringRequest(Request.Method.POST,
                MainActivity.apiUrl + NetConfig.DELETE_PAIR_PATH,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {
                        try {
                            LogUtil2.info("client.post", "delete pair : " + s + "----");
                            JSONObject json = new JSONObject(s);
                            // errcode is read from the nested result object; a reply without it
                            // throws and lands in the outer catch.
                            int errcode = json.getJSONObject("result").getInt("errcode");
                            if (errcode == 4) {
                                //已经被其他板面绑定了
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());

                                app.setProductCode(null);
                                app.setSex(0);
                                app.setMobile("");
                                app.setToken("");
                                //主界面清理掉已绑定
                                MainActivity.instance.parentFragment.loadFragments(null);

                                MainActivity.tabLayout.getTabAt(1).select();
                                // update member
                                MemberSync.sync(getApplicationContext(), app);
                            } else {
                                JSONObject data = null;
                                try {
                                    data = json.getJSONObject("data");
                                } catch (Exception e) {
                                    LogUtil2.debug("", "delete pair " + e.getMessage());
                                }

                                String result = data.getString("result");
                                // Compared as a string; any value other than "1" produces no
                                // message.
                                if (result.equals("1")) {
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.exit_pair_success), getApplicationContext());
                                    LogUtil2.debug("", "delete pair success");
                                }

                            }

                        } catch (Exception ex) {
                            Log.e("", "delete pair  error:" + ex.getMessage());
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String errorstr = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                // A null or empty error text shows nothing. The generic server-error text is
                // swapped for the exit-pair failure message; any other text is shown as is.
                if (errorstr != null && errorstr.length() > 0) {
                    if (errorstr.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.exit_pair_fail), getApplicationContext());
                    } else {
                        ToastUtil.show(errorstr, getApplicationContext());
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The id travels as a plain form field, unlike the pairing request, which encodes
                // its parameters.
                params.put("member_id", "" + memberid);
                return params;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Shows one of six center bitmaps (random 0–5), fades it in over 2 s and out over 2 s, then
     * starts again with a new random image, a 4 s cycle. The loop has no exit of its own;
     * onDestroy clears the view's animation.
     */
    private void pulseAvatarRandom(final ImageView imgView) {
        int drawableId = random.nextInt(6);
        imgView.setImageBitmap(BitmapUtils.getCenterBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(2000);
        // fillAfter keeps the end alpha after each animation, so the image does not flash back to
        // full opacity between the fade-in and fade-out.
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Replaces the finished fade-in on the same view with a fade-out of the same
                // length.
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setDuration(2000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // 递归
                        pulseAvatarRandom(imgView);

                    }

                });
                anotheraml.start(); // 另外一个动画开始
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Only AddFriend messages are acted on: the user sees a toast and the request is accepted at
     * once with ackAddFriendRequest(..., true). All other types are only logged.
     */
    private void handleSystemMessage(SystemMessage message) {
        LogUtil2.debug("", "onIncomingMessage调用");
        if (message.getType() == SystemMessageType.AddFriend) {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.reciver_add_friend), getApplicationContext());
            LogUtil2.debug("", "onIncomingMessage收到好友添加请求:" + message.getContent());
            NIMClient.getService(FriendService.class).ackAddFriendRequest(message.getFromAccount(), true);
        }
    }

    /**
     * Called only after a successful login, so only credentials that worked are stored.
     */
    private void saveAccountCredentials(String nimchatid, String nimtoken) {
        ImAccountManager.setAccount(nimchatid);
        ImAccountManager.setToken(nimtoken);
    }

    /**
     * Starts a thread that posts ticks until the screen is destroyed.
     */
    private void startNumberTicker() {
        // The thread is not kept in a field; it ends through the isDestroyed check in its loop.
        new Thread(new TickerRunnable()).start();
    }

    /**
     * Bubble bitmap 0–20. It waits 1.7 s, fades in over 1 s, waits 0.3 s, then fades out over 1 s:
     * 1.7 + 1 + 0.3 + 1 = 4 s, the same as the timer period, so one cycle ends as the next tick
     * restarts it.
     */
    private void pulseAvatarAt1700(final ImageView imgView) {
        int drawableId = random.nextInt(21);
        imgView.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(1000);
        aplhainAnimation.setStartOffset(1700);
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setStartOffset(300);
                anotheraml.setDuration(1000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.start();
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Each gate either moves on or stops. A missing permission records which one in
     * permissionStage and routes through onPermissionResult(100); no network or no Bluetooth
     * service shows a toast; a sub-device type of 0 or 1 shows a prompt. Only when all pass does
     * it reload the member id and start the account login.
     */
    private void startPairFlow() {

        if (PermissionUtil.checkPermission(this, 8) == PackageManager.PERMISSION_GRANTED) {
            if (PermissionUtil.checkPermission(this, 0) == PackageManager.PERMISSION_GRANTED) {
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    xingqubangApp application = (xingqubangApp) activity.getApplicationContext();

                    if (application.getBluetoothService() == null) {
                        LogUtil2.log("lazyInit:蓝牙未连接，则打开蓝牙连接页面");
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_ble_device), getApplicationContext());
                        // Asks the rest of the app, via a broadcast, to open the Bluetooth
                        // connection. The chain does not resume by itself, so the user must tap
                        // again once connected.
                        Intent intent = new Intent("com.zallatec.xqb.connectbleonly");
                        getApplicationContext().sendBroadcast(intent);
                    } else//已经连接上蓝牙了
                    {

                        // A sub-device type of 0 or 1 blocks pairing with a prompt. Only 2 and above
                        // continue.
                        if (application.getSubDeviceType() == 0
                                || application.getSubDeviceType() == 1)
                        {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_device_first), activity);
                        } else {
                            // Re-read here so a member id saved since onCreate is the one sent
                            // with the pairing request.
                            memberId = PrefsUtil.getLong(this, IntentKeys.USER_ID_KEY, 0L);
                            loadAccountAndLogin();
                        }

                    }
                } else {
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
                }
            } else {
                // Goes through its own callback with code 100 instead of requesting directly, so
                // the request for each missing permission is made in one place.
                permissionStage = 2;
                onPermissionResult(100);
            }
        } else {
            permissionStage = 1;
            onPermissionResult(100);
        }
    }

    /**
     * Waits 0.9 s, fades in over 1 s, waits 1.1 s and fades out over 1 s, adding up to the 4 s
     * timer period.
     */
    private void pulseAvatarAt900(final ImageView imgView) {
        int drawableId = random.nextInt(21);
        imgView.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(1000);
        aplhainAnimation.setStartOffset(900);
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setStartOffset(1100);
                anotheraml.setDuration(1000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.start();
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Both values default to an empty string. The storage request goes out without waiting for its
     * answer, and login proceeds regardless. If either value is empty the user gets a toast and
     * the screen closes; finish leads to onDestroy and its unpair request.
     */
    private void loadAccountAndLogin() {
        accountId = PrefsUtil.getString(this, IntentKeys.NIM_ID_KEY, "");
        accountToken = PrefsUtil.getString(this, IntentKeys.NIM_TOKEN_KEY, "");
        requestStoragePermission();
        if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(accountToken)) {
            loginNim();
        } else {
            ToastUtil.show(getApplicationContext().getResources().getString(R.string.account_error), HeControlWaitingActivity.this);
            finish();
        }
    }

    /**
     * No start delay: fades in over 1 s, waits 2 s and fades out over 1 s, 4 s in total, the first
     * of group three.
     */
    private void pulseAvatarAt0(final ImageView imgView) {
        int drawableId = random.nextInt(21);
        imgView.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(1000);
        aplhainAnimation.setStartOffset(0);
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setStartOffset(2000);
                anotheraml.setDuration(1000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.start();
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Order matters: the queue and the number label are set up before anything can use them, and
     * the ticker starts last because its handler writes to titleTwoText. The floating images get
     * their animations later from the timers in onWindowFocusChanged.
     */
    private void initViews() {
        requestQueue = Volley.newRequestQueue(this);
        titleTwoText = (TextView) findViewById(R.id.tvTopTitle_two);
        // nextInt(1000) gives 0–999, so the base runs from 1000 (draw 0) to 1999 (draw 999).
        baseNumber = new Random().nextInt(1000) + 1000;
        String shownNumber = "" + baseNumber;
        titleTwoText.setText(" " + shownNumber + " ");

        titleBar = (TitleLayout) findViewById(R.id.titleBar);
        titleBar.setTitle(getApplicationContext().getResources().getString(R.string.ispace_menu_meet));

        rootLayout = (RelativeLayout) findViewById(R.id.activity_him_control);

        floatImage1 = (ImageView) findViewById(R.id.ivMaoyou1);
        floatImage2 = (ImageView) findViewById(R.id.ivMaoyou2);
        floatImage3 = (ImageView) findViewById(R.id.ivMaoyou3);
        floatImage4 = (ImageView) findViewById(R.id.ivMaoyou4);
        floatImage5 = (ImageView) findViewById(R.id.ivMaoyou5);
        floatImage6 = (ImageView) findViewById(R.id.ivMaoyou6);
        floatImage7 = (ImageView) findViewById(R.id.ivMaoyou7);
        floatImage8 = (ImageView) findViewById(R.id.ivMaoyou8);
        floatImage9 = (ImageView) findViewById(R.id.ivMaoyou9);

        centerAvatar = (RoundImageView) findViewById(R.id.activity_mam_pair_center);
        centerAvatarTwo = (RoundImageView) findViewById(R.id.activity_mam_pair_center_two);
        titleHaveLayout = (RelativeLayout) findViewById(R.id.tv_top_title_have);
        bindButton = (Button) findViewById(R.id.main_bind);
        pairStatusText = (TextView) findViewById(R.id.tv_pair_star);

        startAvatarAnimation();
        startNumberTicker();
    }

    /**
     * Waits 2 s, fades in over 1 s, then fades out over 1 s with no gap: 2 + 1 + 0 + 1 = 4 s, the
     * last of group two.
     */
    private void pulseAvatarAt2000(final ImageView imgView) {
        int drawableId = random.nextInt(21);
        imgView.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(1000);
        aplhainAnimation.setStartOffset(2000);
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setDuration(1000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.start();
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Starts only the center avatar's loop.
     */
    private void startAvatarAnimation() {
        pulseAvatarRandom(centerAvatar);
    }

    /**
     * Waits 1.2 s, fades in over 1 s, waits 0.8 s and fades out over 1 s, again 4 s in total.
     */
    private void pulseAvatarAt1200(final ImageView imgView) {
        int drawableId = random.nextInt(21);
        imgView.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(1000);
        aplhainAnimation.setStartOffset(1200);
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setStartOffset(800);
                anotheraml.setDuration(1000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.start();
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Asks for external storage read and write through MPermission with code 110; that answer is
     * not routed into the pairing chain.
     */
    private void requestStoragePermission() {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        MPermission.with(HeControlWaitingActivity.this)
                .addRequestCode(permissionRequestCode)
                .permissions(permissions)
                .request();
    }

    /**
     * Resumes the pairing chain after a permission step. Code 0 continues from the network check;
     * code 8 re-checks permission 0 and either continues or requests it; code 100 requests
     * whichever permission permissionStage names. Other codes do nothing. Example: with neither
     * permission granted, a tap sets stage 1 and requests 8; once a code 8 result arrives, 0 is
     * still missing and gets requested; its code 0 result then runs the network, Bluetooth and
     * device checks.
     */
    @Override
    public void onPermissionResult(int requestCode) {
        // Same network, Bluetooth and sub-device checks as the tail of startPairFlow; a change to
        // one copy has to be made in all three.
        if (requestCode == 0) {
            if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                xingqubangApp application = (xingqubangApp) activity.getApplicationContext();

                if (application.getBluetoothService() == null) {
                    LogUtil2.log("lazyInit:蓝牙未连接，则打开蓝牙连接页面");
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_ble_device), getApplicationContext());
                    Intent intent = new Intent("com.zallatec.xqb.connectbleonly");
                    getApplicationContext().sendBroadcast(intent);
                } else//已经连接上蓝牙了
                {

                    if (application.getSubDeviceType() == 0
                            || application.getSubDeviceType() == 1)
                    {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_device_first), activity);
                    } else {
                        memberId = PrefsUtil.getLong(this, IntentKeys.USER_ID_KEY, 0L);
                        loadAccountAndLogin();
                    }

                }
            } else {
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
            }
        } else if (requestCode == 8) {
            if (PermissionUtil.checkPermission(activity, 0) == PackageManager.PERMISSION_GRANTED) {
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    xingqubangApp application = (xingqubangApp) activity.getApplicationContext();

                    if (application.getBluetoothService() == null) {
                        LogUtil2.log("lazyInit:蓝牙未连接，则打开蓝牙连接页面");
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_ble_device), getApplicationContext());
                        Intent intent = new Intent("com.zallatec.xqb.connectbleonly");
                        getApplicationContext().sendBroadcast(intent);
                    } else//已经连接上蓝牙了
                    {

                        if (application.getSubDeviceType() == 0
                                || application.getSubDeviceType() == 1)
                        {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_device_first), activity);
                        } else {
                            memberId = PrefsUtil.getLong(this, IntentKeys.USER_ID_KEY, 0L);
                            loadAccountAndLogin();
                        }

                    }
                } else {
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_error), getApplicationContext());
                }
            } else {
                // The answer to this request re-enters above through code 0.
                PermissionUtil.requestPermission(activity, 0);
            }

        } else if (requestCode == 100) {
            // continue with the permission that was found missing in startPairFlow
            if (permissionStage == 1) {
                PermissionUtil.requestPermission(HeControlWaitingActivity.this, 8);
            } else if (permissionStage == 2) {
                PermissionUtil.requestPermission(HeControlWaitingActivity.this, 0);
            }

        }

    }

    /**
     * Public with a single View parameter, the signature Android needs for a click handler named
     * in a layout's onClick attribute.
     */
    public void bindGirl(View view) {
        startPairFlow();
    }

    /**
     * setContentView must come before initViews, which looks up views. app and activity are set
     * before anything reads them, and the activity joins the shared stack last.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_him_control);
        app = (xingqubangApp) getApplicationContext();
        activity = this;
        memberId = PrefsUtil.getLong(this, IntentKeys.USER_ID_KEY, 0L);
        initViews();
        activityStack.addActivity(this);
    }

    /**
     * The log masks the token. On success the account and credentials are saved, the notification
     * settings applied (a default status-bar config is used when none is stored), the cache built
     * asynchronously, the system-message observer registered, the button swapped for the status
     * text and the pairing request sent. A failed login only clears state with no message; an
     * exception also shows a toast.
     */
    private void loginNim() {
        LogUtil2.debug("", String.format("loginaccounttoken:%s,%s", accountId, "***"));
        LoginInfo info = new LoginInfo(accountId, accountToken);

        loginFuture = NIMClient.getService(AuthService.class).login(info);
        loginFuture.setCallback(new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                LogUtil.i(TAG, "login success");
                clearLoginFuture();
                // 初始化消息提醒配置
                NimAccountHelper.setAccount(accountId);
                saveAccountCredentials(accountId, accountToken);
                NIMClient.toggleNotification(NimNotificationConfig.isNotificationEnabled());

                if (NimNotificationConfig.getStatusBarConfig() == null) {
                    NimNotificationConfig.setStatusBarConfig(NimAccountHelper.getDefaultNotificationConfig());
                }
                // 更新配置
                NIMClient.updateStatusBarNotificationConfig(NimNotificationConfig.getStatusBarConfig());

                // 构建缓存
                DataCacheManager.buildDataCacheAsync();

                // Registered with true here and removed with false in onDestroy.
                NIMClient.getService(SystemMessageObserver.class).observeReceiveSystemMsg(systemMessageObserver, true);

                // Swapped back by onResume and by a failed pairing request.
                bindButton.setVisibility(View.GONE);
                pairStatusText.setVisibility(View.VISIBLE);
                requestPairing();
            }

            @Override
            public void onFailed(int code) {
                clearLoginFuture();
            }

            @Override
            public void onException(Throwable exception) {
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.login_exception), getApplicationContext());
                clearLoginFuture();
            }
        });
    }

    /**
     * Shared by all three login outcomes: drops the future and dismisses any progress dialog.
     */
    private void clearLoginFuture() {
        loginFuture = null;
        DialogMaker.dismissProgressDialog();
    }

    /**
     * Same timing as pulseAvatarAt0 (0 + 1 + 2 + 1 = 4 s), used for the first image of group two.
     */
    private void pulseAvatarAt0Alt(final ImageView imgView) {
        int drawableId = random.nextInt(21);
        imgView.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(1000);
        aplhainAnimation.setStartOffset(0);
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setStartOffset(2000);
                anotheraml.setDuration(1000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.start();
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Same timing as pulseAvatarAt2000 (2 + 1 + 0 + 1 = 4 s), used for the last image of group
     * one.
     */
    private void pulseAvatarAt2000Alt(final ImageView imgView) {
        int drawableId = random.nextInt(21);
        imgView.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(1000);
        aplhainAnimation.setStartOffset(2000);
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setDuration(1000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.start();
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Waits 1 s, fades in over 1 s, waits 1 s and fades out over 1 s: the middle image of group
     * one, 4 s in total.
     */
    private void pulseAvatarAt1000(final ImageView imgView) {
        int drawableId = random.nextInt(21);
        imgView.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(1000);
        aplhainAnimation.setStartOffset(1000);
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setStartOffset(1000);
                anotheraml.setDuration(1000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.start();
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Same timing as pulseAvatarAt0, used for the first image of group one.
     */
    private void pulseAvatarAt0Alt2(final ImageView imgView) {
        int drawableId = random.nextInt(21);
        imgView.setImageBitmap(BitmapUtils.getBubbleBitmap(getApplicationContext(), drawableId));
        AlphaAnimation aplhainAnimation = new AlphaAnimation(0.0f, 1f);
        aplhainAnimation.setDuration(1000);
        aplhainAnimation.setStartOffset(0);
        aplhainAnimation.setFillAfter(true);
        imgView.setAnimation(aplhainAnimation);

        aplhainAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animarion) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation anotheraml = new AlphaAnimation(1f, 0f);
                anotheraml.setStartOffset(2000);
                anotheraml.setDuration(1000);
                anotheraml.setFillAfter(true);
                imgView.setAnimation(anotheraml);
                anotheraml.start();
            }
        });
        aplhainAnimation.start(); //动画开始
    }

    /**
     * Clears the animations on all nine floating images and the center avatar, cancels the three
     * timers, unregisters the observer, then posts an unpair for the application's member id,
     * which may differ from the memberId field.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        floatImage1.clearAnimation();
        floatImage2.clearAnimation();
        floatImage3.clearAnimation();
        floatImage4.clearAnimation();
        floatImage5.clearAnimation();
        floatImage6.clearAnimation();
        floatImage7.clearAnimation();
        floatImage8.clearAnimation();
        floatImage9.clearAnimation();
        centerAvatar.clearAnimation();
        // Ends the three timer threads, the system-message observer and (at its next tick) the ticker.
        groupOneTimer.cancel();
        groupTwoTimer.cancel();
        groupThreeTimer.cancel();
        NIMClient.getService(SystemMessageObserver.class).observeReceiveSystemMsg(systemMessageObserver, false);

        // The member id comes from the Application object, not from preferences.
        xingqubangApp currentapp = (xingqubangApp) activity.getApplication();
        unbindPair(currentapp.getMemberId());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the raw result to PermissionUtil with this activity as callback; the pairing chain
        // continues in onPermissionResult.
        PermissionUtil.onRequestPermissionsResult(this, requestCode,
                permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground the bind button is offered again and the
        // status text hidden, whatever state the previous attempt left.
        bindButton.setVisibility(View.VISIBLE);
        pairStatusText.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on both gaining and losing focus. Each call cancels the previous timer and task of
        // every group and schedules a new one, so each group has one timer thread at a time.
        super.onWindowFocusChanged(hasFocus);
        groupOneTimer.cancel();
        groupOneTimer = new Timer();
        if (groupOneTask != null) {
            groupOneTask.cancel();
            groupOneTask = null;
        }
        groupOneTask = new FadeGroupOneTask();
        // Group one starts at once, group two after 800 ms and group three after 1600 ms, all
        // repeating every 4000 ms, so the three groups stay staggered.
        groupOneTimer.schedule(groupOneTask, 0, 4000);

        groupTwoTimer.cancel();
        groupTwoTimer = new Timer();
        if (groupTwoTask != null) {
            groupTwoTask.cancel();
            groupTwoTask = null;
        }
        groupTwoTask = new FadeGroupTwoTask();
        groupTwoTimer.schedule(groupTwoTask, 800, 4000);

        groupThreeTimer.cancel();
        groupThreeTimer = new Timer();
        if (groupThreeTask != null) {
            groupThreeTask.cancel();
            groupThreeTask = null;
        }
        groupThreeTask = new FadeGroupThreeTask();
        groupThreeTimer.schedule(groupThreeTask, 1600, 4000);

    }

    private void requestPairing() {

        // An empty mobile number stops here with a dialog and no request.
        final String mobile = PrefsUtil.getString(this, IntentKeys.MOBILE_KEY, "");
        final int mobileSex = PrefsUtil.getInt(this, IntentKeys.USER_SEX_KEY, 0);
        if (TextUtils.isEmpty(mobile)) {
            DialogHelper dialogHelper = new DialogHelper(this, dialogListener);
            dialogHelper.showOkDialog("您还没有绑定手机号",
                    getApplicationContext().getResources().getString(R.string.system_prompt),
                    null);
        } else {
            // Shown while the server decides; a failed request hides this text again.
            pairStatusText.setText(getApplicationContext().getResources().getString(R.string.waiting_for_interested));
            StringRequest request = new StringRequest(Request.Method.POST,
                    MainActivity.apiUrl + NetConfig.MEMBER_REQUEST_PAIR_PATH,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String s) {
                            LogUtil2.debug("", "doPairresultstr :" + s);
                            // An empty body is only logged; the status text keeps saying waiting.
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    JSONObject json = new JSONObject(s);
                                    JSONObject result = json.getJSONObject("result");

                                    int errcode = result.getInt("errcode");
                                    // errcode 4 clears the app's product code, sex, mobile
                                    // and token. It then resets the home binding, selects tab
                                    // 1, syncs the member and closes every activity in the stack.
                                    if (errcode == 4) {
                                        //已经被其他板面绑定了
                                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());

                                        app.setProductCode(null);
                                        app.setSex(0);
                                        app.setMobile("");
                                        app.setToken("");
                                        //主界面清理掉已绑定
                                        MainActivity.instance.parentFragment.loadFragments(null);

                                        MainActivity.tabLayout.getTabAt(1).select();

                                        MemberSync.sync(getApplicationContext(), app);
                                        activityStack.finishAll();
                                    } else
                                    {
                                        JSONObject data = json.getJSONObject("data");


                                        // A positive selected_pair_id means a peer was found and
                                        // its accid is in the reply. Zero or less is only logged,
                                        // and nothing in this class sends the request again.
                                        int selectedPairId = data.getInt("selected_pair_id");

                                        if (selectedPairId > 0) {
                                            String addfriendacid = data.getString("accid");
                                            LogUtil2.debug("", "addFriend to accid:" + addfriendacid);
                                            peerAccid = addfriendacid;

                                            // Accepts any pending request from the peer before
                                            // sending the direct add, so either side's request
                                            // ends up accepted.
                                            NIMClient.getService(FriendService.class).ackAddFriendRequest(peerAccid, true);

                                            if (!TextUtils.isEmpty(peerAccid)) {
                                                String msg = "你好炮友";

                                                final VerifyType verifyType = VerifyType.DIRECT_ADD;
                                                // DIRECT_ADD adds the peer without their approval;
                                                // on success the call screen opens for the peer with
                                                // the arguments 1 and 1.
                                                NIMClient.getService(FriendService.class).addFriend(new AddFriendData(peerAccid, verifyType, msg)).setCallback(
                                                        new RequestCallback<Void>() {

                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                DialogMaker.dismissProgressDialog();

                                                                if (VerifyType.DIRECT_ADD == verifyType) {
                                                                    AVChatActivity.start(HeControlWaitingActivity.this, peerAccid,
                                                                            1, 1
                                                                    );
                                                                } else {
                                                                    Toast.makeText(HeControlWaitingActivity.this, "添加好友请求发送失敗", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailed(int code) {

                                                                DialogMaker.dismissProgressDialog();
                                                                // 408 is shown with the network-unavailable text;
                                                                // any other code is shown as a raw number.
                                                                if (code == 408) {
                                                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.network_is_not_available), getApplicationContext());
                                                                } else {
                                                                    ToastUtil.show("on failed:" + code, getApplicationContext());
                                                                }
                                                            }

                                                            @Override
                                                            public void onException(Throwable exception) {
                                                                DialogMaker.dismissProgressDialog();
                                                            }
                                                        });
                                            }
                                        } else {
                                            LogUtil2.debug("", "selected_pair_id:" + selectedPairId);
                                        }
                                        LogUtil2.debug("", "selected_pair_id:" + selectedPairId);

                                    }

                                } catch (Exception ex) {
                                    // Covers JSON errors in any branch, including a missing data
                                    // object; the UI is left as it was.
                                    LogUtil2.error("", "doPairresultstr Exception err :" + ex.getMessage());
                                }
                            } else {
                                LogUtil2.error("", "doPairresultstr :resultstr is null");
                            }

                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    String errorstr = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                    if (errorstr != null && errorstr.length() > 0) {
                        if (errorstr.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), getApplicationContext());
                        } else {
                            ToastUtil.show(errorstr, getApplicationContext());
                        }
                    }

                    // Restores the bind button so the user can try again after a transport or
                    // server error.
                    bindButton.setVisibility(View.VISIBLE);
                    pairStatusText.setVisibility(View.GONE);

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    return RequestHeaders.buildHeaders(getApplicationContext());
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    // Built by string concatenation: the member id and mobile are quoted, the sex
                    // is a bare number. Example: id 42, mobile 555, sex 1 give
                    // {"request_memberid":"42","request_mobile":"555","request_sex":1}. The text
                    // is then passed through ParamEncoder and sent as the single form field
                    // params.
                    String paramsJson = "{"
                            + "\"request_memberid\":\"" + memberId
                            + "\",\"request_mobile\":\"" + mobile + "\",\"request_sex\":" + mobileSex
                            + "}";
                    LogUtil2.debug("", "dopair params:" + paramsJson);
                    params.put("params", ParamEncoder.encode(paramsJson));
                    return params;
                }
            };
            requestQueue.add(request);

        }
    }

    /**
     * Both callbacks are empty, so the missing-mobile dialog leads to no further action from this
     * class.
     */
    DialogClickListener dialogListener = new DialogClickListener() {

        @Override
        public void onDialogClickOK(View v) {

        }

        @Override
        public void onDialogClickCancel(View v) {

        }
    };

    /**
     * Runs on its timer's thread and posts to the UI thread, since views and animations may only
     * be touched there. Drives images 1–3 with start delays of 0, 1000 and 2000 ms.
     */
    class FadeGroupOneTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pulseAvatarAt0Alt2(floatImage1);
                    pulseAvatarAt1000(floatImage2);
                    pulseAvatarAt2000Alt(floatImage3);
                }
            });
        }

    }

    /**
     * Drives images 4–6 with start delays of 0, 1200 and 2000 ms, offset 800 ms behind group one
     * by its schedule.
     */
    class FadeGroupTwoTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pulseAvatarAt0Alt(floatImage4);
                    pulseAvatarAt1200(floatImage5);
                    pulseAvatarAt2000(floatImage6);
                }
            });
        }

    }

    /**
     * Drives images 7–9 with start delays of 0, 900 and 1700 ms, offset 1600 ms behind group one
     * by its schedule.
     */
    class FadeGroupThreeTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pulseAvatarAt0(floatImage7);
                    pulseAvatarAt900(floatImage8);
                    pulseAvatarAt1700(floatImage9);
                }
            });
        }

    }

    /**
     * Sleeps 0–4 s between ticks and ends after the tick that finds the screen destroyed. An
     * interrupt is caught and the loop continues, so interrupting the thread does not end it.
     */
    public class TickerRunnable implements Runnable {
        @Override
        public void run() {
            // Checked once per pass, so the thread can still send one tick after the screen is
            // destroyed.
            while (!isDestroyed()) {
                try {
                    // wait 0-4 seconds before refreshing the displayed number
                    int ranInterval = new Random().nextInt(5);
                    Thread.sleep(ranInterval * 1000);
                    Message msg1 = new Message();
                    // The handler does not read what; any message redraws the number.
                    msg1.what = 1;
                    tickHandler.sendMessage(msg1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
