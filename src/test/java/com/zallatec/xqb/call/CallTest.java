/*
 * Runs the whole app under Robolectric through Host and checks calls and remote control end to
 * end, with the backend, the IM SDK, the speech recognizer, the BLE device and the long-connection
 * server replaced by the standin classes. Each test signs one phone in as her or him and plays the
 * partner through NimFarSide, the Backend routes and a FarPhone socket. It then checks what
 * reaches the backend, the long connection and the device. standIns clears all this shared state
 * and CallSession's static flags before each test, because they outlive a single test in the same
 * JVM. Tests that need a couple call couple() before as(), so the bind already exists in the
 * backend store when the app starts.
 */
package com.zallatec.xqb.call;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimFarSide;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.friend.FriendService;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.AcceptCallChatActivity;
import com.zallatec.xqb.activity.CallChatActivity;
import com.zallatec.xqb.activity.HeControlWaitingActivity;
import com.zallatec.xqb.activity.MainActivity;
import com.zallatec.xqb.activity.MyHimSpaceActivity;
import com.zallatec.xqb.activity.PlayByVoiceActivity;
import com.zallatec.xqb.activity.manPairActivity;
import com.zallatec.xqb.blelib.BleCommandSender;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.model.Margin;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;

import standin.AccountRoutes;
import standin.Backend;
import standin.BleDevice;
import standin.Host;
import standin.LongConnection;
import standin.PairRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.Host.text;

/**
 * Calls and remote control: jobs F3-F6, as the man (9002) who calls and speaks and as the woman (9001, device
 * XQB00101) whose device moves. The partner's phone is played through the stand-ins: his or her IM side
 * ({@link NimFarSide}), the backend, and the long connection (a raw socket speaking the app's frames).
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Member ids of the backend; on the long connection they go out as five bytes, so 9001 is 00
     * 00 00 23 29 and 9002 is 00 00 00 23 2a.
     */
    private static final long HER = 9001, HIM = 9002;
    /** START_EQ ("开始") on a class-2 device: stretch 30, stroke 50, third slot unused. */
    private static final byte[] START = BleCommandSender.buildCommandFrame(1, 0, Arrays.asList(
            new Margin(30, 0, 1000, 1), new Margin(50, 0, 1000, 1), new Margin(0xff, 0, 1000, 1)));

    /**
     * FarPhone calls LongConnection.start() again to find its port, so relays only reach it if
     * that call gives this same server.
     */
    private final Backend backend = Backend.start();
    private final LongConnection tcp = LongConnection.start();
    private BleDevice device;

    @Before
    public void standIns() throws Exception {
        // Reset comes before the device is installed and the services bound, so these start from a
        // clean state.
        Host.resetStandIns();
        device = BleDevice.install();
        BleDevice.bindServicesFor(RuntimeEnvironment.getApplication());
        // a new process: the call screens' "observers to register" flags start set
        CallSession.callEventsPending = true;
        // calleeAckPending is not accessible from here, hence the reflection; it is set to true
        // like callEventsPending.
        Field f = CallSession.class.getDeclaredField("calleeAckPending");
        f.setAccessible(true);
        f.set(null, true);
    }

    // ---- the phone ----

    private Host as(String phone, String mobile) {
        // The session is saved before launch so the app starts already signed in as this member,
        // with a fixed token.
        Host.savedSession(phone, mobile, "token");
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        // The getversion request and the IM login both happen during start-up; waiting for them
        // keeps later steps from racing the start-up calls.
        host.waitFor(() -> backend.calls.contains("/api/member/getversion"), 5000);
        assertTrue(host.waitFor(() -> NimFarSide.getLoginAccount() != null, 3000));
        return host;
    }

    private void couple() {
        // He asks to bind to her device code; she then accepts his waiting request, and the
        // assertion fails the test if the answer was refused.
        PairRoutes.requestBind(backend, HIM, "XQB00101");
        assertTrue(PairRoutes.answerRequest(backend, PairRoutes.waitingRequestFor(backend, HER), true));
    }

    private String accid(long member) {
        return AccountRoutes.accidOf(backend, member);
    }

    /**
     * position is the index of a tile in the gvMenu grid; getChildAt only returns tiles that have
     * been laid out, and the click goes to the ivScheme view inside the tile.
     */
    private static void tile(Host host, int position) {
        GridView grid = host.find(R.id.gvMenu);
        host.click(grid.getChildAt(position).findViewById(R.id.ivScheme));
    }

    /** She, her device linked (I-space tile 0), calls him from the couple's space: the call screen rings. */
    private Host sheCallsHim() {
        couple();
        Host host = as("phone-a", "13900009001");
        // Tile 0 starts the BLE link; the call button is used only after the device notifies, so
        // the call starts with her device linked.
        tile(host, 0);
        assertTrue(host.waitFor(() -> device.isNotifying(), 5000));
        // A short run lets the device's first frames be handled before the space screen opens.
        host.run(300);
        tile(host, 1);
        host.waitForScreen(MyHimSpaceActivity.class, 3000);
        assertTrue(host.waitFor(() -> host.find(R.id.my_him_call) != null, 3000));
        host.click(R.id.my_him_call);
        host.waitForScreen(CallChatActivity.class, 3000);
        assertTrue(host.waitFor(() -> NimFarSide.getCallState() == NimFarSide.CallState.OUTGOING, 3000));
        return host;
    }

    /** He says words during the call: the speech far side hears them and 300 frames of call audio arrive. */
    private static void heSays(Host host, String words) {
        // The words are queued in the recognizer, and the audio frames feed the call's audio path,
        // which is what hands speech to it; the content of the frames is not checked.
        SpeechRecognizer.hear(words);
        for (int i = 0; i < 300; i++) {
            NimFarSide.sendAudioFrame(new byte[320]);
        }
        // The app gets time to turn the recognized words into a control frame before the caller
        // checks the long connection.
        host.run(300);
    }

    // ---- the partner's phone on the long connection ----

    /** The other member's app on the long connection: a socket writing BackService's frames (7e CMD data XOR 7e fe). */
    public static final class FarPhone implements AutoCloseable {
        final long id;
        final Socket socket;
        /**
         * Holds every byte received since connecting as hex text; it is never cleared, so waitFor
         * also matches frames that arrived before it was called.
         */
        final StringBuilder read = new StringBuilder();

        /** Connects and logs in (LOGIN: mobile as 6 BCD bytes, then the id in 5 bytes). */
        public FarPhone(long id, String mobile) throws Exception {
            this.id = id;
            socket = new Socket("127.0.0.1", LongConnection.start().port());
            // Each read blocks for at most 100 ms, so waitFor's loop can check its 3 s deadline
            // instead of hanging on a silent socket.
            socket.setSoTimeout(100);
            // Left-pads the mobile to 12 digits and keeps the last 12: "13900009001" becomes
            // "013900009001", six BCD bytes 01 39 00 00 90 01, followed by hex10 of the id.
            send(0xdd, ("000000000000" + mobile).substring(mobile.length()) + hex10(id));
            // Waits for the server's LOGIN acknowledgement before the socket is used for anything
            // else.
            assertTrue(waitFor("7e dd 01"));
        }

        public static String hex10(long v) {
            // Ten zero-padded hex digits, five bytes: 9001 gives "0000002329"; a value above 40
            // bits would give more digits, because the format does not cut.
            return String.format("%010x", v);
        }

        /**
         * The frame is head 7e, cmd, payload, XOR, 7e, fe, so it is five bytes longer than the
         * payload. The XOR starts from cmd and covers every payload byte. A 7e inside the payload
         * or in the XOR is written as is, with no escaping.
         */
        public void send(int cmd, String data) throws Exception {
            byte[] p = HexUtils.hexToBytes(data);
            byte[] f = new byte[p.length + 5];
            f[0] = 0x7e;
            f[1] = (byte) cmd;
            byte x = (byte) cmd;
            for (int i = 0; i < p.length; i++) {
                f[i + 2] = p[i];
                x ^= p[i];
            }
            f[p.length + 2] = x;
            f[p.length + 3] = 0x7e;
            f[p.length + 4] = (byte) 0xfe;
            OutputStream out = socket.getOutputStream();
            out.write(f);
            out.flush();
        }

        /** A control frame as CommandSender builds it: own id, partner id, the BLE frame without head, XOR and tail. */
        public void control(long to, byte[] ble) throws Exception {
            // copyOfRange drops the BLE head (the leading 7E) and the BLE XOR and tail (the last
            // two bytes), so only the BLE body follows the two ids.
            send(0xe1, hex10(id) + hex10(to) + HexUtils.toFormattedHex(Arrays.copyOfRange(ble, 1, ble.length - 2), ""));
        }

        /** Reads until what this phone received (as hex "7e dd 01 ...") contains text; false after 3 s. */
        public boolean waitFor(String text) throws Exception {
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            long end = System.currentTimeMillis() + 3000;
            while (!read.toString().contains(text) && System.currentTimeMillis() < end) {
                try {
                    // At end of stream read returns -1; the for loop then adds nothing and the
                    // while loop keeps going until the 3 s deadline.
                    int n = in.read(buf);
                    for (int i = 0; i < n; i++) {
                        // Every byte becomes two lowercase digits and a space, so callers must
                        // give lowercase hex with single spaces; a match may begin inside a frame.
                        read.append(String.format("%02x ", buf[i] & 0xff));
                    }
                } catch (java.net.SocketTimeoutException e) {
                    // nothing yet
                }
            }
            return read.toString().contains(text);
        }

        /** The start of the relay (e2) the partner gets for a control frame: e2, sender, partner, the BLE body. */
        public static String relayOf(long from, long to, byte[] ble) {
            // No 7e head, XOR or tail is added, so the text matches the relay wherever it sits in
            // the received stream.
            StringBuilder sb = new StringBuilder("e2");
            String ids = hex10(from) + hex10(to);
            for (int i = 0; i < ids.length(); i += 2) {
                sb.append(' ').append(ids, i, i + 2);
            }
            // Same body as control(): from index 1 up to, but not including, the BLE XOR and tail.
            for (int i = 1; i < ble.length - 2; i++) {
                sb.append(String.format(" %02x", ble[i] & 0xff));
            }
            return sb.toString();
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    // ---- F3 as the man ----

    /** F3, man: matched at random and answered; what he says moves her device over the long connection; mute; report. */
    @Test
    public void hisWordsInTheCallReachHerPhoneUntilMutedAndHeReportsHer() throws Exception {
        // Her entry in the pool is what his random pairing finds when he presses main_bind.
        PairRoutes.enterPool(backend, HER);
        Host host = as("phone-b", "13900009002");
        host.click(R.id.rlBing);
        host.waitForScreen(manPairActivity.class, 3000);
        host.click(R.id.main_bind);
        assertTrue(host.waitFor(() -> NimFarSide.getCallState() == NimFarSide.CallState.OUTGOING, 6000));
        assertTrue(NimFarSide.answer(AVChatEventType.CALLEE_ACK_AGREE));
        host.waitForScreen(PlayByVoiceActivity.class, 3000);
        // Her socket connects only after his phone is online, so the relay of his first control
        // has a partner to go to.
        assertTrue(host.waitFor(() -> tcp.online(HIM), 5000));
        host.run(300);

        try (FarPhone her = new FarPhone(HER, "13900009001")) {
            heSays(host, "开始");
            // "开始" must become START, the class-2 frame built above, relayed from him to her.
            assertTrue(her.waitFor(FarPhone.relayOf(HIM, HER, START)));
            assertEquals(1, tcp.count(HIM, LongConnection.CONTROL));

            host.click(R.id.btnRefuse);      // mute: his audio no longer goes to speech
            heSays(host, "停");
            host.run(700);
            // After the mute the count is still 1, so "停" produced no control frame; the longer
            // run gives such a frame time to appear.
            assertEquals(1, tcp.count(HIM, LongConnection.CONTROL));
        }

        host.click(host.current(PlayByVoiceActivity.class).findViewById(R.id.btnMore));
        host.click(R.id.report_personal_abuse);
        // 100 copies of '骂': a string of 100 NUL chars with each NUL replaced.
        String question = new String(new char[100]).replace('\0', '骂');
        host.type(R.id.tvTitle_question, question);
        EditText field = host.find(R.id.tvTitle_question);
        field.setSelection(50);              // a word more in the middle of the full text: the end gives way
        field.getText().insert(50, "!");
        // The field holds at most 100 characters: the 50 before the cursor, the "!" and 49 of the
        // rest, so the 101st character is dropped.
        assertEquals(question.substring(0, 50) + "!" + question.substring(50, 99), host.shown(R.id.tvTitle_question));
        host.click(R.id.btnGetAndExit);
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(text(R.string.report_success)), 3000));
        Backend.Request report = backend.lastRequests.get("/api/member/playcomplaint");
        // The complaint goes out as him (member_id) against her (des_memberid), with the abuse
        // text as its key.
        assertEquals("9002", report.param("member_id"));
        assertEquals("9001", report.param("des_memberid"));
        assertEquals(text(R.string.a4_report_abuse), report.param("complaint_key"));

        NimFarSide.hangUp();                // she hangs up: he is told, and OK closes the screen
        // android.R.id.button1 is the dialog's positive button; the screen goes back to pairing
        // only after it is clicked.
        assertTrue(host.waitFor(() -> host.find(android.R.id.button1) != null, 2000));
        host.click(android.R.id.button1);
        host.waitForScreen(manPairActivity.class, 2000);
    }

    // ---- F3 as the woman, F4 ----

    /** F4 + F3, woman: she calls, he answers; his control frames reach her device only while she allows control. */
    @Test
    public void hisControlReachesHerDeviceOnlyWhileSheAllowsIt() throws Exception {
        Host host = sheCallsHim();
        // The outgoing call goes to his IM account, found through the backend.
        assertEquals(accid(HIM), NimFarSide.getPeerAccount());
        assertTrue(NimFarSide.answer(AVChatEventType.CALLEE_ACK_AGREE));
        PlayByVoiceActivity play = host.waitForScreen(PlayByVoiceActivity.class, 3000);
        // Her phone has to be online and to have sent its device class at least three times before
        // the control frames start.
        assertTrue(host.waitFor(() -> tcp.online(HER) && tcp.count(HER, LongConnection.DEVICE) >= 3, 5000));
        // Upper-case and unspaced, the form in which the device's received frames are compared.
        String ble = HexUtils.toFormattedHex(START, "");

        try (FarPhone him = new FarPhone(HIM, "13900009002")) {
            him.control(HER, START);
            // The server acknowledges his control with e1 01, yet the device gets nothing, because
            // control starts off on her side.
            assertTrue(him.waitFor("7e e1 01"));
            host.run(500);
            assertFalse(device.receivedFrames().contains(ble));

            device.sendStatus(2, true, 80);     // charging: control stays off
            host.run(300);
            // While charging, the toggle only shows the charging toast; the next toggle, after the
            // charging flag is cleared, switches control on.
            host.click(R.id.img_iscontrol);
            assertEquals(text(R.string.charging_statues), ShadowToast.getTextOfLatestToast());
            device.sendStatus(2, false, 80);
            host.run(300);
            host.click(R.id.img_iscontrol);
            assertEquals(text(R.string.start), ((TextView) play.findViewById(R.id.tvStartStatus)).getText().toString());
            him.control(HER, START);
            // The same control frame now reaches her device.
            assertTrue(host.waitFor(() -> device.receivedFrames().contains(ble), 3000));
        }

        host.click(R.id.btnBack);           // she ends: the device stops, the call is hung up
        // Clicking the dialog's second button leads to the space screen, the stop frame on the
        // device and an idle call.
        host.click(android.R.id.button2);
        host.waitForScreen(MyHimSpaceActivity.class, 2000);
        assertTrue(host.waitFor(() -> device.receivedFrames().contains("7EFF0100FE7E"), 2000));
        assertEquals(NimFarSide.CallState.IDLE, NimFarSide.getCallState());
    }

    /** F4: cancel hangs up; refused, busy and unanswered calls show their messages and close the call screen. */
    @Test
    public void callScreenCancelsAndTellsRefusedBusyOrUnanswered() {
        Host host = sheCallsHim();
        host.click(R.id.call_chat_cancel);
        assertEquals(NimFarSide.CallState.IDLE, NimFarSide.getCallState());
        host.waitForScreen(MyHimSpaceActivity.class, 2000);

        String[] messages = {text(R.string.other_refuse_answer), text(R.string.other_busies), text(R.string.other_no_answer)};
        for (int i = 0; i < messages.length; i++) {
            host.run(500);
            host.click(R.id.my_him_call);
            host.waitForScreen(CallChatActivity.class, 3000);
            assertTrue(host.waitFor(() -> NimFarSide.getCallState() == NimFarSide.CallState.OUTGOING, 3000));
            // Clears earlier toasts so that the latest toast is this round's message.
            ShadowToast.reset();
            // Round 0 is rejected, round 1 is busy and round 2 times out, in the same order as
            // messages.
            assertTrue(i == 0 ? NimFarSide.answer(AVChatEventType.CALLEE_ACK_REJECT)
                    : i == 1 ? NimFarSide.answer(AVChatEventType.CALLEE_ACK_BUSY) : NimFarSide.timeout());
            host.waitForScreen(MyHimSpaceActivity.class, 2000);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- F5 ----

    /** F5, man: her call opens the answer screen; refuse hangs up; accepted, the call screen opens and his words go out. */
    @Test
    public void incomingCallOpensTheAnswerScreenRefuseHangsUpAcceptPlays() {
        couple();
        Host host = as("phone-b", "13900009002");
        assertTrue(NimFarSide.incomingCall(accid(HER)));
        host.waitForScreen(AcceptCallChatActivity.class, 3000);
        host.click(R.id.call_chat_refuse);
        assertEquals(NimFarSide.CallState.IDLE, NimFarSide.getCallState());
        // After a refusal the phone goes back to the main screen and the call is idle.
        host.waitForScreen(MainActivity.class, 2000);

        assertTrue(NimFarSide.incomingCall(accid(HER)));
        host.waitForScreen(AcceptCallChatActivity.class, 3000);
        host.click(R.id.call_chat_accept);
        host.waitForScreen(PlayByVoiceActivity.class, 3000);
        assertEquals(NimFarSide.CallState.IN_CALL, NimFarSide.getCallState());
        assertTrue(host.waitFor(() -> tcp.online(HIM), 5000));
        host.run(300);
        heSays(host, "开始");
        // No FarPhone is connected here, so the test counts the control frames his phone writes
        // rather than relays.
        assertTrue(host.waitFor(() -> tcp.count(HIM, LongConnection.CONTROL) == 1, 3000));
    }

    // ---- F6 ----

    /** F6 guards: no device linked (the link starts), no sub-device, no IM account (the screen closes); no pool entry. */
    @Test
    public void waitingScreenGuardsGiveTheirMessages() {
        Host host = as("phone-a", "13900009001");
        // Tile 2 opens the waiting screen while no device is linked.
        tile(host, 2);
        HeControlWaitingActivity waiting = host.waitForScreen(HeControlWaitingActivity.class, 3000);
        host.click(R.id.main_bind);
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(text(R.string.link_ble_device)), 2000));
        assertTrue(host.waitFor(() -> device.isNotifying(), 5000));

        // A device class of 1 is refused with link_device_first; class 2 is needed to pass this
        // check.
        device.sendStatus(1, false, 80);
        host.run(300);
        host.click(R.id.main_bind);
        assertEquals(text(R.string.link_device_first), ShadowToast.getTextOfLatestToast());

        device.sendStatus(2, false, 80);
        host.run(300);
        // Emptying the saved IM token makes the next press fail with account_error and close the
        // screen.
        PrefsUtil.putString(waiting, IntentKeys.NIM_TOKEN_KEY, "");
        host.click(R.id.main_bind);
        assertEquals(text(R.string.account_error), ShadowToast.getTextOfLatestToast());
        assertTrue(waiting.isFinishing());
        // No guard let the phone reach the pair request.
        assertFalse(backend.calls.contains("/api/member/member_request_pair"));
    }

    /** Threads started after the mark (a thread id) that are timers or the waiting screen's number ticker, alive. */
    private static long screenThreads(long mark) {
        // Thread ids go up as threads are made, so ids above the mark are threads made after it.
        // "Timer-" is the default name of a java.util.Timer thread, and TickerRunnable is found
        // anywhere in a thread's stack.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().getId() > mark
                && (e.getKey().getName().startsWith("Timer-") || Arrays.toString(e.getValue()).contains("TickerRunnable"))).count();
    }

    /**
     * F6: she waits in the pool; his random pairing finds her; his friend request is accepted; leaving frees her,
     * and the screen's timers, ticker and friend-request observer end with it.
     */
    @Test
    public void sheWaitsInThePoolIsFoundAcceptsHisFriendRequestAndLeaves() throws Exception {
        Host host = as("phone-a", "13900009001");
        tile(host, 0);
        assertTrue(host.waitFor(() -> device.isNotifying(), 5000));
        host.run(300);
        // An unstarted thread takes the next id, so the mark sits just below any thread the
        // waiting screen starts.
        long mark = new Thread().getId();
        tile(host, 2);
        host.waitForScreen(HeControlWaitingActivity.class, 3000);
        host.click(R.id.main_bind);
        assertTrue(host.waitFor(() -> backend.calls.contains("/api/member/member_request_pair"), 3000));
        assertEquals(accid(HER), NimFarSide.getLoginAccount());
        assertEquals(text(R.string.waiting_for_interested), ((TextView) host.find(R.id.tv_pair_star)).getText().toString());

        // He pairs at random through the backend as member 9002, and the reply names her IM
        // account.
        assertEquals(accid(HER), backend.call("/api/member/member_request_pair", HIM,
                "params", Backend.encode("{\"request_memberid\":\"9002\",\"request_mobile\":\"13900009002\",\"request_sex\":1}"))
                .getAsJsonObject("data").get("accid").getAsString());
        assertEquals(HIM, PairRoutes.partnerOf(backend, HER));

        NimFarSide.addFriendRequest(accid(HIM));
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(text(R.string.reciver_add_friend)), 2000));
        assertTrue(host.waitFor(() -> NIMClient.getService(FriendService.class).isMyFriend(accid(HIM)), 2000));

        // The screen's timers or ticker are running before she leaves.
        assertTrue(screenThreads(mark) > 0);
        host.back();
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(text(R.string.exit_pair_success)), 3000));
        assertEquals(0, PairRoutes.partnerOf(backend, HER));
        // Leaving has to end every one of those threads, within 5 s.
        assertTrue(host.waitFor(() -> screenThreads(mark) == 0, 5000));
        ShadowToast.reset();
        NimFarSide.addFriendRequest(accid(HIM));
        host.run(300);
        // With the screen gone, a new friend request shows no toast, so its observer is no longer
        // registered.
        assertFalse(ShadowToast.showedToast(text(R.string.reciver_add_friend)));
    }
}
