/*
 * Builds a step frame with BleCommandSender.buildCommandFrame and checks its hex against a fixed
 * frame, then parses that frame back with parseSpeedSteps, checks every Margin field, rebuilds it
 * byte for byte, and checks that a frame cut short parses to nothing.
 */
package com.zallatec.xqb.blelib;

import com.zallatec.xqb.model.Margin;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.util.LogUtil2;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A model step as a device frame and back: what the editor saves and the player reads (plain JUnit). */
public class ModelFramesTest {

    /** 3 steps, this is step 1: stretch 50 and vibration 255 for 180 s, the third slot unused. */
    private static final String STEP = "7E07030132000000B401FF000003E80100000000B401227E";

    @Before
    public void quiet() {
        LogUtil2.DEBUG = false;   // android.util.Log is not there without Robolectric
    }

    @Test
    public void stepFrameCarriesCountIndexThreeSlotsBigEndianAndXor() {
        // The three Margins fill the frame's three slots in list order, after the step count 3 and
        // the step index 1.
        byte[] frame = BleCommandSender.buildCommandFrame(3, 1,
                Arrays.asList(new Margin(50, 0, 180, 1), new Margin(255, 0, 1000, 1), new Margin(0, 0, 180, 1)));
        // toFormattedHex with an empty separator must give the digits unspaced and in upper case
        // to equal STEP.
        assertEquals(STEP, HexUtils.toFormattedHex(frame, ""));
    }

    /** Bytes from 0x80 up read back as they were written (180 s is 00 B4, speed 255 is FF); only a whole frame parses. */
    @Test
    public void stepsReadBackUnsignedFromAWholeFrameOnly() {
        List<Margin> steps = BleCommandSender.parseSpeedSteps(STEP);
        assertEquals(Arrays.asList(50, 0, 180, 1, 255, 0, 1000, 1, 0, 0, 180, 1), Arrays.asList(
                steps.get(0).getLeft(), steps.get(0).getTop(), steps.get(0).getRight(), steps.get(0).getBottom(),
                steps.get(1).getLeft(), steps.get(1).getTop(), steps.get(1).getRight(), steps.get(1).getBottom(),
                steps.get(2).getLeft(), steps.get(2).getTop(), steps.get(2).getRight(), steps.get(2).getBottom()));
        // Building again from the parsed list gives the same 48 hex digits, so build and parse are
        // exact inverses for these values.
        assertEquals(STEP, HexUtils.toFormattedHex(BleCommandSender.buildCommandFrame(3, 1, steps), ""));
        // 46 of the 48 digits drops the final byte, the closing 7E, and parseSpeedSteps then
        // returns null rather than a partial list.
        assertNull(BleCommandSender.parseSpeedSteps(STEP.substring(0, 46)));
    }
}
