/*
 * Checks the two CSV export buttons on the settings page, opened with the ShowDebugPage flag.
 * Three rows per table are seeded, two for the saved device and one for another. The per-device
 * export must write only the saved device's rows, and export-all must write every row. Each table
 * goes to its own file under PiPi/Export on external storage, and afterwards no file in that
 * folder may still be open in this process.
 */
package miratec.pipi.SFunc;

import static miratec.pipi.Fragment.SavedDevice.At;
import static miratec.pipi.Fragment.SavedDevice.MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import host.Phone;
import miratec.pipi.DataBase.DataBaseHolder;
import miratec.pipi.DataBase.DiaperSite;
import miratec.pipi.DataBase.HumTempSite;
import miratec.pipi.DataBase.PiWetSite;
import miratec.pipi.Fragment.FragmentSetting;
import miratec.pipi.Fragment.SavedDevice;
import miratec.pipi.PiMain;
import miratec.pipi.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// J12: CSV export of the three tables from the debug page
@RunWith(RobolectricTestRunner.class)
public class SWriteCSVTest {
    /**
     * A second device, so the per-device export can be seen to leave its rows out.
     */
    static final String OTHER = "D0:5F:B8:00:00:02";

    @After
    public void Off() {
        Phone.Shutdown();
    }

    /**
     * Reads an exported file as UTF-8; a file not yet written, or unreadable, yields an empty
     * string, which the RunUntil polls below treat as not done.
     */
    static String Csv(String Name) {
        try {
            return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "PiPi/Export/" + Name + ".csv").toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Whether this process holds a file under Dir open
    static boolean HeldOpen(File Dir) throws Exception {
        // The trailing separator keeps a sibling folder whose name merely starts with Export from
        // matching.
        String Path = Dir.getCanonicalPath() + File.separator;
        // On Linux each entry of /proc/self/fd is a symbolic link to the file one descriptor of
        // this process has open.
        for (File Fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor closed while the folder is listed makes its link unreadable, and
                // that IOException is skipped.
                if (Files.readSymbolicLink(Fd.toPath()).toString().startsWith(Path)) return true;
            } catch (IOException Gone) {
            }
        }
        return false;
    }

    static void Seed(DataBaseHolder DBH, String Mac, String N, long T) {
        // The expected rows show the exported UUID as a table prefix plus N (HT1, PW1, DP1), and N
        // again as the HumTemp PIndex column.
        DBH.getHTDB().insertDB(new HumTempSite(N, "" + T, Mac, "160", N, "55.5", "36.5", ""));
        DBH.getPWDB().insertDB(new PiWetSite(N, "" + T, Mac, "80", "30", "1.5", "wet", "RealTime"));
        DBH.getDPDB().insertDB(new DiaperSite(N, "" + T, Mac, "7", "User"));
    }

    @Test
    public void ExportDeviceAndExportAllWriteTheThreeTablesAsStored() throws Exception {
        PiMain A = SavedDevice.Start("ShowDebugPage", "True");
        // 7000 ms past 9:05 is exported as 2024/6/12 9:5:7, so time fields are written without
        // zero padding.
        Seed(A.GetDBH(), MAC, "1", At(2024, 6, 12, 9, 5) + 7000);
        Seed(A.GetDBH(), OTHER, "2", At(2024, 6, 13, 18, 30));
        Seed(A.GetDBH(), MAC, "3", At(2024, 6, 14, 0, 0));
        FragmentSetting F = SavedDevice.Open(A, R.id.LN_AH_FootD, FragmentSetting.class);

        SavedDevice.View(F, R.id.BT_SET_ExportDeviceCSV).performClick();
        assertTrue(Phone.RunUntil(5000, () -> Csv("Diaper_" + MAC).length() > 0));
        // The PiWet rows differ only in UUID and time, so their shared tail is built once.
        String Rows = "," + MAC + ",80,30,1.5,wet,RealTime\n";
        assertEquals("UUID,Time,MacAddress,Humidity,Temperature,Slope,WetState,SaveFrom\n"
                + "PW1,2024/6/12 9:5:7" + Rows + "PW3,2024/6/14 0:0:0" + Rows, Csv("PiWet_" + MAC));
        assertEquals("UUID,Time,MacAddress,PAction,PIndex,Humidity,Temperature,Battery\n"
                + "HT1,2024/6/12 9:5:7," + MAC + ",160,1,55.5,36.5,\nHT3,2024/6/14 0:0:0," + MAC + ",160,3,55.5,36.5,\n", Csv("HumTemp_" + MAC));
        assertEquals("UUID,Time,MacAddress,DiaperID,SaveFrom\n"
                + "DP1,2024/6/12 9:5:7," + MAC + ",7,User\nDP3,2024/6/14 0:0:0," + MAC + ",7,User\n", Csv("Diaper_" + MAC));

        SavedDevice.View(F, R.id.BT_SET_ExportAllCSV).performClick();
        assertTrue(Phone.RunUntil(5000, () -> Csv("Diaper").length() > 0));
        assertEquals("UUID,Time,MacAddress,DiaperID,SaveFrom\nDP1,2024/6/12 9:5:7," + MAC + ",7,User\n"
                + "DP2,2024/6/13 18:30:0," + OTHER + ",7,User\nDP3,2024/6/14 0:0:0," + MAC + ",7,User\n", Csv("Diaper"));
        // Each export-all file holds a header plus three rows, 4 + 4 = 8 lines, since split drops
        // the trailing empty string.
        assertEquals(8, (Csv("PiWet") + Csv("HumTemp")).split("\n").length);
        // Every writer the two exports opened must be closed by the time both sets of files are
        // complete.
        assertFalse(HeldOpen(new File(Environment.getExternalStorageDirectory(), "PiPi/Export")));
    }
}
