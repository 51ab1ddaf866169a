/*
 * Drives PiMain in a simulated phone through its start: the welcome dialog, the bound BLE service,
 * the data wipe chosen by the saved AppVersion, and the permission and Bluetooth prompts. It then
 * covers page navigation. Each test boots the phone, seeds the PiPi preferences, opens PiMain from
 * the application context and waits on CurrentFragment for the page it expects. Most page actions
 * first run the looper 400 ms, because PiMain drops a page change made within 300 ms of the last.
 * The last test pins that rule, the history rules of BackPrePage and the restart of history at a
 * root page.
 */
package miratec.pipi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.github.barteksc.pdfviewer.PDFView;
import host.Phone;
import miratec.pipi.Fragment.FragmentBabySetup;
import miratec.pipi.Fragment.FragmentChart;
import miratec.pipi.Fragment.FragmentEdit;
import miratec.pipi.Fragment.FragmentHome;
import miratec.pipi.Fragment.FragmentPDF;
import miratec.pipi.Fragment.FragmentPair;
import miratec.pipi.Fragment.FragmentSetting;
import miratec.pipi.Fragment.FragmentStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// J2 main screen start, J3 start page, J15 navigation and the rules they rest on
@RunWith(RobolectricTestRunner.class)
public class PiMainTest {

    /**
     * The single saved device, also the prefix of per-device preference keys such as
     * _LastConnectTime.
     */
    static final String MAC = "C4:7C:8D:6A:11:22";

    @After
    public void Off() {
        Phone.Shutdown();
    }

    // PiMain started as SCheckActivity starts it once the check is passed
    static PiMain Open() {
        // NEW_TASK is needed to start an activity from the application context; the test fails if
        // PiMain is not on top within 5 s.
        Phone.App.startActivity(new Intent(Phone.App, PiMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(Phone.RunUntil(5000, () -> Phone.Top() instanceof PiMain));
        return (PiMain) Phone.Top();
    }

    static void Await(PiMain M, Class<?> Page) {
        assertTrue(Phone.RunUntil(10000, () -> Page.isInstance(M.CurrentFragment)));
    }

    static SharedPreferences Prefs() {
        return Phone.App.getSharedPreferences("PiPi", Context.MODE_PRIVATE);
    }

    // One device as FragmentBabySetup saves it
    static void SaveDevice() {
        // The fixed DeviceAddTime lets the upgrade tests check whether a wipe cleared it.
        Prefs().edit().putString("DeviceInfoJA", "[{\"BabyInfoJOB\":{\"BirthYear\":2023,\"BirthMonth\":5,\"BirthDay\":1,"
                + "\"Gender\":\"Woman\",\"Name\":\"Mia\"},\"MacAddress\":\"" + MAC + "\",\"DeviceAddTime\":\"1700000000000\"}]").commit();
    }

    // Texts of the SweetAlert hints shown so far
    static List<String> Alerts() {
        // Content texts of every SweetAlertDialog shown so far, in order, so tests can check both
        // which hints appeared and how often.
        List<String> L = new ArrayList<>();
        for (Dialog D : ShadowDialog.getShownDialogs()) {
            if (D instanceof SweetAlertDialog) {
                L.add(((SweetAlertDialog) D).getContentText());
            }
        }
        return L;
    }

    static String Str(int Id) {
        return Phone.App.getString(Id);
    }

    @Test
    public void StartServiceWelcomeWipeAndStartPage() {
        Phone.Boot();
        // Cleared first so the later check proves the start turned it back on.
        SFuncReceiver.BLEEnable = false;
        Phone.App.startActivity(new Intent(Phone.App, PiMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Run(0) opens it without moving the looper clock past the welcome dialog's 800 ms
        Phone.Run(0);
        PiMain M = (PiMain) Phone.Top();
        // Welcome layout A (the name alone), kept past 800 ms as the package is not miratec.pipi
        Dialog W = ShadowDialog.getShownDialogs().get(0);
        assertTrue(W.isShowing());
        // The dialog is checked at 900 ms and again at 1700 ms in all, so it closes somewhere
        // between the two.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(900));
        ViewGroup Content = (ViewGroup) ((ViewGroup) W.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, Content.getChildCount());
        assertTrue(W.isShowing());
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(800));
        assertFalse(W.isShowing());

        Await(M, FragmentStart.class);
        // The bound service is the one started
        assertTrue(M.SVC != null && M.SVC == Phone.Running(BLEService.class));
        assertTrue(M.GetBLE() != null && SFuncReceiver.BLEEnable);

        // No AppVersion: data wiped without the update hint, version kept as 54
        assertTrue(ShadowToast.showedToast("Drop All Database"));
        assertTrue(Alerts().isEmpty());
        assertEquals("54", Prefs().getString("AppVersion", ""));
        assertFalse(M.isFinishing());
    }

    @Test
    public void VersionBelow50WipesWithHintThenHomePage() {
        Phone.Boot();
        SaveDevice();
        // Version 49 with a per-device key and a device holding an add time. The wipe must remove
        // the key and strip the add time but keep the device, then still open home and select it.
        Prefs().edit().putString("AppVersion", "49").putString(MAC + "_LastConnectTime", "1700000000000").commit();
        PiMain M = Open();
        Await(M, FragmentHome.class);
        assertTrue(Alerts().contains(Str(R.string.PIM_Hint_Update)));
        assertFalse(Prefs().contains(MAC + "_LastConnectTime"));
        assertTrue(Prefs().getString("DeviceInfoJA", "").contains(MAC));
        assertFalse(Prefs().getString("DeviceInfoJA", "").contains("1700000000000"));
        assertEquals("54", Prefs().getString("AppVersion", ""));
        assertTrue(Phone.RunUntil(5000, () -> MAC.equals(PiMain.CurrentDeviceMac)));
    }

    @Test
    public void MissingPermissionAskedDenialClosesGrantGoesOn() {
        Phone.Boot();
        // Camera is denied, so the start asks for the three permissions below under request code 2
        // and holds back the service.
        shadowOf(Phone.App).denyPermissions(Manifest.permission.CAMERA);
        String[] Asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        int G = PackageManager.PERMISSION_GRANTED, D = PackageManager.PERMISSION_DENIED;

        PiMain M = Open();
        assertEquals(2, shadowOf(M).getLastRequestedPermission().requestCode);
        assertEquals(List.of(Asked), List.of(shadowOf(M).getLastRequestedPermission().requestedPermissions));
        Phone.Run(300);
        assertNull(Phone.Running(BLEService.class));
        // The result is delivered by hand with camera denied: the hint shows, PiMain finishes
        // within 5 s and the service never starts.
        M.onRequestPermissionsResult(2, Asked, new int[]{G, G, D});
        assertTrue(Alerts().contains("請允許全部權限"));
        assertTrue(Phone.RunUntil(5000, () -> Phone.Top() == null));
        assertNull(Phone.Running(BLEService.class));

        // Asked again on the next start; all granted: the start goes on
        M = Open();
        assertNotNull(shadowOf(M).getLastRequestedPermission());
        shadowOf(Phone.App).grantPermissions(Manifest.permission.CAMERA);
        M.onRequestPermissionsResult(2, Asked, new int[]{G, G, G});
        Await(M, FragmentStart.class);
        assertNotNull(Phone.Running(BLEService.class));
    }

    @Test
    public void BluetoothOffAskedRefusalClosesEnableGoesOn() {
        Phone.Boot();
        BluetoothAdapter BA = ((BluetoothManager) Phone.App.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter off, the start sends ACTION_REQUEST_ENABLE, which the phone records in
        // OtherIntents.
        BA.disable();

        PiMain M = Open();
        Phone.Run(300);
        Intent Ask = Phone.OtherIntents.get(Phone.OtherIntents.size() - 1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Ask.getAction());
        assertNull(Phone.Running(BLEService.class));
        // Refusing the request shows the need-Bluetooth hint and closes PiMain within 6 s.
        shadowOf(M).receiveResult(Ask, Activity.RESULT_CANCELED, null);
        assertTrue(Alerts().contains(Str(R.string.PIM_Error_NeedBluetooth)));
        assertTrue(Phone.RunUntil(6000, () -> Phone.Top() == null));

        M = Open();
        Phone.Run(300);
        Ask = Phone.OtherIntents.get(Phone.OtherIntents.size() - 1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Ask.getAction());
        // The adapter is enabled before the OK result is delivered, so the start finds Bluetooth
        // on and goes on.
        BA.enable();
        shadowOf(M).receiveResult(Ask, Activity.RESULT_OK, null);
        Await(M, FragmentStart.class);
        assertNotNull(Phone.Running(BLEService.class));
    }

    @Test
    public void StartPageAddInstructionsBuy() {
        Phone.Boot();
        PiMain M = Open();
        Await(M, FragmentStart.class);
        // Each change waits 400 ms first so the 300 ms guard does not drop it.
        Phone.Run(400);
        M.findViewById(R.id.LN_STR_Add).performClick();
        Await(M, FragmentPair.class);
        Phone.Run(400);
        Phone.Back();
        Await(M, FragmentStart.class);
        Phone.Run(400);
        M.findViewById(R.id.LN_STR_Inst).performClick();
        Await(M, FragmentPDF.class);
        Phone.Run(400);
        // A positive page count shows the instructions PDF actually loaded.
        assertTrue(((PDFView) M.findViewById(R.id.PDF_Viewer)).getPageCount() > 0);
        Phone.Back();
        Await(M, FragmentStart.class);

        M.findViewById(R.id.LN_STR_Buy).performClick();
        Phone.Run(200);
        // The buy button sends a VIEW intent to an http or https address and leaves the start page
        // in place.
        Intent Buy = Phone.OtherIntents.get(Phone.OtherIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, Buy.getAction());
        assertTrue(Buy.getData().getScheme().startsWith("http"));
        assertTrue(M.CurrentFragment instanceof FragmentStart);
    }

    @Test
    public void FooterTabsNeedSelectedDevice() {
        Phone.Boot();
        PiMain M = Open();
        Await(M, FragmentStart.class);
        // Home with nothing saved: no device is selected
        Phone.Run(400);
        // Home is opened directly with nothing saved, so no device is selected there.
        M.ChangePage(R.layout.fragment_home);
        Await(M, FragmentHome.class);
        for (int Tab : new int[]{R.id.LN_AH_FootB, R.id.LN_AH_FootC, R.id.LN_AH_FootD}) {
            Phone.Run(400);
            M.findViewById(Tab).performClick();
            Phone.Run(100);
            assertTrue(M.CurrentFragment instanceof FragmentHome);
        }
        // Exactly three hints, and no other SweetAlert, show that each blocked tap stayed on home
        // and warned once.
        assertEquals(List.of(Str(R.string.CM_Hint_ChooseDeviceFirst), Str(R.string.CM_Hint_ChooseDeviceFirst),
                Str(R.string.CM_Hint_ChooseDeviceFirst)), Alerts());
    }

    @Test
    public void Version50KeepsDataThenFooterTabsAndHistory() {
        Phone.Boot();
        SaveDevice();
        // Together with the version 49 case, this puts the wipe boundary at 50: no wipe toast, the
        // per-device key survives and AppVersion is raised to 54.
        Prefs().edit().putString("AppVersion", "50").putString(MAC + "_LastConnectTime", "1700000000000").commit();
        PiMain M = Open();
        Await(M, FragmentHome.class);
        assertFalse(ShadowToast.showedToast("Drop All Database"));
        assertEquals("1700000000000", Prefs().getString(MAC + "_LastConnectTime", ""));
        assertEquals("54", Prefs().getString("AppVersion", ""));
        assertTrue(Phone.RunUntil(5000, () -> MAC.equals(PiMain.CurrentDeviceMac)));

        // The device is selected: chart, edit and settings open, their tab selected
        int[] Tabs = {R.id.LN_AH_FootB, R.id.LN_AH_FootC, R.id.LN_AH_FootD};
        Class<?>[] Pages = {FragmentChart.class, FragmentEdit.class, FragmentSetting.class};
        for (int i = 0; i < Tabs.length; i++) {
            Phone.Run(400);
            M.findViewById(Tabs[i]).performClick();
            Await(M, Pages[i]);
            // The tapped tab is marked selected once its page opens.
            assertTrue(M.findViewById(Tabs[i]).isSelected());
        }
        // Back walks the history: edit, chart, home
        for (int i = Pages.length - 2; i >= 0; i--) {
            Phone.Run(400);
            Phone.Back();
            Await(M, Pages[i]);
        }
        Phone.Run(400);
        Phone.Back();
        Await(M, FragmentHome.class);
        assertFalse(Alerts().contains(Str(R.string.CM_Hint_ChooseDeviceFirst)));
    }

    @Test
    public void DoubleBackLeavesRootPage() {
        Phone.Boot();
        PiMain M = Open();
        Await(M, FragmentStart.class);
        Phone.Back();
        // The first back on the root page only shows the leave hint.
        assertEquals(Str(R.string.CM_Hint_Leave), ShadowToast.getTextOfLatestToast());
        assertFalse(M.isFinishing());
        // A second back after 1.5 s only shows the hint again
        Phone.Run(1600);
        // Toasts are reset so the next check sees the toast shown by this back.
        ShadowToast.reset();
        Phone.Back();
        assertEquals(Str(R.string.CM_Hint_Leave), ShadowToast.getTextOfLatestToast());
        assertFalse(M.isFinishing());
        // A third back right after the second, within 1.5 s, finishes PiMain and leaves no
        // activity on top.
        Phone.Back();
        assertTrue(M.isFinishing() || M.isDestroyed());
        assertNull(Phone.Top());
    }

    // Past the 300 ms guard, Act; then Page shows
    static void Step(PiMain M, Runnable Act, Class<?> Page) {
        // The page is checked right after Act without running the looper, so Act must change it at
        // once. The assertion message names the expected page.
        Phone.Run(400);
        Act.run();
        assertTrue(Page.getSimpleName(), Page.isInstance(M.CurrentFragment));
    }

    @Test
    public void HistoryRulesAndPageChangeGuard() throws Exception {
        Phone.Boot();
        PiMain M = Open();
        Await(M, FragmentStart.class);
        // Baby setup opened as the pair list opens it
        JSONObject Setup = new JSONObject("{\"GoPageID\":" + R.layout.fragment_babysetup + ",\"IntentJOB\":{\"MacAddress\":\""
                + MAC + "\",\"CallFrom\":" + R.layout.fragment_pair + "}}");
        Step(M, () -> M.ChangePage(R.layout.fragment_pair), FragmentPair.class);
        Step(M, () -> M.ChangePage(Setup), FragmentBabySetup.class);
        Step(M, () -> M.ChangePage(R.layout.fragment_pdf), FragmentPDF.class);
        // History is start, pair, setup, PDF; one back returns to setup.
        Step(M, () -> M.BackPrePage(), FragmentBabySetup.class);
        Step(M, () -> M.ChangePage(R.layout.fragment_pdf), FragmentPDF.class);
        // BackPrePage(LimitFID) returns to that page and drops the later ones
        Step(M, () -> M.BackPrePage(R.layout.fragment_pair), FragmentPair.class);
        Step(M, () -> M.BackPrePage(), FragmentStart.class);
        // A page not in the history: one step back
        Step(M, () -> M.ChangePage(R.layout.fragment_pair), FragmentPair.class);
        // Edit is not in the start, pair history, so the call steps back once, to start.
        Step(M, () -> M.BackPrePage(R.layout.fragment_edit), FragmentStart.class);
        // Opening a root page restarts the history there
        Step(M, () -> M.ChangePage(R.layout.fragment_pair), FragmentPair.class);
        Step(M, () -> M.ChangePage(R.layout.fragment_home), FragmentHome.class);
        // Home restarted the history, so back stays on home.
        Step(M, () -> M.BackPrePage(), FragmentHome.class);
        // A change within 300 ms of the last one is dropped
        Step(M, () -> {
            // Both calls run without the looper moving; the second comes within 300 ms of the
            // first and is dropped, leaving pair.
            M.ChangePage(R.layout.fragment_pair);
            M.ChangePage(R.layout.fragment_pdf);
        }, FragmentPair.class);
    }
}
