// Stand-in for the PiPi sensor, a Bluetooth LE device clipped to a diaper, and for the air between
// it and the phone. It advertises to the phone's LE scans (a name, an address, an RSSI), takes GATT
// links from the phone (SensorGatt, the phone's side), and answers each command of BCMD with a frame
// computed from its own state: the samples it has taken at its interval, battery, interval and
// notification flag as last set, version, serial and diaper id.
//
//   Sensor S = Sensor.Place("PiPi-01", "C0:FF:EE:00:00:01", -55); // after Phone.Boot(): switched on,
//                            // in range, -55 dBm, 33 C, 42 %, 2.95 V, version 1.2, serial PP000001
//   S.SetHumidity(80);       // the diaper gets wet: samples from now on read about 80 %
//   S.SetTemperature(34.5f); // degrees C
//   S.OutOfRange(true);      // no adverts, its links drop, connects wait (30 s, then status 133)
//   S.SetRssi(-80); S.SetBattery(2.6f); S.SetDiaperID(7); // dBm, volts, id of the diaper worn
//   S.Elapse(600);           // its clock runs 600 s on: the samples of that span are taken now
//   S.Interval, S.Notification (factory 60 s and 1 until set), S.Index(), S.Asked (commands taken)
//
// Frames both ways: FF AA n cmd data... sum, n = bytes after it, sum = bytes 2..end-1 mod 256.
// It takes a sample when switched on and every Interval seconds after (a new interval counts from
// the last sample); the index wraps at 1024. It ends a link as soon as it has answered (40 ms), or
// 2 s after the last request.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

public class Sensor {

    public static final UUID SERVICE = UUID.fromString("00001523-1212-EFDE-1523-785FEABCD123");
    public static final UUID CHARACTER = UUID.fromString("00001525-1212-EFDE-1523-785FEABCD123");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int Slots = 1024;

    public final String Name, Mac;
    public final List<Integer> Asked = Collections.synchronizedList(new ArrayList<>());
    public volatile int Interval = 60, Notification = 1; // factory record mode
    private volatile int Rssi;
    private volatile boolean InRange = true;
    private float Temp = 33f, Hum = 42f, Volts = 2.95f;
    private int Version = 12, DiaperID = 1;
    private final String Serial;
    private long Start, Count;
    private final int[] RawT = new int[Slots], RawH = new int[Slots];
    private byte[] Value = new byte[0];
    private final BluetoothDevice Device;

    private Sensor(String Name, String Mac, int Rssi, BluetoothDevice Device) {
        this.Name = Name;
        this.Mac = Mac;
        this.Rssi = Rssi;
        this.Device = Device;
        String Hex = Mac.replace(":", "");
        Serial = "PP" + Hex.substring(Hex.length() - 6);
        Start = System.currentTimeMillis();
        Tick();
    }

    // A sensor switched on near the phone
    public static Sensor Place(String Name, String Mac, int Rssi) {
        Application A = RuntimeEnvironment.getApplication();
        if (A != App) {
            App = A;
            All.clear();
            SensorScan.Scans.clear();
            Radio.Stop();
        }
        BluetoothDevice D = ((BluetoothManager) A.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(Mac);
        shadowOf(D).setName(Name);
        Sensor S = new Sensor(Name, Mac, Rssi, D);
        All.add(S);
        Radio.Get();
        return S;
    }

    public synchronized void SetHumidity(float H) {
        Tick();
        Hum = Math.max(0, Math.min(100, H));
    }

    public synchronized void SetTemperature(float T) {
        Tick();
        Temp = T;
    }

    public synchronized void SetBattery(float V) {
        Volts = V;
    }

    public synchronized void SetDiaperID(int ID) {
        DiaperID = ID & 0xFF;
    }

    public void SetRssi(int R) {
        Rssi = R;
    }

    public void OutOfRange(boolean Out) {
        InRange = !Out;
    }

    public synchronized void Elapse(int Seconds) {
        Tick();
        Start -= Seconds * 1000L;
        Tick();
    }

    public synchronized int Index() {
        Tick();
        return (int) ((Count - 1) % Slots);
    }

    int Rssi() {
        return Rssi;
    }

    boolean Reachable() {
        return InRange;
    }

    static Sensor Find(String Mac) {
        for (Sensor S : All) {
            if (S.Mac.equalsIgnoreCase(Mac)) return S;
        }
        return null;
    }

    //region Record
    // Takes the samples due by now, at the present readings with a slow drift
    private void Tick() {
        long Due = (System.currentTimeMillis() - Start) / (Interval * 1000L) + 1;
        if (Due - Count > Slots) Count = Due - Slots;
        while (Count < Due) {
            int K = (int) (Count % Slots);
            RawT[K] = Raw((Temp + 0.3 * Math.sin(Count * 0.7) + 45) * 65535 / 175);
            RawH[K] = Raw((Math.min(100, Hum + 0.4 * Math.sin(Count * 0.5))) * 65535 / 100);
            Count++;
        }
    }

    private static int Raw(double V) {
        return (int) Math.max(0, Math.min(65535, Math.round(V)));
    }

    // Raw value of sample number N (absolute), 0 when not taken or overwritten
    private int Sample(int[] Raw, long N) {
        return N < 0 || N < Count - Slots || N >= Count ? 0 : Raw[(int) (N % Slots)];
    }
    //endregion

    //region Commands
    // A written frame; the reply is kept as the characteristic's value, null when there is none
    synchronized byte[] Command(byte[] In) {
        int[] F = new int[In.length];
        int Sum = 0;
        for (int i = 0; i < In.length; i++) {
            F[i] = In[i] & 0xFF;
            if (i >= 2 && i < In.length - 1) Sum += F[i];
        }
        if (F.length < 5 || F[0] != 0xFF || F[1] != 0xAA || F[2] != F.length - 3 || (Sum & 0xFF) != F[F.length - 1]) {
            return null;
        }
        Tick();
        int Cmd = F[3];
        Asked.add(Cmd);
        long Last = Count - 1;
        int[] D;
        switch (Cmd) {
            case 0xA0:
                D = new int[14];
                for (int j = 0; j < 3; j++) {
                    Put16(D, j * 4, Sample(RawT, Last - j));
                    Put16(D, j * 4 + 2, Sample(RawH, Last - j));
                }
                Put16(D, 12, (int) (Last % Slots));
                break;
            case 0xA1:
            case 0xA2:
                if (F.length != 6) return null;
                long First = Last - 60L * F[4];
                D = new int[122];
                Put16(D, 0, (int) Math.floorMod(First, (long) Slots));
                for (int i = 0; i < 60; i++) {
                    Put16(D, 2 + 2 * i, Sample(Cmd == 0xA1 ? RawT : RawH, First - i));
                }
                break;
            case 0xA3:
                D = new int[]{Math.round(Volts * 100 / 1.41f)};
                break;
            case 0xA4:
                if (F.length != 8) return null;
                long Taken = Start + (Count - 1) * Interval * 1000L;
                Interval = Math.max(1, F[4]);
                Notification = F[6];
                Start = Taken - (Count - 1) * Interval * 1000L;
                D = new int[]{Interval, 0, Notification};
                break;
            case 0xA5:
                D = new int[]{Interval, 0, (int) (Last % Slots) >> 8, (int) (Last % Slots) & 0xFF, Notification, DiaperID};
                break;
            case 0xA6:
                D = new int[9];
                D[0] = Version;
                for (int i = 0; i < 8; i++) D[i + 1] = Serial.charAt(i);
                break;
            case 0xA7:
                D = new int[]{DiaperID};
                break;
            default:
                return null;
        }
        Value = Frame(Cmd, D);
        return Value;
    }

    synchronized byte[] Read() {
        return Value.clone();
    }

    private static void Put16(int[] D, int At, int V) {
        D[At] = V >> 8;
        D[At + 1] = V & 0xFF;
    }

    static byte[] Frame(int Cmd, int[] Data) {
        byte[] F = new byte[Data.length + 5];
        F[0] = (byte) 0xFF;
        F[1] = (byte) 0xAA;
        F[2] = (byte) (Data.length + 2);
        F[3] = (byte) Cmd;
        int Sum = (Data.length + 2) + Cmd;
        for (int i = 0; i < Data.length; i++) {
            F[4 + i] = (byte) Data[i];
            Sum += Data[i] & 0xFF;
        }
        F[F.length - 1] = (byte) Sum;
        return F;
    }
    //endregion

    //region Air
    private static Application App;
    private static final List<Sensor> All = new CopyOnWriteArrayList<>();

    // Advertising data: flags, then the complete local name
    private byte[] Record() {
        byte[] N = Name.getBytes(StandardCharsets.US_ASCII);
        byte[] R = new byte[5 + N.length];
        R[0] = 2;
        R[1] = 0x01;
        R[2] = 0x06;
        R[3] = (byte) (N.length + 1);
        R[4] = 0x09;
        System.arraycopy(N, 0, R, 5, N.length);
        return R;
    }

    // Each sensor in range is heard by every LE scan running on the phone
    static void Advertise() {
        for (Map.Entry<BluetoothAdapter.LeScanCallback, BluetoothAdapter> E : SensorScan.Scans.entrySet()) {
            if (!E.getValue().isEnabled()) continue;
            for (Sensor S : All) {
                if (S.InRange) {
                    try {
                        E.getKey().onLeScan(S.Device, S.Rssi, S.Record());
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Runs what happens in the air later: adverts every 250 ms and the GATT callbacks, on one
    // thread as the phone's Bluetooth stack does; it ends when the phone's process does
    static void Later(long Ms, Runnable R) {
        Radio.Get().Add(Ms, R);
    }

    static final class Radio extends Thread {
        private static Radio Current;
        private final PriorityQueue<Event> Due = new PriorityQueue<>();
        private long Seq;

        private static final class Event implements Comparable<Event> {
            final long At, N;
            final Runnable R;

            Event(long At, long N, Runnable R) {
                this.At = At;
                this.N = N;
                this.R = R;
            }

            public int compareTo(Event O) {
                return At != O.At ? Long.compare(At, O.At) : Long.compare(N, O.N);
            }
        }

        private Radio() {
            super("Sensor radio");
            setDaemon(true);
        }

        static synchronized Radio Get() {
            if (Current == null || !Current.isAlive()) {
                Current = new Radio();
                Current.start();
            }
            return Current;
        }

        static synchronized void Stop() {
            if (Current != null) Current.interrupt();
            Current = null;
        }

        synchronized void Add(long Ms, Runnable R) {
            Due.add(new Event(System.currentTimeMillis() + Ms, Seq++, R));
            notifyAll();
        }

        @Override
        public void run() {
            long NextAdvert = 0;
            try {
                while (!isInterrupted()) {
                    Runnable R = null;
                    synchronized (this) {
                        long Now = System.currentTimeMillis();
                        if (Now >= NextAdvert) {
                            R = Sensor::Advertise;
                            NextAdvert = Now + 250;
                        } else if (!Due.isEmpty() && Due.peek().At <= Now) {
                            R = Due.poll().R;
                        } else {
                            wait(Math.max(1, (Due.isEmpty() ? NextAdvert : Math.min(NextAdvert, Due.peek().At)) - Now));
                        }
                    }
                    if (R != null) {
                        try {
                            R.run();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
    //endregion
}
