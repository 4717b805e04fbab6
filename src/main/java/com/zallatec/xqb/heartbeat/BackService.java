/*
 * Keeps one TCP connection to NetConfig.HOST and PORT for the app, opened on a background thread
 * when the service is created. Bound callers pass a hex payload and a type word through
 * IBackService. sendMessage wraps that payload in a frame of head byte, command byte, payload, XOR
 * checksum, tail byte and end byte, then writes it on a fresh thread. A reader thread parses each
 * chunk received from the socket as one frame and turns its command and status into broadcasts,
 * which HeartbeatManager consumes. The sender and the reader share the socket only through weak
 * references set in connect().
 */
package com.zallatec.xqb.heartbeat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.util.LogUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;

public class BackService extends Service {

    private static final String host = NetConfig.HOST;

    public static final int port = NetConfig.PORT;

    // 网络操作相关的子线程
    private ReaderThread socketThread;

    //使用弱引用持有Socket对象
    private WeakReference<Socket> socketRef;

    /**
     * The one binder given to every client. All four frame types go through sendHeartbeat despite
     * its name, and its return value is the result of sendMessage.
     */
    private IBackService.Stub binder = new IBackService.Stub() {
        @Override
        public boolean sendHeartbeat(String data, String type) {
            return sendMessage(data, type);
        }
    };


    /**
     * 建立连接
     */
    private void connect() throws IOException {
        // Blocking connect. A DNS or connection failure throws here, so socketRef stays null and
        // every later sendMessage returns false; this class never calls connect again.
        Socket socket = new Socket(host, port);
        // Only weak references to the socket are kept. While ReaderThread.run is in its loop, its
        // local variable keeps the socket reachable.
        socketRef = new WeakReference<Socket>(socket);
        // Reading starts as soon as the socket exists, so server replies to the first login are
        // caught.
        socketThread = new ReaderThread(socket);
        socketThread.start();
    }


    /**
     * 利用Socket输出流发送字符串信息
     * 判断Socket是否已经连接,如果已经连接,就通过输出流发送信息
     * 判断是否发送成功,并且返回相关信息
     */
    public boolean sendMessage(final String data, String type) {
        // Stays false when no socket has been set yet or its weak reference has been cleared.
        boolean result = false;
        if (socketRef != null && socketRef.get() != null) {
            final Socket socket = socketRef.get();
            try {
                // A closed socket, or one whose output is shut down, yields false without sending
                // anything.
                if (!socket.isClosed() && !socket.isOutputShutdown()) {
                    // Taken once before the branches, so the writer thread of whichever branch
                    // runs uses this stream.
                    final OutputStream out = socket.getOutputStream();
                    // type must not be null: a null type throws NullPointerException, which the
                    // IOException catch below does not handle.
                    if (type.equals("login")) {
                        //发送登录
                        byte[] buf = HexUtils.hexToBytes(data);
                        // Every type uses the layout [7e][command][payload...][checksum][7e][fe],
                        // so the frame is 5 bytes longer than the payload. The payload must hold
                        // at least one byte, because buf[0] seeds the checksum.
                        byte[] buffer = new byte[buf.length + 5];
                        buffer[0] = NetConfig.FRAME_HEAD;
                        buffer[1] = NetConfig.LOGIN_CMD;
                        for (int i = 0; i < buf.length; i++) {
                            buffer[i + 2] = buf[i];
                        }

                        // The checksum is the XOR of the command byte and every payload byte. Its
                        // slot is fixed at 13 here, so the login payload must be exactly 11 bytes,
                        // giving a 16-byte frame with the checksum at 13, the tail at 14 and the
                        // end byte at 15.
                        buffer[13] = HexUtils.xor(buffer[1], buf[0]);
                        for (int i = 1; i < buf.length; i++) {
                            buffer[13] = HexUtils.xor(buffer[13], buf[i]);
                        }
                        buffer[14] = NetConfig.FRAME_TAIL;
                        buffer[15] = NetConfig.FRAME_END;
                        LogUtil2.log("MainActivity", "send sendHeart Login:" + HexUtils.toHex(buffer));

                        // The write runs on its own thread because Android forbids network I/O on
                        // the main thread. Since each frame gets a separate thread, two quick
                        // sends are not guaranteed to reach the socket in call order.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    out.write(buffer);
                                    out.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        LogUtil2.log("MainActivity", "登录操作");
                    } else if (type.equals("heart")) {
                        //发送心跳
                        byte[] buf = HexUtils.hexToBytes(data);
                        byte[] buffer = new byte[buf.length + 5];
                        buffer[0] = NetConfig.FRAME_HEAD;
                        buffer[1] = NetConfig.HEART_CMD;
                        for (int i = 0; i < buf.length; i++) {
                            buffer[i + 2] = buf[i];
                        }

                        // The heartbeat payload must be exactly 5 bytes: a 10-byte frame with the
                        // checksum at 7, the tail at 8 and the end byte at 9. For example, command
                        // e0 with payload 01 02 03 04 05 gives e0^01^02^03^04^05 = e1.
                        buffer[7] = HexUtils.xor(buffer[1], buf[0]);
                        for (int i = 1; i < buf.length; i++) {
                            buffer[7] = HexUtils.xor(buffer[7], buf[i]);
                        }
                        buffer[8] = NetConfig.FRAME_TAIL;
                        buffer[9] = NetConfig.FRAME_END;
                        LogUtil2.log("MainActivity", "send sendHeart Heart:" + HexUtils.toHex(buffer));

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    out.write(buffer);
                                    out.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();


                    } else if (type.equals("device")) {
                        //发送设备数据
                        byte[] buf = HexUtils.hexToBytes(data);
                        byte[] buffer = new byte[buf.length + 5];
                        buffer[0] = NetConfig.FRAME_HEAD;
                        buffer[1] = NetConfig.DEVICE_CMD;

                        for (int i = 0; i < buf.length; i++) {
                            buffer[i + 2] = buf[i];
                        }

                        // Device and control frames place the checksum, tail and end byte relative
                        // to the payload length, so any non-empty payload fits. For example, a
                        // 3-byte payload gives an 8-byte frame with the checksum at 5, the tail at
                        // 6 and the end byte at 7.
                        buffer[buffer.length - 3] = HexUtils.xor(buffer[1], buf[0]);
                        for (int i = 1; i < buf.length; i++) {
                            buffer[buffer.length - 3] = HexUtils.xor(buffer[buffer.length - 3], buf[i]);
                        }
                        buffer[buffer.length - 2] = NetConfig.FRAME_TAIL;
                        buffer[buffer.length - 1] = NetConfig.FRAME_END;
                        LogUtil2.log("MainActivity", "send sendDevice Device:" + HexUtils.toHex(buffer));

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    out.write(buffer);
                                    out.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else if (type.equals("control")) {
                        //发送控制数据
                        byte[] buf = HexUtils.hexToBytes(data);
                        byte[] buffer = new byte[buf.length + 5];
                        buffer[0] = NetConfig.FRAME_HEAD;
                        buffer[1] = NetConfig.CONTROL_CMD;

                        for (int i = 0; i < buf.length; i++) {
                            buffer[i + 2] = buf[i];
                        }

                        // buf.length + 2 equals buffer.length - 3, the same slot the device branch
                        // uses.
                        buffer[buf.length + 2] = HexUtils.xor(buffer[1], buf[0]);
                        for (int i = 1; i < buf.length; i++) {
                            buffer[buf.length + 2] = HexUtils.xor(buffer[buf.length + 2], buf[i]);
                        }

                        buffer[buf.length + 3] = NetConfig.FRAME_TAIL;
                        buffer[buf.length + 4] = NetConfig.FRAME_END;
                        LogUtil2.log("MainActivity", "control sendControl Control:" + HexUtils.toHex(buffer));

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    out.write(buffer);
                                    out.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    // true means the frame was handed to a writer thread, not that it was written:
                    // a write failure is only printed. A type matching none of the four branches
                    // sends nothing yet still returns true.
                    result = true;
                } else {
                    result = false;
                }
            } catch (IOException e) {
                // A failure from getOutputStream lands here and gives false.
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * 线程: 接收服务器消息
     */
    public class ReaderThread extends Thread {
        /**
         * A weak reference of its own, separate from the service's socketRef, taken from the
         * socket that connect() passes in.
         */
        private WeakReference<Socket> socketRef;

        private boolean running = true;

        public ReaderThread(Socket socket) {
            socketRef = new WeakReference<Socket>(socket);
        }

        @Override
        public void run() {
            super.run();
            // Held in a local for the whole loop, which keeps the socket strongly reachable while
            // reading. If this is null, the thread ends at once.
            Socket socket = socketRef.get();
            if (socket != null) {
                try {
                    InputStream inputStream = socket.getInputStream();
                    // Each read returns at most 4096 bytes and is parsed alone as one frame. A
                    // frame split across reads is not rejoined. For e2 and e4, the whole chunk is
                    // passed on, and HeartbeatManager splits it with HexUtils.splitFrames.
                    byte[] buf = new byte[4096];
                    int len = 0;
                    while (!socket.isClosed() && !socket.isInputShutdown() && running) {
                        // -1 means the server closed the stream. The thread then ends, and nothing
                        // here reconnects or broadcasts the loss.
                        if ((len = inputStream.read(buf)) == -1) {
                            return;
                        }
                        if (len > 0) {
                            // Copies only the len bytes just read, so leftover bytes from an
                            // earlier, longer read in buf are not parsed.
                            byte[] realBuffer = new byte[len];
                            for (int i = 0; i < realBuffer.length; i++) {
                                realBuffer[i] = buf[i];
                            }

                            String receiveMsg = HexUtils.toHex(realBuffer);
                            LogUtil2.log("MainActivity", "send sendHeart收到数据:" + receiveMsg);
                            // The tokens are compared against lowercase two-digit hex below. This
                            // relies on HexUtils.toHex giving lowercase bytes separated by single
                            // spaces.
                            final String msg[] = receiveMsg.split(" ");
                            // 帧以 7e 开头和结尾, 第二字节为命令, 第三字节为状态
                            if (msg[0].equals("7e") && msg[msg.length - 1].equals("7e")) {
                                // Reply codes match the NetConfig commands: dd login, e0 heart, e1
                                // control, e3 device. Both status branches below broadcast the
                                // same action with the raw status, and the receiver treats "01" as
                                // success. A received frame must end in 7e, not in the fe byte
                                // that ends outgoing frames.
                                if (msg[1].equals("dd")) {
                                    LogUtil2.log("MainActivity", "send sendHeart LoginStatus:" + msg[2]);
                                    if (msg[2].equals("01")) {
                                        //登录成功
                                        Intent intent = new Intent("com.zallatec.xqb.login_heart_ACTION");
                                        intent.putExtra("message", msg[2]);
                                        sendBroadcast(intent);
                                    } else {
                                        //登录失败
                                        Intent intent = new Intent("com.zallatec.xqb.login_heart_ACTION");
                                        intent.putExtra("message", msg[2]);
                                        sendBroadcast(intent);
                                    }
                                } else if (msg[1].equals("e0")) {
                                    LogUtil2.log("MainActivity", "send sendHeart HeartStatus:" + msg[2]);
                                    if (msg[2].equals("01")) {
                                        //心跳返回
                                        Intent intent = new Intent("com.zallatec.xqb.heart_beat_ACTION");
                                        intent.putExtra("message", msg[2]);
                                        sendBroadcast(intent);
                                    } else {
                                        //心跳失败
                                        Intent intent = new Intent("com.zallatec.xqb.heart_beat_ACTION");
                                        intent.putExtra("message", msg[2]);
                                        sendBroadcast(intent);
                                    }
                                } else if (msg[1].equals("e1")) {
                                    LogUtil2.log("MainActivity", "send sendHeart ControlStatus:" + msg[2]);
                                    if (msg[2].equals("01")) {
                                        //控制返回
                                        Intent intent = new Intent("com.zallatec.xqb.control_beat_ACTION");
                                        intent.putExtra("message", msg[2]);
                                        sendBroadcast(intent);
                                    } else {
                                        Intent intent = new Intent("com.zallatec.xqb.control_beat_ACTION");
                                        intent.putExtra("message", msg[2]);
                                        sendBroadcast(intent);
                                    }
                                } else if (msg[1].equals("e2")) {

                                    // e2 carries a control packet pushed from the peer. The whole
                                    // received hex text, spaces included, is forwarded instead of
                                    // the status byte.
                                    Intent intent = new Intent("com.zallatec.xqb.reciver_control_beat_ACTION");
                                    intent.putExtra("message", receiveMsg);
                                    sendBroadcast(intent);

                                } else if (msg[1].equals("e3")) {
                                    if (msg[2].equals("01")) {
                                        //设备返回
                                        Intent intent = new Intent("com.zallatec.xqb.device_heart_ACTION");
                                        intent.putExtra("message", msg[2]);
                                        sendBroadcast(intent);
                                    } else {
                                        Intent intent = new Intent("com.zallatec.xqb.device_heart_ACTION");
                                        intent.putExtra("message", msg[2]);
                                        sendBroadcast(intent);
                                    }
                                } else if (msg[1].equals("e4")) {
                                    // e4 likewise forwards the whole text, here the peer's device
                                    // status. Any other command byte is dropped without notice.
                                    Intent intent = new Intent("com.zallatec.xqb.reciver_device_beat_ACTION");
                                    intent.putExtra("message", receiveMsg);
                                    sendBroadcast(intent);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read error ends the thread; only the stack trace is printed.
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, so all bound callers share one socket.
        return binder;
    }

    @Override
    public void onCreate() {
        // onCreate runs on the main thread, where a socket may not be opened, so the connection is
        // made on ConnectThread. A bind can therefore complete before the socket exists, and sends
        // made that early return false.
        super.onCreate();
        //连接服务器;
        new ConnectThread().start();
    }


    /**
     * 连接后台服务器线程
     */
    class ConnectThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                // If this throws, the catches below only print and no login broadcast is sent.
                connect();
                // 绑定时发出的登录可能早于连接建立而丢失：连接建立后以未登录状态通知, 重新登录
                sendBroadcast(new Intent("com.zallatec.xqb.login_heart_ACTION").putExtra("message", "00"));
            } catch (UnknownHostException e) {
                // UnknownHostException is an IOException. This catch only separates the DNS
                // failure, and both paths just print.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
