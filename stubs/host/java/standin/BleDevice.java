// Stand-in for the app's BLE device (the "BT" unit that carries the sub-devices): it advertises to the legacy LE scan,
// serves its GATT services and speaks the app's frame protocol, on Robolectric 4.18.1's Bluetooth shadows.
package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.zallatec.xqb.blelib.BluetoothLeService;
import com.zallatec.xqb.util.HexUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * One device in range of the phone.
 * <ul>
 * <li>Scan: {@link #install()} switches the phone's Bluetooth and location (GPS provider) on and hooks the shadow
 * adapter, so every {@code startLeScan(callback)} gets one advertisement of {@link #NAME} on the main looper (none
 * while the device is out of range, off, or the phone's Bluetooth is off).</li>
 * <li>GATT: {@code connectGatt} to it connects on the main looper; discovery gives, in handle order, 1800, 1801,
 * 180A and the data service FFE0, whose first characteristic FFE1 notifies, reads and takes writes.</li>
 * <li>Frames: the app's writes (20-byte pieces) are joined into frames, each one is recorded ({@link #receivedFrames})
 * and answered: the app's ACK (FE) silently; stop (FF) and command (07) frames with the reply
 * {@code 7E cmd 00 f 01 code xor 7E} (code 0 = done, else the app's error table). When notifications are switched on
 * the device sends its status frame {@code 7E FE 00 00 type mode battery 00 00 f 00 xor 7E}.</li>
 * <li>The app cuts notifications at the text "7e" on byte boundaries (HexUtils.splitFrames), so a byte 7E inside a
 * frame would break it. Each frame sent here is checked with that splitter, and a byte the
 * app does not read (f: status byte 9, reply byte 3) is turned until the frame stays whole; the XOR comes after.</li>
 * </ul>
 * Replies, pushes and the connection run on the main looper: idle it (the Host's step() does) to deliver them.
 */
public class BleDevice {

    public static final String NAME = "XQB-BT01";
    public static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    public static final UUID DATA_SERVICE = uuid16(0xFFE0);
    public static final UUID DATA = uuid16(0xFFE1);
    private static final UUID CCCD = uuid16(0x2902);

    private static final byte HEAD = 0x7E;
    /** The longest frame taken: a command with 15 steps. */
    private static final int MAX_FRAME = 6 + 6 * 15;
    /** Below this battery level a command is refused (0xFD). */
    private static final int LOW_BATTERY = 5;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    private BluetoothGatt gatt;
    private Relay relay;
    private BluetoothGattCharacteristic data;
    /** The value a read of the data characteristic gives: the last frame notified on this link. */
    private byte[] shown;
    private volatile boolean connected;
    private volatile boolean notifying;
    private volatile boolean noDevice;
    private volatile boolean off;
    private int subDevice = 2;
    private boolean charging;
    private int battery = 80;
    private int lastCommand = 0x07;

    /**
     * Puts the device in range for the current Robolectric environment (call once per test, before the app scans):
     * Bluetooth on, location and the GPS provider on, the scan and GATT hooks in place. Status to begin with:
     * sub-device type 2, not charging, 80 %.
     */
    public static BleDevice install() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return new BleDevice(adapter);
    }

    /**
     * Makes the app's {@code bindService(new Intent(activity, BluetoothLeService.class), ...)} connect: the service is
     * created once and its binder handed to every bind (Robolectric connects a bind only to a registered binder).
     */
    public static void bindServicesFor(Application app) {
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
    }

    private BleDevice(BluetoothAdapter adapter) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        try {
            // the shadow has no hook for a scan start: its set of scan callbacks is swapped for one that answers each
            Field f = ShadowBluetoothAdapter.class.getDeclaredField("leScanCallbacks");
            f.setAccessible(true);
            f.set(shadowOf(adapter), new HashSet<BluetoothAdapter.LeScanCallback>() {
                @Override
                public boolean add(BluetoothAdapter.LeScanCallback callback) {
                    boolean added = super.add(callback);
                    if (added) {
                        main.post(BleDevice.this::advertise);
                    }
                    return added;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ShadowBluetoothAdapter has no leScanCallbacks field", e);
        }
    }

    // ---- what a test or the harness does ----

    /** Every whole frame the app wrote, in order, as hex (upper case, no spaces), e.g. "7EFF0100FE7E". */
    public List<String> receivedFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** Sets the device's state and notifies the status frame (if notifications are on; else it goes out on the next). */
    public void sendStatus(int subDeviceType, boolean charging, int battery) {
        synchronized (this) {
            this.subDevice = subDeviceType;
            this.charging = charging;
            this.battery = Math.max(0, Math.min(100, battery));
        }
        notifyApp(statusFrame());
    }

    /** Notifies an error reply to the last command, code as in the app's table (9 = PIN, 0xFE = charging ...). */
    public void sendError(int code) {
        notifyApp(reply(lastCommand, code));
    }

    /** The device drops the link (the app sees ACTION_GATT_DISCONNECTED); it stays in range and can be found again. */
    public void disconnect() {
        BluetoothGatt g = gatt;
        if (g != null && connected) {
            shadowOf(g).notifyDisconnection(ADDRESS);
        }
    }

    /** Switched off: the link drops and it no longer advertises. */
    public void powerOff() {
        off = true;
        disconnect();
    }

    /** Switched on again: advertises to any scan running now. */
    public void powerOn() {
        off = false;
        main.post(this::advertise);
    }

    /** Out of range (no device within the scan; a live link drops), or back in range. */
    public void setNoDevice(boolean none) {
        noDevice = none;
        if (none) {
            disconnect();
        } else {
            main.post(this::advertise);
        }
    }

    /** The phone's Bluetooth switch; off drops the link. */
    public void setBluetoothEnabled(boolean on) {
        shadowOf(adapter).setEnabled(on);
        if (on) {
            main.post(this::advertise);
        } else {
            disconnect();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isNotifying() {
        return connected && notifying;
    }

    /** One advertisement to every scan running now, if the device can be seen. */
    public void advertise() {
        if (noDevice || off || !adapter.isEnabled()) {
            return;
        }
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // The signal strength is always -60 here, and each trigger (scan start, power on, back
            // in range, Bluetooth on) sends exactly one advertisement, unlike a real device, which
            // repeats its advertisements at an interval and whose received strength varies with
            // distance.
            callback.onLeScan(device, -60, record);
        }
    }

    // ---- GATT ----

    private void attach(final BluetoothGatt g) {
        final ShadowBluetoothGatt sg = shadowOf(g);
        final Relay r = new Relay(sg.getGattCallback());
        sg.setGattCallback(r);
        sg.addDiscoverableService(service(0, 0x1800, 0x2A00, 0x2A01));
        sg.addDiscoverableService(service(1, 0x1801, 0x2A05));
        sg.addDiscoverableService(service(2, 0x180A, 0x2A29));
        BluetoothGattService vendor = new OrderedService(3, DATA_SERVICE);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        vendor.addCharacteristic(c);
        sg.addDiscoverableService(vendor);
        sg.allowCharacteristicNotification(c);
        synchronized (this) {
            gatt = g;
            relay = r;
            data = c;
        }
        main.post(() -> {
            if (gatt == g && !noDevice && !off && adapter.isEnabled()) {
                sg.notifyConnection(ADDRESS);
            }
        });
    }

    private static BluetoothGattService service(int order, int uuid, int... characteristics) {
        BluetoothGattService s = new OrderedService(order, uuid16(uuid));
        for (int c : characteristics) {
            s.addCharacteristic(new BluetoothGattCharacteristic(uuid16(c),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        }
        return s;
    }

    /** The shadow keeps discoverable services in a HashSet: a fixed small hash keeps them in handle order. */
    private static final class OrderedService extends BluetoothGattService {
        private final int order;

        OrderedService(int order, UUID uuid) {
            super(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            this.order = order;
        }

        @Override
        public int hashCode() {
            // The hash is the fixed order number, unlike the platform BluetoothGattService, which
            // keeps Object's identity hash; equality stays identity as in the platform class, so
            // two services with the same order still count as distinct.
            return order;
        }

        @Override
        public boolean equals(Object o) {
            return o == this;
        }
    }

    /** Sits between the shadow gatt and the app's callback: the device's side of each GATT event. */
    private final class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (BleDevice.this) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                notifying = false;
                pending.reset();
                shown = null;
                data.setValue((byte[]) null);
            }
            // a write on a dropped link fails, as on a phone
            shadowOf(g).setWriteCharacteristicResult(connected ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == data && connected) {
                byte[] piece = c.getValue();
                synchronized (BleDevice.this) {
                    c.setValue(shown);  // the app's write does not change what the device shows on a read
                }
                receive(piece);
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == data && CCCD.equals(d.getUuid())) {
                boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean first = on && !notifying;
                notifying = on;
                if (first) {
                    notifyApp(statusFrame());
                }
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    /** A notification of the data characteristic, delivered on the main looper while notifications are on. */
    @SuppressWarnings("deprecation")
    private void notifyApp(final byte[] frame) {
        main.post(() -> {
            BluetoothGatt g;
            Relay r;
            BluetoothGattCharacteristic c;
            synchronized (this) {
                if (!connected || !notifying) {
                    return;
                }
                g = gatt;
                r = relay;
                c = data;
                shown = frame;
                c.setValue(frame);
            }
            r.app.onCharacteristicChanged(g, c, frame);
        });
    }

    // ---- frames ----

    private synchronized void receive(byte[] piece) {
        if (piece == null || piece.length == 0) {
            return;
        }
        pending.write(piece, 0, piece.length);
        byte[] buf = pending.toByteArray();
        int n = buf.length;
        int cmd = n > 1 ? buf[1] & 0xFF : 0;
        if (buf[0] == HEAD && n <= MAX_FRAME
                && (n < 6 || buf[n - 1] != HEAD || (cmd == 0x07 && (n < 12 || (n - 6) % 6 != 0)))) {
            return;  // more pieces to come (a 24-byte command arrives as 20 + 4)
        }
        pending.reset();
        frames.add(HexUtils.toFormattedHex(buf, ""));
        if (buf[0] != HEAD) {
            notifyApp(reply(0, 2));
            return;
        }
        if (cmd == 0x07 || cmd == 0xFF) {
            lastCommand = cmd;
        }
        if (n > MAX_FRAME) {
            notifyApp(reply(cmd, 7));
        } else if ((cmd == 0xFF && n != 6) || (cmd == 0xFE && n != 8)) {
            notifyApp(reply(cmd, 5));
        } else if (xor(buf, 1, n - 2) != buf[n - 2]) {
            notifyApp(reply(cmd, 1));
        } else if (cmd == 0xFE) {
            return;  // the app's ACK of a status frame: nothing to answer
        } else if (cmd == 0xFF) {
            notifyApp(reply(cmd, 0));
        } else if (cmd == 0x07) {
            notifyApp(reply(cmd, judge(buf)));
        } else {
            notifyApp(reply(cmd, 2));
        }
    }

    /** 0 when the device runs this command frame, else the error code it answers with. */
    private int judge(byte[] f) {
        if (subDevice == 0 || subDevice == 1) {
            return 0xFC;
        }
        if (charging) {
            return 0xFE;
        }
        if (battery < LOW_BATTERY) {
            return 0xFD;
        }
        int total = f[2] & 0xFF;
        int index = f[3] & 0xFF;
        if (total < 1 || total > 15 || index >= total) {
            return 0x08;
        }
        for (int k = 4; k + 6 <= f.length - 2; k += 6) {
            int speed = f[k] & 0xFF;
            int start = (f[k + 1] & 0xFF) << 8 | (f[k + 2] & 0xFF);
            int work = (f[k + 3] & 0xFF) << 8 | (f[k + 4] & 0xFF);
            if (speed > 100 && speed != 0xFF) {
                return 0x03;
            }
            if (start + work > 6000) {
                return 0x0C;
            }
        }
        return 0;
    }

    private synchronized byte[] statusFrame() {
        byte[] f = {HEAD, (byte) 0xFE, 0, 0, (byte) subDevice, (byte) (charging ? 1 : 0), (byte) battery, 0, 0, 0, 0, 0, HEAD};
        return seal(f, 9);
    }

    private static byte[] reply(int cmd, int code) {
        byte[] f = {HEAD, (byte) cmd, 0, 0, 1, (byte) code, 0, HEAD};
        return seal(f, 3);
    }

    /** Sets the XOR of bytes 1..n-3 into n-2, turning the unread byte at filler until the app's splitter keeps it whole. */
    private static byte[] seal(byte[] f, int filler) {
        int n = f.length;
        for (int v = 0; v < 256; v++) {
            f[filler] = (byte) v;
            f[n - 2] = xor(f, 1, n - 2);
            String hex = HexUtils.toFormattedHex(f, "").toLowerCase();
            List<String> parts = HexUtils.splitFrames(hex);
            if (parts.size() == 1 && parts.get(0).equals(hex)) {
                return f;
            }
        }
        throw new IllegalArgumentException("no filler keeps this frame clear of \"7e\": " + HexUtils.toFormattedHex(f, " "));
    }

    private static byte xor(byte[] f, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= f[i];
        }
        return x;
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
