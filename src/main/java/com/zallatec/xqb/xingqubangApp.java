/*
 * Holds the logged-in member's session for the whole process and starts the speech, image-loading
 * and NetEase IM SDKs. onCreate first reloads the persisted fields, then initialises the SDKs, and
 * initNim logs into IM automatically when an account and token were saved earlier. Setters of
 * persisted fields update memory and storage together, so the two stay in step. The Bluetooth
 * service, heartbeat, charging flag and previous sub-device type reset whenever a new process
 * starts.
 */
package com.zallatec.xqb;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.cloud.SpeechUtility;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zallatec.xqb.activity.AcceptCallChatActivity;
import com.zallatec.xqb.blelib.BluetoothLeService;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.heartbeat.IBackService;
import com.zallatec.xqb.nim.NimAccountHelper;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;

/**
 * 应用入口：保存当前会员的会话信息，并初始化语音、图片加载等 SDK。
 * Member id, sex, product code, mobile, login token and the current sub-device type are kept in
 * the default SharedPreferences under the IntentKeys keys and reloaded in onCreate; the other
 * values live only as long as the process.
 */
public class xingqubangApp extends Application {

    private static final String TAG = "xingqubangApp";

    /** iFlytek (讯飞) app id: a placeholder, replace with the id registered for the app. */
    private static final String IFLYTEK_APP_ID = "00000000";

    // 会员 id（USER_ID_KEY）
    private long memberId;
    // 性别 / 角色：0 未设置，1 男，2 女（USER_SEX_KEY）
    private int sex;
    // 绑定的产品（设备）码（EQ_CODE_KEY），未绑定为 null
    private String productCode;
    // 手机号（MOBILE_KEY）
    private String mobile = "";
    // 登录 token（TOKEN_KEY）
    private String token = "";
    // 当前子设备类型（SUB_DEVICE_KEY）：0/1 无，2/3/4 各类型
    private volatile int subDeviceType;
    // 上一次的子设备类型，进程启动时为 -1
    private volatile int lastSubDeviceType = -1;
    // 是否正在充电
    private volatile boolean charging;
    // 已绑定的蓝牙服务
    private BluetoothLeService bluetoothService;
    // 长连接服务
    private IBackService heartbeat;
    // 请求头 ETags 的值
    private final String eTags = "";

    // 恢复计数
    public int sessionState;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session is loaded before any SDK starts, so getters return the stored values from
        // then on.
        loadSession();

        // 讯飞语音：创建识别器 / 合成器之前必须先 createUtility
        SpeechUtility.createUtility(this, "appid=" + IFLYTEK_APP_ID);

        // Universal Image Loader
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        initNim();
    }

    /**
     * 网易云信初始化：有保存的 accid / token 时自动登录；注册来电监听，来电时打开接听页面。
     */
    private void initNim() {
        // Both values default to empty.
        String nimAccount = PrefsUtil.getString(this, IntentKeys.NIM_ID_KEY, "");
        String nimToken = PrefsUtil.getString(this, IntentKeys.NIM_TOKEN_KEY, "");
        LoginInfo loginInfo = null;
        // LoginInfo is built only when both values are non-empty; otherwise null is passed and the
        // SDK starts without auto-login.
        if (!TextUtils.isEmpty(nimAccount) && !TextUtils.isEmpty(nimToken)) {
            loginInfo = new LoginInfo(nimAccount, nimToken);
        }
        SDKOptions options = new SDKOptions();
        options.statusBarNotificationConfig = NimAccountHelper.getDefaultNotificationConfig();
        NIMClient.init(this, loginInfo, options);

        // The true argument registers the observer, and no code here unregisters it, so it lasts
        // as long as the process.
        AVChatManager.getInstance().observeIncomingCall(new Observer<AVChatData>() {
            @Override
            public void onEvent(AVChatData data) {
                LogUtil2.info(TAG, "incoming call from " + data.getAccount());
                // The AVChatData is not put into the intent; only the caller's account is logged.
                Intent intent = new Intent(xingqubangApp.this, AcceptCallChatActivity.class);
                // NEW_TASK is required because startActivity is called from the Application
                // context, not from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, true);
    }

    private void loadSession() {
        // Defaults when nothing is stored: member 0, sex 0, product code null, mobile and token
        // empty, sub-device 0.
        memberId = PrefsUtil.getLong(this, IntentKeys.USER_ID_KEY, 0L);
        sex = PrefsUtil.getInt(this, IntentKeys.USER_SEX_KEY, 0);
        productCode = PrefsUtil.getString(this, IntentKeys.EQ_CODE_KEY, null);
        mobile = PrefsUtil.getString(this, IntentKeys.MOBILE_KEY, "");
        token = PrefsUtil.getString(this, IntentKeys.TOKEN_KEY, "");
        subDeviceType = PrefsUtil.getInt(this, IntentKeys.SUB_DEVICE_KEY, 0);
        LogUtil2.debug(TAG, "session loaded, member " + memberId + ", sex " + sex);
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
        // Memory is updated first and the write is queued with apply, so a read straight after
        // sees the new id.
        PrefsUtil.putLong(this, IntentKeys.USER_ID_KEY, memberId);
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
        PrefsUtil.putInt(this, IntentKeys.USER_SEX_KEY, sex);
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
        // A null code removes EQ_CODE_KEY, so after a restart getProductCode returns the null
        // default again.
        PrefsUtil.putString(this, IntentKeys.EQ_CODE_KEY, productCode);
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
        // A null mobile removes the key, so after a restart it reads back as an empty string, not
        // null.
        PrefsUtil.putString(this, IntentKeys.MOBILE_KEY, mobile);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        // As with mobile, a null token is removed from storage and returns as an empty string
        // after a restart.
        PrefsUtil.putString(this, IntentKeys.TOKEN_KEY, token);
    }

    public BluetoothLeService getBluetoothService() {
        return bluetoothService;
    }

    public void setBluetoothService(BluetoothLeService bluetoothService) {
        // Kept only in memory, so a new process starts with null.
        this.bluetoothService = bluetoothService;
    }

    public int getSubDeviceType() {
        return subDeviceType;
    }

    public void setSubDeviceType(int subDeviceType) {
        this.subDeviceType = subDeviceType;
        // Persisted, unlike lastSubDeviceType, which returns to -1 on every process start.
        PrefsUtil.putInt(this, IntentKeys.SUB_DEVICE_KEY, subDeviceType);
    }

    public int getLastSubDeviceType() {
        return lastSubDeviceType;
    }

    public void setLastSubDeviceType(int lastSubDeviceType) {
        // Not written to storage and not validated.
        this.lastSubDeviceType = lastSubDeviceType;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        // Memory only, so it starts false in each process.
        this.charging = charging;
    }

    public IBackService getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(IBackService heartbeat) {
        // Memory only, so it starts null in each process.
        this.heartbeat = heartbeat;
    }

    // 请求头 ETags，从不为 null
    public String getETags() {
        // The field is final, so every call returns the same value.
        return eTags;
    }
}
