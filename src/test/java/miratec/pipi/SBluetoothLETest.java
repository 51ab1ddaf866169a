/*
 * Exercises SBluetoothLE inside a service built by Robolectric. Raw frames go to its private
 * reader through reflection, and the listener collects the decoded JSON and error messages. Fetch
 * tasks are queued by hand to check the order in which GetFetchTask picks them. Frame builds
 * sensor frames with a chosen checksum offset so bad frames can be made on purpose.
 */
package miratec.pipi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Phone;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// The rules J7 rests on in SBluetoothLE: frame checksum and decoding, the fetch-task order and expiry
@RunWith(RobolectricTestRunner.class)
public class SBluetoothLETest {

    static final String M1 = "C0:FF:EE:00:0F:01", M2 = "C0:FF:EE:00:0F:02";
    SBluetoothLE BLE;
    /**
     * Filled by the listener set in On, in arrival order.
     */
    final ArrayList<JSONObject> Got = new ArrayList<>();
    final ArrayList<String> Errors = new ArrayList<>();

    @Before
    public void On() {
        Phone.Boot();
        BLE = Robolectric.buildService(BLEService.class).create().get().BLE;
        BLE.setOnBLEListener(new SBluetoothLE.OnBLEListener() {
            public void onReceiveMsg(JSONObject J) {
                Got.add(J);
            }

            public void onScanDevice(ArrayList<SBluetoothLE.BluetoothScanDeviceHolder> L) {
            }

            public void onError(String Msg) {
                Errors.add(Msg);
            }
        });
    }

    @After
    public void Off() {
        Phone.Shutdown();
        // isScanNow is static, so it is reset to keep one test's scan state from leaking into the
        // next.
        SBluetoothLE.isScanNow = false;
    }

    // A frame as the sensor sends it: FF AA n cmd data... sum, with the sum moved by Off
    static byte[] Frame(int Off, int Cmd, int... Data) {
        byte[] F = new byte[Data.length + 5];
        F[0] = (byte) 0xFF;
        F[1] = (byte) 0xAA;
        F[2] = (byte) (Data.length + 2);
        F[3] = (byte) Cmd;
        // The checksum is the byte sum of length, command and data, plus Off. For example, length
        // 03, command A3 and data 5A sum to 0x100, stored as 00.
        int Sum = Data.length + 2 + Cmd + Off;
        for (int i = 0; i < Data.length; i++) {
            F[4 + i] = (byte) Data[i];
            Sum += Data[i];
        }
        F[F.length - 1] = (byte) Sum;
        return F;
    }

    void Read(byte[] Chunk) {
        // Feeds a chunk as if it came from M1.
        ReflectionHelpers.callInstanceMethod(BLE, "BLEMsgReader", ClassParameter.from(String.class, M1), ClassParameter.from(byte[].class, Chunk));
    }

    @Test
    public void FramesAreCheckedBeforeTheyAreDecoded() throws Exception {
        // The sum runs from the length byte up to the checksum slot: 02 + A0 + 00 gives A2 in the
        // last slot.
        int[] Req = ReflectionHelpers.callInstanceMethod(BLE, "GetCheckSum", ClassParameter.from(int[].class, new int[]{0xFF, 0xAA, 0x02, 0xA0, 0x00}));
        assertEquals(0xA2, Req[4]);

        int[] HT = {0x80, 0x00, 0x80, 0x00, 0x5B, 0x6D, 0x66, 0x66, 0, 0, 0, 0, 0x03, 0xFF};
        Read(Frame(1, 0xA0, HT));
        Read(Frame(0, 0xA3, 0x5A).clone()); // 03 + A3 + 5A sums to 0: refused too
        Read(Frame(0, 0xB0, 1, 2, 3));
        // The wrong sum, the zero sum and the unknown command each report an error and yield no
        // message.
        assertEquals(0, Got.size());
        assertEquals(Arrays.asList("Data checksum error.", "Data checksum error.", "Receive Error Command"), Errors);

        Read(Frame(0, 0xA0, HT));
        Read(Frame(0, 0xA3, 200));
        Read(Frame(0, 0xA3, 250));
        Read(Frame(0, 0xA6, 12, 'P', 'P', '0', '0', '0', '7', '0', '1'));
        int[] Page = new int[122];
        Page[0] = 0x01;
        Page[1] = 0x2C; // index 300, then 60 humidity samples of 50 %
        for (int i = 2; i < 122; i += 2) Page[i] = 0x80;
        byte[] Hist = Frame(0, 0xA2, Page);
        // The 127-byte history frame arrives in seven 20-byte chunks. The count stays 4 before
        // each read because nothing is decoded until the last chunk completes the frame.
        for (int i = 0; i < Hist.length; i += 20) {
            assertEquals(4, Got.size());
            Read(Arrays.copyOfRange(Hist, i, Math.min(i + 20, Hist.length)));
        }
        // Raw 0x8000 reads as 42.5 °C and 50 %, 0x5B6D as 17.5 °C, 0x6666 as 40 %, and the final
        // 0x03FF as index 1023.
        assertEquals(42.5, Got.get(0).getDouble("T0"), 0.01);
        assertEquals(50.0, Got.get(0).getDouble("H0"), 0.01);
        assertEquals(17.5, Got.get(0).getDouble("T1"), 0.01);
        assertEquals(40.0, Got.get(0).getDouble("H1"), 0.01);
        assertEquals(1023, Got.get(0).getInt("Index"));
        // Battery raw 200 gives 63 % at 2.82 V and 250 gives 100 %; the version byte 12 reads as
        // 1.2.
        assertEquals(63, Got.get(1).getInt("Percent"));
        assertEquals(2.82, Got.get(1).getDouble("Voltage"), 0.001);
        assertEquals(100, Got.get(2).getInt("Percent"));
        assertEquals("1.2", Got.get(3).getString("Version"));
        assertEquals("PP000701", Got.get(3).getString("SerialNo"));
        assertEquals(300, Got.get(4).getInt("Index"));
        assertEquals(60, Got.get(4).getJSONArray("DataJA").length());
        assertEquals(50.0, Got.get(4).getJSONArray("DataJA").getDouble(59), 0.01);
        assertEquals(M1, Got.get(4).getString("MacAddress"));
    }

    SBluetoothLE.FetchTaskHolder Task(String Mac, int ID, long Age) {
        SBluetoothLE.FetchTaskHolder T = BLE.new FetchTaskHolder(Mac + ID, Mac, ID, null);
        // Backdates the task by Age ms so ageing and expiry can be tested without waiting.
        T.AddTaskTime -= Age;
        BLE.FetchTaskAL.add(T);
        return T;
    }

    int Pick(String LastMac) {
        SBluetoothLE.FetchTaskHolder T = ReflectionHelpers.callInstanceMethod(BLE, "GetFetchTask", ClassParameter.from(String.class, LastMac));
        // The picked task is removed here so each Pick sees the rest of the queue.
        BLE.FetchTaskAL.remove(T);
        return T.TaskID;
    }

    @Test
    public void FetchTasksGoByPriorityStayOnTheLastDeviceAgeAndExpire() {
        // All tasks are on one device and added out of order; the picks give the fixed priority
        // order.
        for (int ID : new int[]{163, 160, 161, 162, 165, 164, 167}) Task(M1, ID, 0);
        ArrayList<Integer> Order = new ArrayList<>();
        while (!BLE.FetchTaskAL.isEmpty()) Order.add(Pick(""));
        assertEquals(Arrays.asList(167, 164, 165, 162, 161, 160, 163), Order);

        // Only the last device's tasks and the head of the queue are weighed
        Task(M2, 163, 0);
        Task(M2, 167, 0);
        Task(M1, 160, 0);
        // 160 comes first, though 167 ranks higher, because it belongs to the last device M1. With
        // no M1 task left, 167 wins over the head 163 by priority.
        assertEquals(160, Pick(M1));
        assertEquals(167, Pick(M1));
        BLE.FetchTaskAL.clear();

        // A head waiting over 40 s goes first; over 3 minutes it is dropped
        Task(M1, 163, 41000);
        Task(M1, 167, 0);
        // 163 waited 41 s, over 40 s, so it beats 167. Then a head aged 181 s is dropped and 167
        // is returned, leaving the queue empty.
        assertEquals(163, Pick(""));
        Task(M2, 163, 181000);
        assertEquals(167, Pick(""));
        assertTrue(BLE.FetchTaskAL.isEmpty());
    }

    // A scan under an empty ID starts no LE scan; its stop still ends it, so fetch tasks go on
    @Test
    public void EmptyIdScanEndsOnItsStop() {
        BLE.StartScan("");
        assertTrue(SBluetoothLE.isScanNow);
        BLE.StopScan("");
        assertFalse(SBluetoothLE.isScanNow);
    }
}
