// Stand-in for a bike's BLE module (not a real device): it advertises as a bike and answers the
// app's GATT connection through Robolectric's Bluetooth shadows, in the layout that
// TagLinkService uses: service 0xAB37, command 0xAB38 (0x01 start, 0x00 stop), state 0xAB39
// (byte 0: 1 running, 0 stopped).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Bike {
    static final UUID SERVICE = UUID.fromString("0000ab37-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND = UUID.fromString("0000ab38-0000-1000-8000-00805f9b34fb");
    static final UUID STATE = UUID.fromString("0000ab39-0000-1000-8000-00805f9b34fb");
    static final int KIND_BIKE = 1;

    public final String mac;
    protected final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    protected final BluetoothGattCharacteristic state = new BluetoothGattCharacteristic(STATE,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    private BluetoothGatt connection;
    private boolean inReach = true;

    public Bike(Context context, String mac) {
        this.mac = mac;
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(state);
        state.setValue(new byte[]{0});
        shadowOf(Radio.adapter(context).getRemoteDevice(mac)).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises once with the given signal strength. */
    public int advertise(Context context, int rssi) throws PendingIntent.CanceledException {
        return Radio.advertise(context, mac, "Bike", new ParcelUuid(SERVICE), new byte[]{KIND_BIKE}, rssi);
    }

    public boolean running() {
        return state.getValue()[0] == 1;
    }

    /** The device is out of reach: a connection never comes up. */
    public void outOfReach() {
        inReach = false;
    }

    /** The bike goes out of reach: the link drops. */
    public void drop() {
        shadowOf(connection).notifyDisconnection(mac);
    }

    /** The app connects: the link comes up a moment later, and writes reach {@link #command}. */
    private void accept(BluetoothGatt gatt) {
        connection = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                command(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }
        });
        if (inReach) {
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
        }
    }

    /** Carries out one command written by the app. */
    protected void command(byte[] value) {
        if (value.length == 1 && (value[0] == 0 || value[0] == 1)) {
            state.setValue(new byte[]{value[0]});
        }
    }
}
