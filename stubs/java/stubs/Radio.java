// Stand-in for the BLE air between the phone and the devices (not real radio): delivers a
// device's advertisement to the app's active scans the way Android's scanner does, through
// Robolectric's Bluetooth shadows, applying each scan's filters.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Radio {

    /** The adapter of the phone, switched on. */
    public static BluetoothAdapter adapter(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        return adapter;
    }

    /**
     * Advertises once: flags, the 16-bit service UUID, its service data and the name (the
     * layout ProcessScan decodes). Returns how many of the app's scans received it.
     */
    public static int advertise(Context context, String mac, String name, ParcelUuid service, byte[] serviceData, int rssi)
            throws PendingIntent.CanceledException {
        long uuid = service.getUuid().getMostSignificantBits() >>> 32;
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) uuid, (byte) (uuid >> 8)});
        adv.write(3 + serviceData.length);
        adv.writeBytes(new byte[]{0x16, (byte) uuid, (byte) (uuid >> 8)});
        adv.writeBytes(serviceData);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        adv.write(1 + nameBytes.length);
        adv.write(0x09);
        adv.writeBytes(nameBytes);
        BluetoothAdapter adapter = adapter(context);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(adv.toByteArray()),
                rssi, SystemClock.elapsedRealtimeNanos());

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Set<PendingIntent> sent = new HashSet<>();
        int delivered = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (!matches(scan.scanFilters(), result)) {
                continue;
            }
            if (scan.pendingIntent() != null) {
                // one delivery per PendingIntent; a cancelled one no longer receives results
                if (!sent.add(scan.pendingIntent()) || shadowOf(scan.pendingIntent()).isCanceled()) {
                    continue;
                }
                ArrayList<ScanResult> results = new ArrayList<>();
                results.add(result);
                scan.pendingIntent().send(context, 0, new Intent()
                        .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results)
                        .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES));
            } else {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            delivered++;
        }
        return delivered;
    }

    private static boolean matches(Iterable<ScanFilter> filters, ScanResult result) {
        boolean any = false;
        for (ScanFilter filter : filters) {
            any = true;
            if (filter.matches(result)) {
                return true;
            }
        }
        return !any;
    }
}
