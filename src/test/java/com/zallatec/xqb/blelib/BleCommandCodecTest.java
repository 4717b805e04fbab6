/*
 * Checks how BleCommandCodec and HexUtils read device frames: splitting a hex stream into frames,
 * checksum rejection, error-code messages, and status frames updating the app and writing an
 * acknowledgement. Enclosed runs two nested classes: Frames needs no Android and runs under plain
 * JUnit, while Replies needs the application and a BluetoothLeService, so it runs under
 * Robolectric. The shared helpers build frames in the device layout and hand each class a codec
 * whose callback appends to that class's own list.
 */
package com.zallatec.xqb.blelib;

import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.xingqubangApp;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The device protocol's rules as the codec reads them. */
@RunWith(Enclosed.class)
public class BleCommandCodecTest {

    /** 7E, the bytes, their XOR, 7E: a frame as the device sends it (continuous hex). */
    static String frame(int... bytes) {
        // XOR is done as a byte, and values are masked with 0xFF when formatted, so 0xFE prints as
        // FE rather than a sign-extended value.
        byte x = 0;
        StringBuilder sb = new StringBuilder("7E");
        for (int b : bytes) {
            x ^= (byte) b;
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.append(String.format("%02X", x & 0xFF)).append("7E").toString();
    }

    /** A 13-byte status frame: sub-device type, mode (bit0 charging), battery, flags (bit0 = no reply wanted). */
    static String status(int type, int mode, int battery, int flags) {
        // Ten bytes between the marks plus the checksum: FE 00 00, type, mode, battery, three zero
        // bytes, then flags, which with the marks makes 13 bytes.
        return frame(0xFE, 0, 0, type, mode, battery, 0, 0, 0, flags);
    }

    static BleCommandCodec codec(final List<String> seen) {
        return new BleCommandCodec(new BleCommandCallback() {
            @Override
            public void onDeviceData(int type, String key, int value) {
                // Records each data callback as type:key:value, so tests can compare whole call
                // sequences.
                seen.add(type + ":" + key + ":" + value);
            }

            @Override
            public void onErrorMessage(String message) {
                seen.add(message);
            }
        });
    }

    /** Pure frame rules: plain JUnit. */
    public static class Frames {
        /**
         * JUnit makes a new instance per test, so seen and codec start empty in every test.
         */
        private final List<String> seen = new ArrayList<>();
        private final BleCommandCodec codec = codec(seen);

        @Test
        public void framesAreSplitAtTheirHeadAndTail() {
            String a = status(2, 0, 90, 0).toLowerCase();
            String b = frame(0x07, 0, 0, 1, 3).toLowerCase();
            // Leading "0102", the "ff" between the frames and a trailing "7e00" without a closing
            // mark are all dropped, leaving the two whole frames in lower case.
            assertEquals(Arrays.asList(a, b), HexUtils.splitFrames("0102" + a + "ff" + b + "7e00"));
            // battery 87 (57) before an unread byte E0: the "7e" inside "57e0" is no tail
            String c = frame(0xFE, 0, 0, 2, 0, 0x57, 0xE0, 0, 0, 0).toLowerCase();
            // The split must follow byte boundaries: "57e0" spans two bytes, so its "7e" is not a
            // mark.
            assertEquals(Arrays.asList(c), HexUtils.splitFrames(c));
        }

        /** The device's generic access service and name characteristic are not named as heart rate ones. */
        @Test
        public void gattNamesFollowTheAssignedNumbers() {
            // Both the generic access service and the device name characteristic fall back to the
            // default "?".
            assertEquals("?", GattAttributes.lookupName("00001800-0000-1000-8000-00805f9b34fb", "?"));
            assertEquals("?", GattAttributes.lookupName("00002a00-0000-1000-8000-00805f9b34fb", "?"));
            assertEquals("Heart Rate Service", GattAttributes.lookupName("0000180d-0000-1000-8000-00805f9b34fb", "?"));
            assertEquals("Heart Rate Measurement", GattAttributes.lookupName("00002a37-0000-1000-8000-00805f9b34fb", "?"));
        }

        @Test
        public void statusFrameWithAWrongChecksumOrAWriteAckIsIgnored() {
            String good = status(2, 1, 25, 0);
            // Characters 22 and 23 are the checksum byte, which is E4 for this frame, so writing
            // 00 there makes it wrong.
            String bad = good.substring(0, 22) + "00" + good.substring(24);
            // A wrong checksum returns 0, and a bare "01" returns -1; neither reaches the
            // callback.
            assertEquals(0, codec.handleResponse(null, bad, null));
            assertEquals(-1, codec.handleResponse(null, "01", null));
            assertEquals(0, seen.size());
        }

        @Test
        public void eachErrorCodeGivesItsMessage() {
            // Code 6 is not among them, and code 0 maps to the empty text.
            int[] codes = {1, 2, 3, 4, 5, 7, 8, 9, 0x0A, 0x0B, 0x0C, 0x0D, 0xFC, 0xFD, 0xFE, 0};
            String[] texts = {"校验码错误", "未定义的命令", "参数错误", "转义错误", "命令长度错误", "超过最大长度", "包或包序错误",
                    "蓝牙pin码长度错误", "蓝牙名称长度不符", "专有应答项未定义", "最长时间100min", "调用的特殊模式号不存在",
                    "子设备不符，不支持该命令", "低电量，不支持继续工作", "设备处于充电状态，不能同时动作", ""};
            for (int i = 0; i < codes.length; i++) {
                // Reply layout: 07 00 00, then 01 in the fourth byte, then the error code.
                String reply = frame(0x07, 0, 0, 1, codes[i]);
                // isSuccess is true for every one of these codes; the fourth byte 02 in the last
                // check makes it false.
                assertTrue(reply, codec.isSuccess(reply));
                assertEquals(reply, texts[i], codec.getErrorMessage(reply));
            }
            // Each getErrorMessage call also passes its text to onErrorMessage, the empty one
            // included, in order.
            assertEquals(Arrays.asList(texts), seen);
            assertFalse(codec.isSuccess(frame(0x07, 0, 0, 2, 9)));
        }
    }

    /** What a status frame does to the app and which ACK goes back: needs the app and a service (Robolectric). */
    @RunWith(RobolectricTestRunner.class)
    public static class Replies {
        private final List<String> seen = new ArrayList<>();
        private final List<String> written = new ArrayList<>();
        private final BleCommandCodec codec = codec(seen);
        private final xingqubangApp app = (xingqubangApp) RuntimeEnvironment.getApplication();
        /**
         * sendData is overridden so that the ACK is recorded as hex instead of going to a device.
         */
        private final BluetoothLeService service = new BluetoothLeService() {
            @Override
            public boolean sendData(int writeType, byte[] data) {
                written.add(HexUtils.toFormattedHex(data, ""));
                return true;
            }
        };

        @Test
        public void statusFrameSetsTheStateAndIsAcknowledgedWithItsMode() {
            // handleResponse returns the battery level, 25.
            assertEquals(25, codec.handleResponse(app, status(3, 1, 25, 0), service));
            assertEquals(3, app.getSubDeviceType());
            assertTrue(app.isCharging());
            // The ACK is FE 01 00 01 plus the frame's mode, then the XOR: FE^01^00^01^01 = FF, or
            // FE when the mode is 0.
            assertEquals(Arrays.asList("7EFE01000101FF7E"), written);
            // The callback gets type 1, with the mode as key and the battery as value, as the
            // strings with mode 0 and mode 1 show.
            assertEquals(Arrays.asList("1:1:25"), seen);

            // the sub-device removed, not charging
            codec.handleResponse(app, status(1, 0, 90, 0), service);
            assertEquals(0, app.getSubDeviceType());
            assertFalse(app.isCharging());
            assertEquals("7EFE01000100FE7E", written.get(1));
        }

        @Test
        public void eachGoodFrameOfANotificationIsActedOnOnce() {
            String bad = status(4, 0, 10, 0);
            // Its checksum F0 is replaced with 00, so the middle frame is bad.
            bad = bad.substring(0, 22) + "00" + bad.substring(24);
            // The three frames arrive as one string; the return is the battery of the last good
            // frame.
            assertEquals(25, codec.handleResponse(app, status(2, 0, 90, 0) + bad + status(3, 1, 25, 0), service));
            // One ACK per good frame, in arrival order; the bad frame gets none.
            assertEquals(Arrays.asList("7EFE01000100FE7E", "7EFE01000101FF7E"), written);
            assertEquals(Arrays.asList("1:0:90", "1:1:25"), seen);
            assertEquals(3, app.getSubDeviceType());
        }

        @Test
        public void flaggedStatusFrameChangesTheStateSilently() {
            // Flags bit 0 still sets the type and charging state, but there is no ACK and no
            // callback.
            codec.handleResponse(app, status(4, 1, 60, 1), service);
            assertEquals(4, app.getSubDeviceType());
            assertTrue(app.isCharging());
            assertEquals(0, written.size());
            assertEquals(0, seen.size());
        }
    }
}
