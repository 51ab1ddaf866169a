/*
 * Hosts the app's single screen: a header, a footer tab bar, a loading bar and one fragment
 * container whose page is swapped by ChangePage. Start-up runs in a fixed chain: onCreate, then
 * AskForPermission, then SonCreate, then StartBLEService (possibly after the Bluetooth-enable
 * prompt), then SVCConn.onServiceConnected, which reads the launch intent, checks the stored app
 * version and picks the first page. Shared state includes the static CurrentDeviceMac and the SVC
 * reference, which most getters depend on and which stays null until binding completes. Page
 * changes push entries onto the FIHAL history that BackPrePage and the back key unwind. A
 * broadcast receiver relays service commands to the UI.
 */
package miratec.pipi;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import miratec.pipi.DataBase.DataBaseHolder;
import miratec.pipi.DataBase.HumTempSite;
import miratec.pipi.Fragment.FragmentBabySetup;
import miratec.pipi.Fragment.FragmentChart;
import miratec.pipi.Fragment.FragmentEdit;
import miratec.pipi.Fragment.FragmentHome;
import miratec.pipi.Fragment.FragmentPDF;
import miratec.pipi.Fragment.FragmentPair;
import miratec.pipi.Fragment.FragmentSetting;
import miratec.pipi.Fragment.FragmentStart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most getters here return null or fail until the bound service arrives, so fragments should only
 * reach SVC, BLE or DBH after onServiceConnected has run.
 */
public class PiMain extends AppCompatActivity {

    /**
     * Self reference used inside lambdas and inner classes, where `this` would mean the inner
     * object rather than the activity.
     */
    private PiMain Act;

    public SMethods SM;

    private Dialog DialogWelcome;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; GetBLE and GetDBH check it
     * for null, but several methods below dereference it directly.
     */
    public BLEService SVC;

    //------------------------------Header-----------------------------------------------------//
    private LinearLayout LN_AH_Right;
    /**
     * Static, so it is shared by every instance and outlives the activity; an empty string means
     * no device is chosen, which blocks footer tabs B to D and battery refreshes; UnBindService
     * resets it to empty.
     */
    public static String CurrentDeviceMac = "";
    private FrameLayout FL_AH_Main;
    private TextView TV_AH_Topic, TV_AH_Left, TV_AH_Right;
    private ImageView IMV_AH_Left, IMV_AH_Right, IMV_AH_Topic;

    //------------------------------FOOT------------------------------------------------------//
    private FrameLayout FL_AH_FootMain;
    private LinearLayout LN_AH_FootA, LN_AH_FootB, LN_AH_FootC, LN_AH_FootD;

    //------------------------------Loading Bar------------------------------------------------//
    private ProgressBar PGB_Loading;

    //------------------------------Position Holder--------------------------------------------//
    public Fragment CurrentFragment;
    /**
     * Layout resource ID of the page on screen, 0 before the first change; ChangePage skips a
     * request for this same ID unless forced, and onKeyDown uses it to decide between leaving and
     * going back.
     */
    private int CurrentPageID = 0;

    private LinearLayout LN_Frame;
    /**
     * Used only by ChangePage to replace the content of LN_Frame.
     */
    private FragmentManager FM = getSupportFragmentManager();

    /**
     * Static flag that is true from onCreate until onDestroy.
     */
    public static boolean isAlive = false;
    /**
     * Time of the last accepted page change; requests arriving within 300 ms of it are dropped.
     */
    private long PreChangePageMillis;
    /**
     * Time of the last back press that showed the leave hint; starts at 0, so the first press
     * always shows the hint instead of closing.
     */
    private long PreCallLeaveMillis;

    private SVCConn Conn;

    /**
     * Decoded on the first BattView and reused by every later one.
     */
    private Bitmap BattBMP;

    private BLEServiceBroadcastReceiver BLEReceiver;

    /**
     * Page history used as a stack: the last entry is the page on screen, and showing home or
     * start resets it to that single entry.
     */
    private ArrayList<FragmentInfoHolder> FIHAL;
    /**
     * JSON describing the current page change; SetFIDAL stores a copy of it with each history
     * entry, and BackPrePage feeds the copy back into ChangePage.
     */
    private JSONObject FragmentTmpJOB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so crash reporting is in place before any layout or service
        // work starts.
        InitFabric();
        setContentView(R.layout.activity_main);
        isAlive = true;
        Act = this;
        // SM has to exist before FindViews, because the footer click listeners and the permission
        // flow use it.
        SM = new SMethods(Act);
        FindViews();
        // Either continues straight to SonCreate or waits for onRequestPermissionsResult, so no
        // Bluetooth or page work happens until the permissions are settled.
        AskForPermission();
    }

    /**
     * Runs only when all three requested permissions are granted. StartBLEService may stop at the
     * Bluetooth-enable prompt; in that case onActivityResult calls it again later. The welcome
     * dialog and the timers start either way.
     */
    private void SonCreate() {
        StartBLEService();
        ShowWelcomePage();
        InitSystemFunc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so service broadcasts update the UI only
        // while the activity is in the foreground; a new receiver is created on every resume.
        IntentFilter BLEFilter = new IntentFilter("BLEService");
        BLEReceiver = new BLEServiceBroadcastReceiver();
        registerReceiver(BLEReceiver, BLEFilter);

        // Broadcasts sent while paused were not received, so the home page is refreshed for the
        // chosen device when the activity returns.
        if (CurrentFragment instanceof FragmentHome) {
            if(CurrentDeviceMac.length() > 0){
                ((FragmentHome) CurrentFragment).UpdateView(CurrentDeviceMac);
            }
        }
    }

    @Override
    protected void onPause() {
        if(BLEReceiver != null){
            unregisterReceiver(BLEReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding also clears CurrentDeviceMac, so a later instance starts with no device
        // chosen.
        UnBindService();
        isAlive = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that IntentReader's getIntent sees this new intent and not
        // the one that first launched the activity.
        setIntent(intent);
        IntentReader();
    }

    private void FindViews() {
        LN_Frame = findViewById(R.id.LN_Frame);
        LN_AH_Right = findViewById(R.id.LN_AH_Right);
        PGB_Loading = findViewById(R.id.PGB_Loading);

        //AH means Act.Header
        FL_AH_Main = findViewById(R.id.FL_AH_Main);
        TV_AH_Topic = findViewById(R.id.TV_AH_Topic);
        TV_AH_Left = findViewById(R.id.TV_AH_Left);
        TV_AH_Right = findViewById(R.id.TV_AH_Right);
        IMV_AH_Left = findViewById(R.id.IMV_AH_Left);
        IMV_AH_Topic = findViewById(R.id.IMV_AH_Topic);
        IMV_AH_Right = findViewById(R.id.IMV_AH_Right);

        //Foot Main
        FL_AH_FootMain = findViewById(R.id.FL_AH_FootMain);
        LN_AH_FootA = findViewById(R.id.LN_AH_FootA);
        LN_AH_FootB = findViewById(R.id.LN_AH_FootB);
        LN_AH_FootC = findViewById(R.id.LN_AH_FootC);
        LN_AH_FootD = findViewById(R.id.LN_AH_FootD);
        // The home tab is always reachable; the other three tabs need a chosen device and
        // otherwise show a hint toast and stay on the current page.
        LN_AH_FootA.setOnClickListener(view -> {
            Act.ChangePage(R.layout.fragment_home);
        });
        LN_AH_FootB.setOnClickListener(view -> {
            if(CurrentDeviceMac.length() > 0){
                Act.ChangePage(R.layout.fragment_chart);
            } else {
                SM.SWToast(R.string.CM_Hint_ChooseDeviceFirst);
            }
        });
        LN_AH_FootC.setOnClickListener(view -> {
            if(CurrentDeviceMac.length() > 0){
                Act.ChangePage(R.layout.fragment_edit);
            } else {
                SM.SWToast(R.string.CM_Hint_ChooseDeviceFirst);
            }
        });
        LN_AH_FootD.setOnClickListener(view -> {
            if(CurrentDeviceMac.length() > 0){
                Act.ChangePage(R.layout.fragment_setting);
            } else {
                SM.SWToast(R.string.CM_Hint_ChooseDeviceFirst);
            }
        });
    }

    /**
     * Reads the saved device list: an empty list opens the start page, and any saved device opens
     * home. For example, a fresh install with no "DeviceInfoJA" stored lands on fragment_start.
     */
    private void AutoGoPage(){
        JSONArray DeviceInfoJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
        if(DeviceInfoJA.length() == 0){
            Act.ChangePage(R.layout.fragment_start);
        } else {
            Act.ChangePage(R.layout.fragment_home);
        }
    }

    /**
     * Sets up crash reporting and logs one content-view event on every onCreate.
     */
    private void InitFabric(){
        //Init For Fabric
        Fabric.with(this, new Crashlytics());

        Answers answer = Answers.getInstance();
        ContentViewEvent contentView = new ContentViewEvent();
        answer.logContentView(contentView);
    }

    /**
     * Handles intents that carry a "MacAddress" extra. The first time, it marks
     * "<MAC>_AlertStatus" as "isClicked" and logs an Alert/Cancel entry through the service's LDH;
     * repeats for the same MAC skip both steps. The log entry is written only if the service is
     * bound, and it runs both from onNewIntent and after binding.
     */
    private void IntentReader() {
        try{
            //Check for intent from broadcaster
            Intent intent = getIntent();
            if (intent != null) {
                String MAC = intent.getStringExtra("MacAddress");

                if (MAC != null && MAC.length() > 0) {
                    if(!SM.SPReadStringData(MAC + "_AlertStatus").equals("isClicked")){
                        //保存提醒取消
                        SM.SPSaveStringData(MAC + "_AlertStatus", "isClicked");

                        //儲存確定紀錄
                        if(GetSVC() != null){
                            GetSVC().LDH.NetLogHandler(
                                    MAC,
                                    "Alert",
                                    "Cancel",
                                    "IntentReader"
                            );
                        }
                    }
                }
            }
        } catch (Exception e) {
            SM.DebugToast("IntentReader", e.getMessage());
        }
    }

    private void InitSystemFunc() {
        //是否解除限制
        TD.HideOffline = true;
        Handler TimeoutCloseHnd = new Handler();
        TimeoutCloseHnd.postDelayed(() -> TD.HideOffline = false, 1000 * 120);

        //限制螢幕解開
        String ShowDebugPage = SM.SPReadStringData("ShowDebugPage");
        // The "ShowDebugPage" preference set to "True" keeps the screen on for as long as this
        // window is shown.
        if(ShowDebugPage.equals("True")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    //-------------------------------------Start SVC---------------------------------------//
    private void StartBLEService(){
        // Checks the BLE feature first and then the adapter; both failures show the same toast and
        // go no further. A disabled adapter triggers the system enable prompt, whose result
        // arrives in onActivityResult.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Initializes Bluetooth adapter.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, TD.RQC_EnableBT);
                } else {
                    // Only on an enabled adapter: starts the service, then binds it with
                    // BIND_AUTO_CREATE; Conn is created just before binding so that UnBindService
                    // can tell whether a bind was attempted.
                    SFuncReceiver.BLEEnable = true;
                    Conn = new SVCConn();
                    BLEService.StartService(Act);
                    Intent gattServiceIntent =  new Intent(this, BLEService.class);
                    bindService(gattServiceIntent, Conn, BIND_AUTO_CREATE);

                }
            } else {
                SM.SWToast(R.string.PIM_Error_NoSupportBLE, Toast.LENGTH_LONG);
            }
        } else {
            SM.SWToast(R.string.PIM_Error_NoSupportBLE, Toast.LENGTH_LONG);
        }
    }

    /**
     * Receives the bound service and starts the post-binding steps of the start-up chain.
     */
    private class SVCConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BLEService.SBinder to reach the service instance itself.
            BLEService.SBinder binder = (BLEService.SBinder) service;
            SVC = binder.getService();

            // The order matters: IntentReader needs SVC for its log entry, DetectVersionHandler
            // may wipe data, and AutoGoPage then reads the saved device list. Without a BLE object
            // the app shows an error and closes after 4 s.
            if(GetBLE() != null) {
                IntentReader();
                DetectVersionHandler();
                AutoGoPage();
            } else {
                SM.SWToast(R.string.HOM_Error_BLENotAvailable);

                new Handler(Looper.getMainLooper()).postDelayed(Act::finish, 4 * 1000);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            SVC = null;
        }
    }

    /**
     * Conn is non-null only once a bind has been attempted, so an activity that never got
     * Bluetooth skips unbinding.
     */
    private void UnBindService(){
        if(Conn != null) {
            CurrentDeviceMac = "";
            unbindService(Conn);
        }
    }

    public BLEService GetSVC() {
        return SVC;
    }

    /**
     * Returns null while the service is unbound or while its BLE field is still null.
     */
    public SBluetoothLE GetBLE() {
        if(SVC != null && SVC.BLE != null) {
            return SVC.BLE;
        } else {
            return null;
        }
    }

    /**
     * Same null rule as GetBLE, applied to the service's database holder.
     */
    public DataBaseHolder GetDBH() {
        if(SVC != null && SVC.DBH != null) {
            return SVC.DBH;
        } else {
            return null;
        }
    }

    /**
     * Looks up the chosen device's info through BLE; this needs the service bound, because
     * GetBLE's null result is used directly.
     */
    public JSONObject GetDeviceInfoJOB(){
        return GetBLE().GetDeviceInfoJOB(CurrentDeviceMac);
    }

    //=----------------------------ChangePage---------------------------------------=//
    public void ChangePage(JSONObject JOB){
        ChangePage(JOB, false, false);
    }
    public void ChangePage(JSONObject JOB, boolean isForce, boolean CallFromHistory){
        // The whole JOB becomes FragmentTmpJOB and is also passed on as the fragment's intent
        // JSON; a "GoPageID" read as -1 stops the change, although FragmentTmpJOB has already been
        // replaced.
        SetFragmentTmpJOB(JOB); //紀錄目前換頁要做什麼

        int ThisPageID = SM.JSONIntGetter(JOB,"GoPageID");
        if(ThisPageID != -1){
            ChangePage(ThisPageID, JOB, isForce, CallFromHistory);
        }
    }

    /**
     * The int form passes no intent JSON, so the fragment gets an empty Bundle, and the history
     * entry copies whatever FragmentTmpJOB was last set.
     */
    public void ChangePage(int ThisPageID){
        ChangePage(ThisPageID, null, false, false);
    }
    public void ChangePage(int ThisPageID, JSONObject intentJOB, boolean isForce, boolean CallFromHistory) {
        // Posted to the UI thread so that services, receivers or timers may call it from any
        // thread.
        runOnUiThread(() -> {
            try {
                // Skips the current page unless isForce, then debounces: accepted at t=1000 ms, a
                // call at t=1200 is dropped (200 < 300) and one at t=1300 is accepted.
                if(ThisPageID != CurrentPageID || isForce) {
                    long curtime = System.currentTimeMillis();
                    if(curtime - PreChangePageMillis >= 300) {
                        PreChangePageMillis = curtime;

                        // Cleared first, so an ID that no case matches leaves CurrentFragment null
                        // and the block below is skipped without touching the container.
                        CurrentFragment = null;

                        // The babysetup, pair, pdf and start pages hide the header; the other four
                        // keep it.
                        boolean needHeader = true;
                        switch (ThisPageID) {
                            case R.layout.fragment_babysetup:
                                CurrentFragment = new FragmentBabySetup();
                                needHeader = false;
                                break;
                            case R.layout.fragment_chart:
                                CurrentFragment = new FragmentChart();
                                break;
                            case R.layout.fragment_edit:
                                CurrentFragment = new FragmentEdit();
                                break;
                            case R.layout.fragment_home:
                                CurrentFragment = new FragmentHome();
                                break;
                            case R.layout.fragment_pair:
                                CurrentFragment = new FragmentPair();
                                needHeader = false;
                                break;
                            case R.layout.fragment_pdf:
                                CurrentFragment = new FragmentPDF();
                                needHeader = false;
                                break;
                            case R.layout.fragment_setting:
                                CurrentFragment = new FragmentSetting();
                                break;
                            case R.layout.fragment_start:
                                CurrentFragment = new FragmentStart();
                                needHeader = false;
                                break;
                        }

                        if (CurrentFragment != null) {
                            // The container is hidden while the header, footer and fragment are
                            // swapped, then shown again by FrameShowHandlerB at the end.
                            FrameShowHandlerA();
                            ResetHeader(needHeader);

                            // Must follow ResetHeader, which makes TV_AH_Right visible;
                            // ShowRssiBatt then hides it again on every page but home.
                            ShowRssiBatt(ThisPageID);
                            ShowFoot(ThisPageID);
                            HideKeyboard();

                            // The fragment receives the intent JSON as a string under "IntentJOB",
                            // or an empty Bundle when there is none.
                            Bundle vals = new Bundle();
                            if(intentJOB != null){
                                vals.putString("IntentJOB", intentJOB.toString());
                            }

                            CurrentFragment.setArguments(vals);

                            // commitAllowingStateLoss lets the replace go through even after the
                            // activity state has been saved, instead of throwing.
                            FM.beginTransaction().replace(R.id.LN_Frame, CurrentFragment).commitAllowingStateLoss();
                            CurrentPageID = ThisPageID;

                            //如果是新的目錄就要重新加入
                            if(CallFromHistory == false && ThisPageID != -1){
                                SetFIDAL(ThisPageID);
                            }

                            SM.HideKeyBoard();

                            FrameShowHandlerB();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception aborts the change and is reported by two toasts; CurrentPageID
                // keeps its old value if the failure came before it was assigned.
                SM.UIToast("切換頁面發生錯誤");
                SM.DebugToast(e.getMessage());
            }

        });
    }

    //------------------------Frame Animation----------------------
    public void FrameShowHandlerA(){
        if(LN_Frame.getVisibility() != View.INVISIBLE) {
            LN_Frame.setVisibility(View.INVISIBLE);
        }
    }

    public void FrameShowHandlerB(){
        if(LN_Frame.getVisibility() != View.VISIBLE) {
            LN_Frame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on every accepted page change to bring the header back to a default state: left icon
     * and text and both topic views hidden, right icon and text visible, and the whole header
     * shown or gone according to NeedHead.
     */
    private void ResetHeader(boolean NeedHead){
        if(NeedHead) {
            FL_AH_Main.setVisibility(View.VISIBLE);
        } else {
            FL_AH_Main.setVisibility(View.GONE);
        }

        if(IMV_AH_Left.getVisibility() != View.INVISIBLE) {
            IMV_AH_Left.setVisibility(View.INVISIBLE);
        }

        if(TV_AH_Left.getVisibility() != View.INVISIBLE){
            TV_AH_Left.setVisibility(View.INVISIBLE);
        }

        if(TV_AH_Topic.getVisibility() != View.INVISIBLE) {
            TV_AH_Topic.setVisibility(View.INVISIBLE);
        }

        if(IMV_AH_Topic.getVisibility() != View.INVISIBLE) {
            IMV_AH_Topic.setVisibility(View.INVISIBLE);
        }

        if(IMV_AH_Right.getVisibility() != View.VISIBLE){
            IMV_AH_Right.setVisibility(View.VISIBLE);
        }

        if(TV_AH_Right.getVisibility() != View.VISIBLE){
            TV_AH_Right.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the four tab pages to 1..4 and marks only the matching tab as selected; every other
     * page leaves cur at 0 and removes the footer. For example, fragment_edit gives cur 3, so only
     * LN_AH_FootC is selected.
     */
    private void ShowFoot(int PageID) {
        int cur = 0;
        switch (PageID) {
            case R.layout.fragment_home: cur = 1; break;
            case R.layout.fragment_chart: cur = 2; break;
            case R.layout.fragment_edit: cur = 3; break;
            case R.layout.fragment_setting: cur = 4; break;
        }

        if(cur > 0) {
            LN_AH_FootA.setSelected(cur == 1);
            LN_AH_FootB.setSelected(cur == 2);
            LN_AH_FootC.setSelected(cur == 3);
            LN_AH_FootD.setSelected(cur == 4);
            FL_AH_FootMain.setVisibility(View.VISIBLE);
        } else {
            FL_AH_FootMain.setVisibility(View.GONE);
        }
    }

    /**
     * Home and start are root pages, so the history restarts from them; every other page is
     * appended. For example, start, then home, then chart, then edit leaves [home, chart, edit].
     */
    public void SetFIDAL(int FID) {
        switch (FID) {
            case R.layout.fragment_home:
                SetFIDALFirst(FID);
                break;
            case R.layout.fragment_start:
                SetFIDALFirst(FID);
                break;
            default:
                SetFIDAL(FID, false);
                break;
        }
    }

    public void SetFIDALFirst(int FID) {
        SetFIDAL(FID, true);
    }

    /**
     * The first call creates the list; IsFirst also discards all earlier entries.
     */
    public void SetFIDAL(int FID, boolean IsFirst) {
        //紀錄歷史紀錄，這一塊要在換頁之後喔
        if(FIHAL == null){
            FIHAL = new ArrayList<>();
        } else {
            if(IsFirst) {
                FIHAL = new ArrayList<>();
            }
        }

        FragmentInfoHolder FIH = new FragmentInfoHolder();
        FIH.FID = FID;

        try {
            JSONObject GTJOB = GetFragmentTmpJOB();
            // Stores a copy made through toString and a new parse, so later edits to
            // FragmentTmpJOB do not change this history entry; a parse failure stores an empty
            // object instead.
            FIH.JOB = new JSONObject(GTJOB.toString());
        } catch (Exception e) {
            FIH.JOB = new JSONObject();
        }

        FIHAL.add(FIH);
    }

    public void BackPrePage() {
        BackPrePage(TD.Con_BackPrePage_None);
    }

    /**
     * Does nothing when the history holds one entry or fewer, so a root page has nowhere to go
     * back to.
     */
    public void BackPrePage(int LimitFID) {
        //返回前一頁
        try {
            if(FIHAL.size() > 1) {
                // Plain back: takes the second-to-last entry, removes the last one and revisits
                // the kept one with GoPageID restored. For example, [home, chart, edit] shows
                // chart and leaves [home, chart].
                if(LimitFID == TD.Con_BackPrePage_None) {
                    FragmentInfoHolder FIH = FIHAL.get(FIHAL.size() - 2);
                    FIHAL.remove(FIHAL.size() - 1);

                    FIH.JOB.put("GoPageID", FIH.FID);
                    ChangePage(FIH.JOB, false, true);
                } else {
                    // Back to a given page: finds the first entry whose FID equals LimitFID and
                    // collects every entry after it. For example, [home, chart, edit, pdf] with
                    // LimitFID chart removes edit and pdf, then shows chart.
                    JSONObject Tmp = null;

                    ArrayList<FragmentInfoHolder> CleanAL = new ArrayList<>();
                    for(int i = 0; i < FIHAL.size(); i++) {
                        FragmentInfoHolder FIH = FIHAL.get(i);

                        if(Tmp != null) {
                            //縱瀏覽歷史列表
                            CleanAL.add(FIH);
                        } else {
                            //搜尋歷史列表
                            if(FIH.FID == LimitFID) {
                                Tmp = FIH.JOB;
                                // Writes GoPageID into the stored entry's own JSON, not into a
                                // copy, so the history entry keeps this key afterwards.
                                Tmp.put("GoPageID", FIH.FID);
                            }
                        }
                    }

                    if (Tmp != null) {
                        //歷史紀錄刪除
                        for (FragmentInfoHolder FIH : CleanAL){
                            FIHAL.remove(FIH);
                        }

                        CleanAL.clear();
                        ChangePage(Tmp, false, true);
                    } else {
                        // If LimitFID is not found anywhere in the history, this falls back to an
                        // ordinary one-step back.
                        BackPrePage();
                    }
                }
            }
        } catch (Exception e) {
            SM.UIToast("返回前頁面發生錯誤");
            SM.DebugToast("BackPrePage" + "\n" + e.getMessage());
        }
    }

    /**
     * One history entry: the page's layout ID and the JSON copy that rebuilt it.
     */
    private class FragmentInfoHolder {
        int FID;
        JSONObject JOB;
    }

    public void SetFragmentTmpJOB(JSONObject JOB) {
        FragmentTmpJOB = JOB;
    }

    /**
     * Creates an empty object on first use, so callers never receive null.
     */
    public JSONObject GetFragmentTmpJOB(){
        if(FragmentTmpJOB == null) {
            FragmentTmpJOB = new JSONObject();
        }

        return FragmentTmpJOB;
    }

    /**
     * Discards the previous JSON and hands back a fresh empty object that is now the current one.
     */
    public JSONObject GetFragmentTmpJOBNew() {
        FragmentTmpJOB = new JSONObject();
        return FragmentTmpJOB;
    }

    /**
     * Returns the nested "IntentJOB" object. When it is missing, getJSONObject throws, and a new
     * empty object is created and stored under that key, so later calls share and edit the same
     * object.
     */
    public JSONObject GetFragmentTmpIntentJOB(){
        JSONObject DIJOB = null;
        try{
            JSONObject GTJOB = GetFragmentTmpJOB();
            DIJOB = GTJOB.getJSONObject("IntentJOB");
        } catch (Exception e){
            DIJOB = new JSONObject();
            try{
                //Save this data
                JSONObject GTJOB = GetFragmentTmpJOB();
                GTJOB.put("IntentJOB", DIJOB);
            } catch (Exception x){

            }
        }

        return DIJOB;
    }

    //----------------------------Close App-------------------------------------------------//
    public void HideKeyboard(){
        // Hides the soft keyboard only when some view holds focus, since the window token comes
        // from the focused view.
        if(Act != null) {
            InputMethodManager imm = (InputMethodManager) Act.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (Act.getCurrentFocus() != null && imm != null) {
                imm.hideSoftInputFromWindow(Act.getCurrentFocus().getWindowToken(), 0);
                imm.hideSoftInputFromInputMethod(Act.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On home or start the back key means leave, with the double-press rule; elsewhere it
        // steps back through the history. It returns true either way, so the default back handling
        // that finishes the activity never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (CurrentPageID) {
                case R.layout.fragment_home:
                    LeaveProcedure();
                    break;
                case R.layout.fragment_start:
                    LeaveProcedure();
                    break;
                default:
                    Act.BackPrePage();
                    break;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * First press shows a hint and records the time; a second press within 1500 ms closes the app.
     * For example, presses at 10000 and 11200 close it (1200 < 1500), while presses at 10000 and
     * 12000 show the hint again and restart the window at 12000.
     */
    private void LeaveProcedure() {
        long TimeNow = System.currentTimeMillis();
        if(TimeNow - PreCallLeaveMillis < 1500) {
            finish();
        } else {
            SM.UIToast(R.string.CM_Hint_Leave);
            PreCallLeaveMillis = System.currentTimeMillis();
        }
    }

    //----------------------------Check Permission------------------------------------------//
    private void AskForPermission() {
        // If any of the three permissions is missing, all three are requested together; if all are
        // already granted, start-up continues at once.
        int requestCode = TD.RQC_Permission;

        boolean Show = false;
        int PerCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(PerCheck != PackageManager.PERMISSION_GRANTED) {
            Show = true;
        }

        PerCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if(PerCheck != PackageManager.PERMISSION_GRANTED) {
            Show = true;
        }

        PerCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(PerCheck != PackageManager.PERMISSION_GRANTED) {
            Show = true;
        }

        if (Show) {
            ActivityCompat.requestPermissions(this,new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA
            }, requestCode);
        } else {
            SonCreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The code matches the request in AskForPermission. Initialisation continues only when
        // every result is granted. Otherwise the app closes after 2.5 s (1500 + 1000 ms).
        if(requestCode == TD.RQC_Permission) {
            try {
                boolean FullPermissions = true;
                for(int Tmp : grantResults) {
                    if(Tmp != PackageManager.PERMISSION_GRANTED){
                        FullPermissions = false;
                        break;
                    }
                }

                if (FullPermissions) {
                    SonCreate();
                } else {
                    SM.SWToast("請允許全部權限");
                    new Handler().postDelayed(() -> Act.finish(), 1500 + 1000);
                }
            } catch (Exception e) {
                SM.UIToast("取得權限結果發生錯誤");
                SM.DebugToast(e.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the Bluetooth-enable prompt: on RESULT_OK, StartBLEService runs again and now
        // reaches the bind, otherwise the app shows a message and closes after 3 s.
        super.onActivityResult(requestCode, resultCode, intent);
        //Result for open Bluetooth
        if (requestCode == TD.RQC_EnableBT) {
            if (resultCode == RESULT_OK) {
                StartBLEService();
            } else {
                SM.SWToast(R.string.PIM_Error_NeedBluetooth);
                new Handler().postDelayed(Act::finish, 3 * 1000);
            }
        }
    }

    //------------------------------------Welcome Page----------------------------------------//
    private void ShowWelcomePage(){
        // Non-cancelable full-screen dialog: the first layout shows for 800 ms, then the second
        // layout replaces it only when the package name matches the one in the check (otherwise
        // the first stays), and the dialog closes after another 800 ms, 1600 ms in all.
        try{
            DialogWelcome = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
            DialogWelcome.setContentView(R.layout.dialog_welcome_a);
            DialogWelcome.setCancelable(false);
            DialogWelcome.show();

            Handler WelcomeHandler = new Handler();
            WelcomeHandler.postDelayed(() -> {
                try{
                    if(Act.getPackageName().equals("miratec.pipi")) {
                        DialogWelcome.setContentView(R.layout.dialog_welcome_b);
                    }

                    Handler WelcomeHandlerB = new Handler();
                    WelcomeHandlerB.postDelayed(() -> {
                        try{
                            DialogWelcome.dismiss();
                            DialogWelcome = null;
                        }catch (Exception e){
                            SM.DebugToast("ShowWelcomePage", e.getMessage());
                        }
                    }, 800);

                }catch (Exception e){
                    SM.DebugToast("ShowWelcomePage", e.getMessage());
                }

            }, 800);

        } catch (Exception e){
            SM.DebugToast("ShowWelcomePage", e.getMessage());
        }

    }

    //-------------------------User Interface----------------------------------//
    // 處理廣播訊息
    public class BLEServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler mainHnd = new Handler(Looper.getMainLooper());
            mainHnd.post(() -> {
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null && bundle.containsKey("Command")) {
                        String command = bundle.getString("Command");
                        if (command != null) {
                            //Get Json Data
                            String ValuesJOB = bundle.getString("ValueJOB");
                            JSONObject JOB = SM.JOBGetter(ValuesJOB);

                            //Call for handler
                            switch (command) {
                                case "UpdateView":
                                    // Refreshes home only when the broadcast's MAC is non-empty
                                    // and matches the chosen device; other pages ignore it.
                                    if (CurrentFragment instanceof FragmentHome) {
                                        String MacAddr = SM.JSONStrGetter(JOB, "MacAddress");
                                        if (MacAddr.length() > 0 && CurrentDeviceMac.equals(MacAddr)) {
                                            ((FragmentHome) CurrentFragment).UpdateView(CurrentDeviceMac);
                                        }
                                    }
                                    break;
                                case "UpdateDeviceStatus":
                                    // Redraws the device list on home so that status changes for
                                    // any device appear.
                                    if (CurrentFragment instanceof FragmentHome) {
                                        FragmentHome.RVAdapter DVAdapter = ((FragmentHome) CurrentFragment).DVAdapter;
                                        if (DVAdapter != null) {
                                            DVAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    break;
                                case "UpdateBatteryStatus":
                                    if (CurrentDeviceMac.length() > 0) {
                                        UpdateBattView(CurrentDeviceMac);
                                    }
                                    break;
                                case "LostConnectHour":
                                    // For the chosen device on home, reads the lost-connection
                                    // hours and minutes from the service's device values and shows
                                    // them in a dialog. For example, "2" and "15" give
                                    // "<Name><hint A>2 hours 15 mins.<hint B>". Both keys are then
                                    // removed and the map entry is written back, so the same
                                    // notice is not shown twice.
                                    String MacAddr = SM.JSONStrGetter(JOB, "MacAddress");
                                    if (CurrentFragment instanceof FragmentHome && CurrentDeviceMac != null && CurrentDeviceMac.equals(MacAddr)) {
                                        JSONObject DVJOB = SVC.GetDeviceValueJOB(MacAddr);
                                        String LostHourSTR = SM.JSONStrGetter(DVJOB, "LostConnectHour");
                                        String LostMinSTR = SM.JSONStrGetter(DVJOB, "LostConnectMinute");

                                        if (LostHourSTR.length() > 0 || LostMinSTR.length() > 0) {
                                            //get the information of the device
                                            JSONObject DeviceInfoJOB = Act.GetDeviceInfoJOB();
                                            JSONObject BabyInfoJOB = SM.JOBGetter(DeviceInfoJOB, "BabyInfoJOB");

                                            String BabyName = SM.JSONStrGetter(BabyInfoJOB, "Name") + SM.GetIDStr(R.string.PIM_Hint_LongDisconnectA);
                                            String MSG = BabyName + LostHourSTR + " hours " + LostMinSTR + " mins." + SM.GetIDStr(R.string.PIM_Hint_LongDisconnectB);

                                            //顯示對話框
                                            SM.SWToast(SM.GetIDStr(R.string.PIM_Hint_LongDisconnect), MSG, 3, 0);

                                            //清除訊息
                                            DVJOB.remove("LostConnectHour");
                                            DVJOB.remove("LostConnectMinute");

                                            //更新狀態
                                            BLEService.DeviceValueHM.put(MacAddr, DVJOB);
                                        }
                                    }
                                    break; //顯示進度條
                                case "ShowScanProgress":
                                    // Only the exact string "True" shows the progress bar; any
                                    // other value, or an empty one, hides it.
                                    String show = SM.JSONStrGetter(JOB, "Show");
                                    PGB_Loading.setVisibility(show.equals("True") ? View.VISIBLE : View.INVISIBLE);
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    SM.DebugToast("BLEServiceBroadcastReceiver", e.getMessage());
                }
            });

        }
    }

    /**
     * Posts to the main looper. A percent of 0 or more is shown as text, red when it is 20 or less
     * and grey above (20 gives red, 21 gives grey). The default of -1 clears the text, and
     * TD.RSSI_Res_LostConnect shows "N/A"; an empty MAC is ignored.
     */
    public void UpdateRssiInfo(String MAC) {
        Handler mainHnd = new Handler(Looper.getMainLooper());
        mainHnd.post(() -> {
            try{
                if(MAC.length() > 0){
                    JSONObject DeviceJOB = SVC.GetDeviceValueJOB(MAC);

                    int RssiPercent = SM.JSONIntGetter(DeviceJOB, "RssiPercent", -1);
                    if(RssiPercent >= 0){
                        TV_AH_Right.setText(RssiPercent + "%");
                        if(RssiPercent > 20){
                            TV_AH_Right.setTextColor(getResources().getColor(R.color.colorGrayHint));
                        } else {
                            TV_AH_Right.setTextColor(getResources().getColor(R.color.colorRedText));
                        }
                    } else if(RssiPercent == -1) {
                        TV_AH_Right.setText("");
                    } else if(RssiPercent == TD.RSSI_Res_LostConnect) {
                        TV_AH_Right.setText("N/A");
                    }
                }
            } catch (Exception e){
                SM.DebugToast("UpdateRssiInfo", e.getMessage());
            }
        });

    }
    /**
     * The RSSI text and the battery area appear only on the home page and stay laid out but
     * invisible elsewhere.
     */
    private void ShowRssiBatt(int GoPageID) {
        TV_AH_Right.setVisibility(GoPageID == R.layout.fragment_home ? View.VISIBLE : View.INVISIBLE);
        LN_AH_Right.setVisibility(GoPageID == R.layout.fragment_home ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Runs on the calling thread and touches views, so it must be called on the main thread, as
     * the receiver does. It removes the old view first, so at most one battery view exists at a
     * time.
     */
    public void UpdateBattView(String FinalMac) {
        JSONObject SVCLEDJOB = SVC.GetDeviceValueJOB(FinalMac);

        LN_AH_Right.removeAllViews();

        int Percent = SM.JSONIntGetter(SVCLEDJOB,"Percent", -1);
        // When the live values have no percent, it falls back to the latest battery reading stored
        // in the database; if neither yields a value, no view is added.
        if(Percent == -1){
            HumTempSite HTS = SVC.DBH.getHTDB().GetLatestBatteryInfo(FinalMac);
            if(HTS != null && HTS.getBattery().length() > 0){
                Percent = SM.StI(HTS.getBattery());
            }
        }

        if(Percent >= 0){
            BattView BV = new BattView(Percent);
            LN_AH_Right.addView(BV);
        }
    }

    //View轉換成Canvas
    public class BattView extends View {
        private int BattPercent;
        private int BottomDP;
        private int EndDP;

        private Paint BTPaint = new Paint();
        private Rect SrcRect;
        private Rect DestRect;

        private float TextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, getResources().getDisplayMetrics());

        private boolean ShowPercent = false;

        public BattView(int PercentINT) {
            super(Act);
            // Values above 100 are clamped to 100, so the bar never runs past the icon;
            // UpdateBattView only passes values of 0 or more.
            BattPercent = PercentINT;
            if(BattPercent > 100){
                BattPercent = 100;
            }

            BottomDP = (int) GetDP(25);
            EndDP = (int) GetDP(45);

            if(BattBMP == null) {
                BattBMP = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_battery);
            }

            int SrcWidth = BattBMP.getWidth();
            int SrcHeight = BattBMP.getHeight();
            SrcRect = new Rect(0, 0, SrcWidth, SrcHeight);
            DestRect = new Rect(0, 0, EndDP, BottomDP);

            // The percentage text is drawn only when the "DebugMessage" preference is "True".
            String DebugMessage = SM.SPReadStringData("DebugMessage");
            if(DebugMessage.equals("True")) {
                ShowPercent = true;
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Red at 10 percent or less, green above; the color is set on every draw, because the
            // text step below changes the same Paint to dark grey.
            BTPaint.setColor(getResources().getColor(BattPercent <= 10 ? R.color.colorRedBattery : R.color.colorGreenBattery));
            BTPaint.setStrokeWidth(0);
            BTPaint.setStyle(Paint.Style.FILL);

            float StartBLockDP = GetDP(5);
            // The bar starts 5 dp in and can span EndDP - 12 dp - 5 dp, about 28 dp at 100
            // percent. For example, 50 percent ends near 5 + 14 = 19 dp; vertically it runs from 5
            // dp to 5 dp above the bottom.
            float EndPercentBLCOK = StartBLockDP + (EndDP - GetDP(12) - StartBLockDP) * BattPercent / 100;

            canvas.drawRect(StartBLockDP, GetDP(5), EndPercentBLCOK, BottomDP - GetDP(5), BTPaint);

            if(ShowPercent){
                BTPaint.setColor(Color.DKGRAY);
                BTPaint.setTextSize(TextSize);
                canvas.drawText(BlankAdder(String.valueOf(BattPercent) + "%"), GetDP(11), GetDP(16), BTPaint);
            }

            // The bitmap is drawn last, so the icon outline sits on top of the fill and the text.
            canvas.drawBitmap(BattBMP, SrcRect, DestRect, BTPaint);
        }

        private float GetDP(int Number){
            return SM.convertDpToPixel(Number);
        }

        /**
         * Left-pads with spaces to four characters so the text stays right-aligned: "5%" becomes "
         * 5%" and "100%" is unchanged.
         */
        private String BlankAdder(String OrgStr){
            StringBuilder TmpSB = new StringBuilder();

            int NeedLength = 4 - OrgStr.length();
            if(NeedLength > 0){
                for(int i = 0; i < NeedLength; i++){
                    TmpSB.append(" ");
                }
            }

            TmpSB.append(OrgStr);

            return TmpSB.toString();
        }
    }

    /**
     * Reads the stored "AppVersion" with a default of -1. A missing or unparsable value wipes data
     * without a message, and a stored version below 50 wipes data and shows an update hint. For
     * example, "42" wipes and warns, while "60" leaves data alone. The current version code is
     * then saved, so each wipe happens once.
     */
    private void DetectVersionHandler() {
        //Handle Version Uodate
        try{
            String OLDVersionSTR = SM.SPReadStringData("AppVersion");
            int OLDVersion = SM.StI(OLDVersionSTR, -1);

            if(OLDVersion == -1) {
                RemoveAllDBInfo();
            } else {
                if(OLDVersion < 50) {
                    RemoveAllDBInfo();
                    SM.SWToast(R.string.PIM_Hint_Update);
                }
            }

            //Keep New Version
            SM.SPSaveStringData("AppVersion", String.valueOf(BuildConfig.VERSION_CODE));
        } catch (Exception e){
            SM.DebugToast("DetectVersionHandler", e.getMessage());
        }

    }

    /**
     * Works only with a bound service. It clears the in-memory device values, the BLE fetch queue,
     * the database, both log lists and the log table, then keeps the saved device list but
     * restamps each entry's DeviceAddTime with now and clears three per-device preference keys
     * before writing the list back.
     */
    public void RemoveAllDBInfo() {
        try{
            BLEService SVC = Act.GetSVC();
            if(SVC != null){
                BLEService.DeviceValueHM.clear();
                Act.GetBLE().FetchTaskAL.clear();

                if(SVC.DBH != null){
                    SVC.DBH.DeleteAll();
                }

                SVC.LDH.MsgLogAL.clear();
                SVC.LDH.TempMsgLogAL.clear();
                SVC.LDH.StartDeleteTable();

                //處理device info
                JSONArray DeviceInfoJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
                if(DeviceInfoJA.length() > 0) {
                    for(int i = 0; i < DeviceInfoJA.length(); i++){
                        JSONObject DeviceInfoJOB = DeviceInfoJA.getJSONObject(i);
                        DeviceInfoJOB.put("DeviceAddTime", String.valueOf(System.currentTimeMillis()));

                        //reset value
                        String MacAddress = SM.JSONStrGetter(DeviceInfoJOB, "MacAddress");
                        SM.SPClearStringData(MacAddress + "_LastConnectTime");
                        SM.SPClearStringData(MacAddress + "_DeviceDataCleared");
                        SM.SPClearStringData(MacAddress + "_LatestScanPiWetTime");
                    }
                }

                SM.SPSaveStringData("DeviceInfoJA", DeviceInfoJA.toString());
                SM.UIToast("Drop All Database");
            }
        } catch (Exception e){
            SM.DebugToast("Delete DataBase Error", e.getMessage());
        }
    }


}
