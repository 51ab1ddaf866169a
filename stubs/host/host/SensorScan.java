// Stand-in for the phone's LE scan (BluetoothAdapter.startLeScan) where Robolectric's shadow keeps
// each adapter instance's scans to itself and hears nothing: every scan the app runs, on whichever
// adapter, is listed here, and the placed Sensors' adverts reach it (Sensor.Advertise).
package host;

import android.bluetooth.BluetoothAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class SensorScan extends ShadowBluetoothAdapter {

    // Running scans and the adapter each runs on
    static final Map<BluetoothAdapter.LeScanCallback, BluetoothAdapter> Scans = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothAdapter Adapter;

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback CB) {
        return startLeScan(null, CB);
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] Uuids, BluetoothAdapter.LeScanCallback CB) {
        if (CB == null || !Adapter.isEnabled() || !super.startLeScan(Uuids, CB)) return false;
        Scans.put(CB, Adapter);
        return true;
    }

    @Implementation
    @Override
    protected void stopLeScan(BluetoothAdapter.LeScanCallback CB) {
        super.stopLeScan(CB);
        if (CB != null) Scans.remove(CB);
    }
}
