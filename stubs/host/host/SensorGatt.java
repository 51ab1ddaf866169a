// Stand-in for the phone's Bluetooth GATT client (BluetoothGatt) where Robolectric's shadow makes no
// link: connectGatt reaches a placed Sensor over the air (Sensor.Later) and every request is carried
// to it, the callbacks coming back later on the radio thread as from the phone's Bluetooth stack.
// A connect waits for the sensor to be in range, at most 30 s (then status 133); a link the sensor
// ends reports status 19, one lost out of range status 8.
package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class SensorGatt extends ShadowBluetoothGatt {

    private static final long Linger = 40, Idle = 2000;

    @RealObject
    private BluetoothGatt Gatt;
    private volatile BluetoothGattCallback CB;
    private volatile Sensor Peer;
    private volatile boolean Closed, Connecting, Notify;
    private volatile int Link;
    private volatile long DropAt;
    private volatile List<BluetoothGattService> Found = new ArrayList<>();

    // connectGatt hands over the app's callback: the phone starts connecting
    @Override
    public void setGattCallback(BluetoothGattCallback Callback) {
        super.setGattCallback(Callback);
        CB = Callback;
        Connect();
    }

    private void Connect() {
        Connecting = true;
        int L = ++Link;
        long Until = System.currentTimeMillis() + 30000;
        Sensor.Later(30, () -> Try(L, Until));
    }

    private void Try(int L, long Until) {
        if (Closed || L != Link) return;
        Sensor S = Sensor.Find(Gatt.getDevice().getAddress());
        if (S != null && S.Reachable()) {
            Connecting = false;
            Notify = false;
            Peer = S;
            DropAt = System.currentTimeMillis() + Idle;
            Call(C -> C.onConnectionStateChange(Gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
            Sensor.Later(20, () -> Watch(L));
        } else if (System.currentTimeMillis() > Until) {
            Connecting = false;
            Call(C -> C.onConnectionStateChange(Gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        } else {
            Sensor.Later(100, () -> Try(L, Until));
        }
    }

    // The sensor ends an idle link; out of range the link is lost
    private void Watch(int L) {
        Sensor S = Peer;
        if (Closed || L != Link || S == null) return;
        if (!S.Reachable() || System.currentTimeMillis() >= DropAt) {
            Peer = null;
            Link++;
            int Status = S.Reachable() ? 19 : 8;
            Call(C -> C.onConnectionStateChange(Gatt, Status, BluetoothProfile.STATE_DISCONNECTED));
        } else {
            Sensor.Later(20, () -> Watch(L));
        }
    }

    private void Call(Consumer<BluetoothGattCallback> Event) {
        BluetoothGattCallback C = CB;
        if (!Closed && C != null) Event.accept(C);
    }

    // A request to the linked sensor, answered after Ms unless the link has gone by then
    private boolean Ask(long Ms, boolean Touch, Consumer<Sensor> Answer) {
        Sensor S = Peer;
        if (Closed || S == null) return false;
        if (Touch) DropAt = System.currentTimeMillis() + Idle;
        int L = Link;
        Sensor.Later(Ms, () -> {
            if (L == Link && Peer == S) Answer.accept(S);
        });
        return true;
    }

    private void Answered() {
        DropAt = System.currentTimeMillis() + Linger;
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (Peer == null && !Connecting) Connect();
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (Peer != null || Connecting) {
            Peer = null;
            Connecting = false;
            Link++;
            Sensor.Later(10, () -> Call(C -> C.onConnectionStateChange(Gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)));
        }
    }

    @Implementation
    @Override
    protected void close() {
        Closed = true;
        Peer = null;
        Connecting = false;
        Link++;
    }

    @Implementation
    @Override
    protected boolean requestConnectionPriority(int Priority) {
        // Priority is neither applied nor passed on, and the result only says whether close has
        // been called, whereas Android asks the Bluetooth stack to change the link's connection
        // parameters.
        return !Closed;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int Mtu) {
        // The requested Mtu is ignored: onMtuChanged always reports 23, whereas Android reports
        // the MTU negotiated with the remote device from the request.
        return Ask(10, true, S -> Call(C -> C.onMtuChanged(Gatt, 23, BluetoothGatt.GATT_SUCCESS)));
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return Ask(30, true, S -> {
            BluetoothGattService Svc = new BluetoothGattService(Sensor.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic Ch = new BluetoothGattCharacteristic(Sensor.CHARACTER,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            Ch.addDescriptor(new BluetoothGattDescriptor(Sensor.CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            Svc.addCharacteristic(Ch);
            Found = new ArrayList<>(List.of(Svc));
            Call(C -> C.onServicesDiscovered(Gatt, BluetoothGatt.GATT_SUCCESS));
        });
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(Found);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID Uuid) {
        for (BluetoothGattService Svc : Found) {
            if (Svc.getUuid().equals(Uuid)) return Svc;
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic Ch, boolean Enable) {
        // Enable is ignored and nothing is registered, so notifications here follow only the CCCD
        // written through writeDescriptor, whereas Android delivers onCharacteristicChanged only
        // for characteristics enabled through this call.
        return !Closed && Ch != null;
    }

    @Implementation
    @Override
    protected boolean readDescriptor(BluetoothGattDescriptor D) {
        // Any descriptor reads as the CCCD state written since the link came up, taken when the
        // request is made, whereas Android reads the descriptor's own value from the remote
        // device.
        byte[] V = Notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        return D != null && Ask(15, true, S -> Call(C -> C.onDescriptorRead(Gatt, D, BluetoothGatt.GATT_SUCCESS, V)));
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor D) {
        return WriteDescriptor(D, D == null ? null : D.getValue());
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor D, byte[] V) {
        return WriteDescriptor(D, V) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
    }

    private boolean WriteDescriptor(BluetoothGattDescriptor D, byte[] V) {
        return D != null && V != null && Ask(20, true, S -> {
            if (D.getUuid().equals(Sensor.CCCD)) Notify = V.length > 0 && (V[0] & 1) != 0;
            Call(C -> C.onDescriptorWrite(Gatt, D, BluetoothGatt.GATT_SUCCESS));
        });
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic Ch) {
        return WriteCharacteristic(Ch, Ch == null ? null : Ch.getValue());
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic Ch, byte[] V, int WriteType) {
        // WriteType is ignored and every failure returns ERROR_UNKNOWN, whereas Android returns
        // more specific status codes.
        return WriteCharacteristic(Ch, V) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
    }

    // The sensor takes the command; with notifications on, its reply comes back in 20-byte chunks
    private boolean WriteCharacteristic(BluetoothGattCharacteristic Ch, byte[] V) {
        if (Ch == null || V == null || !Ch.getUuid().equals(Sensor.CHARACTER)) return false;
        byte[] In = V.clone();
        int L = Link;
        return Ask(15, true, S -> {
            Call(C -> C.onCharacteristicWrite(Gatt, Ch, BluetoothGatt.GATT_SUCCESS));
            byte[] Reply = S.Command(In);
            if (Reply == null || !Notify) return;
            for (int i = 0; i < Reply.length; i += 20) {
                byte[] Chunk = Arrays.copyOfRange(Reply, i, Math.min(i + 20, Reply.length));
                boolean Last = i + 20 >= Reply.length;
                Sensor.Later(10 + i / 2, () -> {
                    if (L != Link) return;
                    Ch.setValue(Chunk);
                    Call(C -> C.onCharacteristicChanged(Gatt, Ch, Chunk));
                    if (Last) Answered();
                });
            }
        });
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic Ch) {
        return Ch != null && Ask(15, true, S -> {
            byte[] V = S.Read();
            Ch.setValue(V);
            Call(C -> C.onCharacteristicRead(Gatt, Ch, V, BluetoothGatt.GATT_SUCCESS));
            Answered();
        });
    }

    // The phone measures the signal of the link itself
    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        return Ask(10, false, S -> Call(C -> C.onReadRemoteRssi(Gatt, S.Rssi(), BluetoothGatt.GATT_SUCCESS)));
    }
}
