/*
 * Robolectric tests of the pair page. It should list scanned PiPi sensors, strongest first, with a
 * signal label, and leave out other devices and ones already saved; tapping a row opens baby setup
 * for that sensor. The page also watches the static SBluetoothLE.isScanNow flag: while another
 * scan runs it waits, and if it is left meanwhile it starts no scan of its own.
 */
package miratec.pipi.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import host.Phone;
import host.Sensor;
import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SBluetoothLE;
import miratec.pipi.Steps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// J4: the pair page
@RunWith(RobolectricTestRunner.class)
public class FragmentPairTest {

    @After
    public void Off() {
        Phone.Shutdown();
        // isScanNow is static and the second test sets it, so it is put back to false after each
        // test.
        SBluetoothLE.isScanNow = false;
    }

    static String Text(View Row, int Id) {
        return ((TextView) Row.findViewById(Id)).getText().toString();
    }

    @Test
    public void ListsScannedSensorsBySignalWithBandHidingSavedOnesAndTapOpensSetup() throws Exception {
        Phone.Boot();
        Sensor.Place("PiPi-B", "C0:FF:EE:00:00:0B", -75);
        Sensor.Place("PiPi-A", "C0:FF:EE:00:00:0A", -52);
        Sensor.Place("PiPi-C", "C0:FF:EE:00:00:0C", -60);
        // The strongest signal (-40) is a non-PiPi device, and the C sensor is saved; only A (-52)
        // and B (-75) should be listed, so exactly 2 rows.
        Sensor.Place("Band-7", "C0:FF:EE:00:00:0D", -40);
        Steps.Saved("C0:FF:EE:00:00:0C", "Cleo", "Woman");
        PiMain P = Steps.Start();
        assertTrue(P.CurrentFragment instanceof FragmentHome);
        Phone.Run(300); // a page change within 300 ms of the last is dropped

        P.findViewById(R.id.IMV_AH_Left).performClick();
        // The list may not exist yet and fills as scan results arrive, so both are polled for up
        // to 20 s.
        assertTrue(Phone.RunUntil(20000, () -> P.findViewById(R.id.RV_PAR_Device) != null
                && ((RecyclerView) P.findViewById(R.id.RV_PAR_Device)).getChildCount() == 2));
        RecyclerView List = P.findViewById(R.id.RV_PAR_Device);
        assertEquals("PiPi-A", Text(List.getChildAt(0), R.id.TV_Name));
        // -52 is labelled Excellent and -75 Fair.
        assertEquals("Excellent", Text(List.getChildAt(0), R.id.TV_Signal));
        assertEquals("PiPi-B", Text(List.getChildAt(1), R.id.TV_Name));
        assertEquals("Fair", Text(List.getChildAt(1), R.id.TV_Signal));

        // Keeps the tap outside the 300 ms window after the page change.
        Phone.Run(300);
        List.getChildAt(0).findViewById(R.id.LN_Root).performClick();
        assertTrue(Phone.RunUntil(5000, () -> P.CurrentFragment instanceof FragmentBabySetup));
        // Baby setup receives the tapped sensor's address through the activity's shared temporary
        // JSON.
        assertEquals("C0:FF:EE:00:00:0A", P.GetFragmentTmpIntentJOB().getString("MacAddress"));
    }

    // The page waits for another scan to end before its own; left meanwhile, it starts none
    @Test
    public void LeftWhileAnotherScanRunsStartsNoScan() throws Exception {
        Phone.Boot();
        Steps.Saved("C0:FF:EE:00:00:0C", "Cleo", "Woman");
        PiMain P = Steps.Start();
        Phone.Run(6000);
        // Pretends another scan is running, so the pair page waits instead of scanning.
        SBluetoothLE.isScanNow = true;
        P.findViewById(R.id.IMV_AH_Left).performClick();
        assertTrue(Phone.RunUntil(5000, () -> P.CurrentFragment instanceof FragmentPair));
        Phone.Run(500);
        Phone.Back();
        assertTrue(Phone.RunUntil(5000, () -> P.CurrentFragment instanceof FragmentHome));
        // The other scan ends after the page was left; still false a second later means the page
        // did not start its scan.
        SBluetoothLE.isScanNow = false;
        Phone.Run(1000);
        assertFalse(SBluetoothLE.isScanNow);
    }
}
