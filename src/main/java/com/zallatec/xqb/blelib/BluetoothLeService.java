/*
 * Runs a bound service that owns one BluetoothGatt connection at a time. A client binds through
 * LocalBinder, calls initialize to fetch the adapter, then calls connect. The GATT callback turns
 * connection changes, discovery and incoming values into broadcasts, and starts service discovery
 * right after connecting. sendData writes to a characteristic taken from
 * setCharacteristicNotification or, failing that, from the discovered services. close and onUnbind
 * release the connection and forget that characteristic.
 */
package com.zallatec.xqb.blelib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zallatec.xqb.util.HexUtils;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙BLE服务：连接下位机、发现服务、接收通知并写入命令。
 * BleConnectionManager binds it and calls initialize() and connect(address). Every GATT event goes
 * out as a global broadcast (IspaceFragment registers for these actions); received bytes are put
 * into EXTRA_DATA as one continuous hex string, e.g. "7EFE000002005000000000AC7E" with no spaces,
 * which is what BleCommandCodec parses.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Client Characteristic Configuration descriptor, written to switch notifications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 单次写入的最大字节数
     */
    private static final int MAX_PACKET_SIZE = 20;

    /**
     * The data channel is the first characteristic of the fourth service, the one IspaceFragment
     * listens on.
     */
    private static final int DATA_SERVICE_INDEX = 3;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address of the last connect call that reached connectGatt. A later connect to the same
     * address reuses bluetoothGatt instead of creating a new one.
     */
    private String bluetoothDeviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Cached target for sendData. It is cleared on each new connectGatt and on close, so it is
     * looked up again for the new connection.
     */
    private BluetoothGattCharacteristic dataCharacteristic;

    private final IBinder binder = new LocalBinder();

    /**
     * Lets a client in the same process get the service object itself from the IBinder that onBind
     * returns.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the two final states are broadcast; connecting and disconnecting produce
            // nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // 连接成功后发现服务
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                // A failed discovery is only logged, so listeners never get
                // ACTION_GATT_SERVICES_DISCOVERED for it.
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcastData(value);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * 收到的数据以连续的十六进制字符串广播出去
     */
    private void broadcastData(byte[] data) {
        // Null or empty payloads are dropped, so no ACTION_DATA_AVAILABLE is sent for them.
        if (data == null || data.length == 0) {
            return;
        }
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_DATA, HexUtils.toFormattedHex(data, ""));
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 解除绑定时释放GATT连接
        close();
        return super.onUnbind(intent);
    }

    /**
     * 初始化蓝牙适配器；设备不支持蓝牙时返回false
     */
    public boolean initialize() {
        // The manager is fetched once and kept, while the adapter is read again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server of the device with this address. The result arrives later as
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // 同一设备再次连接时复用已有的GATT
        if (address.equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
            // The existing gatt keeps its original callback, and the boolean comes straight from
            // BluetoothGatt.connect.
            return bluetoothGatt.connect();
        }
        final BluetoothDevice device;
        try {
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // autoConnect is false, so this is a direct connection attempt, and the result arrives in
        // onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        bluetoothDeviceAddress = address;
        // A new connection must look its data characteristic up again, because the cached one
        // belongs to the previous GATT.
        dataCharacteristic = null;
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // Only disconnects. The gatt object stays, so connect with the same address can reuse
            // it, and close must still be called to release it.
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        // With the gatt nulled, every later call except connect is a no-op until a new connection
        // is made.
        bluetoothGatt = null;
        dataCharacteristic = null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null) {
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Switches notifications of this characteristic on or off, on the phone and on the device.
     * The characteristic is also kept as the one sendData writes to.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null || characteristic == null) {
            return;
        }
        // Stored even when enabled is false, so switching notifications off still makes this
        // characteristic the write target.
        dataCharacteristic = characteristic;
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor only the local notification flag changes, and the device itself
        // is not told to send notifications.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            // Returns null, not an empty list, when there is no connection, so callers must check
            // for it.
            return null;
        }
        return bluetoothGatt.getServices();
    }

    /**
     * 向下位机写数据，超过20字节时分段写入
     *
     * @param writeType the characteristic write type (1 = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
     */
    public boolean sendData(int writeType, byte[] data) {
        BluetoothGattCharacteristic characteristic = getDataCharacteristic();
        if (bluetoothGatt == null || characteristic == null || data == null) {
            Log.w(TAG, "sendData: not connected");
            return false;
        }
        boolean ok = true;
        // A 45-byte payload goes out as pieces of 20, 20 and 5 bytes. An empty array runs no loop
        // and returns true.
        for (int start = 0; start < data.length; start += MAX_PACKET_SIZE) {
            int length = Math.min(MAX_PACKET_SIZE, data.length - start);
            byte[] piece = new byte[length];
            System.arraycopy(data, start, piece, 0, length);
            // Write type and value are set on the shared characteristic again before each piece,
            // because each write sends whatever value it holds at that moment.
            characteristic.setWriteType(writeType);
            characteristic.setValue(piece);
            // writeCharacteristic sits before the &&, so every piece is still attempted after a
            // failure. The result is true only if every piece was accepted.
            ok = bluetoothGatt.writeCharacteristic(characteristic) && ok;
        }
        return ok;
    }

    private BluetoothGattCharacteristic getDataCharacteristic() {
        if (dataCharacteristic == null && bluetoothGatt != null) {
            List<BluetoothGattService> services = bluetoothGatt.getServices();
            // Falls back to the first characteristic of service index 3 only when discovery has
            // produced at least four services and that service has characteristics. Otherwise it
            // returns null and sendData fails.
            if (services != null && services.size() > DATA_SERVICE_INDEX
                    && services.get(DATA_SERVICE_INDEX).getCharacteristics().size() > 0) {
                dataCharacteristic = services.get(DATA_SERVICE_INDEX).getCharacteristics().get(0);
            }
        }
        return dataCharacteristic;
    }
}
