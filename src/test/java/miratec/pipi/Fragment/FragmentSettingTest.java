/*
 * Robolectric tests of the settings page for one saved device: switches, temperature unit, alert
 * interval and alert tone saved under MAC_Settings, the battery estimate as the frequency bar and
 * voltage change, the chosen tone used for the next notification, the record mode task queued when
 * the page is left, and the password-locked debug page. Choose, Freq and Unlock drive the page's
 * dialogs and controls. Queued164 and Saved read back, through reflection and preferences, what
 * the page stored or queued.
 */
package miratec.pipi.Fragment;

import static miratec.pipi.Fragment.SavedDevice.MAC;
import static miratec.pipi.Fragment.SavedDevice.Text;
import static miratec.pipi.Fragment.SavedDevice.View;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.media.Ringtone;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import host.Phone;
import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SBluetoothLE;
import miratec.pipi.SFunc.SNotify;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// J11: the settings page
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingTest {

    @After
    public void Off() {
        Phone.Shutdown();
    }

    static Object Get(Object O, String Name) throws Exception {
        // For an SBluetoothLE the field is looked up on SBluetoothLE itself, since
        // getDeclaredField sees only the named class's own fields and the object's runtime class
        // may be a subclass.
        Field F = (O instanceof SBluetoothLE ? SBluetoothLE.class : O.getClass()).getDeclaredField(Name);
        F.setAccessible(true);
        return F.get(O);
    }

    // Payloads of the record mode (164) tasks queued for the device, waiting or held for a retry
    static String Queued164(PiMain A) {
        String S = "";
        try {
            // Walks copies of both task lists; a TaskID of 164 and the test device's address
            // select the record mode tasks, whose ValJOB texts are joined.
            for (String L : new String[]{"FetchTaskAL", "BlankFetchTaskAL"})
                for (Object T : new ArrayList<>((List<?>) Get(A.GetBLE(), L)))
                    if ((int) Get(T, "TaskID") == 164 && MAC.equals(Get(T, "MacAddress"))) S += Get(T, "ValJOB");
        } catch (Exception e) {
            // Any reflection failure gives "", so RunUntil keeps polling rather than failing at
            // once.
            return "";
        }
        return S;
    }

    static String Saved(String... Keys) throws Exception {
        StringBuilder SB = new StringBuilder();
        // optString gives "" for a missing key, so an empty field such as Vibration's in
        // "True||True|..." means it was never saved.
        for (String K : Keys) SB.append(SavedDevice.Pref(MAC + "_Settings").optString(K)).append("|");
        return SB.toString();
    }

    // Opens a chooser, presses OK with nothing picked, then picks row Row (if any), checks what
    // is Picked and presses OK
    static void Choose(FragmentSetting F, int Opener, int Row, Runnable... Picked) {
        // Opens the chooser first; the OK press with no row picked must be refused with a toast.
        View(F, Opener).performClick();
        Phone.Run(300);
        Dialog D = ShadowDialog.getLatestDialog();
        D.findViewById(R.id.BT_SET_RingToneOK).performClick();
        Phone.Run(100);
        assertEquals("Please choose an item first.", ShadowToast.getTextOfLatestToast());
        // A negative Row checks only the refusal and leaves the dialog open.
        if (Row < 0) return;
        ((RecyclerView) D.findViewById(R.id.RV_SET_RingTone)).findViewHolderForAdapterPosition(Row).itemView.performClick();
        // The Picked checks run after the row tap and before OK, while a tapped tone is still
        // playing.
        for (Runnable P : Picked) P.run();
        D.findViewById(R.id.BT_SET_RingToneOK).performClick();
        // A valid pick must close the dialog.
        assertFalse(D.isShowing());
    }

    // The user moves the frequency bar (arrow keys); the battery estimate shown, as "seconds days"
    static String Freq(FragmentSetting F, int KeyCode) {
        ((SeekBar) View(F, R.id.SKB_SET_Freq)).onKeyDown(KeyCode, new KeyEvent(KeyEvent.ACTION_DOWN, KeyCode));
        // Keeps only the numbers: "60 s interval: battery lasts about 68 days." becomes "60 68".
        return Text(F, R.id.TV_BatteryEstimate).replaceAll("\\D+", " ").trim();
    }

    @Test
    public void SettingsAreSavedPerDeviceAndLeavingQueuesTheNewRecordMode() throws Exception {
        PiMain A = SavedDevice.Start();
        FragmentSetting F = SavedDevice.Open(A, R.id.LN_AH_FootD, FragmentSetting.class);
        SavedDevice.Tap(View(F, R.id.SW_SET_SoundAlert));
        SavedDevice.Tap(View(F, R.id.SW_SET_BatteryManagement));
        // No voltage known yet: the base estimate for 30 s
        assertEquals("30 80", Freq(F, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Row 1 of the unit chooser is °F and row 3 of the interval chooser is OFF, and both show
        // and save at once.
        Choose(F, R.id.TV_SET_TempUnit, 1);
        Choose(F, R.id.IMV_SET_AlertInterval, 3);
        assertEquals("°F|OFF", Text(F, R.id.TV_SET_TempUnit) + "|" + Text(F, R.id.TV_SET_AlertInterval));
        assertEquals("True||True|30|F|OFF|", Saved("SoundAlert", "Vibration", "BatteryManagement", "NotifyFreq", "TempUnit", "AlertInterval"));
        // The phone's ringtones, not its notification sounds, are listed; the tapped one plays until OK
        Ringtone[] Tone = new Ringtone[1];
        Choose(F, R.id.BT_SET_AlertTune, 1, () -> {
            RecyclerView RV = ShadowDialog.getLatestDialog().findViewById(R.id.RV_SET_RingTone);
            assertEquals(3, RV.getAdapter().getItemCount());
            assertEquals("Chime", ((TextView) RV.getChildAt(1).findViewById(R.id.TV_Name)).getText().toString());
            // Reads the adapter's private CRT field, the ringtone it plays for the tapped row, to
            // check that it plays until OK.
            Tone[0] = ReflectionHelpers.getField(ReflectionHelpers.getField(F, "DVAdapter"), "CRT");
            assertTrue(Tone[0].isPlaying());
        });
        assertFalse(Tone[0].isPlaying());
        // RT_ID is saved as the numeric id at the end of the tone's Uri.
        assertEquals("Chime|Chime|" + ContentUris.parseId(Tone[0].getUri()) + "|", Text(F, R.id.TV_SET_AlertTone) + "|" + Saved("RT_Title", "RT_ID"));
        // The next alert sounds with it
        new SNotify(A.GetSVC()).SendNotification(MAC, "Amy's diaper", "Wet");
        NotificationManager NM = (NotificationManager) A.getSystemService(Context.NOTIFICATION_SERVICE);
        // Picks the notification whose text is "Wet" and checks that its channel's sound is the
        // chosen tone.
        Notification N = shadowOf(NM).getAllNotifications().stream()
                .filter(P -> "Wet".equals(String.valueOf(P.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().get();
        assertEquals(Tone[0].getUri(), NM.getNotificationChannel(N.getChannelId()).getSound());

        // Leaving the page after the bar moved sends the frequency to the sensor
        SavedDevice.Open(A, R.id.LN_AH_FootA, FragmentHome.class);
        // The queued payload is the new 30 s interval with Notification 0, polled since queueing
        // happens after the page is left.
        assertTrue(Phone.RunUntil(3000, () -> Queued164(A).equals("{\"Interval\":30,\"Notification\":0}")));
    }

    // GetBatteryDays: 70, 80 and 108 days for 20, 30 and 60 s, scaled by the voltage (3.3 V full)
    @Test
    public void BatteryEstimateFollowsFrequencyAndVoltage() throws Exception {
        // Starts at 60 s with battery management on, and a voltage of 3.0 set before the page
        // opens.
        PiMain A = SavedDevice.Start(MAC + "_Settings", "{\"NotifyFreq\":\"60\",\"BatteryManagement\":\"True\"}");
        A.GetSVC().GetDeviceValueJOB(MAC).put("Voltage", 3.0);
        FragmentSetting F = SavedDevice.Open(A, R.id.LN_AH_FootD, FragmentSetting.class);
        // Against the 108, 80 and 70-day bases, the expected 68, 50 and 44 at 3.0 V are each the
        // base × 0.625, rounded (108 × 0.625 = 67.5).
        assertEquals("60 s interval: battery lasts about 68 days.", Text(F, R.id.TV_BatteryEstimate));
        assertEquals("30 50", Freq(F, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("20 44", Freq(F, KeyEvent.KEYCODE_DPAD_LEFT));
        A.GetSVC().GetDeviceValueJOB(MAC).put("Voltage", 3.2);
        // The voltage changed after the page opened is used on the next bar move: 80 × 0.875 = 70
        // at 3.2 V.
        assertEquals("30 70", Freq(F, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    // Five taps on the unit label ask for the password
    static void Unlock(FragmentSetting F, String Password) {
        // Clears dialogs from earlier calls; the loop then checks before each tap that none is
        // open, so only the fifth tap may open the password dialog.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 5; i++) {
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
            View(F, R.id.TV_SET_Unit).performClick();
        }
        AlertDialog D = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(D).getView()).setText(Password);
        D.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.Run(200);
    }

    @Test
    public void DebugPageNeedsFiveTapsAndPasswordThenDatabaseAndDeviceAreDeleted() throws Exception {
        PiMain A = SavedDevice.Start(MAC + "_Settings", "{\"NotifyFreq\":\"30\"}");
        SavedDevice.Pee(A.GetDBH(), SavedDevice.At(2024, 6, 12, 9, 0), "wet");
        FragmentSetting F = SavedDevice.Open(A, R.id.LN_AH_FootD, FragmentSetting.class);
        // A wrong password gives a toast and leaves the debug section hidden.
        Unlock(F, "1234");
        assertEquals("Password Error", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, View(F, R.id.LN_SET_DebugPage).getVisibility());
        Unlock(F, "abcd1234");
        assertEquals(View.VISIBLE, View(F, R.id.LN_SET_DebugPage).getVisibility());
        View(F, R.id.BT_SET_DeleteDB).performClick();
        Phone.Run(200);
        // Deleting the database empties the pee table.
        assertEquals(0, A.GetDBH().getPWDB().getCount());

        // A new record, so deleting the device is shown to clear the database as well.
        SavedDevice.Pee(A.GetDBH(), SavedDevice.At(2024, 6, 12, 9, 0), "wet");
        View(F, R.id.BT_SET_DeleteDevice).performClick();
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertTrue(Phone.RunUntil(5000, () -> A.CurrentFragment instanceof FragmentStart));
        // After confirming, the start page opens with no saved devices, no MAC_Settings key and an
        // empty pee table.
        assertEquals("[]||false|0", SavedDevice.Prefs().getString("DeviceInfoJA", "") + "|" + PiMain.CurrentDeviceMac + "|"
                + SavedDevice.Prefs().contains(MAC + "_Settings") + "|" + A.GetDBH().getPWDB().getCount());
    }
}
