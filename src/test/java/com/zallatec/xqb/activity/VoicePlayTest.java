/*
 * Robolectric tests that drive the app from launch to the voice play screen and check two things:
 * the exact frames the emulated BLE device receives, and how often each backend path is called.
 * toConnectedSpace must run first in every test, because it installs the device that framesSince
 * and every mark read. A mark is the device's frame count taken at a point in the test, so only
 * the frames sent after it are compared. Expected frames are built with frame and voice in the
 * same byte layout the device reads, and server-side models are fetched through the backend to
 * compare against what was played.
 */
package com.zallatec.xqb.activity;

import android.Manifest;
import android.app.Instrumentation;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.iflytek.cloud.SpeechRecognizer;
import com.zallatec.xqb.R;
import com.zallatec.xqb.xingqubangApp;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Backend;
import standin.BleDevice;
import standin.Host;
import standin.PairRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.Host.text;

/** Voice play: jobs F1, F2 and F7 from the launcher, member 9001 (a woman) with the stand-in device (kind 2). */
@RunWith(RobolectricTestRunner.class)
public class VoicePlayTest {

    /**
     * Member ids that backend calls are made as; HER is the signed-in user in every test, and HIM
     * only takes part in the pairing and model setup.
     */
    private static final long HER = 9001;
    private static final long HIM = 9002;
    /**
     * Follows the frame layout: bytes FF 01 00 between the 7E marks, then their XOR, FF^01^00 =
     * FE.
     */
    private static final String STOP = "7EFF0100FE7E";

    /**
     * A new backend for each test instance; its calls list records each request path, and calls()
     * counts them.
     */
    private final Backend backend = Backend.start();
    /**
     * Assigned only in toConnectedSpace, so framesSince and the marks fail with a null device if a
     * test skips it.
     */
    private BleDevice device;

    @Before
    public void standIns() {
        Host.resetStandIns();
    }

    // ---- frames as the device reads them ----

    /** 7E 07 count index, per step speed / free time / work time (2 bytes each) / end state, XOR of bytes 1.., 7E. */
    private static String frame(int count, int index, int[]... steps) {
        // Values are collected as ints first so that the checksum and the hex text come from the
        // same list; 0x07 is the command byte, followed by the step count and the index.
        List<Integer> b = new ArrayList<>(Arrays.asList(0x07, count, index));
        for (int[] s : steps) {
            // Each step adds six bytes, with the two times written high byte first; for example, a
            // work time of 1000 becomes 03 E8.
            b.addAll(Arrays.asList(s[0], s[1] >> 8, s[1] & 0xFF, s[2] >> 8, s[2] & 0xFF, s[3]));
        }
        // The XOR covers every byte after the leading 7E, including the command byte; for
        // voice(30,50) it is 07^01^00 = 06, and the three slots give 1E^32^FF^EA^EA^EA = 39, so
        // the checksum is 06^39 = 3F.
        int x = 0;
        StringBuilder sb = new StringBuilder("7E");
        for (int v : b) {
            x ^= v;
            sb.append(String.format("%02X", v));
        }
        return sb.append(String.format("%02X", x)).append("7E").toString();
    }

    /** A voice command's frame on a kind-2 device: stretch speed, stroke, the third slot unused (255). */
    private static String voice(int speed, int stroke) {
        // Every slot has free time 0, work time 1000 and end state 1, so voice(30,50) is
        // "7E0701001E000003E80132000003E801FF000003E8013F7E", the same frame BleCommandSenderTest
        // expects for its start command.
        return frame(1, 0, new int[]{speed, 0, 1000, 1}, new int[]{stroke, 0, 1000, 1}, new int[]{255, 0, 1000, 1});
    }

    /** The frames the device took since the mark, its status ACKs left out. */
    private List<String> framesSince(int mark) {
        List<String> out = new ArrayList<>();
        List<String> all = device.receivedFrames();
        // mark is a size read earlier, so this sublist holds exactly the frames appended since
        // then.
        for (String f : all.subList(mark, all.size())) {
            // Frames starting 7EFE are the app's acknowledgements of status frames; dropping them
            // keeps only command frames for comparison.
            if (!f.startsWith("7EFE")) {
                out.add(f);
            }
        }
        return out;
    }

    // ---- the server ----

    private List<String> modelFrames(long model) throws Exception {
        List<String> out = new ArrayList<>();
        // Called as HER; each element's "commands" string is one whole frame, kept in the order
        // the server returns them.
        for (JsonElement e : backend.call("/api/blecommands/get_package_commands", HER, "model_id", "" + model)
                .getAsJsonArray("data")) {
            out.add(e.getAsJsonObject().get("commands").getAsString());
        }
        return out;
    }

    private int calls(String path) {
        // backend.calls holds one entry per request, so the frequency is the number of times the
        // app hit that path.
        return Collections.frequency(backend.calls, path);
    }

    // ---- the phone ----

    private static xingqubangApp app() {
        return (xingqubangApp) RuntimeEnvironment.getApplication();
    }

    private static View menuTile(Host host, int position) {
        // These tests use grid position 0 for the voice tile, 1 for his models and 3 for my
        // models; the click goes to the tile's image view.
        return ((GridView) host.find(R.id.gvMenu)).getChildAt(position).findViewById(R.id.ivScheme);
    }

    /** Her I-space; her first tap on the voice tile, with nothing connected, connects the device the app's way. */
    private Host toConnectedSpace() {
        // The session is saved and the device installed before launch, so the app starts with both
        // already in place.
        Host.savedSession("phone-a", "13900009001", "token");
        device = BleDevice.install();
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        host.waitFor(() -> host.find(R.id.gvMenu) != null, 8000);
        host.run(300);
        // With nothing connected, this first tap starts the connection instead of opening the
        // voice screen, which is why the tests tap the tile again afterwards.
        host.click(menuTile(host, 0));
        // Succeeds only once the app holds a BLE service and reports sub-device kind 2, the kind
        // that voice() frames are built for.
        assertTrue(host.waitFor(() -> app().getBluetoothService() != null && app().getSubDeviceType() == 2, 15000));
        return host;
    }

    /** My models, then the first system model's detail (never played: no records). */
    private MyModelInfoActivity toModelDetail(Host host) {
        host.click(menuTile(host, 3));
        host.waitForScreen(ILikeSchemeActivity.class, 3000);
        // Waits for grid children because performItemClick needs an existing child view.
        host.waitFor(() -> host.find(R.id.gvSystem) != null && ((GridView) host.find(R.id.gvSystem)).getChildCount() > 0, 5000);
        GridView system = host.find(R.id.gvSystem);
        // Position 0 opens the first system model, which the detail test expects to be model 101.
        system.performItemClick(system.getChildAt(0), 0, 0);
        MyModelInfoActivity detail = host.waitForScreen(MyModelInfoActivity.class, 3000);
        host.waitFor(() -> host.find(R.id.em_data) != null, 5000);
        return detail;
    }

    /** The phase of the voice screen's wave (ChuckWaveView.waveShiftRatio), which only a running animation moves. */
    private static float wavePhase(PlayByVoiceActivity play) {
        return ReflectionHelpers.getField(play.findViewById(R.id.main_wave_v), "waveShiftRatio");
    }

    /** She says this; the recognizer hears it while listening. */
    private static void say(Host host, String words) {
        // hear returns false when the recognizer is not listening, and the phrase is used as the
        // failure message.
        assertTrue(words, SpeechRecognizer.hear(words));
        // Gives the recognized command time to reach the device before any frames are read.
        host.run(250);
    }

    // ---- the jobs ----

    /** F1: each phrase moves the device; paused, nothing is heard and the clock stands; confirm ends with the stop frame. */
    @Test
    public void voiceTrialDrivesTheDeviceAndEndsWithTheStopFrame() {
        Host host = toConnectedSpace();
        // Now that the device is connected, the same tile opens the voice screen.
        host.click(menuTile(host, 0));
        PlayByVoiceActivity play = host.waitForScreen(PlayByVoiceActivity.class, 3000);
        assertTrue(host.permissionsAsked.contains(Manifest.permission.RECORD_AUDIO));
        // The mark is taken after the connection, so the connection's own frames are left out of
        // the comparison.
        int mark = device.receivedFrames().size();
        for (String words : new String[]{"开始", "快", "快点震动", "慢点", "停"}) {
            say(host, words);
        }
        // Traced levels: start gives 30/50, then stretch rises by 10 to 40, stroke rises to 60,
        // stretch falls back to 30, and stop sets 0/0.
        assertEquals(Arrays.asList(voice(30, 50), voice(40, 50), voice(40, 60), voice(30, 60), voice(0, 0)), framesSince(mark));
        assertEquals("COM_STOP_EQ", host.shown(R.id.resultText));

        // btnRefuse toggles pause; this first click pauses.
        host.click(R.id.btnRefuse);
        String clock = host.shown(R.id.tvTime);
        assertFalse(SpeechRecognizer.hear("开始"));
        // 1300 ms is longer than a one-second tick, so an unchanged clock shows that it stopped.
        host.run(1300);
        assertEquals(clock, host.shown(R.id.tvTime));
        assertEquals(5, framesSince(mark).size());
        host.click(R.id.btnRefuse);
        host.run(1300);
        // Resuming sends the start frame again, as the sixth frame after the mark.
        assertEquals(voice(30, 50), framesSince(mark).get(5));
        assertFalse(clock.equals(host.shown(R.id.tvTime)));
        host.click(R.id.btnRefuse);         // paused and resumed once more: the wave starts anew
        host.click(R.id.btnRefuse);

        host.click(R.id.btnBack);
        assertEquals(text(R.string.will_stop_using_after_the_end), host.dialogMessage());
        clock = host.shown(R.id.tvTime);
        // The clock was read before OK, and the form's usetime extra must carry exactly that
        // value.
        host.tap(text(R.string.ok));
        ProductUsedCompleteActivity form = host.waitForScreen(ProductUsedCompleteActivity.class, 3000);
        assertEquals(clock, form.getIntent().getStringExtra("usetime"));
        // STOP is the seventh frame, right after the five voice frames and the one re-sent on
        // resume.
        assertEquals(STOP, framesSince(mark).get(6));
        // the wave of the closed screen stands still
        float phase = wavePhase(play);
        // After 300 ms, an unchanged phase (compared with zero tolerance) shows the animation no
        // longer runs.
        host.run(300);
        assertEquals(phase, wavePhase(play), 0f);
    }

    /**
     * F2 from the model detail: a use record, the model's frames, voice changes cut in at the time heard; on leaving
     * the record is closed and the edited model saved with it; the detail then lists the record, which plays it.
     */
    @Test
    public void modelPlayedFromTheDetailIsSavedWithTheVoiceChanges() throws Exception {
        Host host = toConnectedSpace();
        toModelDetail(host);
        long model = 101;
        assertEquals("轻柔慢调", host.shown(R.id.tvModelName));
        int mark = device.receivedFrames().size();
        host.click(R.id.ivStart);
        PlayByVoiceActivity play = host.waitForScreen(PlayByVoiceActivity.class, 5000);
        // Taken right after the screen opens; it is the lower bound used to cap the cut work time
        // below.
        long opened = System.currentTimeMillis();
        // One use-record call plus three frames, which are the model's three steps.
        assertTrue(host.waitFor(() -> calls("/api/Blecommands/model_count") == 1 && framesSince(mark).size() == 3, 5000));
        assertEquals(modelFrames(model), framesSince(mark));

        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        for (int i = 0; i < 2; i++) {       // she leaves the app and comes back: the model plays again
            phone.callActivityOnPause(play);
            phone.callActivityOnResume(play);
        }
        // Lets the first step play for more than a second before she speaks.
        host.run(1200);
        say(host, "快");
        // This time fixes how far the first step can have run; it is used in the cap on cut.
        long heard = System.currentTimeMillis();
        host.run(1000);
        say(host, "中等");
        List<String> sent = framesSince(mark);
        // Only the last two frames are compared; the model play's stretch level goes from 0 to 10
        // on this phrase, unlike the 30 to 40 in F1, and the second phrase sets it to 50.
        assertEquals(Arrays.asList(voice(10, 0), voice(50, 0)), sent.subList(sent.size() - 2, sent.size()));

        // Two back presses end the play and lead to the completion form.
        host.back();
        host.back();
        host.waitForScreen(ProductUsedCompleteActivity.class, 3000);
        // saved, the detail below is told and reloads its records
        assertTrue(host.waitFor(() -> calls("/api/blecommands/getmodelcounts") == 2, 5000));
        assertEquals(1, calls("/api/Blecommands/model_usecomplete"));
        assertEquals(1, calls("/api/Blecommands/modelsave"));
        // STOP follows directly after every frame sent during the play.
        assertEquals(STOP, framesSince(mark).get(sent.size()));

        // the record names the edited version: the first step cut where she spoke, then her two commands
        JsonArray records = backend.call("/api/blecommands/getmodelcounts", HER,
                "member_id", "" + HER, "model_id", "" + model).getAsJsonArray("data");
        // Exactly one record exists for this member and model.
        assertEquals(1, records.size());
        // The record's model_id is the saved version's id, not 101, and that version's frames are
        // fetched by it.
        long version = records.get(0).getAsJsonObject().get("model_id").getAsLong();
        List<String> edited = modelFrames(version);
        assertEquals(3, edited.size());
        for (int i = 0; i < 3; i++) {
            // Each edited frame has count 03 and index i.
            assertTrue(edited.get(i), edited.get(i).startsWith("7E0703" + String.format("%02X", i)));
        }
        // Step 0 keeps the model's first-step speeds 30, 20, 0; steps 1 and 2 are her two
        // commands, with 255 in the unused third slot.
        assertEquals(Arrays.asList(30, 20, 0, 10, 0, 255, 50, 0, 255), Arrays.asList(
                speed(edited, 0, 0), speed(edited, 0, 1), speed(edited, 0, 2), speed(edited, 1, 0), speed(edited, 1, 1),
                speed(edited, 1, 2), speed(edited, 2, 0), speed(edited, 2, 1), speed(edited, 2, 2)));
        // Characters 14 to 17 are bytes 7 and 8, the first slot's work time, high byte first.
        int cut = Integer.parseInt(edited.get(0).substring(14, 18), 16);   // the first step's work time, s
        assertTrue("" + cut, cut >= 1 && cut < 60);
        // (heard - opened + 999) / 1000 rounds up to whole seconds; for example, 2300 ms gives 3,
        // so cut may be at most 4.
        assertTrue("" + cut, cut <= 1 + (heard - opened + 999) / 1000);   // counted once a second

        host.back();
        host.waitForScreen(MyModelInfoActivity.class, 3000);
        // The adapter is set only after the records load, so the wait checks for it as well as for
        // the list.
        assertTrue(host.waitFor(() -> host.find(R.id.lvOldtimes) != null
                && ((ListView) host.find(R.id.lvOldtimes)).getAdapter() != null, 5000));
        ListView list = host.find(R.id.lvOldtimes);
        assertEquals(1, list.getAdapter().getCount());
        // A new mark, so only the replayed frames are compared with the edited version.
        int replay = device.receivedFrames().size();
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.waitForScreen(PlayByVoiceActivity.class, 5000);
        assertTrue(host.waitFor(() -> framesSince(replay).size() == 3, 5000));
        assertEquals(edited, framesSince(replay));
    }

    private static int speed(List<String> frames, int frame, int slot) {
        // Character 8 starts slot 0's speed and each slot spans 12 characters, so slot 2's speed
        // is at characters 32 and 33.
        return Integer.parseInt(frames.get(frame).substring(8 + slot * 12, 10 + slot * 12), 16);
    }

    /**
     * One step with speeds 60, 20, 0 and work time 120; the test expects it as the first frame of
     * his model's play.
     */
    private static final String HIS_STEP = frame(1, 0, new int[]{60, 0, 120, 1}, new int[]{20, 0, 120, 1}, new int[]{0, 0, 120, 1});

    /** He and she are a couple, and he made a one-step model for her. */
    private void hisModelForHer() throws Exception {
        // He sends a pairing request with "XQB00101", and she accepts the request waiting for her,
        // which makes them a couple.
        PairRoutes.requestBind(backend, HIM, "XQB00101");
        assertTrue(PairRoutes.answerRequest(backend, PairRoutes.waitingRequestFor(backend, HER), true));
        // Saved as HIM with HIS_STEP as its only item; the JSON is passed as the "model" field,
        // with an empty portrait.
        backend.call("/api/Blecommands/modelsave", HIM, "model", "{\"title\":\"给她的\",\"createTime\":" + HIM
                + ",\"updateTime\":" + HER + ",\"nickname\":\"2\",\"items\":[{\"name\":\""
                + HIS_STEP + "\"}]}", "portrait", "");
    }

    /** F2 from a grid tile (his models for her): played and its record closed, but not saved as a version. */
    @Test
    public void modelPlayedFromHisTileClosesItsRecordOnly() throws Exception {
        hisModelForHer();
        Host host = toConnectedSpace();
        // Tile 1 opens his space, where the grid lists his models for her.
        host.click(menuTile(host, 1));
        host.waitForScreen(MyHimSpaceActivity.class, 5000);
        host.waitFor(() -> host.find(R.id.gvHisScheme) != null && ((GridView) host.find(R.id.gvHisScheme)).getChildCount() > 0, 5000);
        int mark = device.receivedFrames().size();
        host.click(((GridView) host.find(R.id.gvHisScheme)).getChildAt(0).findViewById(R.id.ivScheme));
        host.waitForScreen(PlayByVoiceActivity.class, 5000);
        assertEquals("给她的", host.shown(R.id.tvModelName));
        // Opening the model records one use, the same as from the detail screen.
        assertTrue(host.waitFor(() -> calls("/api/Blecommands/model_count") == 1, 5000));
        say(host, "最快");
        // His single step is played, then the phrase's frame follows with stretch 100 and stroke
        // 0.
        assertEquals(Arrays.asList(HIS_STEP, voice(100, 0)), framesSince(mark));

        host.back();
        host.back();
        host.waitForScreen(ProductUsedCompleteActivity.class, 3000);
        assertTrue(host.waitFor(() -> calls("/api/Blecommands/model_usecomplete") == 1, 5000));
        // Waits past the record's closing so that a late save call would still be counted.
        host.run(500);
        assertEquals(0, calls("/api/Blecommands/modelsave"));
    }

    /** F7: the sub-device taken off while a model plays: the dialog; OK stops the device and closes the screens. */
    @Test
    public void subDeviceRemovedWhilePlayingStopsAndClosesTheScreens() {
        Host host = toConnectedSpace();
        // Kept so that the test can check afterwards that the detail screen was closed too.
        MyModelInfoActivity detail = toModelDetail(host);
        host.click(R.id.ivStart);
        PlayByVoiceActivity play = host.waitForScreen(PlayByVoiceActivity.class, 5000);
        host.run(300);
        int mark = device.receivedFrames().size();
        // A status reporting sub-device type 0, not charging, battery 80, which the app reads as
        // the sub-device removed.
        device.sendStatus(0, false, 80);
        assertEquals(text(R.string.link_device_first), host.dialogMessage());
        host.tap(text(R.string.ok));
        host.waitForScreen(MainActivity.class, 3000);
        // The only frame after the mark is STOP, sent when she taps OK.
        assertEquals(Arrays.asList(STOP), framesSince(mark));
        assertTrue(play.isDestroyed());
        // Both the player and the model detail are destroyed, leaving MainActivity.
        assertTrue(detail.isDestroyed());
    }

    // ---- the branches they rest on ----

    /** F7, the link dropped: the dialog, no stop frame can go, the player closes on OK. */
    @Test
    public void linkDroppedWhilePlayingShowsTheDialogAndCloses() {
        Host host = toConnectedSpace();
        host.click(menuTile(host, 0));
        PlayByVoiceActivity play = host.waitForScreen(PlayByVoiceActivity.class, 3000);
        // A voice command is sent first, so the link drops while the device is running.
        say(host, "开始");
        int mark = device.receivedFrames().size();
        device.disconnect();
        assertEquals(text(R.string.device_connection_interrupt), host.dialogMessage());
        host.tap(text(R.string.ok));
        host.waitForScreen(MainActivity.class, 3000);
        assertTrue(play.isDestroyed());
        // Nothing at all reaches the device after the drop, not even STOP.
        assertEquals(0, framesSince(mark).size());
        // Back on the main screen, the battery label shows the unconnected text.
        assertEquals(text(R.string.unconnected), host.shown(R.id.tvElectricity));
    }

    /** Without the microphone permission the trial asks to open it, and nothing said reaches the device. */
    @Test
    public void microphoneRefusedHearsNothing() {
        Host host = toConnectedSpace();
        // Set before the voice screen opens, so its RECORD_AUDIO request is refused.
        host.grant = false;
        host.click(menuTile(host, 0));
        host.waitForScreen(PlayByVoiceActivity.class, 3000);
        host.run(300);
        assertTrue(ShadowToast.showedToast(text(R.string.open_microphone_first)));
        int mark = device.receivedFrames().size();
        // With no permission the recognizer never listens, so the phrase is not heard.
        assertFalse(SpeechRecognizer.hear("开始"));
        host.run(300);
        assertEquals(0, framesSince(mark).size());
    }
}
