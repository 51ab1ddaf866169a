/*
 * Exercises BLEService's wet alerting end to end with a simulated PiPi-08 sensor. Humidity rises
 * become stored wet states and channel notifications. Repeats follow the device's AlertInterval
 * and stop once the alert is clicked, the diaper is changed or the interval is OFF. The foreground
 * notification, the 15-minute alarm, the Bluetooth switch and a long disconnection are also
 * checked. Most tests go through Running, which boots the phone, places the sensor, saves the
 * device with its settings JSON and waits for first readings; the history test calls
 * ScanHistoryPiWet through reflection instead. Repeat timing is forced by back-dating the static
 * PreAlertHM, not by waiting minutes.
 */
package miratec.pipi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import host.Phone;
import host.Sensor;
import miratec.pipi.DataBase.DataBaseHolder;
import miratec.pipi.DataBase.DiaperSite;
import miratec.pipi.DataBase.HumTempSite;
import miratec.pipi.DataBase.PiWetSite;
import miratec.pipi.Fragment.FragmentHome;
import miratec.pipi.SFunc.SCheckActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// J8: wet detection, notifications, repeated alerts, alarm, Bluetooth changes and lost connection
@RunWith(RobolectricTestRunner.class)
public class WetAlertTest {

    static final long MIN = 60000;

    @After
    public void Off() {
        Phone.Shutdown();
        // isScanNow is a static flag that Shutdown leaves alone, so it is cleared here before the
        // next test.
        SBluetoothLE.isScanNow = false;
    }

    static NotificationManager NM() {
        return (NotificationManager) Phone.App.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Posted notifications with this title, oldest first
    static List<Notification> Alerts(String Title) {
        ArrayList<Notification> L = new ArrayList<>();
        for (Notification N : shadowOf(NM()).getAllNotifications()) {
            // Wet alerts are titled with the baby's name plus 's diaper and the foreground one
            // PiPi, so filtering by title separates devices.
            if (Title.equals(String.valueOf(N.extras.getCharSequence(Notification.EXTRA_TITLE)))) L.add(N);
        }
        // Ordering by when makes index Sent below the first notification posted after the Sent
        // already counted.
        L.sort((A, B) -> Long.compare(A.when, B.when));
        return L;
    }

    static String Text(Notification N) {
        return String.valueOf(N.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // The last alert for the device was sent Ms ago (the service keeps that time in memory)
    static void AlertedAgo(String Mac, long Ms) {
        // PreAlertHM maps a MAC to the wall-clock millis of its last alert; storing now minus Ms
        // makes the next repeat check see Ms elapsed without any wait.
        HashMap<String, Long> M = ReflectionHelpers.getStaticField(BLEService.class, "PreAlertHM");
        M.put(Mac, System.currentTimeMillis() - Ms);
    }

    static void Settings(String Mac, String Json) {
        // Settings live in the PiPi preferences under MAC plus _Settings; an empty object leaves
        // the app to apply its defaults, as the Unset device below shows.
        Steps.Prefs().edit().putString(Mac + "_Settings", Json).commit();
    }

    static String Pref(String Key) {
        return Steps.Prefs().getString(Key, "");
    }

    // A sensor placed and the app on its home page, its first readings stored and scanned
    static Sensor Running(String Mac, String Name, String Json) throws Exception {
        Phone.Boot();
        Sensor S = Sensor.Place("PiPi-08", Mac, -60);
        S.Elapse(120); // samples before the app starts, so the first reading stores three rows
        Steps.Saved(Mac, Name, "Man");
        Settings(Mac, Json);
        Steps.Start();
        // Besides a stored HumTemp row, waits for the service to write _LatestScanPiWetTime, so
        // wet scanning has begun before a test changes anything; 40 s allows for connection.
        assertTrue(Steps.Stored(40000, B -> B.DBH.getHTDB().GetLatestData(Mac) != null && Pref(Mac + "_LatestScanPiWetTime").length() > 0));
        return S;
    }

    @Test
    public void HumidityRiseAlertsRepeatsAfterIntervalAndTapOpensAppWhichStopsRepeats() throws Exception {
        String Mac = "C0:FF:EE:00:08:01";
        Sensor S = Running(Mac, "Ben", "{\"SoundAlert\":\"True\",\"Vibration\":\"True\",\"AlertInterval\":\"5\"}");
        // Rows two minutes older than the next reading: the baseline the rise is measured against
        assertTrue(Steps.Stored(90000, B -> B.DBH.getHTDB().GetRangeData(Mac, 0, System.currentTimeMillis() - 65000).size() > 0));
        // 80 becomes the new reading, compared against the baseline rows stored two minutes
        // earlier.
        S.SetHumidity(80);
        assertTrue(Phone.RunUntil(60000, () -> Alerts("Ben's diaper").size() > 0));
        // A further second after the first notification, before the stored PiWet row and
        // preference are read.
        Phone.Run(1000);
        PiWetSite Wet = Phone.Running(BLEService.class).DBH.getPWDB().GetLatestData(Mac);
        assertEquals("wet", Wet.getWetState());
        assertEquals(80f, Float.parseFloat(Wet.getHumidity()), 1f);
        assertEquals("wet", Pref(Mac + "_AlertStatus"));
        List<Notification> L = Alerts("Ben's diaper");
        Notification N = L.get(0);
        assertEquals("Wet", Text(N));
        NotificationChannel C = NM().getNotificationChannel(N.getChannelId());
        // SoundAlert and Vibration True give the alert's channel the default notification sound
        // and a 500, 500, 500 pattern; the history test shows a channel without either.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), C.getSound());
        assertEquals("[500, 500, 500]", Arrays.toString(C.getVibrationPattern()));

        // Five minutes on, AlertService sends it again
        int Sent = L.size();
        // Back-dating by 5 min 1 s puts the last alert just past the five-minute AlertInterval.
        AlertedAgo(Mac, 5 * MIN + 1000);
        // Waits for exactly one more, not any rise, so a double send would make this time out.
        assertTrue(Phone.RunUntil(12000, () -> Alerts("Ben's diaper").size() == Sent + 1));
        N = Alerts("Ben's diaper").get(Sent);
        assertEquals("Wet", Text(N));

        // Tapped: SCheckActivity (the version check cannot reach its server: skip), then PiMain
        N.contentIntent.send();
        // As in SCheckActivityTest, the AlertDialog is the version check's prompt, whose negative
        // button skips it.
        assertTrue(Phone.RunUntil(20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(Phone.Top() instanceof SCheckActivity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // One activity left means SCheckActivity finished and was dropped, with PiMain alone on
        // top.
        assertTrue(Phone.RunUntil(10000, () -> Phone.Top() instanceof PiMain && Phone.Activities.size() == 1));
        // The notification's intent carries the device's MAC through SCheckActivity into PiMain.
        assertEquals(Mac, Phone.Top().getIntent().getStringExtra("MacAddress"));
        // Opening the app from the alert sets _AlertStatus to isClicked, and that is what keeps
        // the next repeat from being sent.
        assertEquals("isClicked", Pref(Mac + "_AlertStatus"));
        AlertedAgo(Mac, 5 * MIN + 1000);
        // Past the interval again, 6 s of running must add no alert, since the status is now
        // isClicked.
        Phone.Run(6000);
        assertEquals(Sent + 1, Alerts("Ben's diaper").size());
    }

    @Test
    public void ServiceStaysForegroundAlarmKeepsItAndBluetoothOffStopsPolling() throws Exception {
        String Mac = "C0:FF:EE:00:08:02";
        Sensor S = Running(Mac, "Cal", "{}");
        BLEService Svc = Phone.Running(BLEService.class);
        Notification F = shadowOf(Svc).getLastForegroundNotification();
        // 100 is the foreground notification id, and that notification is also counted among
        // posted ones titled PiPi.
        assertEquals(100, shadowOf(Svc).getLastForegroundNotificationId());
        assertEquals("PiPi Service", Text(F));
        assertEquals(1, Alerts("PiPi").size());

        // With auto-schedule set in Boot, the alarm repeats every 15 minutes on the
        // elapsed-realtime clock and wakes the device.
        ShadowAlarmManager.ScheduledAlarm A = shadowOf(Phone.Alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, A.getType());
        assertEquals(15 * MIN, A.getIntervalMs());
        SFuncReceiver.BLEEnable = false; // as in a process the alarm starts
        // Clearing recorded starts makes getNextStartedService below return the start the alarm
        // causes, not earlier ones.
        shadowOf(Phone.App).clearStartedServices();
        // Moving the main looper's clock 15 minutes fires the alarm once; its handling sets
        // BLEEnable again and starts BLEService.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        Phone.Run(500);
        assertTrue(SFuncReceiver.BLEEnable);
        assertEquals(BLEService.class.getName(), shadowOf(Phone.App).getNextStartedService().getComponent().getClassName());
        // The alarm's start must reach the running instance: Phone.Create reuses a controller by
        // class name instead of building a second.
        assertTrue(Phone.Running(BLEService.class) == Svc);

        Phone.Bluetooth(false);
        // The state broadcast is delivered synchronously, so BLEEnable is already false when
        // Bluetooth returns.
        assertFalse(SFuncReceiver.BLEEnable);
        Phone.Run(3000);
        // After 3 s for any poll in flight, the count of 0xA0 requests the sensor has seen is
        // taken; 25 s more with Bluetooth off must add none.
        int Live = Collections.frequency(S.Asked, 0xA0);
        Phone.Run(25000);
        assertEquals(Live, Collections.frequency(S.Asked, 0xA0));
        Phone.Bluetooth(true);
        assertTrue(SFuncReceiver.BLEEnable);
        // Polling must resume within 40 s once Bluetooth is back on.
        assertTrue(Phone.RunUntil(40000, () -> Collections.frequency(S.Asked, 0xA0) > Live));
    }

    @Test
    public void SensorBackAfterLongSilenceLogsDiaperChangeAndShowsHint() throws Exception {
        String Mac = "C0:FF:EE:00:08:03";
        Sensor S = Running(Mac, "Dan", "{}");
        PiMain P = (PiMain) Phone.Top();
        // The home page must show this device first, since the hint and last-change text appear
        // there.
        assertTrue(Phone.RunUntil(10000, () -> P.CurrentFragment instanceof FragmentHome && Mac.equals(PiMain.CurrentDeviceMac)));
        // The sensor drops out for 3 s before _LastConnectTime is back-dated.
        S.OutOfRange(true);
        Phone.Run(3000);
        // Silent for 5 h 50 min, past the 20480 s limit
        Steps.Prefs().edit().putString(Mac + "_LastConnectTime", String.valueOf(System.currentTimeMillis() - 21000000L)).commit();
        S.OutOfRange(false);
        assertTrue(Phone.RunUntil(40000, () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && "Disconnected".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText())));
        SweetAlertDialog D = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // 21,000,000 ms is 21,000 s, 5 h 50 min, over the 20,480 s limit; seconds spent
        // reconnecting can push the minutes past 50, hence 5\d.
        assertTrue(D.getContentText(), D.getContentText().matches("Dan has been disconnected for 5 hours 5\\d mins\\. Please check the device\\."));
        BLEService Svc = Phone.Running(BLEService.class);
        // A silence past the limit is logged as a diaper change: exactly one User-sourced
        // DiaperSite row for this device.
        assertEquals(1, Svc.DBH.getDPDB().GetAllSite(Mac, "User").size());
        // The home page's last-change text must follow the new row.
        assertTrue(Phone.RunUntil(5000, () -> ((TextView) P.findViewById(R.id.TV_HOM_LastChange)).getText().toString().startsWith("Last change: ")));
        // DeviceValueHM is the service's static map of live values per MAC.
        JSONObject Live = BLEService.DeviceValueHM.get(Mac);
        assertFalse(Live.has("LostConnectHour"));
        assertEquals(20, Live.getInt("Interval")); // the live values stay
    }

    static void Row(DataBaseHolder DBH, String Mac, long Time, float Hum) {
        // Mac plus Time as UUID keeps the two rows of a Rise, and the rows of different devices,
        // distinct.
        DBH.getHTDB().insertDB(new HumTempSite(Mac + Time, "" + Time, Mac, "160", "1", "" + Hum, "33", ""));
    }

    // A reading Hum at Time with Base two minutes before
    static void Rise(DataBaseHolder DBH, String Mac, long Time, float Base, float Hum) {
        Row(DBH, Mac, Time - 2 * MIN, Base);
        Row(DBH, Mac, Time, Hum);
    }

    static String States(DataBaseHolder DBH, String Mac, long Now) {
        StringBuilder SB = new StringBuilder();
        // Each stored PiWet row becomes its age in whole minutes followed by its state; a row at N
        // - 200 min gives 200wet, in the order GetAllSite returns.
        for (PiWetSite P : DBH.getPWDB().GetAllSite(Mac)) SB.append((Now - Long.parseLong(P.getTime())) / MIN).append(P.getWetState()).append(' ');
        return SB.toString().trim();
    }

    @Test
    public void RiseOverAFifthToHundredStepsWetVryExtUntilChangeWithTwentyMinuteWindows() throws Exception {
        BLEService S = BLEServiceTest.Alone();
        String A = "C0:FF:EE:00:08:0A", B = "C0:FF:EE:00:08:0B";
        Steps.Saved(A, "Ann", "Woman");
        Steps.Saved(B, "Bea", "Woman");
        // All times are set relative to N, so States can report ages in minutes.
        long N = System.currentTimeMillis();
        Rise(S.DBH, A, N - 230 * MIN, 60, 68);   // threshold (100 - 60) / 5 + 60 = 68: not over it
        Rise(S.DBH, A, N - 200 * MIN, 60, 68.5f); // wet
        // With baseline 42 the threshold is (100 - 42) / 5 + 42 = 53.6, so 80 is over it, and
        // successive pees step wet, vry, ext.
        Rise(S.DBH, A, N - 170 * MIN, 42, 80);   // vry
        Rise(S.DBH, A, N - 140 * MIN, 42, 80);   // ext
        Rise(S.DBH, A, N - 110 * MIN, 42, 80);   // after ext nothing until a change
        // A change at N - 100 min resets the step to wet and opens a 20-minute window in which
        // rises are ignored.
        S.DBH.getDPDB().insertDB(new DiaperSite("D" + N, "" + (N - 100 * MIN), A, "1", "User"));
        Rise(S.DBH, A, N - 90 * MIN, 42, 80);    // within 20 min of the change
        Rise(S.DBH, A, N - 70 * MIN, 42, 80);    // wet again
        Rise(S.DBH, A, N - 60 * MIN, 42, 80);    // within 20 min of a pee
        // Found late: a pee before the last change is stored but not alerted
        Rise(S.DBH, B, N - 30 * MIN, 42, 80);
        S.DBH.getDPDB().insertDB(new DiaperSite("E" + N, "" + (N - 5 * MIN), B, "1", "User"));
        for (String Mac : new String[]{A, B}) {
            // Called through reflection once per MAC, so the history is scanned with no sensor or
            // phone timing involved.
            ReflectionHelpers.callInstanceMethod(S, "ScanHistoryPiWet", ReflectionHelpers.ClassParameter.from(String.class, Mac));
        }
        // Rows at 230, 110, 90 and 60 min are absent: not over the threshold, after ext, inside
        // the change window, inside the pee window.
        assertEquals("200wet 170vry 140ext 70wet", States(S.DBH, A, N));
        assertEquals("30wet", States(S.DBH, B, N));
        // One alert for the newest pee, without sound or vibration when the settings have none
        List<Notification> L = Alerts("Ann's diaper");
        assertEquals(1, L.size());
        assertEquals("Wet", Text(L.get(0)));
        NotificationChannel C = NM().getNotificationChannel(L.get(0).getChannelId());
        assertNull(C.getSound());
        assertEquals(0, C.getVibrationPattern().length);
        assertEquals(0, Alerts("Bea's diaper").size());
        assertEquals("wet", Pref(A + "_AlertStatus"));
    }

    @Test
    public void AlertRepeatsOnlyAfterIntervalUnlessOffClickedOrChanged() throws Exception {
        Phone.Boot();
        // The first is selected on the home page, which marks its alert clicked
        String[] Names = {"Clicked", "Due", "Early", "Off", "Unset", "Changed"};
        // Device i gets MAC C0:FF:EE:00:08:2i; intervals are minutes, OFF turns repeats off, and
        // an empty entry stores {} with no interval.
        String[] Json = {"5", "5", "5", "OFF", "", "5"};
        for (int i = 0; i < Names.length; i++) {
            String Mac = "C0:FF:EE:00:08:2" + i;
            Steps.Saved(Mac, Names[i], "Man");
            Settings(Mac, Json[i].isEmpty() ? "{}" : "{\"AlertInterval\":\"" + Json[i] + "\"}");
            // All six share _AlertStatus vry and, below, a vry PiWet row ten minutes old, so they
            // differ only in settings, last-alert time, click and change.
            Steps.Prefs().edit().putString(Mac + "_AlertStatus", "vry").commit();
        }
        Steps.Start();
        BLEService S = Phone.Running(BLEService.class);
        long N = System.currentTimeMillis();
        // Due's last alert was 5 min 1 s ago, past its five-minute interval; Early's was 4 min
        // ago, inside it.
        AlertedAgo("C0:FF:EE:00:08:21", 5 * MIN + 1000);
        AlertedAgo("C0:FF:EE:00:08:22", 4 * MIN);
        // Changed gets a diaper change one minute ago, after its pee row ten minutes ago.
        S.DBH.getDPDB().insertDB(new DiaperSite("D" + N, "" + (N - MIN), "C0:FF:EE:00:08:25", "1", "User"));
        for (int i = 0; i < Names.length; i++) {
            S.DBH.getPWDB().insertDB(new PiWetSite("P" + i, "" + (N - 10 * MIN), "C0:FF:EE:00:08:2" + i, "80", "33", "53", "vry", "RealTime"));
        }
        // Waits for the two expected repeats, Due and Unset, to have appeared together.
        assertTrue(Phone.RunUntil(12000, () -> Alerts("Due's diaper").size() + Alerts("Unset's diaper").size() == 2));
        Phone.Run(5500); // another pass
        for (int i = 0; i < Names.length; i++) {
            // Only indexes 1 (Due) and 4 (Unset) get one alert each; the rest get none, and
            // another pass adds no duplicate.
            assertEquals(Names[i], i == 1 || i == 4 ? 1 : 0, Alerts(Names[i] + "'s diaper").size());
        }
        assertEquals("Very wet", Text(Alerts("Due's diaper").get(0)));
        // Unset's settings now hold AlertInterval 5, the value taken when none was set.
        assertEquals("5", new JSONObject(Pref("C0:FF:EE:00:08:24_Settings")).getString("AlertInterval"));

        // Selecting a device on the home page clears its alerts with their channels
        String Ch = Alerts("Due's diaper").get(0).getChannelId();
        PiMain P = (PiMain) Phone.Top();
        ((RecyclerView) P.findViewById(R.id.RV_HOM_Device)).getChildAt(1).findViewById(R.id.FL_Root).performClick();
        Phone.Run(300);
        assertEquals(0, Alerts("Due's diaper").size());
        assertNull(NM().getNotificationChannel(Ch));
        // Clicked, selected on the home page at start, keeps isClicked, which is why it got no
        // repeat.
        assertEquals("isClicked", Pref("C0:FF:EE:00:08:21_AlertStatus"));
    }
}
