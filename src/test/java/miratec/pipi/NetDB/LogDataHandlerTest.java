/*
 * Checks the log backup against a live MySQL-compatible server on the local machine. Each test
 * drops the log table, boots the simulated phone, lets the app or a started service log entries,
 * then reads the table back over JDBC. Entries are queued in the handler's MsgLogAL and sent in
 * one batch by the first entry logged after the hold, about ten seconds. Tests therefore note the
 * end of that window and run the phone past it before logging again. The server address comes from
 * the pipi.LogDBHost property, which the Link helper points at a forwarding port to act out the
 * server going away and coming back.
 */
package miratec.pipi.NetDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import host.Phone;
import miratec.pipi.BLEService;
import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.DataBase.HumTempDBHlp;
import miratec.pipi.DataBase.HumTempSite;
import miratec.pipi.Fragment.FragmentHome;
import miratec.pipi.Fragment.FragmentSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// J13: log backup to the MySQL table LogDB_<ANDROID_ID> (MariaDB on this machine, started by CI)
@RunWith(RobolectricTestRunner.class)
public class LogDataHandlerTest {
    /**
     * Table is the one the handler writes to for this phone. Mac and Mac2 tag rows so a device
     * delete can be shown to touch only its own rows.
     */
    static final String Table = "LogDB_a1b2c3d4e5f60718", Mac = "D0:00:00:00:00:01", Mac2 = "D0:00:00:00:00:02";

    @Before
    public void On() throws Exception {
        // Set before each test so the handler reaches the local server; the third test overrides
        // it with a port. Disconnecting first keeps a connection from an earlier test, possibly to
        // another host, from being reused. Dropping the table makes every test start with no
        // table.
        System.setProperty("pipi.LogDBHost", "127.0.0.1");
        NetDBConn.DisconnectSQL();
        Sql("DROP TABLE IF EXISTS " + Table);
    }

    @After
    public void Off() {
        Phone.Shutdown();
        // Cleared after shutdown so a later test class does not inherit a host or port.
        System.clearProperty("pipi.LogDBHost");
    }

    static Connection Db() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1/YOUR_DB_NAME?useSSL=false", "YOUR_DB_USER", "YOUR_DB_PASSWORD");
    }

    static void Sql(String S) throws Exception {
        try (Connection C = Db()) {
            C.createStatement().execute(S);
        }
    }

    // "MacAddress|Action|Command|Data" of the rows, by UUID; null when there is no table
    static List<String> Rows() {
        try (Connection C = Db()) {
            // Any failure, a missing table included, yields null, which is how the tests tell a
            // dropped table from an empty one. Ordering by UUID keeps list comparisons stable.
            // CONCAT_WS skips NULL columns, so a row inserted with only UUID, MacAddress and
            // Action reads back as "Mac|Other".
            ResultSet RS = C.createStatement().executeQuery("SELECT CONCAT_WS('|', MacAddress, Action, Command, Data) FROM " + Table + " ORDER BY UUID");
            List<String> L = new ArrayList<>();
            while (RS.next()) {
                L.add(RS.getString(1));
            }
            return L;
        } catch (Exception e) {
            return null;
        }
    }

    static boolean Has(String Row) {
        List<String> L = Rows();
        // False when the table is missing, so it can be polled before the first backup creates it.
        return L != null && L.contains(Row);
    }

    // The phone with the debug page on ("ShowDebugPage" as FragmentSetting saves it)
    static void Boot(String... Prefs) {
        Phone.Boot();
        SharedPreferences.Editor E = Phone.App.getSharedPreferences("PiPi", Context.MODE_PRIVATE).edit().putString("ShowDebugPage", "True");
        // The extra prefs must come as key, value pairs, written after the debug page switch.
        for (int i = 0; i < Prefs.length; i += 2) {
            E.putString(Prefs[i], Prefs[i + 1]);
        }
        E.commit();
    }

    // The service as the app starts it; its alert thread logs "ServiceStart" at once
    static LogDataHandler StartService() {
        BLEService.StartService(Phone.App);
        // Waits up to 10 s for the service and returns the handler it owns, so tests can queue
        // entries and inspect MsgLogAL directly.
        assertTrue(Phone.RunUntil(10000, () -> Phone.Running(BLEService.class) != null));
        return Phone.Running(BLEService.class).LDH;
    }

    static void RunTill(long Millis) {
        // Runs the phone until the wall clock reaches Millis; a time already passed runs nothing.
        Phone.Run(Math.max(0, Millis - System.currentTimeMillis()));
    }

    @Test
    public void DebugPageOnBacksUpTheAppsLogs() throws Exception {
        Boot("AppVersion", "54", "DeviceInfoJA", "[{\"BabyInfoJOB\":{\"Gender\":\"Boy\",\"Name\":\"Tom\",\"BirthYear\":2020,"
                + "\"BirthMonth\":1,\"BirthDay\":2},\"MacAddress\":\"" + Mac + "\",\"DeviceAddTime\":\"1\"}]");
        Phone.Launch();
        // Waits for the first alert dialog after launch and dismisses it with its negative button,
        // after which PiMain must reach the home page.
        assertTrue(Phone.RunUntil(20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Phone.RunUntil(20000, () -> Phone.Top() instanceof PiMain && ((PiMain) Phone.Top()).CurrentFragment instanceof FragmentHome));
        PiMain Main = (PiMain) Phone.Top();
        // The first entry of the app's own work (the alert service's start or the device's selection)
        // makes the table; entries within the next 10 s wait for a later one
        assertTrue(Phone.RunUntil(30000, () -> Has("None|Alert|ServiceStart|") || Has(Mac + "|Alert|Cancel|DeviceSelectedHandler")));
        // End of the hold opened by that first entry: 10 s plus a 500 ms margin, counted from when
        // the row was seen, which is after it was logged.
        long Window = System.currentTimeMillis() + 10500;

        // Settings, debug page: "delete database" drops the table
        Main.findViewById(R.id.LN_AH_FootD).performClick();
        assertTrue(Phone.RunUntil(5000, () -> Main.CurrentFragment instanceof FragmentSetting));
        assertEquals(View.VISIBLE, Main.findViewById(R.id.LN_SET_DebugPage).getVisibility());
        Main.findViewById(R.id.BT_SET_DeleteDB).performClick();
        assertTrue(Phone.RunUntil(15000, () -> Rows() == null));

        // Home, "change diaper": the next entry makes the table again
        Main.findViewById(R.id.LN_AH_FootA).performClick();
        assertTrue(Phone.RunUntil(5000, () -> Main.CurrentFragment instanceof FragmentHome));
        // Waiting out the window lets the change-diaper entry be sent at once. A single row
        // afterwards shows the entries held before the drop are not written into the new table.
        RunTill(Window);
        Main.findViewById(R.id.BT_HOM_ChangeDiaper).performClick();
        assertTrue(Phone.RunUntil(15000, () -> Rows() != null && Rows().size() == 1 && Rows().get(0).startsWith(Mac + "|ChangeDiaper|User|")));

        // Deleting the device on the home page removes its rows only
        Sql("INSERT INTO " + Table + " (UUID, MacAddress, Action) VALUES ('1', '" + Mac2 + "', 'Other')");
        ((FragmentHome) Main.CurrentFragment).getView().findViewById(R.id.FL_Root).performLongClick();
        Phone.Run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(Phone.RunUntil(15000, () -> Arrays.asList(Mac2 + "|Other").equals(Rows())));
    }

    @Test
    public void BackupWaitsTenSecondsThenUpdatesOrInsertsWithValuesIntact() throws Exception {
        Boot();
        LogDataHandler LDH = StartService();
        assertTrue(Phone.RunUntil(15000, () -> Has("None|Alert|ServiceStart|")));
        long Window = System.currentTimeMillis() + 10500;
        HumTempDBHlp HTDB = Phone.Running(BLEService.class).DBH.getHTDB();
        String Now = String.valueOf(System.currentTimeMillis());
        // A reading stored and then updated; one stored while logging was off, updated now
        HumTempSite A = new HumTempSite("11", Now, Mac, "160", "5", "50.0", "30.0", "");
        HumTempSite B = new HumTempSite("12", Now, Mac, "160", "6", "51.0", "30.0", "");
        HTDB.insertDB(A);
        LDH.SaveLogAble = false;
        HTDB.insertDB(B);
        LDH.SaveLogAble = true;
        A.setHumidity("60.0");
        B.setHumidity("61.0");
        HTDB.updateDB(A);
        HTDB.updateDB(B);
        // Quotes, a backslash and non-ASCII text check that Data reaches the table unaltered.
        String Odd = "near \"it's\": 語法錯誤 \\ '";
        LDH.NetLogHandler(Mac, "Exception", "HT_insertDB", Odd);

        // Inside the window nothing goes out
        Phone.Run(2000);
        // Still inside the window: only the first entry is in the table. Four entries wait: A's
        // insert and update, B's update and the exception.
        assertEquals(Arrays.asList("None|Alert|ServiceStart|"), Rows());
        assertEquals(4, LDH.MsgLogAL.size());

        // The first entry after it takes them all
        RunTill(Window);
        LDH.NetLogHandler(Mac, "Alert", "Cancel", "ChangeDiaper");
        // Five rows in all. A and B are one row each, carrying the updated humidity, with Command
        // 160 and Data holding the PIndex, temperature and humidity lines.
        assertTrue(Phone.RunUntil(15000, () -> Rows().size() == 5));
        assertTrue(Has(Mac + "|CurrentHT|160|PIndex=5\nTemperature=30.0\nHumidity=60.0"));
        assertTrue(Has(Mac + "|CurrentHT|160|PIndex=6\nTemperature=30.0\nHumidity=61.0"));
        assertTrue(Has(Mac + "|Exception|HT_insertDB|" + Odd));
        assertTrue(Has(Mac + "|Alert|Cancel|ChangeDiaper"));
        assertEquals(0, LDH.MsgLogAL.size());
    }

    // Stand-in for the log server going down and coming back: a port that forwards to MariaDB
    // while up and refuses while down
    static class Link {
        /**
         * The port is found by binding an ephemeral port and closing it, so until Up nothing
         * listens there and connections are refused.
         */
        final int Port;
        ServerSocket SS;
        final List<Socket> Open = new Vector<>();

        Link() throws IOException {
            try (ServerSocket Free = new ServerSocket(0)) {
                Port = Free.getLocalPort();
            }
        }

        void Up() throws IOException {
            SS = new ServerSocket();
            // Reuse-address lets the port be bound again right after an earlier listener on it
            // closed.
            SS.setReuseAddress(true);
            SS.bind(new InetSocketAddress("127.0.0.1", Port));
            new Thread(() -> {
                try {
                    while (true) {
                        // Each accepted client gets its own connection to the MySQL port 3306 and
                        // two copy threads, one per direction. The loop ends when close makes
                        // accept throw.
                        Socket C = SS.accept(), S = new Socket("127.0.0.1", 3306);
                        Pipe(C, S);
                        Pipe(S, C);
                    }
                } catch (IOException ignored) {
                }
            }).start();
        }

        void Pipe(Socket From, Socket To) {
            // Only the From side of each pair is recorded; since Pipe runs in both directions,
            // both sockets end up in Open.
            Open.add(From);
            new Thread(() -> {
                try {
                    From.getInputStream().transferTo(To.getOutputStream());
                } catch (IOException ignored) {
                }
                // When either direction ends, the whole link goes down: the listener and every
                // recorded socket are closed.
                Down();
            }).start();
        }

        void Down() {
            try {
                if (SS != null) SS.close();
                // Walking an array copy lets pipe threads add sockets meanwhile; Open is a Vector,
                // so adds from several threads are synchronized.
                for (Socket S : Open.toArray(new Socket[0])) S.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Test
    public void WhileTheServerIsDownEntriesAndDeletesWaitForIt() throws Exception {
        // The table exists before the service starts and holds one old row for Mac, so the delete
        // has something to remove once it gets through.
        Sql("CREATE TABLE " + Table + " (UUID VARCHAR(20) NOT NULL, Time TEXT, RTime TEXT, DeviceID TEXT, MacAddress TEXT, "
                + "Action TEXT, Command TEXT, Data TEXT, PRIMARY KEY (UUID))");
        Sql("INSERT INTO " + Table + " (UUID, MacAddress, Action) VALUES ('1', '" + Mac + "', 'Old')");
        Link L = new Link();
        try {
            System.setProperty("pipi.LogDBHost", "127.0.0.1:" + L.Port);
            Boot();
            LogDataHandler LDH = StartService();
            long Window = System.currentTimeMillis() + 11000;
            // With nothing listening, the delete cannot reach the server: one entry stays queued
            // and the old row stays.
            LDH.StartDeleteDevice(Mac);
            Phone.Run(2000);
            assertEquals(1, LDH.MsgLogAL.size());
            assertEquals(Arrays.asList(Mac + "|Old"), Rows());

            // Back: the retried delete and the next backup reach it
            L.Up();
            // After the link is up and the window has passed, one new entry sends the held delete
            // and backup. The table ends with the service start and the new entry, and without the
            // old row.
            RunTill(Window);
            LDH.NetLogHandler(Mac2, "Alert", "Cancel", "IntentReader");
            assertTrue(Phone.RunUntil(15000, () -> Arrays.asList("None|Alert|ServiceStart|", Mac2 + "|Alert|Cancel|IntentReader").equals(Rows())));
            assertEquals(0, LDH.MsgLogAL.size());
        } finally {
            // In finally so a failing test leaves no listener on the port.
            L.Down();
        }
    }
}
