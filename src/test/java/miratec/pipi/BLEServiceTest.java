/*
 * Robolectric tests that run BLEService and its SBluetoothLE against the simulated Phone and
 * Sensor host. Two tests reach into private methods by reflection: Gaps seeds stored rows and asks
 * HisHTLostChecker which history pages a live reading should fetch, and the wrap test feeds live
 * readings to Get_CurrentHTHandler and reads back what was stored. The last test runs the whole
 * flow from start, through polling, to filling a gap from history once the sensor comes back in
 * range. Off ends the host and resets isScanNow after each test, since Alone sets that static.
 */
package miratec.pipi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Phone;
import host.Sensor;
import miratec.pipi.DataBase.HumTempSite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.function.IntPredicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// J7: the sensor polling in BLEService through SBluetoothLE, and the rules it rests on
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {

    static final String MAC = "C0:FF:EE:00:07:01";

    @After
    public void Off() {
        Phone.Shutdown();
        SBluetoothLE.isScanNow = false;
    }

    // The service alone, its fetch worker held back so that queued tasks stay to be seen
    static BLEService Alone() {
        Phone.Boot();
        BLEService S = Robolectric.buildService(BLEService.class).create().get();
        SFuncReceiver.BLEEnable = true;
        S.BLE.onCreate();
        SBluetoothLE.isScanNow = true;
        return S;
    }

    static void Row(BLEService S, String Mac, int Index, long Time, String Hum) {
        S.DBH.getHTDB().insertDB(new HumTempSite(Mac + Index, "" + Time, Mac, "160", "" + Index, Hum, "33", ""));
    }

    // The history pages asked when a live reading at Index finds the rows Kept (and one without
    // humidity) since the last 538 samples, as "task:page"
    static String Gaps(BLEService S, String Mac, int Index, IntPredicate Kept, int NoHum) throws Exception {
        // Marks the sensor as cleared; the polling test expects the service itself to save this
        // same "True" once record mode is confirmed.
        Steps.Prefs().edit().putString(Mac + "_DeviceDataCleared", "True").commit();
        long Now = System.currentTimeMillis();
        // Rows from max(1, Index - 538) to Index, one every 20 s back from Now: Index 100 gives
        // rows 1 to 100, and Index 1010 gives 472 to 1010.
        for (int K = Math.max(1, Index - 538); K <= Index; K++) {
            if (Kept.test(K)) Row(S, Mac, K, Now - (Index - K) * 20000L, K == NoHum ? "" : "50");
        }
        boolean Restore = ReflectionHelpers.callInstanceMethod(S, "HisHTLostChecker", ClassParameter.from(String.class, Mac),
                ClassParameter.from(int.class, Index), ClassParameter.from(int.class, 20), ClassParameter.from(long.class, Now));
        // Waits for the checker's fetch tasks to reach the queue, which the held-back worker
        // leaves untouched.
        Phone.RunUntil(3000, () -> !S.BLE.FetchTaskAL.isEmpty());
        TreeSet<String> Asked = new TreeSet<>();
        for (SBluetoothLE.FetchTaskHolder T : S.BLE.FetchTaskAL) Asked.add(T.TaskID + ":" + T.ValJOB.getInt("Page"));
        // Clearing the queue and waiting for isFetchingHistory to drop lets the next call start
        // from a clean state.
        S.BLE.FetchTaskAL.clear();
        assertTrue(Phone.RunUntil(5000, () -> !(boolean) ReflectionHelpers.getField(S, "isFetchingHistory")));
        return Restore + " " + Asked;
    }

    @Test
    public void GapsInStoredRowsAskTheirHistoryPages() throws Exception {
        BLEService S = Alone();
        // Each case uses its own Mac so rows from one case never count for another. Every row
        // present asks nothing; rows 30 to 40 missing ask page 1 of tasks 161 and 162; only row 70
        // without humidity asks 162:0; rows 1 to 50 missing ask both pages of both tasks.
        assertEquals("false []", Gaps(S, "C0:FF:EE:00:0A:01", 100, K -> true, -1));
        assertEquals("true [161:1, 162:1]", Gaps(S, "C0:FF:EE:00:0A:02", 100, K -> K < 30 || K > 40, -1));
        assertEquals("true [162:0]", Gaps(S, "C0:FF:EE:00:0A:03", 100, K -> true, 70));
        assertEquals("true [161:0, 161:1, 162:0, 162:1]", Gaps(S, "C0:FF:EE:00:0A:04", 100, K -> K > 50, -1));
        assertEquals("false []", Gaps(S, "C0:FF:EE:00:0A:05", 1010, K -> true, -1));
    }

    @Test
    public void LiveReadingAfterTheIndexWrapsStoresTheSamplesSinceTheLastRow() throws Exception {
        BLEService S = Alone();
        String Mac = "C0:FF:EE:00:0B:01";
        Steps.Prefs().edit().putString(Mac + "_Settings", "{\"NotifyFreq\":20}").commit();
        long Now = System.currentTimeMillis();
        // The last stored row sits at index 1022, 80 s before the first live reading at index 2.
        Row(S, Mac, 1022, Now - 80000, "45");
        for (int Index : new int[]{2, 3}) {
            JSONObject Live = new JSONObject().put("MacAddress", Mac).put("Index", Index).put("Time", Now + (Index - 2) * 20000L);
            // T0 is the reading at Index and each Ti is i samples earlier. Index 2 gives T0 35, T1
            // 34, T2 33, so rows 2, 1 and 0 are filled; Index 3 then adds only 3@36.
            for (int i = 0; i < 3; i++) Live.put("T" + i, 33 + Index - i).put("H" + i, 45);
            ReflectionHelpers.callInstanceMethod(S, "Get_CurrentHTHandler", ClassParameter.from(JSONObject.class, Live));
        }
        ArrayList<String> Stored = new ArrayList<>();
        for (HumTempSite R : S.DBH.getHTDB().GetRangeData(Mac, 0, Long.MAX_VALUE)) Stored.add(R.getPIndex() + "@" + R.getTemperature());
        // After 1022 the index wraps to 0, so 0 to 3 are stored without a gap.
        assertEquals(Arrays.asList("1022@33", "0@33.0", "1@34.0", "2@35.0", "3@36.0"), Stored);
        assertEquals(5, S.DBH.getHTDB().GetHumidityList().size());
    }

    static ArrayList<HumTempSite> Rows(BLEService S) {
        return S.DBH.getHTDB().GetRangeData(MAC, 0, Long.MAX_VALUE);
    }

    @Test
    public void PollsUntilRecordModeConfirmedStoresReadingsAndRestoresGapFromHistory() throws Exception {
        Phone.Boot();
        Sensor S = Sensor.Place("PiPi-07", MAC, -60);
        Steps.Saved(MAC, "Ben", "Man");
        Steps.Start();

        // Device info, then record mode until the sensor reports interval 20 and notifications off
        assertTrue(Steps.Stored(30000, B -> Rows(B).size() > 0 && Steps.Prefs().getString(MAC + "_VersionInfo", "").length() > 0
                && BLEService.DeviceValueHM.get(MAC).has("Percent")));
        // The first two commands sent to the sensor, in this order.
        assertEquals(Integer.valueOf(0xA5), S.Asked.get(0));
        assertEquals(Integer.valueOf(0xA4), S.Asked.get(1));
        assertEquals(20, S.Interval);
        assertEquals(0, S.Notification);
        assertEquals("True", Steps.Prefs().getString(MAC + "_DeviceDataCleared", ""));
        JSONObject Live = BLEService.DeviceValueHM.get(MAC);
        assertEquals(33f, (float) Live.getDouble("Temp"), 0.5f);
        assertEquals(42f, (float) Live.getDouble("Hum"), 0.6f);
        assertEquals(72, Live.getInt("Percent"));
        assertEquals(80, Live.getInt("RssiPercent"));
        JSONObject Ver = new JSONObject(Steps.Prefs().getString(MAC + "_VersionInfo", ""));
        assertEquals("1.2", Ver.getString("Version"));
        assertEquals("PP000701", Ver.getString("SerialNo"));

        // Later polls ask the live reading only: battery waits 30 min, version a day
        assertTrue(Steps.Stored(15000, B -> !B.BLE.isTaskExist(MAC, 0xA3) && !B.BLE.isTaskExist(MAC, 0xA6)));
        // Counts taken once the two command kinds are no longer queued; the next two live polls
        // must leave both counts unchanged.
        int Batt = Collections.frequency(S.Asked, 0xA3), Vers = Collections.frequency(S.Asked, 0xA6), Live0 = Collections.frequency(S.Asked, 0xA0);
        assertTrue(Phone.RunUntil(45000, () -> Collections.frequency(S.Asked, 0xA0) >= Live0 + 2));
        assertEquals(Batt, Collections.frequency(S.Asked, 0xA3));
        assertEquals(Vers, Collections.frequency(S.Asked, 0xA6));

        // Out of range while 15 samples are taken: the gap is filled from history pages
        S.OutOfRange(true);
        S.Elapse(300);
        Phone.Run(5000);
        S.OutOfRange(false);
        assertTrue(Steps.Stored(120000, B -> {
            TreeSet<Integer> Idx = new TreeSet<>();
            boolean Restored = false;
            for (HumTempSite R : Rows(B)) {
                Idx.add(Integer.valueOf(R.getPIndex()));
                Restored |= R.getPAction().equals("161");
            }
            // The set's size equals last - first + 1 only when no index between them is missing,
            // and a "161" row shows that history filled part of the gap.
            return Restored && Idx.last() >= 15 && Idx.size() == Idx.last() - Idx.first() + 1;
        }));
    }
}
