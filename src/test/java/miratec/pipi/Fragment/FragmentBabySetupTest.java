/*
 * Robolectric test that goes from the start page, through the pairing list, to baby setup for the
 * one placed sensor, taps "next" after each field to check that every missing or wrong field is
 * refused in turn, and then checks what is saved in DeviceInfoJA. Next reads the content of the
 * latest SweetAlertDialog, or gives "" when there is none.
 */
package miratec.pipi.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;
import host.Phone;
import host.Sensor;
import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.Steps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// J5: baby setup for a paired sensor
@RunWith(RobolectricTestRunner.class)
public class FragmentBabySetupTest {

    static final String MAC = "C0:FF:EE:00:05:01";

    @After
    public void Off() {
        Phone.Shutdown();
    }

    // Taps "next" and returns what the page answers, "" when it answers nothing
    static String Next(PiMain P) {
        // Resets the shadow's latest dialog so an alert from an earlier tap is not read again.
        ShadowDialog.reset();
        P.findViewById(R.id.IMV_BAS_Next).performClick();
        Phone.Run(300);
        return ShadowDialog.getLatestDialog() instanceof SweetAlertDialog ? ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText() : "";
    }

    @Test
    public void RefusesEachMissingFieldThenSavesTheDeviceAndOpensHome() throws Exception {
        Phone.Boot();
        Sensor.Place("PiPi-05", MAC, -58);
        PiMain P = Steps.Start();
        assertTrue(P.CurrentFragment instanceof FragmentStart);
        P.findViewById(R.id.LN_STR_Add).performClick();
        assertTrue(Phone.RunUntil(20000, () -> P.findViewById(R.id.RV_PAR_Device) != null
                && ((RecyclerView) P.findViewById(R.id.RV_PAR_Device)).getChildCount() == 1));
        ((RecyclerView) P.findViewById(R.id.RV_PAR_Device)).getChildAt(0).findViewById(R.id.LN_Root).performClick();
        assertTrue(Phone.RunUntil(5000, () -> P.CurrentFragment instanceof FragmentBabySetup));

        assertEquals("Please choose boy or girl.", Next(P));
        P.findViewById(R.id.LN_BAS_Girl).performClick();
        assertEquals("Please enter a name.", Next(P));
        EditText Name = P.findViewById(R.id.EDT_BAS_Name);
        // Twelve copies of one character, used to reach the "too long" check.
        Name.setText("\u5bf6\u5bf6\u5bf6\u5bf6\u5bf6\u5bf6\u5bf6\u5bf6\u5bf6\u5bf6\u5bf6\u5bf6");
        assertEquals("Please enter the birthday.", Next(P));
        P.findViewById(R.id.EDT_BAS_BDay).performClick();
        DatePickerDialog Picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so 2 is March and the field shows 2024/3/5.
        Picker.updateDate(2024, 2, 5);
        Picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.Run(300);
        assertEquals("2024/3/5", ((EditText) P.findViewById(R.id.EDT_BAS_BDay)).getText().toString());
        assertEquals("The name is too long.", Next(P));
        // Nothing is saved while the page keeps refusing.
        assertEquals("[]", Steps.Prefs().getString("DeviceInfoJA", "[]"));

        // The padded name is saved as "Mia", and "" from Next means no alert stopped the page.
        Name.setText(" Mia ");
        assertEquals("", Next(P));
        assertTrue(Phone.RunUntil(5000, () -> P.CurrentFragment instanceof FragmentHome));
        JSONArray Saved = new JSONArray(Steps.Prefs().getString("DeviceInfoJA", ""));
        assertEquals(1, Saved.length());
        assertEquals(MAC, Saved.getJSONObject(0).getString("MacAddress"));
        JSONObject Baby = Saved.getJSONObject(0).getJSONObject("BabyInfoJOB");
        assertEquals("Mia", Baby.getString("Name"));
        // Tapping the girl option saves "Woman".
        assertEquals("Woman", Baby.getString("Gender"));
        assertEquals("2024-3-5", Baby.getInt("BirthYear") + "-" + Baby.getInt("BirthMonth") + "-" + Baby.getInt("BirthDay"));
        assertEquals(MAC, PiMain.CurrentDeviceMac);
    }
}
