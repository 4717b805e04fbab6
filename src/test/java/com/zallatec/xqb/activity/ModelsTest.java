/*
 * Drives the app's model screens end to end under Robolectric, using the Backend, Host and
 * BleDevice helpers. Each job test seeds server state through direct backend calls: plays, saved
 * models, a couple binding. It then launches the app from a saved session, connects the device by
 * tapping the models tile, and walks the screens by clicks, bar drags and answers to outside
 * intents. Finally it checks the UI and the backend's recorded calls and rows. The last group
 * builds single activities directly to pin the editor's step limit, per-kind bars, the detail
 * screen's thread cleanup and the empty-history and limit cases.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallatec.xqb.R;
import com.zallatec.xqb.blelib.BleCommandSender;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.model.Article2;
import com.zallatec.xqb.model.Counter;
import com.zallatec.xqb.model.Margin;
import com.zallatec.xqb.util.DateUtils;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.xingqubangApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.Backend;
import standin.BleDevice;
import standin.Host;
import standin.ModelRoutes;
import standin.PairRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.text;

/** Models: jobs E1-E7 from the launcher icon, the woman's stand-in device connected; then the editor's rules. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Member ids sent as member_id in backend calls. HER owns the session and device in most
     * tests, and HIM is the partner in the couple tests.
     */
    private static final long HER = 9001;
    private static final long HIM = 9002;

    /**
     * JUnit makes a new instance for every test method, so each test starts a fresh backend with
     * no rows or recorded calls from earlier tests.
     */
    private final Backend backend = Backend.start();
    /**
     * Set only by toConnectedSpace. Tests that never connect (the couple's side of him, the
     * directly built activities) leave it null.
     */
    private BleDevice device;

    @Before
    public void standIns() {
        // Runs before every test so that sessions, external intents and permissions recorded by
        // Host in one test cannot leak into the next.
        Host.resetStandIns();
    }

    // ---- the far side and the server's state ----

    /** She played this model once (as her player reports a play and its end). */
    private void played(long model) throws Exception {
        // model_count answers with a count_id. model_usecomplete must echo that id to close the
        // same play, so the two calls always run in this order.
        JsonObject r = backend.call("/api/Blecommands/model_count", HER, "member_id", "" + HER, "model_id", "" + model);
        backend.call("/api/Blecommands/model_usecomplete", HER, "member_id", "" + HER, "model_id", "" + model,
                "count_id", r.getAsJsonObject("data").get("count_id").getAsString());
    }

    private static String frame(int slot1, int slot2) {
        // Packs three Margins into one frame and formats it as hex with no separator. Only the
        // first value of each Margin varies, so frame(50, 30) carries 50, 30 and 0 in its three
        // slots, and speeds() later reads those slots back.
        return HexUtils.toFormattedHex(BleCommandSender.buildCommandFrame(1, 0,
                Arrays.asList(new Margin(slot1, 0, 120, 1), new Margin(slot2, 0, 120, 1), new Margin(0, 0, 120, 1))), "");
    }

    /** A one-step model of kind 2, saved by creator for user (as the app's modelsave sends it). */
    private void saved(long creator, long user, String name, String frame) throws Exception {
        // The JSON is built by hand. The creator id goes into createTime, the user id into
        // updateTime and the kind into nickname, while creator is also the caller of the request.
        // A name or frame containing a quote would break the body.
        backend.call("/api/Blecommands/modelsave", creator, "model", "{\"title\":\"" + name + "\",\"createTime\":"
                + creator + ",\"updateTime\":" + user + ",\"nickname\":\"2\",\"items\":[{\"name\":\"" + frame + "\"}]}", "portrait", "");
    }

    /**
     * Collects the commands string of every row the server returns for the model, in server order.
     * E3 and E4 compare these against what the app saved or passes to voice play.
     */
    private List<String> frames(long model) throws Exception {
        List<String> out = new ArrayList<>();
        for (JsonElement e : backend.call("/api/blecommands/get_package_commands", HER, "model_id", "" + model)
                .getAsJsonArray("data")) {
            out.add(e.getAsJsonObject().get("commands").getAsString());
        }
        return out;
    }

    /** The three speeds of the frame's step. */
    private static List<Integer> speeds(String frame) {
        // Reads getLeft of the first three parsed steps. A frame with fewer than three steps would
        // throw IndexOutOfBoundsException here.
        List<Margin> steps = BleCommandSender.parseSpeedSteps(frame);
        return Arrays.asList(steps.get(0).getLeft(), steps.get(1).getLeft(), steps.get(2).getLeft());
    }

    // ---- the phone ----

    private static xingqubangApp app() {
        // Robolectric's application is cast to the app class so tests can read its Bluetooth
        // service and current sub-device type.
        return (xingqubangApp) RuntimeEnvironment.getApplication();
    }

    /** From the launcher: her I-space; a tap on "my models" with no device connects it, the app's own way. */
    private Host toConnectedSpace() {
        // The saved session, the device install and the launch must come in this order. The app
        // reads the session at launch, and the tap on tile 3 only finds a device if one was
        // installed first.
        Host.savedSession("phone-a", "13900009001", "token");
        device = BleDevice.install();
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        host.waitFor(() -> host.find(R.id.gvMenu) != null, 8000);
        host.run(300);
        host.click(menuTile(host, 3));
        // The wait ends only once the app holds a Bluetooth service and has read sub-device type 2
        // from the device. Every later job relies on kind 2.
        assertTrue(host.waitFor(() -> app().getBluetoothService() != null && app().getSubDeviceType() == 2, 15000));
        return host;
    }

    /** Then "my models" again: the library. */
    private Host toLibrary() {
        Host host = toConnectedSpace();
        // The first tap on tile 3 only connected, so a second tap is needed to open the library.
        // Waiting for a system tile means the first load has been drawn.
        host.click(menuTile(host, 3));
        host.waitForScreen(ILikeSchemeActivity.class, 3000);
        host.waitFor(() -> grid(host, R.id.gvSystem).getChildCount() > 0, 5000);
        return host;
    }

    /** The library's add tile: the step editor for the device's kind. */
    private static BLEModelAddActivity toEditor(Host host) {
        GridView system = grid(host, R.id.gvSystem);
        // The add tile is always the system grid's last child. E1 shows it as the empty "|" entry
        // after the single system model.
        int last = system.getChildCount() - 1;
        system.performItemClick(system.getChildAt(last), last, last);
        return host.waitForScreen(BLEModelAddActivity.class, 3000);
    }

    private static View menuTile(Host host, int position) {
        // Tiles are addressed by adapter position among the grid's current children. Tile 0 opens
        // voice play, 1 the couple's space and 3 the models.
        return ((GridView) host.find(R.id.gvMenu)).getChildAt(position).findViewById(R.id.ivScheme);
    }

    private static GridView grid(Host host, int id) {
        return (GridView) host.current().findViewById(id);
    }

    /** The tiles of a grid as shown, "name|sub" each. */
    private static String tiles(Host host, int id) {
        GridView g = grid(host, id);
        StringBuilder sb = new StringBuilder();
        // If the grid is hidden, the loop never runs and the result is an empty string, so a
        // hidden grid cannot pass for a filled one.
        for (int i = 0; g.isShown() && i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            sb.append(i == 0 ? "" : ", ").append(((TextView) c.findViewById(R.id.tvSchemeName)).getText())
                    .append('|').append(((TextView) c.findViewById(R.id.tvSchemeNameSub)).getText());
        }
        return sb.toString();
    }

    /** The user drags a bar to this value. */
    private static void bar(Host host, int id, int value) {
        ((SeekBar) host.find(id)).setProgress(value);
    }

    /** A picture another app hands over: a JPEG file of this size. */
    private static Uri picture(File f, int size) throws IOException {
        f.getParentFile().mkdirs();
        // Writes a blank RGB square of the given size so that the crop and preview code get a real
        // decodable JPEG. Missing parent directories are created first.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return Uri.fromFile(f);
    }

    private static Intent lastExternal(Host host, String action) {
        // Always checks the most recent outside intent. A test that expects a crop fails here if
        // no crop intent was started after the capture.
        Intent i = host.external.get(host.external.size() - 1);
        assertEquals(action, i.getAction());
        return i;
    }

    /** The cropper: writes the cropped picture where the app asked and returns. */
    private static void crop(Host host) throws IOException {
        // The app names the output file in EXTRA_OUTPUT. Writing a 720 square there and answering
        // OK is what the camera test's width check later reads back.
        Uri out = lastExternal(host, "com.android.camera.action.CROP").getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(out.getPath()), 720);
        host.answer(Activity.RESULT_OK, null);
    }

    private static int chartPoints(BLEModelAddActivity editor, int set) {
        LineChart chart = editor.findViewById(R.id.chart1);
        // Each data set gets one entry per step. With two steps added, both sets report 2.
        return ((LineDataSet) chart.getData().getDataSets().get(set)).getEntryCount();
    }

    // ---- the jobs ----

    /** E1: the device's kind only: played and saved models in the common grid, the rest in the system grid, then "add". */
    @Test
    public void libraryShowsPlayedAndSystemModelsOfTheDeviceKind() throws Exception {
        // One full play of model 101 gives "1 times" with today's month and day, while the model
        // saved by HER shows "0 times" with an empty sub line. The system grid holds the one
        // unplayed model of this kind followed by the empty add tile.
        played(101);
        saved(HER, HER, "晨光", frame(50, 30));
        Host host = toLibrary();
        assertEquals("轻柔/1 " + text(R.string.times) + "|" + DateUtils.formatMonthDay(new Date())
                + ", 晨光/0 " + text(R.string.times) + "|", tiles(host, R.id.gvCommon));
        assertEquals("渐入佳境|0 " + text(R.string.users) + ", |", tiles(host, R.id.gvSystem));
    }

    /** E1: a reload the app can't read, or with a row that lacks a key, keeps the models shown, and a tap on one still opens it. */
    @Test
    public void unreadableReloadKeepsTheShownModels() throws Exception {
        played(101);
        Host host = toLibrary();
        GridView common = grid(host, R.id.gvCommon);
        // A row with only model_name lacks the creator field and the other keys a reload normally
        // carries. The empty string, in turn, is not an object at all.
        JsonObject rowWithoutItsCreator = new JsonObject();
        rowWithoutItsCreator.addProperty("model_name", "轻柔");
        JsonArray rows = new JsonArray();
        rows.add(rowWithoutItsCreator);
        JsonObject incomplete = new JsonObject();
        incomplete.add("ru", rows);
        for (Object unreadable : new Object[] {"", incomplete}) {
            backend.route(NetConfig.GET_BLE_MODELS_PATH, request -> Backend.reply(0, unreadable));
            // Counts loads before the round trip. The wait further down then needs a new load,
            // which is triggered by returning to the library.
            int loads = Collections.frequency(backend.calls, NetConfig.GET_BLE_MODELS_PATH);
            common.performItemClick(common.getChildAt(0), 0, 0);
            host.waitForScreen(MyModelInfoActivity.class, 3000);
            host.back();
            assertTrue(host.waitFor(() -> Collections.frequency(backend.calls, NetConfig.GET_BLE_MODELS_PATH) > loads, 5000));
            // Lets the bad reply be processed before the next round or the final tap, so a reload
            // that wiped the grid would show up there.
            host.run(300);
        }
        common.performItemClick(common.getChildAt(0), 0, 0);
        MyModelInfoActivity detail = host.waitForScreen(MyModelInfoActivity.class, 3000);
        // The model handed to the detail screen keeps id 101 in its timestamp, which proves that
        // the tile still holds the row from before the bad reloads.
        assertEquals(101, ((Article2) detail.getIntent().getSerializableExtra("model")).getTimestamp());
    }

    /** E2: a long press shows the delete icons (none on system models); confirm deletes on the server. */
    @Test
    public void longPressThenConfirmDeletesASavedModel() throws Exception {
        played(101);
        saved(HER, HER, "晨光", frame(50, 30));
        Host host = toLibrary();
        GridView common = grid(host, R.id.gvCommon);
        // Calls the long-click listener directly. Child 0 is played model 101, which shows no
        // delete icon, while child 1, the saved model, does.
        common.getOnItemLongClickListener().onItemLongClick(common, common.getChildAt(0), 0, 0);
        host.run(200);
        assertFalse(common.getChildAt(0).findViewById(R.id.grid_item_delte).isShown());
        host.click(common.getChildAt(1).findViewById(R.id.grid_item_delte));
        host.tap(text(R.string.ok));
        host.waitFor(() -> text(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
        host.run(200);
        assertEquals(1, common.getChildCount());
        // modelIdByName gives 0 when the server no longer has a model with that name for HER.
        assertEquals(0, ModelRoutes.modelIdByName(backend, HER, "晨光"));
    }

    /** E3: steps and the chart, reset after confirm, next; empty and taken names refused; a gallery picture cropped; saved. */
    @Test
    public void newModelWithAGalleryPictureIsSavedToTheLibrary() throws Exception {
        Host host = toLibrary();
        BLEModelAddActivity editor = toEditor(host);
        // Kind 2 has no second vibration bar. The kind table at the end shows the same for the
        // layout.
        assertNull(host.find(R.id.stll_two));
        bar(host, R.id.sbStrech, 5);
        bar(host, R.id.sbStrock, 7);
        bar(host, R.id.sbTimelong, 2);
        host.click(R.id.btnAdd);
        // Only the stretch bar changes for the second step. The other bars keep 7 and 2, so both
        // steps plot a point in each chart set.
        bar(host, R.id.sbStrech, 2);
        host.click(R.id.btnAdd);
        assertEquals(2, chartPoints(editor, 0));
        assertEquals(2, chartPoints(editor, 1));
        host.click(R.id.btnReset);
        host.tap(text(R.string.ok));
        // After the reset the test expects one point and 14 steps left out of 15. The saved frame
        // below carries the first step's values, so the second step is the one gone.
        assertTrue(host.waitFor(() -> chartPoints(editor, 0) == 1, 3000));
        assertTrue(((TextView) host.find(R.id.tvRemain)).getText().toString().contains(" 14 "));
        host.click(R.id.btnMore);

        host.waitForScreen(BLEModelsetPortraitActivity.class, 3000);
        host.click(R.id.BtSetHeaderUp);
        assertEquals(text(R.string.input_pattern_name), ShadowToast.getTextOfLatestToast());
        // An empty name is refused on the phone before any name check reaches the server.
        assertFalse(backend.calls.contains("/api/Blecommands/checkmodelname"));
        // This name is model 101's title (see E4), so the server reports it as already taken.
        host.type(R.id.etModelname, "轻柔慢调");
        host.click(R.id.BtSetHeaderUp);
        assertTrue(host.waitFor(() -> text(R.string.pattern_name_isalready).equals(ShadowToast.getTextOfLatestToast()), 5000));

        host.click(R.id.ivViewpic);
        host.click(R.id.btn_selectpic);
        lastExternal(host, Intent.ACTION_PICK);
        // The gallery hands back a 400 square. The crop answer that follows writes the 720 picture
        // that is uploaded.
        host.answer(Activity.RESULT_OK, new Intent().setData(picture(new File(host.app.getCacheDir(), "gallery.jpg"), 400)));
        crop(host);
        host.type(R.id.etModelname, "晨光");
        host.click(R.id.BtSetHeaderUp);
        host.waitForScreen(ILikeSchemeActivity.class, 5000);
        assertEquals(text(R.string.upload_model_success), ShadowToast.getTextOfLatestToast());
        // Saving closes the editor as well as the portrait screen, and the library reloads with
        // the new model first.
        assertTrue(editor.isDestroyed());
        assertTrue(host.waitFor(() -> tiles(host, R.id.gvCommon).startsWith("晨光"), 5000));

        long id = ModelRoutes.modelIdByName(backend, HER, "晨光");
        List<String> frames = frames(id);
        assertEquals(1, frames.size());
        assertTrue(frames.get(0), frames.get(0).startsWith("7E070100"));          // 1 step, step 0
        // The bars were at 5 and 7 and the kind has no second vibration, so the x10 slots give 50,
        // 70 and 0. The expected 180 is what the time bar at progress 2 produces.
        assertEquals(Arrays.asList(50, 70, 0), speeds(frames.get(0)));
        assertEquals(180, BleCommandSender.parseSpeedSteps(frames.get(0)).get(1).getRight());   // 3 minutes
        for (JsonElement e : backend.call("/api/Blecommands/getmodels", HER, "member_id", "" + HER)
                .getAsJsonObject("data").getAsJsonArray("ru")) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("model_id").getAsLong() == id) {
                assertEquals("2", row.get("terminal_type").getAsString());
                // The saved row keeps kind 2, and its portrait key names a file the backend
                // actually received.
                assertNotNull(backend.files.get(row.get("portrait").getAsString()));
            }
        }
    }

    /** E3: a camera shot is cropped and becomes the picture; a cancelled shot starts no crop. */
    @Test
    public void cameraShotIsCroppedAndACancelledOneIsNot() throws Exception {
        Host host = toLibrary();
        toEditor(host);
        host.click(R.id.btnAdd);
        host.click(R.id.btnMore);
        host.waitForScreen(BLEModelsetPortraitActivity.class, 3000);
        ImageView preview = host.find(R.id.ivViewpic);
        // Kept to prove that a cancelled capture leaves the preview unchanged.
        Drawable before = preview.getDrawable();

        host.click(R.id.ivViewpic);
        host.click(R.id.btn_docamara);
        assertTrue(host.permissionsAsked.contains(android.Manifest.permission.CAMERA));
        lastExternal(host, MediaStore.ACTION_IMAGE_CAPTURE);
        host.answer(Activity.RESULT_CANCELED, null);
        // After RESULT_CANCELED the last outside intent is still the capture one, so no crop was
        // started.
        lastExternal(host, MediaStore.ACTION_IMAGE_CAPTURE);
        assertEquals(before, preview.getDrawable());

        host.click(R.id.ivViewpic);
        host.click(R.id.btn_docamara);
        Uri photo = lastExternal(host, MediaStore.ACTION_IMAGE_CAPTURE).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to the path the app gave in EXTRA_OUTPUT. Its 1200 width differs from the
        // crop's 720, so the final check proves the preview shows the cropped file.
        picture(new File(photo.getPath()), 1200);
        host.answer(Activity.RESULT_OK, null);
        crop(host);
        assertEquals(720, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }

    /** E4: the model's use records, cleared after confirm; play opens voice play with the model's frames. */
    @Test
    public void detailListsRecordsClearsThemAndPlays() throws Exception {
        // Two full plays give two use records in the detail list.
        played(101);
        played(101);
        Host host = toLibrary();
        GridView common = grid(host, R.id.gvCommon);
        common.performItemClick(common.getChildAt(0), 0, 0);
        host.waitForScreen(MyModelInfoActivity.class, 3000);
        host.waitFor(() -> host.find(R.id.lvOldtimes) != null
                && ((ListView) host.find(R.id.lvOldtimes)).getAdapter() != null, 5000);
        assertEquals("轻柔慢调", ((TextView) host.find(R.id.tvModelName)).getText().toString());
        assertEquals(2, ((ListView) host.find(R.id.lvOldtimes)).getAdapter().getCount());

        host.click(R.id.clear_model_used);
        host.tap(text(R.string.ok));
        host.waitFor(() -> host.find(R.id.em_data) != null, 5000);
        assertEquals(text(R.string.clear_model_comment_success), ShadowToast.getTextOfLatestToast());
        // The records are gone on the server too, not just from the list.
        assertEquals(0, backend.call("/api/blecommands/getmodelcounts", HER,
                "member_id", "" + HER, "model_id", "101").getAsJsonArray("data").size());

        host.click(R.id.ivStart);
        PlayByVoiceActivity play = host.waitForScreen(PlayByVoiceActivity.class, 5000);
        Article2 model = (Article2) play.getIntent().getSerializableExtra("model");
        // The status extra is 1 here. In E5 the player is instead opened with history false.
        assertEquals(1, play.getIntent().getIntExtra("status", -1));
        assertEquals(101, model.getTimestamp());
        List<String> frames = frames(101);
        assertEquals(frames.size(), model.getItems().size());
        for (int i = 0; i < frames.size(); i++) {
            assertEquals(frames.get(i), model.getItems().get(i).getName());
            // Each item's name is the server's frame, and its second child keeps the frame's
            // second speed, so the frames were parsed before playing.
            assertEquals(speeds(frames.get(i)).get(1).intValue(), model.getItems().get(i).getChildren().get(1).getLeft());
        }
    }

    /** He and she are a couple: his request on her device, accepted. */
    private void couple() {
        // HIM asks to bind through a device serial, and HER's waiting request is accepted. The
        // relation exists only on the server, and neither phone is involved.
        PairRoutes.requestBind(backend, HIM, "XQB00101");
        assertTrue(PairRoutes.answerRequest(backend, PairRoutes.waitingRequestFor(backend, HER), true));
    }

    private static GridView partnerGrid(Host host) {
        // The grid appears only after the partner's models load, so the wait is needed before
        // counting or tapping tiles.
        host.waitFor(() -> host.find(R.id.gvHisScheme) != null && ((GridView) host.find(R.id.gvHisScheme)).getChildCount() > 0, 5000);
        return host.find(R.id.gvHisScheme);
    }

    /** E5, his side: the add tile of her models grid, a kind, a step, a name: the model is hers, made by him. */
    @Test
    public void heAddsAModelForHerFromTheCouplesSpace() throws Exception {
        couple();
        // His session installs no device, so this path works without the connection the other jobs
        // make.
        Host.savedSession("phone-b", "13900009002", "token");
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        host.waitFor(() -> host.find(R.id.btnMimi) != null, 8000);
        host.click(R.id.btnMimi);
        host.waitForScreen(MyHimSpaceActivity.class, 5000);
        // Before he saves, the grid holds only the add tile. Afterwards it has two children, with
        // the new model first.
        assertEquals(1, partnerGrid(host).getChildCount());
        host.click(partnerGrid(host).getChildAt(0).findViewById(R.id.ivScheme));
        host.waitForScreen(ManChoiceModelActivity.class, 3000);
        host.click(R.id.koro_img);
        host.waitForScreen(BLEModelAddActivity.class, 3000);
        bar(host, R.id.sbStrock, 4);
        bar(host, R.id.sbStrock_two, 6);
        host.click(R.id.btnAdd);
        host.click(R.id.btnMore);
        host.waitForScreen(BLEModelsetPortraitActivity.class, 3000);
        host.type(R.id.etModelname, "给她的");
        host.click(R.id.BtSetHeaderUp);
        host.waitForScreen(MyHimSpaceActivity.class, 5000);
        host.waitFor(() -> partnerGrid(host).getChildCount() == 2, 5000);
        assertEquals("给她的", ((TextView) partnerGrid(host).getChildAt(0).findViewById(R.id.tvSchemeName)).getText().toString());

        JsonObject row = backend.call("/api/blecommands/gethemodels", HER, "member_id", "" + HER, "he_member_id", "" + HIM)
                .getAsJsonObject("data").getAsJsonArray("ru").get(0).getAsJsonObject();
        // The saved row is listed among her models from him, with kind 3. The speeds 0, 40 and 60
        // match the kind 3 row of the slot table for bar values 4 and 6.
        assertEquals("3", row.get("terminal_type").getAsString());
        assertEquals(Arrays.asList(0, 40, 60), speeds(frames(row.get("model_id").getAsLong()).get(0)));
    }

    /** E5, her side: a tile of the models he made for her plays it (voice play with its frames). */
    @Test
    public void sheTapsHisModelAndItPlays() throws Exception {
        couple();
        // Saved with HIM as creator and HER as user, so it appears in her grid of his models.
        saved(HIM, HER, "给她的", frame(60, 20));
        Host host = toConnectedSpace();
        host.click(menuTile(host, 1));
        host.waitForScreen(MyHimSpaceActivity.class, 5000);
        assertEquals(1, partnerGrid(host).getChildCount());
        host.click(partnerGrid(host).getChildAt(0).findViewById(R.id.ivScheme));
        PlayByVoiceActivity play = host.waitForScreen(PlayByVoiceActivity.class, 5000);
        Article2 model = (Article2) play.getIntent().getSerializableExtra("model");
        assertEquals("给她的", model.getTitle());
        assertEquals(frame(60, 20), model.getItems().get(0).getName());
        // The default true is used so that the assertion fails if the extra is missing.
        assertFalse(play.getIntent().getBooleanExtra("history", true));
    }

    /** E6: the device reports another sub-device while the library is on top: the dialog, OK closes the screens. */
    @Test
    public void subDeviceChangeClosesTheLibrary() {
        Host host = toLibrary();
        // The test expects this status to switch the app's sub-device type to 3 and to raise the
        // change dialog over the library.
        device.sendStatus(3, false, 80);
        assertEquals(text(R.string.sub_device_change), host.dialogMessage());
        host.tap(text(R.string.ok));
        host.waitForScreen(MainActivity.class, 3000);
        // OK closes the library and editor screens back to the main screen, and the new type is
        // kept.
        assertEquals(3, app().getSubDeviceType());
    }

    /** E7: a play ends (back twice), the five bars are sent with the play's time, the screen closes. */
    @Test
    public void feedbackAfterAPlaySendsTheFiveBars() {
        Host host = toConnectedSpace();
        host.click(menuTile(host, 0));
        host.waitForScreen(PlayByVoiceActivity.class, 3000);
        // More than two seconds of play make time_long at least 2. Two backs end the play and open
        // the feedback form.
        host.run(2100);
        host.back();
        host.back();
        ProductUsedCompleteActivity form = host.waitForScreen(ProductUsedCompleteActivity.class, 3000);
        int[] bars = {R.id.seekbarClimax, R.id.seekbarRelax, R.id.seekbarHumidity, R.id.seekbarGDian, R.id.seekbarSatisfaction};
        for (int i = 0; i < bars.length; i++) {
            // The bars get values 1 to 5 in order, which maps climax, mood, secretion, gpoint and
            // model_satisfaction to "1" through "5".
            bar(host, bars[i], i + 1);
        }
        host.tap(text(R.string.a3_submit));
        assertTrue(host.waitFor(form::isDestroyed, 5000));
        Map<String, String> sent = ModelRoutes.feedbacks(backend).get(0);
        assertEquals("" + HER, sent.get("member_id"));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), Arrays.asList(sent.get("climax"), sent.get("mood"),
                sent.get("secretion"), sent.get("gpoint"), sent.get("model_satisfaction")));
        assertTrue(sent.get("time_long"), Integer.parseInt(sent.get("time_long")) >= 2);
    }

    // ---- the rules they rest on ----

    /** The detail screen's request threads end with the screen. */
    @Test
    public void detailScreenStopsItsRequestThreads() throws Exception {
        long before = Host.volleyThreads();
        ActivityController<MyModelInfoActivity> detail = Robolectric.buildActivity(MyModelInfoActivity.class).setup();
        assertTrue(Host.volleyThreads() > before);
        detail.pause().stop().destroy();
        // Threads may take a moment to stop, so the loop polls for at most 100 times 20 ms, about
        // two seconds, before the final check.
        for (int i = 0; i < 100 && Host.volleyThreads() > before; i++) {
            Thread.sleep(20);
        }
        assertEquals(before, Host.volleyThreads());
    }

    /** Empty history: the empty view, and "clear" only says there is nothing to clear. */
    @Test
    public void modelNeverPlayedHasNoRecordsToClear() {
        Host host = toLibrary();
        GridView system = grid(host, R.id.gvSystem);
        // System child 0 is a model HER never played, so its history is empty.
        system.performItemClick(system.getChildAt(0), 0, 0);
        host.waitForScreen(MyModelInfoActivity.class, 3000);
        host.waitFor(() -> backend.calls.contains("/api/blecommands/getmodelcounts"), 5000);
        host.run(300);
        assertNotNull(host.find(R.id.em_data));
        assertNull(host.find(R.id.lvOldtimes));
        host.click(R.id.clear_model_used);
        assertEquals(text(R.string.model_comment_null), ShadowToast.getTextOfLatestToast());
        // No confirm dialog opens, only the toast, since android.R.id.message is absent.
        assertNull(host.find(android.R.id.message));
    }

    /** Saving past the server's model limit: the limit dialog; OK closes the editor screens, nothing is saved. */
    @Test
    public void savingPastTheLimitShowsTheLimitAndCloses() throws Exception {
        // Twenty saved models are enough to reach the server's limit for HER, so the twenty-first
        // save is refused.
        for (int i = 0; i < 20; i++) {
            saved(HER, HER, "模式" + i, frame(10, 10));
        }
        Host host = toLibrary();
        toEditor(host);
        host.click(R.id.btnAdd);
        host.click(R.id.btnMore);
        host.waitForScreen(BLEModelsetPortraitActivity.class, 3000);
        host.type(R.id.etModelname, "第二十一");
        host.click(R.id.BtSetHeaderUp);
        assertEquals(text(R.string.add_model_more_women), host.dialogMessage());
        host.tap(text(R.string.ok));
        host.waitForScreen(ILikeSchemeActivity.class, 3000);
        // Nothing was saved under the refused name, even though the screens closed.
        assertEquals(0, ModelRoutes.modelIdByName(backend, HER, "第二十一"));
    }

    private static BLEModelAddActivity editor(String kind) {
        // Builds the editor alone with the kind passed as the sub_device string extra. No library,
        // device or backend is involved.
        return Robolectric.buildActivity(BLEModelAddActivity.class, new Intent().putExtra("sub_device", kind)).setup().get();
    }

    /** Step limit: 15 steps, the 16th refused; the count left goes down to 0; steps follow one another in time. */
    @Test
    public void editorTakesAtMost15Steps() {
        BLEModelAddActivity editor = editor("2");
        for (int i = 0; i < 16; i++) {
            editor.findViewById(R.id.btnAdd).performClick();
        }
        // The sixteenth click adds nothing and only shows the max toast. The text then reads 0
        // remaining.
        assertEquals(15, editor.actions.size());
        assertEquals(text(R.string.max_action), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.remaining) + " 0 " + text(R.string.action),
                ((TextView) editor.findViewById(R.id.tvRemain)).getText().toString());
        // With bars left at their defaults, the fifteenth step ends at 15, so each step lasts one
        // unit and starts where the previous one ended.
        assertEquals(15, editor.actions.get(14).getEndTime());
    }

    /** Each device kind shows its own bars, and a step keeps only their values (x10) in its three slots. */
    @Test
    public void editorBarsAndStepSlotsFollowTheKind() {
        // Each row holds the kind, the bar rows it shows, and the slots a step keeps when the bars
        // are set to 1, 2 and 3. Kind 2 keeps 10 and 20, kind 3 keeps 20 and 30, and kind 4 keeps
        // only 30.
        String[][] kinds = {{"2", "ssll stll", "10 20 0"}, {"3", "stll stll_two", "0 20 30"}, {"4", "stll_two", "0 0 30"}};
        for (String[] k : kinds) {
            BLEModelAddActivity editor = editor(k[0]);
            StringBuilder shown = new StringBuilder();
            for (int id : new int[]{R.id.ssll, R.id.stll, R.id.stll_two}) {
                // Only visible rows are listed, and in fixed id order, so the string is compared
                // exactly.
                if (editor.findViewById(id).getVisibility() == View.VISIBLE) {
                    shown.append(shown.length() == 0 ? "" : " ").append(editor.getResources().getResourceEntryName(id));
                }
            }
            ((SeekBar) editor.findViewById(R.id.sbStrech)).setProgress(1);
            ((SeekBar) editor.findViewById(R.id.sbStrock)).setProgress(2);
            ((SeekBar) editor.findViewById(R.id.sbStrock_two)).setProgress(3);
            editor.findViewById(R.id.btnAdd).performClick();
            Counter step = editor.actions.get(0);
            assertEquals(k[1], shown.toString());
            // Hidden bars still get set, so a zero slot proves that the step ignores bars its kind
            // does not show.
            assertEquals(k[2], step.getStretchSpeed() + " " + step.getFirstVibrationSpeed() + " " + step.getSecondVibrationSpeed());
        }
    }
}
