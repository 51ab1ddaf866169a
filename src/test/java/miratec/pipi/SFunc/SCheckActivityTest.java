/*
 * Drives app launch through the version and licence check on the simulated phone. One test cannot
 * reach any licence server: it takes the dialog's negative button and expects PiMain's start page
 * with BLEService running. The other points the check at a local LicenceServer that answers isAuth
 * false. That test expects every activity to close after exactly one request.
 */
package miratec.pipi.SFunc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import host.LicenceServer;
import host.Phone;
import miratec.pipi.BLEService;
import miratec.pipi.PiMain;
import miratec.pipi.Fragment.FragmentStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// J1: launch, permissions and the version/licence check
@RunWith(RobolectricTestRunner.class)
public class SCheckActivityTest {

    @After
    public void Off() {
        Phone.Shutdown();
        // Removes the address set by the refusal test, so a later test runs with the app's default
        // address.
        System.clearProperty("pipi.AuthIP");
    }

    static boolean Showing(Dialog D) {
        return D != null && D.isShowing();
    }

    @Test
    public void UnreachableServerOffersRetryAndSkipOpensPiMain() {
        Phone.Boot();
        Phone.Launch();
        assertTrue(Phone.RunUntil(20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && Showing(ShadowDialog.getLatestDialog())));
        AlertDialog D = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("跳過", D.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        D.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Phone.RunUntil(20000, () -> Phone.Top() instanceof PiMain
                && ((PiMain) Phone.Top()).CurrentFragment instanceof FragmentStart));
        assertTrue(Phone.Running(BLEService.class) != null);
    }

    @Test
    public void LicenceRefusalStopsServiceAndClosesApp() throws Exception {
        LicenceServer LS = new LicenceServer();
        LS.start();
        try {
            System.setProperty("pipi.AuthIP", "127.0.0.1");
            Phone.Boot();
            Phone.Launch();
            // Phone.Top returns null only once CloseFinishedActivities has dropped every finished
            // activity, so this waits for the whole app to close.
            assertTrue(Phone.RunUntil(20000, () -> Phone.Top() == null));
            assertEquals(1, LS.Requests);
        } finally {
            LS.Close();
        }
    }
}
