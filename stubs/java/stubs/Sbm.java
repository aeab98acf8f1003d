// Stand-in for an SBM (not a real device): answers the app's GATT connection through
// Robolectric's Bluetooth shadows, in the layout that TagLinkService uses: the bike's service
// with a version characteristic 0xAB3A; commands 0x10 + learn-mode digit (1 learn the VIN, 5
// smartness on, 3 smartness off) and 0x20 + key fob key (all zeros deletes it); state
// [ignition, smartness, result of the last command (0 done, 1 refused)].
package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class Sbm extends Bike {
    static final UUID VERSION = UUID.fromString("0000ab3a-0000-1000-8000-00805f9b34fb");

    private boolean ignition;
    private boolean smartness;
    private byte[] keyFob;

    public Sbm(Context context, String mac, String firmwareVersion) {
        super(context, mac);
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(VERSION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue(firmwareVersion.getBytes(StandardCharsets.UTF_8));
        service.addCharacteristic(version);
        report(true);
    }

    public void ignition(boolean on) {
        ignition = on;
        report(true);
    }

    public boolean smartness() {
        return smartness;
    }

    /** The SBM already holds a key fob (hex key). */
    public void holdKeyFob(String hex) {
        keyFob = new byte[hex.length() / 2];
        for (int i = 0; i < keyFob.length; i++) {
            keyFob[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }

    /** The key fob key the SBM holds, or null. */
    public byte[] keyFob() {
        return keyFob;
    }

    private void report(boolean done) {
        state.setValue(new byte[]{(byte) (ignition ? 1 : 0), (byte) (smartness ? 1 : 0), (byte) (done ? 0 : 1)});
    }

    @Override
    protected void command(byte[] value) {
        if (value.length == 2 && value[0] == 0x10) {
            // learning the VIN needs the ignition on; smartness can be switched any time
            boolean done = value[1] != 1 || ignition;
            if (value[1] == 5) smartness = true;
            if (value[1] == 3) smartness = false;
            report(done);
        } else if (value.length > 1 && value[0] == 0x20) {
            byte[] key = Arrays.copyOfRange(value, 1, value.length);
            boolean delete = true;
            for (byte b : key) delete &= b == 0;
            // one key fob at a time: a second key is refused until the first is deleted
            boolean done = delete || keyFob == null;
            if (done) keyFob = delete ? null : key;
            report(done);
        }
    }
}
