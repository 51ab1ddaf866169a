package miratec.pipi;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "SIntent.Alarm" broadcast that BLEService schedules every 15 min, and Bluetooth on/off
 * changes (BLEService registers an instance for those). BLEEnable tells the poll loop in BLEService
 * and the fetch task in SBluetoothLE whether Bluetooth may be used; PiMain sets it true once it finds
 * the adapter on.
 */
public class SFuncReceiver extends BroadcastReceiver {
    public static boolean BLEEnable = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String Action = intent.getAction();
        if (Action == null) {
            return;
        }

        if (Action.equals("SIntent.Alarm")) {
            // The alarm may be the first thing that runs in a new process, where nothing has set
            // BLEEnable yet, so it is taken from the adapter here
            BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
            BLEEnable = Adapter != null && Adapter.isEnabled();
            // Starts BLEService when it is gone; a running one only checks that its threads are alive
            BLEService.StartService(context);
        } else if (Action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int State = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (State == BluetoothAdapter.STATE_ON) {
                BLEEnable = true;
            } else if (State == BluetoothAdapter.STATE_TURNING_OFF || State == BluetoothAdapter.STATE_OFF) {
                // Turning off already counts as off, so no new task reaches the closing adapter
                BLEEnable = false;
            }
        }
    }
}
