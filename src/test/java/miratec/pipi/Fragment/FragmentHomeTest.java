/*
 * Robolectric tests of the home page with simulated sensors: live readings in the header, picking
 * a sensor from the list, logging one diaper change, deleting a device by long press, and leaving
 * no FragmentHome thread behind once the page is left. Shows checks the whole header at once and
 * is polled through Phone.RunUntil. Temperature and humidity are matched with regexes, so small
 * changes in the last digits still pass.
 */
package miratec.pipi.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import host.Phone;
import host.Sensor;
import miratec.pipi.BLEService;
import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.Steps;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// J6: the home page
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeTest {

    static final String A = "C0:FF:EE:00:06:0A", B = "C0:FF:EE:00:06:0B";

    @After
    public void Off() {
        Phone.Shutdown();
    }

    /**
     * Reads from the activity, because the header views such as TV_AH_Topic belong to PiMain, not
     * to the fragment.
     */
    static String Text(PiMain P, int Id) {
        return ((TextView) P.findViewById(Id)).getText().toString();
    }

    /**
     * String.matches must match the whole text, so Temp and Hum are full patterns; Topic and
     * Signal must be equal; and the first child of LN_AH_Right must be a PiMain.BattView.
     */
    static boolean Shows(PiMain P, String Topic, String Temp, String Hum, String Signal) {
        return Text(P, R.id.TV_AH_Topic).equals(Topic) && Text(P, R.id.TV_HOM_Temp).matches(Temp)
                && Text(P, R.id.TV_HOM_Hum).matches(Hum) && Text(P, R.id.TV_AH_Right).equals(Signal)
                && ((ViewGroup) P.findViewById(R.id.LN_AH_Right)).getChildAt(0) instanceof PiMain.BattView;
    }

    @Test
    public void ShowsLiveStateSelectsSensorLogsDiaperChangeOnceAndDeletesOnLongPress() throws Exception {
        Phone.Boot();
        Sensor.Place("PiPi-A", A, -55);
        // The second sensor is weaker (-70 against -55) and reports 35 °C; its settings ask for
        // Fahrenheit.
        Sensor.Place("PiPi-B", B, -70).SetTemperature(35);
        Steps.Saved(A, "Ann", "Woman");
        Steps.Saved(B, "Bob", "Man");
        Steps.Prefs().edit().putString(B + "_Settings", "{\"TempUnit\":\"F\"}").commit();
        PiMain P = Steps.Start();
        assertTrue(P.CurrentFragment instanceof FragmentHome);

        // The stronger first device is shown first, in °C, with signal 90%.
        assertTrue(Phone.RunUntil(40000, () -> Shows(P, "Ann", "3[23]\\.\\d\\d \u00B0C", "4[12]\\.\\d\\d %", "90%")));
        assertEquals("Dry", Text(P, R.id.TV_HOM_Status));
        Phone.Run(2500); // the app's own pick of the strongest sensor is over

        RecyclerView Rows = P.findViewById(R.id.RV_HOM_Device);
        // The second row; the next check shows it belongs to the second device.
        Rows.getChildAt(1).findViewById(R.id.FL_Root).performClick();
        // 35 °C is 35 × 9 / 5 + 32 = 95 °F; the regex also allows 94.xx, and the weaker signal
        // shows as 60%.
        assertTrue(Phone.RunUntil(40000, () -> Shows(P, "Bob", "9[45]\\.\\d\\d \u00B0F", "4[12]\\.\\d\\d %", "60%")));
        assertEquals(B, PiMain.CurrentDeviceMac);

        P.findViewById(R.id.BT_HOM_ChangeDiaper).performClick();
        assertTrue(Phone.RunUntil(5000, () -> Text(P, R.id.TV_HOM_LastChange).startsWith("Last change: ")));
        // A second tap right after the first is refused with a toast, and the database, read
        // through the running BLEService, holds just one User change for that device.
        P.findViewById(R.id.BT_HOM_ChangeDiaper).performClick();
        Phone.Run(300);
        assertEquals("The diaper was just changed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Phone.Running(BLEService.class).DBH.getDPDB().GetAllSite(B, "User").size());

        // Long press asks for confirmation; confirming removes the device, leaving one row, one
        // saved entry and the first device as current.
        Rows.getChildAt(1).findViewById(R.id.FL_Root).performLongClick();
        Phone.Run(300);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertTrue(Phone.RunUntil(5000, () -> Rows.getChildCount() == 1 && Text(P, R.id.TV_AH_Topic).equals("Ann")));
        JSONArray Saved = new JSONArray(Steps.Prefs().getString("DeviceInfoJA", ""));
        assertEquals(1, Saved.length());
        assertEquals(A, Saved.getJSONObject(0).getString("MacAddress"));
        assertEquals(A, PiMain.CurrentDeviceMac);
    }

    // No sensor in range: the page's search for the strongest one ends when the page is left
    @Test
    public void LeftWithNoSensorInRangeKeepsNoThreadOfIt() throws Exception {
        Phone.Boot();
        Steps.Saved(A, "Ann", "Woman");
        Steps.Saved(B, "Bob", "Man");
        PiMain P = Steps.Start();
        assertTrue(P.CurrentFragment instanceof FragmentHome);
        // Lets the page start its search; no sensor is placed, so it can never find one.
        Phone.Run(3000);
        P.findViewById(R.id.LN_AH_FootB).performClick();
        assertTrue(Phone.RunUntil(5000, () -> P.CurrentFragment instanceof FragmentChart));
        Phone.Run(17000); // the row redraw thread ends after its 15 s sleep
        // Any live thread whose class is nested in FragmentHome (name starting "FragmentHome$")
        // fails the test, with the class name as the message.
        for (Thread T : Thread.getAllStackTraces().keySet())
            assertFalse(T.getClass().getName(), T.getClass().getName().startsWith(FragmentHome.class.getName() + "$"));
    }
}
