/*
 * Checks how BleCommandSender turns voice commands into device frames. It covers which slots each
 * sub-device kind fills, the stretch and stroke levels kept between commands with their 0 to 100
 * limits and the toasts at the top, the Node returned during a model play, and the single stop
 * frame. Every write goes to a recording BluetoothLeService; one command frame arrives as a
 * 20-byte write followed by a 4-byte write, and lastFrame joins them back together. Before each
 * test the app gets that service and sub-device kind 2.
 */
package com.zallatec.xqb.blelib;

import com.zallatec.xqb.R;
import com.zallatec.xqb.model.Node;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.xingqubangApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zallatec.voice.nim.command.SpeechCommandMapper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Voice commands as device frames: the two levels, their limits, the slots of each sub-device kind, the stop frame. */
@RunWith(RobolectricTestRunner.class)
public class BleCommandSenderTest {

    private final xingqubangApp app = (xingqubangApp) RuntimeEnvironment.getApplication();
    /** Each write the app makes to the device, as hex. */
    private final List<String> writes = new ArrayList<>();
    /**
     * sendData only records the bytes as hex and reports success, so no device is needed.
     */
    private final BluetoothLeService service = new BluetoothLeService() {
        @Override
        public boolean sendData(int writeType, byte[] data) {
            writes.add(HexUtils.toFormattedHex(data, ""));
            return true;
        }
    };

    @Before
    public void connected() {
        // The sender reads the service and the sub-device kind from the app, so both must be set
        // before any command.
        app.setBluetoothService(service);
        app.setSubDeviceType(2);
    }

    /** The three speeds of a one-step voice frame (each slot: speed, 0000, 03E8 = 1000, 01). */
    private static List<Integer> slots(String frame) {
        // One step with three slots makes 24 bytes, which is 48 hex characters.
        assertEquals(frame, 48, frame.length());
        // Command 07, count 01, index 00.
        assertTrue(frame, frame.startsWith("7E070100") && frame.endsWith("7E"));
        List<Integer> out = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            // Each slot ends with free time 0000, work time 03E8 and end state 01 after its speed
            // byte.
            assertEquals(frame, "000003E801", frame.substring(10 + 12 * k, 20 + 12 * k));
            out.add(Integer.parseInt(frame.substring(8 + 12 * k, 10 + 12 * k), 16));
        }
        return out;
    }

    /** The frame of the last command: its 20- and 4-byte writes joined. */
    private String lastFrame() {
        // The 24-byte frame is sent as 20 bytes, then the last 4.
        assertEquals(20 * 2, writes.get(writes.size() - 2).length());
        return writes.get(writes.size() - 2) + writes.get(writes.size() - 1);
    }

    private String send(String command) {
        BleCommandSender.sendCommand(service, app, command);
        return lastFrame();
    }

    /** Kind 2: stretch, stroke, unused; kind 3: unused, stroke, stroke; kind 4: stroke in the last slot; 0 and 1: nothing. */
    @Test
    public void eachSubDeviceKindPutsTheLevelsInItsSlots() {
        // The checksum 3F is 06 from 07 01 00, XORed with 39 from the three slots 1E, 32 and FF.
        assertEquals("7E0701001E000003E80132000003E801FF000003E8013F7E", send(START_EQ));
        // Each row holds the kind, then the expected speeds of slots 0, 1 and 2.
        int[][] kinds = {{2, 30, 50, 255}, {3, 255, 50, 50}, {4, 255, 255, 50}};
        for (int[] k : kinds) {
            app.setSubDeviceType(k[0]);
            assertEquals(Arrays.asList(k[1], k[2], k[3]), slots(send(START_EQ)));
        }
        for (int kind : new int[]{0, 1}) {
            app.setSubDeviceType(kind);
            int before = writes.size();
            BleCommandSender.sendCommand(service, app, START_EQ);
            // For kinds 0 and 1 both calls write nothing, and sendSpeedCommand returns null.
            assertNull(BleCommandSender.sendSpeedCommand(service, app, START_EQ, 0, 0));
            assertEquals(before, writes.size());
        }
    }

    /** Each command moves its level by 10 or sets it; 100 is the most, with a message, 0 the least, silently. */
    @Test
    public void levelsFollowTheCommandsWithinTheirLimits() {
        // Each row holds the command, the expected stretch, the expected stroke and the toast
        // expected, if any; levels carry over from row to row.
        Object[][] steps = {
                {START_EQ, 30, 50, null},
                {STRETCH_SPEED_ADD, 40, 50, null},
                {STROKE_SPEED_SUBTRACT, 40, 40, null},
                {SPEED_FAST, 100, 40, null},
                {STRETCH_SPEED_ADD, 100, 40, R.string.fast_speed_already},
                {STROKE_FAST, 100, 100, null},
                {STROKE_SPEED_ADD, 100, 100, R.string.fast_stock_already},
                {SPEED_MIDDLE, 50, 100, null},
                {STROKE_MIDDLE, 50, 10, null},
                {STROKE_SPEED_SUBTRACT, 50, 0, null},
                {STROKE_SPEED_SUBTRACT, 50, 0, null},
                {STROKE_START, 50, 50, null},
                {STRETCH_STOP, 0, 50, null},
                {STRETCH_SPEED_SUBTRACT, 0, 50, null},
                {STRETCH_START, 30, 50, null},
                {STROKE_STOP, 30, 0, null},
                {STOP_EQ, 0, 0, null},
        };
        for (Object[] s : steps) {
            // Cleared each step, so the latest toast can only come from this command.
            ShadowToast.reset();
            assertEquals((String) s[0], Arrays.asList(s[1], s[2], 255), slots(send((String) s[0])));
            // The null rows check that no toast was shown, including at 0.
            assertEquals((String) s[0], s[3] == null ? null : app.getString((Integer) s[3]), ShadowToast.getTextOfLatestToast());
        }
    }

    /** In a model play every command, stop and the middle / fast ones included, comes back as the node it sent. */
    @Test
    public void everyCommandInAModelPlayIsKeptAsTheNodeItSent() {
        for (String command : new String[]{START_EQ, SPEED_MIDDLE, SPEED_FAST, STROKE_MIDDLE, STROKE_FAST, STRETCH_SPEED_ADD, STOP_EQ}) {
            // Returns the Node for the frame it just wrote.
            Node node = BleCommandSender.sendSpeedCommand(service, app, command, 3, 12);
            // The node's name is the whole joined frame.
            assertEquals(command, lastFrame(), node.getName());
            assertEquals(command, 3, node.getChildren().size());
            // The first child's left value equals the slot 0 speed in the frame.
            assertEquals(command, slots(lastFrame()).get(0).intValue(), node.getChildren().get(0).getLeft());
        }
        // An empty command gives null.
        assertNull(BleCommandSender.sendSpeedCommand(service, app, "", 3, 12));
    }

    @Test
    public void stopFrameIsOneWrite() {
        BleCommandSender.stopDevice(app, app);
        // The stop frame fits in a single write, unlike the 24-byte command frames.
        assertEquals(Arrays.asList("7EFF0100FE7E"), writes);
    }
}
