/*
 * Binds to BackService and drives the login and heartbeat exchange over its socket from the app
 * side. On binding it stores the binder in the app, clears the islogin and iscontrol preferences
 * and sends a login. A broadcast receiver, active only between register() and unregister(), reacts
 * to the service's replies: it retries login, starts a 15-second heartbeat chain on a Handler,
 * sends device frames, relays peer control packets to Bluetooth and records the peer's device
 * class. The sender field, the app object and the preferences are the state shared by the
 * connection callbacks, the receiver and the heartbeat task.
 */
package com.zallatec.xqb.heartbeat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.zallatec.xqb.blelib.BleCommandSender;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.util.CommandSender;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.List;

public class HeartbeatManager {

    private Context context;
    private Intent serviceIntent;
    /**
     * Null until onServiceConnected runs and again after a disconnect. It is passed to
     * CommandSender on every send.
     */
    private IBackService sender;

    private xingqubangApp app;

    /**
     * Must run on a thread with a Looper, normally the main thread, because the handler field is
     * built with the no-argument Handler constructor during construction.
     */
    public HeartbeatManager(Context context, xingqubangApp app) {
        this.context = context;
        this.app = app;
        serviceIntent = new Intent(this.context, BackService.class);
        // The serviceConnection field initializer has already run before this body, so it is not
        // null here. BIND_AUTO_CREATE creates BackService, whose onCreate starts the socket
        // connection.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * 连接服务
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns the Stub itself when the service is in this process, and a proxy
            // otherwise.
            sender = IBackService.Stub.asInterface(service);
            app.setHeartbeat(sender);
            // Both flags start false for each new connection. islogin turns true only on a login
            // reply of 01, and iscontrol must be true before peer control packets reach Bluetooth.
            PrefsUtil.putBoolean(context, "iscontrol", false);
            PrefsUtil.putBoolean(context, "islogin", false);
            // This login usually comes before the socket connects and fails. The 00 broadcast that
            // BackService sends after connecting calls checkLogin again, but only if register()
            // has been called by then.
            checkLogin();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies. The binding stays, and onServiceConnected
            // runs again if the service comes back.
            sender = null;
            app.setHeartbeat(sender);
        }
    };

    /**
     * 配置相关的Action
     */
    private void registerActions() {
        //注册Action
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zallatec.xqb.heart_beat_ACTION");
        filter.addAction("com.zallatec.xqb.login_heart_ACTION");
        filter.addAction("com.zallatec.xqb.reciver_control_beat_ACTION");
        filter.addAction("com.zallatec.xqb.control_beat_ACTION");
        filter.addAction("com.zallatec.xqb.device_heart_ACTION");
        filter.addAction("com.zallatec.xqb.reciver_device_beat_ACTION");
        // RECEIVER_NOT_EXPORTED exists only from API 33 on; it keeps broadcasts from other apps
        // out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 a receiver is exported: only a sender holding this app's signature
            // permission (BackService, this app) may reach it.
            context.registerReceiver(receiver, filter, "com.zallatec.xqb.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


    /**
     * 接收服务器消息
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiveContext, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.zallatec.xqb.login_heart_ACTION")) {
                String message = intent.getStringExtra("message");
                if (message.equals("01")) {
                    // A delay of 0 queues the task on this handler. A chain that is already
                    // running is not doubled, because the task skips sending when less than 15 s
                    // have passed since the last heartbeat.
                    handler.postDelayed(heartbeatTask, 0);
                    // Only for sex 2. The peer id is "0" unless fromwitch is "2"; in that case it
                    // is he_member_id, or an empty string if that is unset.
                    if (app.getSex() == 2) {
                        String peerMemberId = "0";
                        String fromWitch = PrefsUtil.getString(context, "fromwitch", "");
                        if (fromWitch.equals("2")) {
                            peerMemberId = PrefsUtil.getString(context, "he_member_id", "");
                        }

                        //多次发送
                        boolean sent = CommandSender.sendDevice(app, sender, context, peerMemberId);
                        if (sent) {
                            LogUtil2.log("MainActivity", "send sendDevice 发送终端成功");
                        } else {
                            LogUtil2.log("MainActivity", "send sendDevice发送终端失败");
                        }

                        // Two more identical sends follow. Their results are not checked, so only
                        // the first attempt is logged.
                        CommandSender.sendDevice(app, sender, context, peerMemberId);
                        CommandSender.sendDevice(app, sender, context, peerMemberId);
                    }
                    PrefsUtil.putBoolean(context, "islogin", true);
                    LogUtil2.log("MainActivity", "send sendHeart Login:登录成功01");
                } else {
                    PrefsUtil.putBoolean(context, "islogin", false);
                    // Each 00 reply triggers another login at once, with no delay or attempt limit
                    // in this class.
                    checkLogin();
                    LogUtil2.log("MainActivity", "send sendHeart Login:登录失败00");
                }
            } else if (action.equals("com.zallatec.xqb.heart_beat_ACTION")) {
                String message = intent.getStringExtra("message");
                if (message.equals("01")) {
                    LogUtil2.log("MainActivity", "send sendHeart Heart:正常心跳01");
                } else {
                    // A failed heartbeat reply sends a new login. The heartbeat chain keeps its
                    // own schedule, since its send succeeded.
                    LogUtil2.log("MainActivity", "send sendHeart Heart:心跳失败00");

                    //补救登陆
                    checkLogin();
                }
            } else if (action.equals("com.zallatec.xqb.control_beat_ACTION")) {
                // Control and device status replies are only logged: 01 is success, while 00, 03
                // and 04 are the failure reasons logged below. Other codes are ignored.
                String message = intent.getStringExtra("message");
                if (message.equals("01")) {
                    LogUtil2.log("MainActivity", "send sendHeart Heart:控制成功01");
                } else if (message.equals("00")) {
                    LogUtil2.log("MainActivity", "send sendHeart Heart:不明原因失败00");

                } else if (message.equals("03")) {
                    LogUtil2.log("MainActivity", "send sendHeart Heart:受控方不在线03");

                } else if (message.equals("04")) {
                    LogUtil2.log("MainActivity", "send sendHeart Heart:双方不是关系验证失败04");

                }
            } else if (action.equals("com.zallatec.xqb.device_heart_ACTION")) {
                String message = intent.getStringExtra("message");
                if (message.equals("01")) {
                    LogUtil2.log("MainActivity", "send sendDevice Device:控制成功01");
                } else if (message.equals("00")) {
                    LogUtil2.log("MainActivity", "send sendDevice Device:不明原因失败00");

                } else if (message.equals("03")) {
                    LogUtil2.log("MainActivity", "send sendDevice Device:受控方不在线03");

                } else if (message.equals("04")) {
                    LogUtil2.log("MainActivity", "send sendDevice Device:双方不是关系验证失败04");

                }
            } else if (action.equals("com.zallatec.xqb.reciver_control_beat_ACTION")) {
                // Relaying happens only while a Bluetooth service exists and the user's sex is 2;
                // otherwise the packet is dropped.
                if (app.getBluetoothService() != null && app.getSex() == 2) {
                    // 接收到对方发送的控制数据包

                    String message = intent.getStringExtra("message");
                    // Spaces are removed so that splitFrames works on continuous hex text.
                    message = message.replace(" ", "");
                    List<String> msgs = HexUtils.splitFrames(message);
                    if (msgs != null && msgs.size() > 0) {
                        for (int i = 0; i < msgs.size(); i++) {
                            byte[] frame = HexUtils.hexToBytes(msgs.get(i));
                            if (frame != null && frame.length >= 14) {
                                // A frame of at least 14 bytes yields frame.length - 14 payload
                                // bytes starting at index 12, dropping the first 12 and the last 2
                                // bytes. For example, a 20-byte frame gives 6 bytes,
                                // frame[12..17], and a 14-byte frame gives an empty payload.
                                byte[] payload = new byte[(frame.length - 14)];
                                for (int j = 0; j < payload.length; j++) {
                                    payload[j] = frame[j + 12];
                                }
                                // Rebuilt for the Bluetooth device as [7e][payload][checksum][7e],
                                // which is the payload length plus 3. Unlike socket frames, it has
                                // no command byte and no fe end byte. The 6-byte example becomes 9
                                // bytes.
                                byte[] control = new byte[(payload.length + 3)];
                                control[0] = NetConfig.FRAME_HEAD;
                                for (int j = 0; j < payload.length; j++) {
                                    control[j + 1] = payload[j];
                                }
                                control[control.length - 2] = HexUtils.xorChecksum(payload);
                                control[control.length - 1] = NetConfig.FRAME_TAIL;

                                LogUtil2.log("MainActivity", "reciver revicerControl control:" + HexUtils.toHex(control));
                                if (app.getBluetoothService() != null && app.getSex() == 2) {
                                    // iscontrol is reset to false on every service connection, so
                                    // packets are forwarded only after it has been set true again.
                                    if (PrefsUtil.getBoolean(context, "iscontrol", false)) {
                                        BleCommandSender.sendChunked(control, app.getBluetoothService());
                                    }
                                }
                            }
                        }

                    }

                }
            } else if (action.equals("com.zallatec.xqb.reciver_device_beat_ACTION")) {
                // Device status from the peer is applied only when the user's sex is 1.
                if (app.getSex() == 1) {

                    // 接收到对方发来的设备状态
                    String message = intent.getStringExtra("message");
                    LogUtil2.log("MainActivity", "reciver reciverDevice device:" + message);
                    message = message.replace(" ", "");
                    List<String> msgs = HexUtils.splitFrames(message);
                    if (msgs != null && msgs.size() > 0) {
                        for (int i = 0; i < msgs.size(); i++) {
                            byte[] frame = HexUtils.hexToBytes(msgs.get(i));
                            if (frame != null && frame.length >= 14) {
                                // Byte 12 of each frame is taken as the device class. With several
                                // frames in one broadcast, the last one wins.
                                byte deviceClass = frame[12];
                                LogUtil2.log("MainActivity", "reciver reciverDevice device:" + deviceClass);

                                if (app.getSex() == 1) {
                                    app.setSubDeviceType(deviceClass);
                                }
                            }
                        }
                    }

                }
            }
        }
    };

    /**
     * Bound to the constructing thread's Looper, so heartbeatTask runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Starts 15 s in the past so that the first check passes at any uptime. For example, at uptime
     * 5000 ms, 5000 - (-15000) = 20000, which is at least 15000.
     */
    private long lastHeartTime = -15 * 1000L;
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // 与 postDelayed 同一时钟（开机时间）：墙上时间被调回时心跳不会就此停止
            long time = SystemClock.uptimeMillis();
            // A run less than 15 s after the last success does nothing and does not reschedule.
            // This drops duplicate posts while the earlier chain continues.
            if (time - lastHeartTime >= 15 * 1000) {
                boolean result = CommandSender.sendHeart(app, sender, context);
                if (result) {
                    // The timestamp is taken after the send and on the same clock as postDelayed,
                    // so the run 15 s later always finds at least 15000 ms elapsed.
                    lastHeartTime = SystemClock.uptimeMillis();
                    LogUtil2.log("MainActivity", "send sendHeart Heart:发送心跳成功的时间：" + lastHeartTime);
                    handler.postDelayed(heartbeatTask, 15 * 1000);
                } else {
                    // A failed send ends the chain. It restarts only when a later login reply of
                    // 01 posts the task again.
                    LogUtil2.log("MainActivity", "send sendHeart Heart:发送心跳失败");
                }
            }
        }
    };

    /**
     * 解除注册
     */
    public void unregister() {
        // Throws IllegalArgumentException if register() was not called first, or if unregister()
        // has already run.
        context.unregisterReceiver(receiver);
    }

    /**
     * 注册
     */
    public void register() {
        registerActions();
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Acts only while the binder is held. Heartbeat posts already queued on the handler are
        // not removed here.
        if (sender != null) {
            context.unbindService(serviceConnection);
            app.setHeartbeat((IBackService) null);
            sender = null;
        }

    }

    /**
     * 发送登录
     */
    public void checkLogin() {
        if (sender != null) {
            // A false result is only logged. A retry comes from a later 00 login broadcast or a
            // failed heartbeat reply.
            boolean result = CommandSender.sendLogin(app, sender, context);
            if (result) {
                LogUtil2.log("MainActivity", "send sendHeart login:ok");
            } else {
                LogUtil2.log("MainActivity", "send sendHeart login:error");
            }
        } else {
            // sender is null before binding completes and after a disconnect.
            LogUtil2.log("MainActivity", "send sendHeart:socket error");
        }
    }
}
