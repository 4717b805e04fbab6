/*
 * Checks the long-connection frames one phone writes during a call, byte for byte, and how the
 * phone reacts to the server's replies and to relays from a partner. signIn sets the member's id,
 * mobile and sex on the app and registers a HeartbeatManager, then waits until the server sees the
 * phone online and the islogin preference is set. The partner, where one is needed, is a
 * CallTest.FarPhone socket. until drives the main looper while it polls, and idleFor moves the
 * looper's clock forward, which makes the 15 s heartbeat fire without real waiting. callEnds
 * unregisters and disconnects the manager so that no connection is left open for the next test.
 */
package com.zallatec.xqb.heartbeat;

import android.os.Looper;

import com.zallatec.voice.nim.command.SpeechCommandMapper;
import com.zallatec.xqb.blelib.BleCommandSender;
import com.zallatec.xqb.call.CallTest.FarPhone;
import com.zallatec.xqb.model.Margin;
import com.zallatec.xqb.util.CommandSender;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.xingqubangApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.Host;
import standin.LongConnection;
import standin.PairRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The long connection as the app speaks it during a call: the frames CommandSender builds and BackService writes
 * (7e CMD payload XOR 7e fe, XOR over CMD and payload), and the replies and relays HeartbeatManager reads.
 * One phone, bound as PlayByVoiceActivity binds it; the couple 9001 (her) / 9002 (him); the partner is a raw socket.
 */
@RunWith(RobolectricTestRunner.class)
public class LongConnectionFramesTest {

    private static final long HER = 9001, HIM = 9002;

    private final LongConnection tcp = LongConnection.start();
    private final Backend backend = Backend.start();
    private final xingqubangApp app = (xingqubangApp) RuntimeEnvironment.getApplication();
    private HeartbeatManager heartbeat;

    @Before
    public void standIns() {
        Host.resetStandIns();
        // Every test starts with him bound to her device code and the bind accepted.
        PairRoutes.requestBind(backend, HIM, "XQB00101");
        assertTrue(PairRoutes.answerRequest(backend, PairRoutes.waitingRequestFor(backend, HER), true));
    }

    @After
    public void callEnds() {
        if (heartbeat != null) {
            // Unregister comes before disconnect, and only when signIn has run.
            heartbeat.unregister();
            heartbeat.disconnect();
        }
    }

    /** The member's phone opens the call's long connection and is logged in (its LOGIN acknowledged). */
    private void signIn(long id, String mobile, int sex) {
        app.setMemberId(id);
        app.setMobile(mobile);
        app.setSex(sex);
        heartbeat = new HeartbeatManager(app, app);
        heartbeat.register();
        // Online on the server is not enough: the app's islogin preference has to be set too,
        // which shows that the phone handled the LOGIN acknowledgement.
        until(() -> tcp.online(id) && PrefsUtil.getBoolean(app, "islogin", false));
        // the LOGIN sent on binding may come a moment after the one sent once connected
        long settled = System.currentTimeMillis() + 300;
        until(() -> System.currentTimeMillis() > settled);
    }

    private static void until(BooleanSupplier cond) {
        // Polls every 20 ms and idles the main looper each time, so callbacks posted there run;
        // fails after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The frames with this command the member's phone wrote, as "7e dd ..." text. */
    private List<String> frames(long id, int cmd) {
        List<String> out = new ArrayList<>();
        for (byte[] f : tcp.received(id)) {
            // The command byte is compared unsigned; as a signed byte, 0xdd is -35.
            if ((f[1] & 0xff) == cmd) {
                out.add(LongConnection.hex(f));
            }
        }
        return out;
    }

    /**
     * Count 1, index 0, and the slot values a, b and c, each with 0, 1000 and 1, as the app builds
     * a START_EQ frame.
     */
    private static byte[] ble(int a, int b, int c) {
        return BleCommandSender.buildCommandFrame(1, 0, Arrays.asList(
                new Margin(a, 0, 1000, 1), new Margin(b, 0, 1000, 1), new Margin(c, 0, 1000, 1)));
    }

    /** LOGIN (mobile as BCD, id), HEART (id) at once and every 15 s, CONTROL (id, partner, BLE body), each with its XOR. */
    @Test
    public void hisFramesCarryTheIdsTheCommandAndTheChecksum() {
        signIn(HIM, "13900009002", 1);
        // Mobile 13900009002 padded to 01 39 00 00 90 02, id 9002 as 00 00 00 23 2a, then the XOR
        // of dd and every payload byte, which comes out as 7e, then 7e fe.
        assertEquals("7e dd 01 39 00 00 90 02 00 00 00 23 2a 7e 7e fe", frames(HIM, LongConnection.LOGIN).get(0));
        until(() -> tcp.count(HIM, LongConnection.HEART) == 1);
        // HEART carries only his id; its XOR is e0 ^ 23 ^ 2a = e9.
        assertEquals("7e e0 00 00 00 23 2a e9 7e fe", frames(HIM, LongConnection.HEART).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        until(() -> tcp.count(HIM, LongConnection.HEART) == 2);

        assertTrue(CommandSender.sendCommand(app, app.getHeartbeat(), app, SpeechCommandMapper.START_EQ, "9001"));
        until(() -> tcp.count(HIM, LongConnection.CONTROL) == 1);
        // After e1 come his id, her id (00 00 00 23 29) and the class-2 START body with slots 1e,
        // 32 and ff (30, 50, 255), then the XOR dd.
        assertEquals("7e e1 00 00 00 23 2a 00 00 00 23 29 07 01 00 1e 00 00 03 e8 01 32 00 00 03 e8 01 ff"
                + " 00 00 03 e8 01 dd 7e fe", frames(HIM, LongConnection.CONTROL).get(0));
    }

    /** Her phone, on each LOGIN ack, names its device class three times, to "my partner" (0) outside a couple's call. */
    @Test
    public void herDeviceFramesCarryHerDeviceClass() {
        // The device class is set before sign-in, so the DEVICE frames sent on the LOGIN ack
        // already carry it.
        app.setSubDeviceType(3);
        signIn(HER, "13900009001", 2);
        until(() -> tcp.count(HER, LongConnection.DEVICE) >= 3);
        // e3, her id, five zero bytes for partner 0, class 03, then the XOR e3 ^ 23 ^ 29 ^ 03 =
        // ea.
        assertEquals("7e e3 00 00 00 23 29 00 00 00 00 00 03 ea 7e fe", frames(HER, LongConnection.DEVICE).get(2));
    }

    /**
     * Replies: control to an offline partner is answered 03 and neither resent nor followed by a new login; her device
     * class, relayed (e4), sets the slots of his next control; a refused heartbeat makes the phone log in again.
     */
    @Test
    public void repliesOfflinePartnerDeviceClassAndRefusedHeartbeat() throws Exception {
        signIn(HIM, "13900009002", 1);
        int logins = tcp.count(HIM, LongConnection.LOGIN);
        assertTrue(CommandSender.sendCommand(app, app.getHeartbeat(), app, SpeechCommandMapper.START_EQ, "9001"));
        // The server's reply to a control sent to an offline partner: e1, status 03, the XOR e1 ^
        // 03 = e2, then 7e, with no fe.
        until(() -> LongConnection.hex(last(tcp.sent(HIM))).equals("7e e1 03 e2 7e"));
        // A second of looper time passes and nothing new is sent: the CONTROL count stays 1 and
        // the LOGIN count is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, tcp.count(HIM, LongConnection.CONTROL));
        assertEquals(logins, tcp.count(HIM, LongConnection.LOGIN));

        try (FarPhone her = new FarPhone(HER, "13900009001")) {
            // Her DEVICE frame to partner 0 with class 03; his app reads the relay and stores 3 as
            // the sub-device type.
            her.send(LongConnection.DEVICE, FarPhone.hex10(HER) + FarPhone.hex10(0) + "03");
            until(() -> app.getSubDeviceType() == 3);
            assertTrue(CommandSender.sendCommand(app, app.getHeartbeat(), app, SpeechCommandMapper.START_EQ, "9001"));
            // With class 3 his next START_EQ goes out with slots ff, 50, 50 instead of class 2's
            // 30, 50, ff.
            assertTrue(her.waitFor(FarPhone.relayOf(HIM, HER, ble(0xff, 50, 50))));
        }

        tcp.reset();                       // the server no longer knows him: his next heartbeat is refused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // He is online again only if the refused heartbeat made the phone log in anew.
        until(() -> tcp.online(HIM));
    }

    private static byte[] last(List<byte[]> frames) {
        // An empty array while nothing has been sent, so until keeps polling instead of failing on
        // an index.
        return frames.isEmpty() ? new byte[0] : frames.get(frames.size() - 1);
    }
}
