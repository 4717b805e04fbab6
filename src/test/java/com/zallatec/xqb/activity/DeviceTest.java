/*
 * Runs I-space for member 9001, a woman with device XQB00101, against a BleDevice and the Backend.
 * The tests cover connecting (with Bluetooth off or no device in range), status frames and the
 * frames the app sends back for them, error replies, a dropped link, and the guards on each menu
 * tile. Before each test a fresh BleDevice is installed and bindServicesFor is called for the app,
 * after Host.resetStandIns. Helpers land in I-space, tap tiles by grid position and read the
 * battery label. assertStatus checks which row BlueConnActivity highlights.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.zallatec.xqb.R;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.xingqubangApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.AccountRoutes;
import standin.Backend;
import standin.BleDevice;
import standin.Host;
import standin.PairRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.text;

/** The device over Bluetooth LE and I-space: jobs D1-D3, from the launcher, a woman with a bound device code. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final Backend backend = Backend.start();
    private final xingqubangApp app = (xingqubangApp) RuntimeEnvironment.getApplication();
    /**
     * Replaced before every test, so frames received and notify state start empty.
     */
    private BleDevice device;

    @Before
    public void standIns() {
        Host.resetStandIns();
        device = BleDevice.install();
        BleDevice.bindServicesFor(app);
    }

    /** Member 9001 (device XQB00101) starts the app and lands in I-space. */
    private Host toISpace() {
        // A saved token and a mobile with a bound product code send launch straight to I-space.
        Host.savedSession("phone-a", "13900009001", "token");
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        host.waitFor(() -> backend.calls.contains("/api/member/getversion"), 5000);
        host.run(300);
        return host;
    }

    private static void tile(Host host, int position) {
        GridView grid = host.find(R.id.gvMenu);
        // Taps the tile's image view, not the grid cell. The position must be one of the laid-out
        // children.
        host.click(grid.getChildAt(position).findViewById(R.id.ivScheme));
    }

    /** The toast a tap on this tile gives (null when none). */
    private static String toastOf(Host host, int position) {
        // Resetting first means a null result shows that this tap produced no toast at all.
        ShadowToast.reset();
        tile(host, position);
        return ShadowToast.getTextOfLatestToast();
    }

    private void connect(Host host) {
        tile(host, 0);
        // The link counts as connected once the device is notifying. The 300 ms after that let the
        // app handle the first status frame.
        assertTrue(host.waitFor(() -> device.isNotifying(), 5000));
        host.run(300);
    }

    private static String battery(Host host) {
        return ((TextView) host.find(R.id.tvElectricity)).getText().toString();
    }

    /** BlueConnActivity shows this status with its row highlighted. */
    private static void assertStatus(BlueConnActivity conn, String status, int row) {
        assertEquals(status, conn.getIntent().getStringExtra("status"));
        int error = conn.getResources().getColor(R.color.blue_conn_error);
        for (int id : new int[]{R.id.blue_not_open, R.id.device_not_open, R.id.set_identifier_error}) {
            // Exactly one row carries the error colour. For example, with row blue_not_open, only
            // the first comparison is true.
            assertEquals(id == row, ((TextView) conn.findViewById(id)).getCurrentTextColor() == error);
        }
    }

    /** D1: Bluetooth off, then no device in range, each with its screen and retry; then found, connected, MAC uploaded. */
    @Test
    public void connectsOnceBluetoothIsOnAndTheDeviceInRange() {
        // Bluetooth is off before launch, so the first tap on tile 0 gives status "1" and starts
        // an external enable request.
        device.setBluetoothEnabled(false);
        Host host = toISpace();
        tile(host, 0);
        assertTrue(ShadowToast.showedToast(text(R.string.link_ble_device)));
        BlueConnActivity off = host.waitForScreen(BlueConnActivity.class, 2000);
        assertStatus(off, "1", R.id.blue_not_open);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.external.get(0).getAction());

        device.setNoDevice(true);
        device.setBluetoothEnabled(true);
        // Answers that request with RESULT_OK. The retry then finishes the old screen and opens a
        // new one, which shows status "2" because no device is in range.
        host.answer(Activity.RESULT_OK, null);
        host.click(R.id.conn_again);
        assertTrue(off.isFinishing());
        BlueConnActivity none = host.waitForScreen(BlueConnActivity.class, 5000);
        assertNotSame(off, none);
        assertStatus(none, "2", R.id.device_not_open);

        device.setNoDevice(false);
        host.click(R.id.conn_again);
        // Finding the device leads to a connection and a setmac upload. The limit is 15 s because
        // scanning can take time.
        assertTrue(host.waitFor(() -> backend.calls.contains("/api/member/setmac"), 15000));
        assertTrue(device.isNotifying());
        assertEquals("AABBCCDDEEFF", AccountRoutes.macOf(backend, "XQB00101"));
        assertTrue(app.getBluetoothService() != null);
        host.current(MainActivity.class);
    }

    /** D2: status frames show battery and charging, are acknowledged; low battery opens its screen once a link. */
    @Test
    public void statusFramesShowTheBatteryAndAreAcknowledged() {
        Host host = toISpace();
        connect(host);
        assertEquals(text(R.string.current_power) + ":80%", battery(host));
        // A single status frame on connect is answered with a single frame back.
        assertEquals(Arrays.asList("7EFE01000100FE7E"), device.receivedFrames());

        // Sub-device type 3, charging, at 25%; the assertions after it show the low-battery
        // screen, the type and the charging flag taking these values.
        device.sendStatus(3, true, 25);
        BlueCtricityActivity low = host.waitForScreen(BlueCtricityActivity.class, 2000);
        assertEquals("25", ((TextView) low.findViewById(R.id.blue_ctricity_now_txt)).getText().toString());
        assertEquals("7EFE01000101FF7E", device.receivedFrames().get(1));
        assertEquals(3, app.getSubDeviceType());
        assertTrue(app.isCharging());
        host.click(R.id.blue_ctricity_ok);
        host.current(MainActivity.class);
        assertEquals(text(R.string.charging) + ":25%", battery(host));

        // once a link; and one ACK a frame after I-space came back to the front
        device.sendStatus(3, true, 20);
        host.run(300);
        host.current(MainActivity.class);
        assertEquals(text(R.string.charging) + ":20%", battery(host));
        assertEquals(3, device.receivedFrames().size());
    }

    /** D2: error replies show their message, the PIN error its screen; a dropped link is shown and connects again. */
    @Test
    public void errorRepliesAndADroppedLink() {
        Host host = toISpace();
        connect(host);
        // Error 0xFD is shown as a fixed toast. Error 9 opens the connection screen with status
        // "3" and the identifier row highlighted.
        device.sendError(0xFD);
        host.run(300);
        assertEquals("低电量，不支持继续工作", ShadowToast.getTextOfLatestToast());

        device.sendError(9);
        assertStatus(host.waitForScreen(BlueConnActivity.class, 2000), "3", R.id.set_identifier_error);
        host.back();

        // A dropped link resets the label, the service reference and the sub-device type, and
        // connect works again afterwards.
        device.disconnect();
        host.run(300);
        assertEquals(text(R.string.unconnected), battery(host));
        assertEquals(text(R.string.ble_disconnecting), ShadowToast.getTextOfLatestToast());
        assertNull(app.getBluetoothService());
        assertEquals(0, app.getSubDeviceType());

        connect(host);
        assertEquals(text(R.string.current_power) + ":80%", battery(host));
    }

    /** D1: an I-space loaded again (as after a reset) is the only one that answers a connect request. */
    @Test
    public void reloadedISpaceAloneAnswersConnectRequests() {
        Host host = toISpace();
        // Reloading the fragments as after a reset must leave exactly one receiver for the connect
        // action, not one from each load.
        MainActivity.instance.parentFragment.loadFragments(null);
        host.run(300);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.zallatec.xqb.connectbleonly")).size());
    }

    /** D3, unbind: an SMS check reply the app can't read ends the spinner with the server error. */
    @Test
    public void unreadableSmsCheckReplyEndsTheSpinner() {
        Host host = toISpace();
        // Answers the SMS check with code 0 and empty data, a reply the app can't read.
        backend.route(NetConfig.CHECK_SMS_CODE_PATH, request -> Backend.reply(0, ""));
        host.click(R.id.btnUNBind);
        host.type(R.id.etCheckCode, "1234");
        host.click(R.id.btnOk);
        assertTrue(host.waitFor(() -> backend.calls.contains(NetConfig.CHECK_SMS_CODE_PATH), 5000));
        host.run(300);
        assertEquals(text(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // The spinner view is gone, so the failure ended the wait.
        assertNull(host.find(R.id.aviWoHeTaMM));
    }

    /** D3: the header, the five tiles, and each tile's screen. */
    @Test
    public void iSpaceShowsTheDeviceAndEachTileOpensItsScreen() {
        Host host = toISpace();
        assertEquals(text(R.string.device_id) + "：XQB00101", ((TextView) host.find(R.id.tvECAlarm)).getText().toString());
        assertEquals(text(R.string.unconnected), battery(host));
        GridView grid = host.find(R.id.gvMenu);
        int[] labels = {R.string.ispace_menu_love, R.string.ispace_menu_gentle, R.string.ispace_menu_meet,
                R.string.ispace_menu_favor, R.string.ispace_menu_continue};
        assertEquals(labels.length, grid.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(text(labels[i]),
                    ((TextView) grid.getChildAt(i).findViewById(R.id.tvSchemeName)).getText().toString());
        }
        // The fifth tile's label has this grey text colour; tapping it later opens nothing.
        assertEquals(0xff666666, ((TextView) grid.getChildAt(4).findViewById(R.id.tvSchemeName)).getCurrentTextColor());
        connect(host);

        Class<?>[] screens = {PlayByVoiceActivity.class, IAndHimNoRequestActivity.class,
                HeControlWaitingActivity.class, ILikeSchemeActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tile(host, i);
            Activity screen = host.waitForScreen(screens[i].asSubclass(Activity.class), 3000);
            if (i == 0) {
                // Only the first tile's screen is checked for a status extra of 0.
                assertEquals(0, screen.getIntent().getIntExtra("status", -1));
            }
            screen.finish();
            host.run(300);
        }
        MainActivity main = host.current(MainActivity.class);
        tile(host, 4);
        assertSame(main, host.current());
    }

    /** D3, tile 1: the bind status gives the request screen while a man waits, the couple's space once accepted. */
    @Test
    public void bindStatusTileFollowsTheRequest() {
        Host host = toISpace();
        // A reply code under 400 counts as a sent request.
        assertTrue(PairRoutes.requestBind(backend, 9002, "XQB00101") < 400);
        tile(host, 1);
        ReceiveRequestActivity request = host.waitForScreen(ReceiveRequestActivity.class, 3000);
        assertEquals(9002L, request.getIntent().getLongExtra("request_memberid", 0));
        request.finish();
        host.run(300);
        // Closing the request screen returns to I-space, where rlmimi is shown.
        assertTrue(host.find(R.id.rlmimi) != null);

        // Once the waiting request is accepted, the same tile opens the couple's space instead.
        assertTrue(PairRoutes.answerRequest(backend, PairRoutes.waitingRequestFor(backend, 9001), true));
        tile(host, 1);
        host.waitForScreen(MyHimSpaceActivity.class, 3000);
    }

    /** D3: each tile's guards and their messages. */
    @Test
    public void tileGuardsGiveTheirMessages() {
        Host host = toISpace();
        // no device: the tile says so and the connection starts
        tile(host, 3);
        assertTrue(ShadowToast.showedToast(text(R.string.link_ble_device)));
        assertTrue(host.waitFor(() -> device.isNotifying(), 5000));

        // no sub-device on the unit
        device.sendStatus(1, false, 80);
        host.run(300);
        assertEquals(text(R.string.link_device_first), toastOf(host, 0));
        assertEquals(text(R.string.link_device_first), toastOf(host, 3));

        device.sendStatus(2, true, 80);
        host.run(300);
        assertEquals(text(R.string.charging_statues), toastOf(host, 0));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removes the active network for one tap, then restores it so later steps are unaffected.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(text(R.string.network_error), toastOf(host, 0));
        shadowOf(cm).setActiveNetworkInfo(network);

        // Without a product code, tile 2 opens the device-code screen for this mobile; the code is
        // put back afterwards.
        app.setProductCode(null);
        assertEquals(text(R.string.binding_device_first), toastOf(host, 2));
        EquipmentCodeSetActivity code = host.waitForScreen(EquipmentCodeSetActivity.class, 2000);
        assertEquals("13900009001", code.getIntent().getStringExtra("mobile"));
        code.finish();
        host.run(300);
        app.setProductCode("XQB00101");

        // With an empty token, tile 1 opens the SMS login (type "2") and never calls bindstatus.
        app.setToken("");
        tile(host, 1);
        assertEquals("2", host.waitForScreen(manBindMobileActivity.class, 2000).getIntent().getStringExtra("type"));
        assertFalse(backend.calls.contains("/api/member/bindstatus"));
    }
}
