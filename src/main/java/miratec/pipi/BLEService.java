package miratec.pipi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

import miratec.pipi.DataBase.DataBaseHolder;
import miratec.pipi.DataBase.DiaperDBHlp;
import miratec.pipi.DataBase.DiaperSite;
import miratec.pipi.DataBase.HumTempDBHlp;
import miratec.pipi.DataBase.HumTempSite;
import miratec.pipi.DataBase.PiWetDBHlp;
import miratec.pipi.DataBase.PiWetSite;
import miratec.pipi.Fragment.FragmentHome;
import miratec.pipi.NetDB.LogDataHandler;
import miratec.pipi.NetDB.NetDBConn;
import miratec.pipi.SFunc.SNotify;

import org.json.JSONArray;
import org.json.JSONObject;

public class BLEService extends Service {
    /**
     * Holder built in onCreate; the humidity/temperature, wet-state and diaper helpers below are
     * all taken from it there and are used by handlers without null checks.
     */
    public DataBaseHolder DBH;
    private HumTempDBHlp HTDB;
    private PiWetDBHlp PWDB;
    private DiaperDBHlp DPDB;
    public SNotify SNT;

    /**
     * These helpers are created at the start of onCreate, before the databases and before any
     * thread is started, because every thread and handler below depends on them.
     */
    public SMethods SM;
    public LogDataHandler LDH;
    public SBluetoothLE BLE;

    /**
     * Kept so onDestroy can unregister exactly the receiver registered in onCreate; it stays null
     * if onCreate failed before registering.
     */
    private SFuncReceiver BTReceiver;

    /**
     * Returned to every bound client; SBinder.getService gives the client this running instance.
     */
    private final IBinder mBinder = new SBinder();
    /**
     * Alias of this, used as the Context for helpers, resources and toasts, including from inner
     * classes and lambdas.
     */
    private BLEService SVC = this;

    /**
     * Per-MAC JSON snapshot of the latest live values (Temp, Hum, Index, Interval, DiaperID,
     * Voltage, Percent, PercentTime, NeedRestore, LostConnectHour/Minute). It is static, so it
     * outlives a service instance, and entries are only ever added or updated here, never removed.
     */
    public static HashMap<String, JSONObject> DeviceValueHM = new HashMap<>();
    /**
     * Per-MAC time of the last poll round; a missing entry or PreFetchMillis of 0 makes the
     * polling loop query that device on its next pass.
     */
    private HashMap<String, FetchInfo> FetchInfoHM = new HashMap<>();

    /**
     * BLETaskRunning stops onStartCommand from starting Bluetooth twice; isAutoReadTaskRunning
     * lets only one polling thread exist at a time.
     */
    private static boolean BLETaskRunning = false, isAutoReadTaskRunning = false;
    /**
     * Time of the last wet notification per MAC, shared by ScanHistoryPiWet and AlertService so a
     * real-time alert also restarts the repeat-alert timer.
     */
    private static HashMap<String, Long> PreAlertHM = new HashMap<>();
    /**
     * isSVCAlive is the exit condition of the polling and alert loops; AlertServiceRunning is set
     * and cleared inside AlertService.run.
     */
    private static boolean AlertServiceRunning = false, isSVCAlive = false;
    /**
     * Last alert thread started, kept static so a later StartAlertService can interrupt it before
     * creating a new one.
     */
    private static AlertService AS;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Local binder whose only job is to hand the bound service instance back to the client.
     */
    class SBinder extends Binder {
        BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            /**公用類別初始化*/
            Fabric.with(this, new Crashlytics());

            // Set before any thread is started, because both background loops stop as soon as they
            // see it false.
            isSVCAlive = true;
            SM = new SMethods(SVC);
            LDH = new LogDataHandler(SVC);
            SNT = new SNotify(SVC);
            BLE = new SBluetoothLE(SVC);

            // The database holder is built after the helpers above, and the three table helpers
            // are fetched once and reused by all handlers.
            DBH = new DataBaseHolder(SVC);
            HTDB = DBH.getHTDB();
            PWDB = DBH.getPWDB();
            DPDB = DBH.getDPDB();

            // Debug toasts throughout this service are shown only when the "DebugMessage" value
            // read here is exactly "True".
            TD.ShowDebugMessage = SM.SPReadStringData("DebugMessage").equals("True");

            InitAlarmWakeService();
            // On Android O and later a service started with startForegroundService must call
            // startForeground within a few seconds; ShowNotification does that here, before
            // onStartCommand runs.
            ShowNotification();
            // Bluetooth on/off is an implicit broadcast, which from Android O reaches no receiver
            // declared in the manifest, so SFuncReceiver is registered for it here.
            registerReceiver(BTReceiver = new SFuncReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        } catch (Exception e) {
            // Any failure skips the rest of the setup and is only shown as a debug toast, so for
            // example the Bluetooth receiver may stay unregistered and BTReceiver stay null.
            UIToast("BLEService\nonCreate\n" + e.getMessage());
        }
    }

    /**
     * Runs on every start, including the self-restart from onDestroy; both thread starters are
     * guarded by their running flags, so repeated starts do not create duplicate threads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Bluetooth is set up only once per process; later starts just make sure the alert and
        // polling threads are alive.
        if (!BLETaskRunning) {
            InitBLE();
        } else {
            StartAlertService();
            StartAutoFetchTask();
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The listener is removed first so this dying instance stops receiving replies; any error
        // in the cleanup is ignored so teardown continues.
        if (BLE != null) {
            try {
                if (BLEListener != null) {
                    BLE.RemoveOnBLEListener(BLEListener);
                }

                NetDBConn.DisconnectSQL();
            } catch (Exception ignored) {
            }
        }

        // Clearing both flags lets the loops exit at their next check and makes the next start run
        // InitBLE again.
        isSVCAlive = false;
        BLETaskRunning = false;
        if (BTReceiver != null) {
            // Unregistering a receiver that was never registered would throw, so the null check
            // guards the case where onCreate failed early.
            unregisterReceiver(BTReceiver);
        }
        // Removes the foreground notification along with the foreground state.
        stopForeground(true);
        /**移除AlarmWake*/
        CancelAlarm();
        // After the alarm is cancelled, StartService is called right away, so stopping or
        // destroying the service leads straight to a fresh start.
        super.onDestroy();

        /**重啟服務*/
        StartService(BLEService.this);
    }

    /**
     * On Android O and later background starts must go through startForegroundService; the new
     * instance meets its startForeground obligation in onCreate.
     */
    public static void StartService(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stored so onDestroy can detach exactly this listener from BLE.
     */
    private SBluetoothLE.OnBLEListener BLEListener;

    /**
     * The flag and both threads are set up only when BLE.onCreate returns true; on false nothing
     * changes, so the next onStartCommand tries again.
     */
    private void InitBLE() {
        try {
            if (BLE.onCreate()) {
                BLETaskRunning = true;
                StartAlertService();
                StartAutoFetchTask();

                // Every reply from any device arrives through onReceiveMsg and is handed to the
                // queued handler; scan results are ignored by this service.
                BLE.setOnBLEListener(BLEListener = new SBluetoothLE.OnBLEListener() {
                    @Override
                    public void onError(String message) {
                        DebugToast(message);
                    }

                    @Override
                    public void onReceiveMsg(JSONObject ResJOB) {
                        onReceiveMsgHandler(ResJOB);
                    }

                    @Override
                    public void onScanDevice(ArrayList<SBluetoothLE.BluetoothScanDeviceHolder> DeviceAL) {

                    }
                });
            }
        } catch (Exception e) {
            // A thrown error leaves BLETaskRunning false, so a later start retries the whole
            // setup.
            DebugToast("Service Start BLE Failed");
        }
    }

    /**
     * 定時器-自動保底同步模式
     * 整個App只會有一個Task同步所有裝置
     */
    private void StartAutoFetchTask() {
        /**isAutoReadTaskRunning避免開出正在執行中的thread*/
        if (!isAutoReadTaskRunning) {
            // The flag is set before the thread starts so a second call made meanwhile cannot
            // start another poller.
            isAutoReadTaskRunning = true;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // The loop re-reads the device list on each pass, so devices added or
                        // removed take effect without a restart.
                        while (isSVCAlive) {
                            try {
                                /**FetchIntervalTask*/
                                JSONArray DeviceInfoJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
                                // With no registered devices the loop idles for 5 seconds before
                                // checking again.
                                if (DeviceInfoJA.length() > 0) {
                                    // Polling runs when either BLE or the receiver flag reports
                                    // Bluetooth as on; otherwise the loop waits 5 seconds and
                                    // skips the rest of the pass.
                                    if (BLE.isBluetoothEnable() || SFuncReceiver.BLEEnable) {
                                        for (int i = 0; i < DeviceInfoJA.length(); i++) {
                                            try {
                                                JSONObject DeviceInfoJOB = DeviceInfoJA.getJSONObject(i);
                                                String MacAddress = SM.JSONStrGetter(DeviceInfoJOB, "MacAddress");

                                                // Entries without a MAC address are skipped without
                                                // any sleep.
                                                if (BLE != null && MacAddress.length() > 0) {
                                                    String SettingsStr = SM.SPReadStringData(MacAddress + "_Settings");
                                                    JSONObject SettingsJOB = SM.JOBGetter(SettingsStr);
                                                    // NotifyFreq is the device's sampling interval in
                                                    // seconds; -1 means the setting is absent.
                                                    int Interval = SM.JSONIntGetter(SettingsJOB, "NotifyFreq", -1);

                                                    // A missing value or one above 60 is replaced by 20
                                                    // and saved back, so later readers such as
                                                    // Get_CurrentHTHandler find a usable value.
                                                    if (Interval == -1 || Interval > 60) {
                                                        /**避免不可預期的值加入Task*/
                                                        Interval = 20;
                                                        SettingsJOB.put("NotifyFreq", 20);
                                                        UpdateSettings(MacAddress, SettingsJOB);
                                                    }

                                                    // A missing entry yields a fresh FetchInfo with
                                                    // PreFetchMillis 0, which is always due.
                                                    FetchInfo fi = FetchInfoHM.get(MacAddress);
                                                    if (fi == null) {
                                                        fi = new FetchInfo();
                                                    }

                                                    // Example: with Interval 20 the device is queried
                                                    // once at least 20,000 ms have passed since its last
                                                    // round; since each pass ends with a 2-second sleep,
                                                    // queries come roughly every 20 to 22 seconds.
                                                    if (System.currentTimeMillis() - fi.PreFetchMillis >= Interval * 1000) {

                                                        JSONObject DeviceValueJOB = GetDeviceValueJOB(MacAddress);

                                                        // Until a device-info reply has stored "Interval" in
                                                        // the in-memory snapshot, only that command is
                                                        // queued; since the map is in memory, this happens
                                                        // again after each process start.
                                                        if (SM.JSONStrGetter(DeviceValueJOB, "Interval").length() == 0) {
                                                            /**尚無Interval, 先取得裝置資訊*/
                                                            BLE.addFetchTask(MacAddress, BCMD.CMD_Get_DevInfo);
                                                        } else {
                                                            // The live reading is queued on every due round once
                                                            // the interval is known.
                                                            BLE.addFetchTask(MacAddress, BCMD.CMD_Get_CurrentHT);

                                                            /**半小時更新一次電量*/
                                                            String Percent = SM.JSONStrGetter(DeviceValueJOB, "Percent");
                                                            long PercentTime = SM.JSONLongGetter(DeviceValueJOB, "PercentTime");
                                                            // Battery is refreshed when no percent is known yet
                                                            // or the last reading is older than 1,800,000 ms (30
                                                            // minutes).
                                                            if (Percent.length() == 0 || System.currentTimeMillis() - PercentTime > (60 * 60 * 1000) / 2) {
                                                                BLE.addFetchTask(MacAddress, BCMD.CMD_Get_BattVolt);
                                                            }

                                                            /**每天更新裝置版本與序號*/
                                                            JSONObject VersionInfo = SM.JOBGetter(SM.SPReadStringData(MacAddress + "_VersionInfo"));
                                                            long PreFetchMillis = SM.JSONLongGetter(VersionInfo, "PreFetchMillis");
                                                            // Version and serial number are refreshed when the
                                                            // last fetch is at least 86,400,000 ms (24 hours)
                                                            // old, or has never happened.
                                                            if (System.currentTimeMillis() - PreFetchMillis >= 24 * 60 * 60 * 1000) {
                                                                BLE.addFetchTask(MacAddress, BCMD.CMD_Get_SerialNo);
                                                            }
                                                        }
                                                        // The round time is recorded even when only the
                                                        // device-info request was queued, so that request is
                                                        // not repeated before the interval has passed.
                                                        fi.PreFetchMillis = System.currentTimeMillis();
                                                        FetchInfoHM.put(MacAddress, fi);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // A failure for one device pauses for a second and
                                                // then moves on to the next device in the list.
                                                sleep(1000);
                                            }
                                        }
                                    } else {
                                        // Bluetooth off: the 2-second pass delay is skipped and
                                        // the next check comes after 5 seconds.
                                        sleep(5000);
                                        continue;
                                    }

                                    // Short pause between full passes over all devices.
                                    sleep(2000);
                                } else {
                                    // Empty device list: longer idle wait.
                                    sleep(5000);
                                }
                            } catch (Exception e) {
                                sleep(1000);
                            }
                        }
                        // Normal exit once isSVCAlive is false; the finally block still clears the
                        // running flag.
                        return;
                    } catch (Exception e) {
                        /**Thread被中斷, 於下方重新啟動*/
                    } finally {
                        // Cleared in every exit path so the restart below, or a later
                        // StartAutoFetchTask call, is not blocked by the guard.
                        isAutoReadTaskRunning = false;
                    }
                    // Reached only when an exception escapes the outer try, for example an
                    // interrupted sleep inside a catch block; a new polling thread then replaces
                    // this one.
                    StartAutoFetchTask();
                }
            }.start();
        }
    }

    /**
     * Returns the stored object itself, creating and storing an empty one on first use, so puts on
     * the result update the shared map entry directly.
     */
    public JSONObject GetDeviceValueJOB(String MacAddress) {
        JSONObject DeviceValueJOB = DeviceValueHM.get(MacAddress);
        if (DeviceValueJOB == null) {
            DeviceValueJOB = new JSONObject();
            DeviceValueHM.put(MacAddress, DeviceValueJOB);
        }

        return DeviceValueJOB;
    }

    /**
     * FIFO queue of stamped replies waiting for the drain thread.
     */
    private ArrayList<JSONObject> onReceiveAL = new ArrayList<>();
    /**
     * True while a drain thread exists; further replies are only appended to the queue.
     */
    private boolean onReceiveMsgHandlerRunning = false;

    /**
     * Stamps, enqueues, and starts a drain thread if none is running; replies are therefore
     * processed one at a time in arrival order.
     */
    private void onReceiveMsgHandler(JSONObject ResJOB) {
        try {
            /**加值 - 收到回傳值的絕對時間 - 做時間校正用*/
            ResJOB.put("Time", System.currentTimeMillis());

            // The arrival time put on each reply is later used as the device time anchor for live
            // rows, battery age and diaper entries.
            onReceiveAL.add(ResJOB);
            if (!onReceiveMsgHandlerRunning) {
                onReceiveMsgHandlerRunning = true;
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // The thread keeps taking the oldest reply until the queue is empty,
                            // then clears the flag in finally and ends.
                            while (onReceiveAL.size() > 0) {
                                try {
                                    // An exception in one handler is toasted and the loop moves on
                                    // to the next reply.
                                    JSONObject MsgJOB = onReceiveAL.remove(0);
                                    int Command = SM.JSONIntGetter(MsgJOB, "Command");
                                    switch (Command) {
                                        case BCMD.CMD_Get_CurrentHT: {
                                            Get_CurrentHTHandler(MsgJOB);
                                            break;
                                        }
                                        case BCMD.CMD_Get_HistoryT: {
                                            Get_HistoryHandler(MsgJOB, "Temp");
                                            break;
                                        }
                                        case BCMD.CMD_Get_HistoryH: {
                                            Get_HistoryHandler(MsgJOB, "Hum");
                                            break;
                                        }
                                        case BCMD.CMD_Get_BattVolt: {
                                            Get_BattVoltHandler(MsgJOB);
                                            break;
                                        }
                                        // Set_RecMode replies share the device-info handler, which
                                        // tells them apart by the command passed along.
                                        case BCMD.CMD_Set_RecMode:
                                        case BCMD.CMD_Get_DevInfo: {
                                            Get_DevInfoHandler(MsgJOB, Command);
                                            break;
                                        }
                                        case BCMD.CMD_Get_SerialNo: {
                                            Get_SerialNoHandler(MsgJOB);
                                            break;
                                        }
                                        case BCMD.CMD_Get_DiperID: {
                                            Get_DiaperIDHandler(MsgJOB);
                                        }
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    SM.DebugToast("onReceiveMsgHandler", e.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            SM.DebugToast("onReceiveMsgHandler", e.getMessage());
                        } finally {
                            onReceiveMsgHandlerRunning = false;
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            SM.DebugToast("onReceiveMsgHandler", e.getMessage());
        }
    }

    /**
     * 取得即時資訊
     */
    private void Get_CurrentHTHandler(JSONObject ResJOB) {
        // The MAC address is read before the try block so the catch block can log against it.
        String MacAddress = SM.JSONStrGetter(ResJOB, "MacAddress");
        try {
            // Index is the device's own sample counter; per the comment below it wraps back to 0
            // after 1023.
            int Index = SM.JSONIntGetter(ResJOB, "Index");
            int Interval;

            String SettingsStr = SM.SPReadStringData(MacAddress + "_Settings");
            JSONObject SettingsJOB = SM.JOBGetter(SettingsStr);

            // The reply carries the current sample (T0/H0) and the two before it (T1/H1, T2/H2),
            // one and two intervals earlier.
            float T_0 = SM.JSONFloatGetter(ResJOB, "T0");
            float H_0 = SM.JSONFloatGetter(ResJOB, "H0");
            float T_N1 = SM.JSONFloatGetter(ResJOB, "T1");
            float H_N1 = SM.JSONFloatGetter(ResJOB, "H1");
            float T_N2 = SM.JSONFloatGetter(ResJOB, "T2");
            float H_N2 = SM.JSONFloatGetter(ResJOB, "H2");

            // Readings of -45 or lower are treated as invalid and the whole reply is ignored.
            if (T_0 > -45) {
                /**更新Temp與Hum*/
                JSONObject DeviceValueJOB = GetDeviceValueJOB(MacAddress);
                DeviceValueJOB.put("Temp", T_0);
                DeviceValueJOB.put("Hum", H_0);
                DeviceValueJOB.put("Index", Index);
                DeviceValueHM.put(MacAddress, DeviceValueJOB);

                // Read without a default, relying on the polling loop having stored a valid
                // NotifyFreq for this device.
                Interval = SM.JSONIntGetter(SettingsJOB, "NotifyFreq");
                long Time = SM.JSONLongGetter(ResJOB, "Time");
                // Row IDs are the arrival time in milliseconds followed by two random digits.
                String UUID = Time + SM.GetRandNum(2);
                int PreIndex = -1;
                /**最後一筆資料在1023個間隔內才計算Index差距, Index超過1023會歸零*/
                HumTempSite LatestHTSite = HTDB.GetLatestData(MacAddress);
                // PreIndex counts how many samples the device has taken since the newest stored
                // row; it stays -1 when there is no stored row or that row is at least
                // Interval*1023 seconds old (20,460,000 ms at 20 s), where the wrapped counter can
                // no longer be compared.
                if (LatestHTSite != null && Time - SM.StL(LatestHTSite.getTime()) < Interval * 1000 * 1023) {
                    // Wrap handling example: newest stored PIndex 1022 and current Index 1 give 1
                    // - 1022 = -1021, plus 1024 = 3 samples.
                    PreIndex = Index - SM.StI(LatestHTSite.getPIndex());
                    if (PreIndex < 0) {
                        PreIndex += 1024;
                    }
                }

                // Index-2 is stored only if that sample is newer than the stored row (3 or more
                // steps) or nothing comparable exists; Index > 1 keeps the index from going
                // negative. Example: stored PIndex 40, Index 43, Interval 20 gives PreIndex 3, so
                // rows are written at Time-40 s, Time-20 s and Time.
                if (Index > 1 && (PreIndex >= 3 || PreIndex == -1)) {
                    /**插入Index-2資料*/
                    String PreTime = SM.LtS(Time - 2 * Interval * 1000);
                    CurrentHTInsertHelper(PreTime + SM.GetRandNum(2), PreTime, MacAddress, SM.ItS(Index - 2), SM.FtS(H_N2), SM.FtS(T_N2), Interval * 1000);
                }

                // Index-1 follows the same rule with a step of 2; PreIndex 0, the same sample
                // again, writes nothing at all.
                if (Index > 0 && (PreIndex >= 2 || PreIndex == -1)) {
                    /**插入Index-1資料*/
                    long IntervalMillis = Interval * 1000;
                    String PreTime = SM.LtS(Time - IntervalMillis);
                    CurrentHTInsertHelper(PreTime + SM.GetRandNum(2), PreTime, MacAddress, SM.ItS(Index - 1), SM.FtS(H_N1), SM.FtS(T_N1), IntervalMillis);
                }

                // The current sample is written unless it was already stored, i.e. PreIndex is 0.
                if (PreIndex >= 1 || PreIndex == -1) {
                    /**插入Index資料*/
                    CurrentHTInsertHelper(UUID, SM.LtS(Time), MacAddress, SM.ItS(Index), SM.FtS(H_0), SM.FtS(T_0), Interval * 1000);
                }

                DeviceValueJOB = GetDeviceValueJOB(MacAddress);
                // When the stored rows show gaps in humidity or whole samples, the device is
                // marked for restore; otherwise, unless this device's history is being fetched,
                // the stored data is scanned for wetness.
                if (HisHTLostChecker(MacAddress, Index, Interval, Time)) {
                    /**從設備Restore記錄的最近時間點~目前時間點的資料*/
                    DeviceValueJOB.put("NeedRestore", "True");
                } else if (!HisMacAddress.equals(MacAddress)) {
                    // The scan is skipped while HisMacAddress names this device, so wet detection
                    // does not run on partly restored data.
                    ScanHistoryPiWet(MacAddress);
                    DeviceValueJOB.put("NeedRestore", "False");
                }

                // Afterwards the UI is told to refresh this device's values.
                DeviceValueHM.put(MacAddress, DeviceValueJOB);
                /**更新主畫面濕/溫度資料*/
                JSONObject BleJOB = new JSONObject();
                BleJOB.put("MacAddress", MacAddress);
                SendServiceBroadCast("UpdateView", BleJOB);
            }
        } catch (Exception e) {
            DebugToast(e.getMessage());
            LDH.NetLogHandler(MacAddress, "Exception", "Get_CurrentHTHandler", e.getMessage());
        }
    }

    /**
     * 依Index與時間範圍插入或更新即時溫濕度資料
     */
    private void CurrentHTInsertHelper(String UUID, String SiteTime, String MacAddress, String PIndex, String Humidity, String Temperature, long Interval) {
        // The matching window is five intervals either side; for example with Interval 20,000 ms a
        // row at time T matches stored rows with the same index between T-100,000 and T+100,000.
        long Time = SM.StL(SiteTime);

        /**前/後取5*時間間隔時間*/
        long StartTime = Time - 5 * Interval;
        long EndTime = Time + 5 * Interval;

        /**濕度大於等於100時改用前一筆有效濕度*/
        if (SM.StF(Humidity) >= 100) {
            // A humidity of 100 or more is replaced by the newest earlier stored humidity, but
            // only if that value lies in the range 0 to below 100; otherwise it is kept as
            // received.
            HumTempSite LatestSite = HTDB.GetLatestDataBefore(MacAddress, SM.StL(SiteTime));
            if (LatestSite != null) {
                float LatestHum = SM.StF(LatestSite.getHumidity(), -1);
                if (LatestHum >= 0 && LatestHum < 100) {
                    Humidity = SM.FtS(LatestHum);
                }
            }
        }

        // An index match inside the time window counts as the same sample, so repeated replies do
        // not create duplicates.
        ArrayList<HumTempSite> FilterHTAL = HTDB.GetRangeIndexData(MacAddress, PIndex, StartTime, EndTime);
        // New live rows are tagged with action code 160, which FilterHistory later searches to
        // align restored history with real times.
        if (FilterHTAL.size() == 0) {
            /**沒重複資料直接存Db*/
            HTDB.insertDB(new HumTempSite(UUID, SiteTime, MacAddress, SM.ItS(160), PIndex, Humidity, Temperature, ""));
        } else if (FilterHTAL.size() == 1) {
            /**重複資料,直接修改Db*/
            HumTempSite DBSite = FilterHTAL.get(0);
            // With exactly one match, only non-empty values that differ are written back; with two
            // or more matches nothing is changed.
            boolean isModify = false;

            if (Humidity.length() > 0 && !DBSite.getHumidity().equals(Humidity)) {
                DBSite.setHumidity(Humidity);
                isModify = true;
            }

            if (Temperature.length() > 0 && !DBSite.getTemperature().equals(Temperature)) {
                DBSite.setTemperature(Temperature);
                isModify = true;
            }

            if (isModify) {
                HTDB.updateDB(DBSite);
            }
        }
    }

    /**
     * Handles both device-info and Set_RecMode replies, storing the interval the device reports
     * and pushing the recording mode back to Interval 20 with notification 0 until the device
     * confirms it.
     */
    private void Get_DevInfoHandler(JSONObject ResJOB, int Command) {
        try {
            String MacAddress = SM.JSONStrGetter(ResJOB, "MacAddress");
            int Interval = SM.JSONIntGetter(ResJOB, "Interval", 0);
            String Notification = SM.JSONStrGetter(ResJOB, "NotificationEnable");
            String DiaperID = SM.JSONStrGetter(ResJOB, "DiaperID");

            // Only an interval of 20 is accepted and stored; storing "Interval" in the snapshot
            // also stops the polling loop from asking for device info again.
            if (Interval == 20) {
                /**存入記錄檔*/
                JSONObject SettingsJOB = SM.JOBGetter(SM.SPReadStringData(MacAddress + "_Settings"));
                SettingsJOB.put("NotifyFreq", Interval);
                UpdateSettings(MacAddress, SettingsJOB);

                JSONObject DeviceValueJOB = GetDeviceValueJOB(MacAddress);
                DeviceValueJOB.put("Interval", Interval);
                DeviceValueJOB.put("DiaperID", DiaperID);
                DeviceValueHM.put(MacAddress, DeviceValueJOB);

                // Resetting the last round time to 0 makes the polling loop query this device on
                // its very next pass.
                FetchInfo fi = FetchInfoHM.get(MacAddress);
                if (fi != null) {
                    fi.PreFetchMillis = 0;
                    FetchInfoHM.put(MacAddress, fi);
                }
            }

            // A Set_RecMode reply records that the device's data has been cleared; this value
            // stays set for the device from then on.
            if (Command == BCMD.CMD_Set_RecMode) {
                SM.SPSaveStringData(MacAddress + "_DeviceDataCleared", "True");
            }

            String DeviceCleared = SM.SPReadStringData(MacAddress + "_DeviceDataCleared");

            // The mode command is skipped only when the device reports interval 20, notification
            // "0" and the cleared flag is already "True"; every other reply queues it again, so
            // the exchange repeats until all three hold.
            boolean isAddTask = true;
            if (Interval == 20 && Notification.equals("0")) {
                if (DeviceCleared.equals("True")) {
                    isAddTask = false;
                }
            }

            if (isAddTask) {
                /**重新設定預設值*/
                if (Interval != 20) {
                    Interval = 20;
                }

                // The device is always set to interval 20 with notifications off, whatever value
                // it reported.
                JSONObject ValueJOB = new JSONObject();
                ValueJOB.put("Interval", Interval);
                ValueJOB.put("Notification", 0);
                BLE.addFetchTask(MacAddress, BCMD.CMD_Set_RecMode, ValueJOB);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 檢查最近資料筆數(Index)與時間, 資料筆數遺失則透過指令取得濕度表
     */
    private String HisMacAddress = "";
    /**
     * Upper limit on how many samples a single restore goes back from the current index.
     */
    private static final int HistoryMaxRestore = 538;

    /**
     * Decides which 60-sample pages of device history to request, counting pages back from the
     * current Index, and returns true when any page needs humidity.
     */
    private boolean HisHTLostChecker(final String MacAddress, final int Index, final int NotifyFreq, final long Time) {
        // Quantity is the number of samples to check, capped at 538; for Index 0 or 1 it is 0 or
        // negative and no page is asked for.
        int Quantity = (Index - 1) > HistoryMaxRestore ? HistoryMaxRestore : (Index - 1);
        int PreIndex = Index - Quantity;
        // Example: Index 200 and NotifyFreq 20 give Quantity 199, PreIndex 1 and a start 3,980,000
        // ms before Time; the query below also adds 60 seconds of slack before that.
        long StartTime = Time - Quantity * NotifyFreq * 1000;

        //準備要抓取的資料方便Log
        final SparseArray<String> NeedAskPageSA = new SparseArray<>();
        /**抓取PreIndex ~ Index之間的資料*/
        ArrayList<HumTempSite> FilterHTAL = HTDB.GetRangeDataStartIndex(MacAddress, PreIndex, StartTime - 60 * 1000, Time);

        // Fewer stored rows than expected samples means whole blocks are missing at the old or new
        // end, or throughout.
        if (FilterHTAL.size() < Quantity) {
            // Rows are taken as ordered oldest first, so the first entry is the oldest stored
            // sample and the last entry is the newest.
            if (FilterHTAL.size() >= 2) {
                /**最舊資料*/
                int CurrentIndex = SM.StI(FilterHTAL.get(0).getPIndex(), -1);
                if (CurrentIndex > PreIndex) {
                    if (CurrentIndex > Index) {
                        CurrentIndex = PreIndex;
                    }

                    // Page numbers count backwards: the page is (Index - sample index) / 60, so
                    // page 0 holds the newest 60 samples.
                    CurrentIndex = (Index - CurrentIndex) / 60;
                    Quantity = Quantity / 60;
                    while (CurrentIndex <= Quantity) {
                        NeedAskPageSA.put(CurrentIndex, "All");
                        CurrentIndex += 1;
                    }
                }

                /**最新資料*/
                CurrentIndex = SM.StI(FilterHTAL.get(FilterHTAL.size() - 1).getPIndex(), -1);
                // If the newest stored row is not the current sample, every page from that row's
                // page down to page 0 is requested.
                if (CurrentIndex != -1 && CurrentIndex != Index) {
                    if (CurrentIndex > Index) {
                        CurrentIndex = PreIndex;
                    }

                    // Example: Index 200 and newest stored PIndex 130 give page (200 - 130) / 60 =
                    // 1, so pages 1 and 0 are requested.
                    CurrentIndex = (Index - CurrentIndex) / 60;

                    while (CurrentIndex >= 0) {
                        NeedAskPageSA.put(CurrentIndex, "All");
                        CurrentIndex -= 1;
                    }
                }
            } else {
                // With fewer than two rows nothing can be compared, so every page from 0 to
                // Quantity / 60 is requested in full.
                Quantity = Quantity / 60;
                for (int i = 0; i <= Quantity; i++) {
                    NeedAskPageSA.put(i, "All");
                }
            }
        }

        // Next the stored rows are walked in pairs to find gaps inside the range and rows missing
        // one of the two values.
        if (FilterHTAL.size() >= 2) {
            /**用迴圈搜尋*/
            HumTempSite PreHumTempSite = null;
            // PreHumTempSite is the last accepted row; rows with an unreadable index leave it
            // unchanged only for the comparison, then become the previous row at the end of the
            // loop body.
            for (HumTempSite CurrentHumTempSite : FilterHTAL) {
                if (PreHumTempSite != null) {
                    int PreIndex_S = SM.StI(PreHumTempSite.getPIndex(), -1);
                    int CurrentIndex = SM.StI(CurrentHumTempSite.getPIndex(), -1);

                    if (PreIndex_S >= 0 && CurrentIndex >= 0) {
                        /**Index大於目前Index則跳過, 不更新前一筆*/
                        if (CurrentIndex > Index) {
                            // Rows beyond the current index are skipped without becoming the
                            // previous row.
                            continue;
                        }

                        // Type is the request already recorded for this row's page, or "Null" if
                        // none.
                        int PageMIndex = (Index - CurrentIndex) / 60;
                        String Type = NeedAskPageSA.get(PageMIndex, "Null");

                        // An index jump of more than one means samples are missing; the page of
                        // each missing index is set to "All" unless that page already has a
                        // request.
                        if (CurrentIndex - PreIndex_S > 1) {
                            /**CurrentIndex - PreIndex 大於1表示歷史紀錄缺資料塊需下指令*/
                            PreIndex_S += 1;
                            // Example: previous index 50 and current index 54 mark the pages of
                            // indices 51, 52 and 53.
                            do {
                                PageMIndex = (Index - PreIndex_S) / 60;
                                if (NeedAskPageSA.get(PageMIndex, "Null").equals("Null")) {
                                    NeedAskPageSA.put(PageMIndex, "All");
                                }
                                PreIndex_S += 1;
                            } while (PreIndex_S < CurrentIndex);
                        } else {
                            /**缺溫度或濕度資料則更新Type*/
                            if (CurrentHumTempSite.getTemperature() != null && CurrentHumTempSite.getTemperature().length() != 0) {
                                if (CurrentHumTempSite.getHumidity() != null && CurrentHumTempSite.getHumidity().length() != 0) {
                                    PreHumTempSite = CurrentHumTempSite;
                                    continue;
                                }

                                // A row with temperature but no humidity asks for humidity only,
                                // or upgrades an earlier "Temp" request on that page to "All".
                                if (Type.equals("Null")) {
                                    NeedAskPageSA.put(PageMIndex, "Hum");
                                } else if (Type.equals("Temp")) {
                                    NeedAskPageSA.put(PageMIndex, "All");
                                }
                            } else {
                                // A row without temperature asks for temperature only, or upgrades
                                // an earlier "Hum" request to "All".
                                if (Type.equals("Null")) {
                                    NeedAskPageSA.put(PageMIndex, "Temp");
                                } else if (Type.equals("Hum")) {
                                    NeedAskPageSA.put(PageMIndex, "All");
                                }
                            }
                        }
                    }
                }

                PreHumTempSite = CurrentHumTempSite;
            }
        }

        // The fetch runs on its own thread because it waits up to several minutes; it is not
        // started while another restore is in progress.
        if (NeedAskPageSA.size() > 0) {
            // StartFetchHistory checks this same flag again before it begins.
            if (!isFetchingHistory) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            StartFetchHistory(MacAddress, Index, NotifyFreq, NeedAskPageSA);
                        } catch (Exception e) {
                            SM.DebugToast("StartFetchHistory", e.getMessage());
                        }
                    }
                }.start();
            }
        }

        /**有頁面需要取All或Hum則需要Restore*/
        boolean isNeedAskData = false;
        // Pages that need only temperature are fetched but do not mark the device as needing a
        // restore.
        for (int i = 0; i < NeedAskPageSA.size(); i++) {
            String NeedAskPageVal = NeedAskPageSA.get(NeedAskPageSA.keyAt(i));
            if (NeedAskPageVal.equals("All") || NeedAskPageVal.equals("Hum")) {
                isNeedAskData = true;
                break;
            }
        }

        return isNeedAskData;
    }

    /**
     * True while a restore is in progress; it is cleared in StartFetchHistory's finally block.
     */
    private boolean isFetchingHistory = false;
    /**
     * Restored samples keyed by absolute device index, each a JSON object with "Temp" and/or "Hum"
     * merged from the two history replies.
     */
    private SparseArray<JSONObject> HistorySA = new SparseArray<>();

    /**
     * Queues history requests for the chosen pages, waits for the device to answer, then stores
     * the collected samples through FilterHistory.
     */
    private void StartFetchHistory(String MacAddress, int Index, int NotifyFreq, SparseArray<String> NeedAskPageSA) throws Exception {
        if (isFetchingHistory) {
            return;
        }

        // This flag and HisMacAddress make Get_HistoryHandler accept replies only for this device
        // and keep ScanHistoryPiWet off it until the restore ends.
        isFetchingHistory = true;

        try {
            DebugToast("StartFetchHistory", MacAddress + "\n" + NeedAskPageSA.toString());
            LDH.NetLogHandler(MacAddress, "Restore", "Start", NeedAskPageSA.toString());

            long StartTime = System.currentTimeMillis();
            // A fresh map is used so samples from an earlier restore cannot mix in.
            HistorySA = new SparseArray<>();
            HisMacAddress = MacAddress;

            /**下指令取濕度表資料*/
            for (int i = 0; i < NeedAskPageSA.size(); i++) {
                // SparseArray keys iterate in ascending order, so requests go out from the newest
                // page to the oldest.
                int PageIndex = NeedAskPageSA.keyAt(i);
                String Type = NeedAskPageSA.get(PageIndex, "Null");
                Get_History(MacAddress, PageIndex, Type);
            }

            /**取歷史紀錄Thread等待最多5min*/
            while (isHistoryTaskExist(MacAddress)) {
                // The queues are polled once a second until no history request for this device
                // remains, or for at most 300,000 ms (5 minutes).
                Thread.sleep(1000);

                // The elapsed time is measured from the start of the restore, not from when the
                // waiting began.
                if (System.currentTimeMillis() - StartTime > 300000) {
                    break;
                }
            }

            /**下指令後不管是否有值,都移除(161, 162)Task*/
            BLE.RemoveFetchTask(MacAddress, BCMD.CMD_Get_HistoryT, BCMD.CMD_Get_HistoryH);

            /**等待藍芽接收完成, 最多15sec*/
            long WaitTime = System.currentTimeMillis();
            while (!BLE.isReceiveMsg && System.currentTimeMillis() - WaitTime <= 15000) ;
            // After the remaining history requests are dropped, the code waits up to 15 seconds
            // for BLE.isReceiveMsg and then one more second so late replies can still be added.
            Thread.sleep(1000);

            // StartTime is passed on so FilterHistory can estimate how far the device counter
            // moved during the fetch.
            FilterHistory(MacAddress, Index, NotifyFreq, StartTime);
        } catch (Exception e) {
            DebugToast("StartFetchHistory", e.getMessage());
            LDH.NetLogHandler(MacAddress, "StartFetchHistory", "Exception", e.getMessage());
        } finally {
            // Cleanup runs on success or failure so the next live reading can check or restore
            // again; the view refresh and the log end entry are sent in every case.
            HistorySA.clear();
            isFetchingHistory = false;
            HisMacAddress = "";

            JSONObject JOB = new JSONObject();
            JOB.put("MacAddress", MacAddress);
            SendServiceBroadCast("UpdateView", JOB);

            LDH.NetLogHandler(MacAddress, "Restore", "End", NeedAskPageSA.toString());
        }
    }

    /**
     * Turns each restored sample's device index into a timestamp, corrects it against nearby live
     * rows, and inserts or updates the sample.
     */
    private void FilterHistory(String MacAddress, int Index, int NotifyFreq, long StartTime) {
        // From here on NotifyFreq is in milliseconds.
        NotifyFreq *= 1000;
        /**現在時間*/
        long Time = System.currentTimeMillis();
        /**依經過時間推算目前裝置Index*/
        int TempIndex = (int) (Index + (Time - StartTime) / NotifyFreq);
        long RecordStartTime = 0, RecordEndTime = 0;

        // Samples are walked in ascending index order, and time corrections found for one sample
        // carry over to the following ones.
        for (int i = 0; i < HistorySA.size(); i++) {
            int PageIndex = HistorySA.keyAt(i);
            // TempIndex estimates the device counter now; for example Index 100, 20,000 ms
            // interval and a 60-second restore give TempIndex 103.
            JSONObject HistoryJOB = HistorySA.get(PageIndex, null);

            if (HistoryJOB != null) {
                /**將index還原成timestamp*/
                long OffsetTime = Time - (TempIndex - PageIndex) * NotifyFreq;
                // With the same numbers, a sample at index 90 starts at Time - 13 * 20,000 = Time
                // - 260,000 ms, and live rows are searched within ±100,000 ms of that.
                long TimeRange = NotifyFreq * 5;
                // Only live rows (action 160) serve as time anchors, since their times come from
                // actual reply arrival.
                ArrayList<HumTempSite> ActionHTAL = HTDB.GetRangeActionData(MacAddress, SM.ItS(160), OffsetTime - TimeRange, OffsetTime + TimeRange);

                long Time2;
                // Without an anchor the estimated time is used unchanged.
                if (ActionHTAL.size() > 0) {
                    /**找Index最接近的即時資料, 以其時間校正*/
                    HumTempSite DBSite = null;
                    // An anchor with the same index wins at once; otherwise the first anchor with
                    // the smallest index difference is kept.
                    int MinDiff = -1;
                    for (HumTempSite Site : ActionHTAL) {
                        int SiteIndex = SM.StI(Site.getPIndex(), -1);
                        if (SiteIndex == PageIndex) {
                            DBSite = Site;
                            break;
                        }
                        int Diff = Math.abs(SiteIndex - PageIndex);
                        if (DBSite != null && Diff >= MinDiff) {
                            continue;
                        }
                        MinDiff = Diff;
                        DBSite = Site;
                    }

                    // The anchor's time is moved by the index difference times the interval; for
                    // example an anchor at index 92 and time A puts index 90 at A - 40,000 ms.
                    int FloatIndex = SM.StI(DBSite.getPIndex());
                    int Insensitive = Math.abs(FloatIndex - PageIndex);
                    // The clock estimate Time is then moved by the same offset, so later samples
                    // start from the corrected base.
                    if (FloatIndex > PageIndex) {
                        Time2 = SM.StL(DBSite.getTime()) - Insensitive * NotifyFreq;
                    } else if (FloatIndex < PageIndex) {
                        Time2 = SM.StL(DBSite.getTime()) + Insensitive * NotifyFreq;
                    } else {
                        Time2 = SM.StL(DBSite.getTime());
                    }

                    /**依校正結果調整現在時間*/
                    if (Time2 > OffsetTime) {
                        Time += Time2 - OffsetTime;
                    } else if (Time2 < OffsetTime) {
                        Time -= OffsetTime - Time2;
                    }
                } else {
                    // With no anchors nearby the estimate is used as-is.
                    Time2 = OffsetTime;
                }

                String Humidity = SM.JSONStrGetter(HistoryJOB, "Hum");
                String Temperature = SM.JSONStrGetter(HistoryJOB, "Temp");
                String SiteTime = SM.LtS(Time2);
                String UUID = SiteTime + SM.GetRandNum(2);

                if (RecordStartTime == 0 && RecordEndTime == 0) {
                    RecordStartTime = Time2;
                    RecordEndTime = RecordStartTime;
                } else if (RecordStartTime > Time2) {
                    RecordStartTime = Time2;
                } else if (Time2 > RecordEndTime) {
                    RecordEndTime = Time2;
                }

                /**濕度大於等於100時改用前一筆有效濕度*/
                if (SM.StF(Humidity) >= 100) {
                    HumTempSite LatestSite = HTDB.GetLatestDataBefore(MacAddress, SM.StL(SiteTime));
                    if (LatestSite != null) {
                        float LatestHum = SM.StF(LatestSite.getHumidity(), -1);
                        if (LatestHum >= 0 && LatestHum < 100) {
                            Humidity = SM.FtS(LatestHum);
                        }
                    }
                }

                // The same duplicate rule as CurrentHTInsertHelper applies: an index match within
                // five intervals is the same sample.
                ArrayList<HumTempSite> FilterHTAL = HTDB.GetRangeIndexData(MacAddress, SM.ItS(PageIndex), Time2 - TimeRange, Time2 + TimeRange);
                if (FilterHTAL.size() == 0) {
                    // Restored rows are tagged with action code 161, so later restores do not use
                    // them as time anchors.
                    HTDB.insertDB(new HumTempSite(UUID, SiteTime, MacAddress, SM.ItS(161), SM.ItS(PageIndex), Humidity, Temperature, ""));
                } else if (FilterHTAL.size() == 1) {
                    boolean isModify = false;
                    /**需要比對溫濕度，判斷更新*/
                    HumTempSite dbSite = FilterHTAL.get(0);

                    if (Humidity.length() > 0 && !dbSite.getHumidity().equals(Humidity)) {
                        dbSite.setHumidity(Humidity);
                        isModify = true;
                    }

                    if (Temperature.length() > 0 && !dbSite.getTemperature().equals(Temperature)) {
                        dbSite.setTemperature(Temperature);
                        isModify = true;
                    }

                    if (isModify) {
                        HTDB.updateDB(dbSite);
                    }
                }
            }
        }
    }

    /**
     * 掃描濕度資料判斷尿濕狀態並發送通知
     */
    private void ScanHistoryPiWet(final String MacAddress) {
        // Evaluates every humidity row since the previous scan of this device, stores detected wet
        // events, and sends at most one notification per call.
        long EndTime, StartTime;
        try {
            // The scan covers the period from the last scan time up to now; the helper call below
            // also moves the stored scan time to now.
            EndTime = System.currentTimeMillis();
            /**查詢這裝置最後一次Pi濕度判斷時間*/
            StartTime = LatestPiWetDetectHandler(MacAddress, EndTime);

            // Holds only the latest wet event of this scan, because each detection overwrites both
            // keys.
            JSONObject NotifyJOB = new JSONObject();
            ArrayList<HumTempSite> NetHTAL = HTDB.GetRangeData(MacAddress, StartTime, EndTime);

            // Every row since the last scan is evaluated: the next scan starts where this one ends,
            // so a row skipped here would never be looked at.
            for (int i = 0; i < NetHTAL.size(); i++) {
                HumTempSite HumTempSite = NetHTAL.get(i);
                long Time = SM.StL(HumTempSite.getTime());

                // The latest wet-state row before this sample decides whether detection is paused.
                PiWetSite LatestPiWetSite = PWDB.GetLatestDataBefore(MacAddress, Time);
                // After an "ext" state, detection resumes only once a diaper entry newer than that
                // PiWet row exists.
                if (LatestPiWetSite != null && LatestPiWetSite.getWetState().equals("ext")) {
                    // No diaper entry at all before the sample keeps detection paused after an
                    // "ext" state.
                    DiaperSite LatestDpSite = DPDB.GetLatestDataBefore(MacAddress, Time);
                    if (LatestDpSite == null) {
                        continue;
                    }
                    long PiWetTime = SM.StL(LatestPiWetSite.getTime());
                    long DiaperTime = SM.StL(LatestDpSite.getTime());
                    // A diaper entry that is not newer than the "ext" row also keeps detection
                    // paused.
                    if (DiaperTime > 0 && DiaperTime <= PiWetTime) {
                        continue;
                    }
                }

                /**往前20min內無PiWet與尿布資料才判斷*/
                long savePiWetTime = Time - 20 * 60 * 1000;
                // Detection needs 20 minutes (1,200,000 ms) without any wet-state or diaper row;
                // an event found earlier in this loop is inserted at once, so it also blocks the
                // rows right after it.
                ArrayList<PiWetSite> piWetDataAL = PWDB.GetRangeData(MacAddress, savePiWetTime, Time);
                ArrayList<DiaperSite> diaperDataAL = DPDB.GetRangeData(MacAddress, savePiWetTime, Time);

                if (piWetDataAL.size() <= 0 && diaperDataAL.size() <= 0) {
                    /**歷史上面搜尋, 有資料為止*/
                    ArrayList<HumTempSite> preHTAL;

                    /**濕度資料 往前找兩分鐘*/
                    long preTime = Time - 2 * 60 * 1000;
                    // The reference reading is searched about 2 minutes back, starting with a
                    // ±10-second window.
                    long timeInsensitive = 10 * 1000;
                    // The window widens by 5 seconds per try until a row is found; the last try
                    // uses ±55 seconds, so there are at most 10 queries.
                    do {
                        preHTAL = HTDB.GetRangeData(MacAddress, preTime - timeInsensitive, preTime + timeInsensitive);
                        timeInsensitive += 5000;
                    } while (timeInsensitive < 60 * 1000 && preHTAL.size() == 0);

                    // Without a reference reading the sample is not evaluated.
                    if (preHTAL.size() > 0) {
                        float preHumValue = SM.StF(preHTAL.get(0).getHumidity());
                        float Humidity = SM.StF(HumTempSite.getHumidity());

                        /**過濾濕度值=0資料*/
                        if (preHumValue > 0 && Humidity > 0) {
                            // The threshold lies one fifth of the way from the earlier humidity to
                            // 100; for example 60 gives 60 + 40 / 5 = 68, so only a reading above
                            // 68 counts as wet.
                            float avgHumValue = (100 - preHumValue) / 5 + preHumValue;

                            if (Humidity > avgHumValue) {
                                String UUID = HumTempSite.getUUID();
                                String Time2 = HumTempSite.getTime();
                                String Humidity2 = HumTempSite.getHumidity();
                                String Temperatur2 = HumTempSite.getTemperature();
                                // The new state follows the previous event in the cycle wet, vry,
                                // ext; see GetNewWetStatus.
                                String WetState = GetNewWetStatus(MacAddress, Time2);

                                // The wet row reuses the humidity row's UUID, so the same sample
                                // can never produce two wet rows even if it is scanned again.
                                PiWetSite piWet = PWDB.findDBColumn("UUID", UUID);

                                if (piWet == null) {
                                    piWet = new PiWetSite(UUID, Time2, MacAddress, Humidity2, Temperatur2, SM.FtS(avgHumValue), WetState, "RealTime");
                                    PWDB.insertDB(piWet);
                                    // Only newly inserted events take part in the alert decision
                                    // below.
                                    NotifyJOB.put("HisTime", Time2);
                                    NotifyJOB.put("PiWetStatus", WetState);
                                }
                            }
                        }
                    }
                }
            }

            // The alert decision concerns the last event detected in this scan.
            if (NotifyJOB.length() > 0) {
                long HisTime = SM.JSONLongGetter(NotifyJOB, "HisTime");
                String PiWetStatus = SM.JSONStrGetter(NotifyJOB, "PiWetStatus");

                // No alert if a newer wet row exists, or if an older one lies less than 20 minutes
                // before this event; an equal time, normally the row just inserted, allows it.
                PiWetSite LatestPWSite = PWDB.GetLatestData(MacAddress);

                boolean isSendAlert = true;
                if (LatestPWSite != null) {
                    long LatestPSTime = SM.StL(LatestPWSite.getTime());
                    if (LatestPSTime > HisTime) {
                        isSendAlert = false;
                    } else if (HisTime > LatestPSTime) {
                        if (HisTime - LatestPSTime < 20 * 60 * 1000) {
                            isSendAlert = false;
                        }
                    }
                }

                // A diaper change entered by the device or the user after the event also prevents
                // the alert.
                DiaperSite LatestDDSite = DPDB.GetLatestData(MacAddress, "Device", "User");
                if (LatestDDSite != null && SM.StL(LatestDDSite.getTime()) > HisTime) {
                    isSendAlert = false;
                }

                if (isSendAlert) {
                    JSONObject MacAddrJOB = BLE.GetDeviceInfoJOB(MacAddress);
                    JSONObject BabyInfoJOB = SM.JOBGetter(MacAddrJOB, "BabyInfoJOB");
                    String Name = SM.JSONStrGetter(BabyInfoJOB, "Name");

                    // Saving the status replaces any "isClicked" value, so AlertService can start
                    // repeating alerts for this event.
                    SM.SPSaveStringData(MacAddress + "_AlertStatus", PiWetStatus);
                    SNT.SendNotification(MacAddress, Name + SM.GetIDStr(R.string.SVC_Title_DiaperWet), GetPiWetShowStatus(PiWetStatus));

                    // Recording the time restarts AlertService's repeat interval from this alert.
                    PreAlertHM.put(MacAddress, System.currentTimeMillis());
                    LDH.NetLogHandler(MacAddress, "Alert", "RealTime", PiWetStatus);
                }
            }

            // Each scan window is logged both as readable times and as milliseconds.
            String StartLog = SM.MillisToTime(SM.LtS(StartTime), "Both");
            String EndLog = SM.MillisToTime(SM.LtS(EndTime), "Both");
            JSONObject LogJOB = new JSONObject();

            LogJOB.put("StartTimeLog", StartLog);
            LogJOB.put("EndTimeLog", EndLog);
            LogJOB.put("StartMillis", StartTime);
            LogJOB.put("EndMillis", EndTime);

            LDH.NetLogHandler(MacAddress, "Scan", StartLog, LogJOB.toString());
        } catch (Exception e) {
            DebugToast("ScanHistoryPiWet", e.getMessage());
            LDH.NetLogHandler(MacAddress, "ScanHistoryPiWet", "Exception", e.getMessage());
        }
    }

    /**
     * 依上一筆PiWet狀態推算新的濕度狀態
     */
    private String GetNewWetStatus(String MacAddress, String SiteTime) {
        // The default is "wet", used when there is no earlier event or when a diaper change
        // separates the two.
        String WetState = "wet";
        // The latest event before the sample time decides the next state.
        PiWetSite LastPiWetSite = PWDB.GetLatestDataBefore(MacAddress, SM.StL(SiteTime));

        if (LastPiWetSite != null) {
            long PiTime = SM.StL(LastPiWetSite.getTime());
            long SiteMillis = SM.StL(SiteTime);
            // Any device or user diaper entry between that event and this sample starts the cycle
            // again at "wet".
            ArrayList<DiaperSite> DiaperDataAL = DPDB.GetRangeData(MacAddress, PiTime, SiteMillis, "Device", "User");

            if (DiaperDataAL.size() <= 0) {
                // Without a change the state advances wet → vry → ext → wet; any other stored
                // state, such as "dry", leaves "wet".
                switch (LastPiWetSite.getWetState()) {
                    case "wet":
                        WetState = "vry";
                        break;
                    case "vry":
                        WetState = "ext";
                        break;
                    case "ext":
                        WetState = "wet";
                        break;
                }
            }
        }
        return WetState;
    }

    /**
     * Maps a state code to its display string; the resource array must hold at least four entries,
     * ordered dry, wet, vry, ext.
     */
    private String GetPiWetShowStatus(String PiWetStatus) {
        String StatusShow;

        Resources r = SVC.getResources();
        String[] StatusStrArray = r.getStringArray(R.array.HOM_Status_PiWet);

        switch (PiWetStatus) {
            case "dry":
                StatusShow = StatusStrArray[0];
                break;
            case "wet":
                StatusShow = StatusStrArray[1];
                break;
            case "vry":
                StatusShow = StatusStrArray[2];
                break;
            case "ext":
                StatusShow = StatusStrArray[3];
                break;
            // Unknown codes are shown as the "dry" text.
            default:
                StatusShow = StatusStrArray[0];
                break;
        }

        return StatusShow;
    }

    /**
     * Returns the previous scan time and stores currentTime as the new one, but only if it is
     * later, so a clock set backwards does not move the stored value back.
     */
    private long LatestPiWetDetectHandler(String MacAddress, long currentTime) {
        String hashStr = MacAddress + "_LatestScanPiWetTime";
        String LatestCheckTimeStr = SM.SPReadStringData(hashStr);
        long LatestCheckTime = SM.StL(LatestCheckTimeStr);
        if (currentTime > LatestCheckTime) {
            SM.SPSaveStringData(hashStr, String.valueOf(currentTime));
        }
        return LatestCheckTime;
    }

    /**
     * A restore counts as still running while any history command for this device waits in either
     * of the BLE task lists.
     */
    private boolean isHistoryTaskExist(String MacAddress) {
        boolean isExistTask = false;

        for (SBluetoothLE.FetchTaskHolder Holder : BLE.FetchTaskAL) {
            if (Holder.MacAddress != null && Holder.MacAddress.equals(MacAddress)) {
                if (Holder.TaskID == BCMD.CMD_Get_HistoryH || Holder.TaskID == BCMD.CMD_Get_HistoryT) {
                    isExistTask = true;
                    break;
                }
            }
        }

        // The second list is checked as well, so a request moved there still keeps the wait loop
        // going.
        for (SBluetoothLE.FetchTaskHolder Holder : BLE.BlankFetchTaskAL) {
            if (Holder.MacAddress != null && Holder.MacAddress.equals(MacAddress)) {
                if (Holder.TaskID == BCMD.CMD_Get_HistoryH || Holder.TaskID == BCMD.CMD_Get_HistoryT) {
                    isExistTask = true;
                    break;
                }
            }
        }

        return isExistTask;
    }

    /**
     * Index here is the page number; both commands share the same JSON with "Page".
     */
    private void Get_History(String MacAddress, int Index, String Type) {
        try {
            JSONObject HisJOB = new JSONObject();
            HisJOB.put("Page", Index);
            // "All" queues both temperature and humidity pages, "Temp" and "Hum" queue one each,
            // and "Null" queues nothing.
            if (Type.equals("All") || Type.equals("Temp")) {
                BLE.addFetchTask(MacAddress, BCMD.CMD_Get_HistoryT, HisJOB);
            }
            if (Type.equals("All") || Type.equals("Hum")) {
                BLE.addFetchTask(MacAddress, BCMD.CMD_Get_HistoryH, HisJOB);
            }
        } catch (Exception e) {
            DebugToast("Get_History", e.getMessage());
        }
    }

    /**
     * Collects one page of history values into HistorySA for the device being restored.
     */
    private void Get_HistoryHandler(JSONObject ResJOB, String Mode) {
        try {
            String MacAddress = SM.JSONStrGetter(ResJOB, "MacAddress");

            // Replies for any other device, or after the restore has ended and HisMacAddress is
            // "", are ignored.
            if (MacAddress.equals(HisMacAddress)) {
                int DevIndex = SM.JSONIntGetter(ResJOB, "Index");
                // DataJA entry i is the sample at device index DevIndex - i, going back in time.
                JSONArray HisDataJA = SM.JAGetter(ResJOB, "DataJA");

                for (int i = 0; i < HisDataJA.length(); i++) {
                    float value = SM.JSONFloatGetter(HisDataJA, i);
                    // Zero or negative values are treated as empty and skipped.
                    if (value > 0) {
                        /**將Temp與Hum進行結合, 放在HistorySA*/
                        int PageIndex = DevIndex - i;
                        // Temperature and humidity replies for the same index are merged into one
                        // object, so the order of the two replies does not matter.
                        JSONObject dataJOB = HistorySA.get(PageIndex, new JSONObject());
                        dataJOB.put(Mode, HisDataJA.getString(i));

                        // Indices below zero lie before the counter start and end the page; for
                        // example DevIndex 5 stores indices 5 to 0 and stops at i = 6.
                        if (PageIndex < 0) {
                            break;
                        }
                        HistorySA.put(PageIndex, dataJOB);
                    }
                }
            }
        } catch (Exception e) {
            DebugToast("Get_HistoryHandler", e.getMessage());
        }
    }

    private void Get_BattVoltHandler(JSONObject ResJOB) {
        try {
            int _Command = SM.JSONIntGetter(ResJOB, "Command");

            if (_Command == BCMD.CMD_Get_BattVolt) {
                int BatteryPercentInt = SM.JSONIntGetter(ResJOB, "Percent");
                String MacAddress = SM.JSONStrGetter(ResJOB, "MacAddress");
                JSONObject DeviceValueJOB = GetDeviceValueJOB(MacAddress);
                // Voltage and percent are shown from the snapshot; PercentTime is the reply's
                // arrival stamp and drives the 30-minute battery refresh.
                DeviceValueJOB.put("Voltage", SM.JSONFloatGetter(ResJOB, "Voltage"));
                DeviceValueJOB.put("Percent", BatteryPercentInt);
                DeviceValueJOB.put("PercentTime", SM.JSONLongGetter(ResJOB, "Time"));
                DeviceValueHM.put(MacAddress, DeviceValueJOB);

                /**電量更新到最新一筆資料*/
                HumTempSite LastSite = HTDB.GetLatestData(MacAddress);
                // The battery value is also written onto the newest stored humidity row of the
                // device.
                if (LastSite != null) {
                    LastSite.setBattery(SM.ItS(BatteryPercentInt));
                    HTDB.updateDB(LastSite);
                }

                /**發廣播更新電池圖示*/
                SVC.SendServiceBroadCast("UpdateBatteryStatus");
            }
        } catch (Exception e) {
            DebugToast("BatteryOnReceiveHandler", e.getMessage());
        }
    }

    private void Get_SerialNoHandler(JSONObject ResJOB) {
        try {
            int _Command = SM.JSONIntGetter(ResJOB, "Command");

            if (_Command == BCMD.CMD_Get_SerialNo) {
                String MacAddress = SM.JSONStrGetter(ResJOB, "MacAddress");
                String VersionStr = SM.JSONStrGetter(ResJOB, "Version");
                String SerialStr = SM.JSONStrGetter(ResJOB, "SerialNo");

                String hashKey = MacAddress + "_VersionInfo";
                JSONObject VersionInfo = SM.JOBGetter(SM.SPReadStringData(hashKey));
                // PreFetchMillis is what the polling loop compares against its 24-hour refresh.
                VersionInfo.put("PreFetchMillis", System.currentTimeMillis());
                VersionInfo.put("Version", VersionStr);
                VersionInfo.put("SerialNo", SerialStr);

                SM.SPSaveStringData(hashKey, VersionInfo.toString());
            }
        } catch (Exception e) {
            DebugToast("BatteryOnReceiveHandler", e.getMessage());
        }
    }

    private void Get_DiaperIDHandler(JSONObject ResJOB) {
        try {
            int _Command = SM.JSONIntGetter(ResJOB, "Command");

            if (_Command == BCMD.CMD_Get_DiperID) {
                String MacAddress = SM.JSONStrGetter(ResJOB, "MacAddress");
                String DiaperID = SM.JSONStrGetter(ResJOB, "DiaperID");
                // The diaper entry takes the reply's arrival time, and its UUID is that time plus
                // two random digits.
                String Time = SM.JSONStrGetter(ResJOB, "Time");
                String UUID = Time + SM.GetRandNum(2);

                // Entries from this handler are marked as coming from the device, which the alert
                // and scan code accept alongside "User" entries.
                DiaperSite diaperSite = new DiaperSite(UUID, Time, MacAddress, DiaperID, "Device");

                // A failed insert is only shown as a debug toast; the view refresh is still sent.
                if (!DPDB.insertDB(diaperSite)) {
                    DebugToast("儲存DiaperID失敗");
                }

                JSONObject BleJOB = new JSONObject();
                BleJOB.put("MacAddress", MacAddress);
                SendServiceBroadCast("UpdateView", BleJOB);
            }
        } catch (Exception e) {
            DebugToast("BatteryOnReceiveHandler", e.getMessage());
        }
    }

    /**
     * Returns the current wet state for alerting: the latest stored state, or "dry" when there is
     * none, when it is empty, or when a diaper change was entered after it.
     */
    public String ReadPiWetStatusDB(String MacAddress) {
        /**抓PiWetDB上次狀態值*/
        PiWetSite LastPWSite = PWDB.GetLatestData(MacAddress);
        DiaperSite LastDiaperSite = DPDB.GetLatestData(MacAddress, "Device", "User");

        boolean isSiteValid = true;
        String PiWetState = "dry";

        if (LastPWSite != null) {
            long PWSiteTime = SM.StL(LastPWSite.getTime());
            // A change after the last event means the diaper was replaced, so that older state no
            // longer applies.
            if (LastDiaperSite != null && PWSiteTime < SM.StL(LastDiaperSite.getTime())) {
                /**PiWet資料比尿布還舊*/
                isSiteValid = false;
            }
        }

        if (isSiteValid) {
            if (LastPWSite != null) {
                PiWetState = LastPWSite.getWetState();
                if (PiWetState == null || PiWetState.length() == 0) {
                    PiWetState = "dry";
                }
            }
        }

        return PiWetState;
    }

    /**
     * When the device's last connect time is at least 20,480,000 ms ago, stores the gap as hours
     * and minutes, calls FragmentHome.ChangeDiaper and broadcasts the event; an empty stored value
     * does nothing.
     */
    public void LostConnectTimeDetector(final String MacAddress) {
        try {
            String LastConnectTimeStr = SM.SPReadStringData(MacAddress + "_LastConnectTime");
            if (LastConnectTimeStr.length() > 0) {
                long LastConnectTime = SM.StL(LastConnectTimeStr);
                long TimeRange = System.currentTimeMillis() - LastConnectTime;

                if (TimeRange >= 20480000) {
                    /**斷線時間換算成小時分鐘*/
                    int LostHour = (int) (TimeRange / (60 * 60 * 1000));
                    // Example: 20,480,000 ms gives 5 hours, and the remaining 2,480,000 ms give 41
                    // minutes after truncation.
                    int LostMinute = (int) (TimeRange % (60 * 60 * 1000) / (1000d * 60));

                    JSONObject DeviceValueJOB = GetDeviceValueJOB(MacAddress);
                    DeviceValueJOB.put("LostConnectHour", String.valueOf(LostHour));
                    DeviceValueJOB.put("LostConnectMinute", String.valueOf(LostMinute));
                    DeviceValueHM.put(MacAddress, DeviceValueJOB);

                    FragmentHome.ChangeDiaper(SVC, MacAddress);

                    JSONObject BleJOB = new JSONObject();
                    BleJOB.put("MacAddress", MacAddress);
                    SendServiceBroadCast("LostConnectHour", BleJOB);
                }
            }
        } catch (Exception e) {
            DebugToast("DisconnectLongTimeDetector", e.getMessage());
        }
    }

    /**
     * Settings are never saved under a key made from an empty MAC address.
     */
    private void UpdateSettings(String MacAddress, JSONObject SettingsJOB) {
        if (MacAddress.length() > 0) {
            SM.SPSaveStringData(MacAddress + "_Settings", SettingsJOB.toString());
        }
    }

    /**
     * Alert模式
     * 1.通知小於設定時間間隔會不發送
     */

    private class AlertService extends Thread {
        /**
         * Every 5 seconds checks each registered device and repeats the wet notification while its
         * state is not "dry", at most once per configured AlertInterval.
         */
        @Override
        public void run() {
            super.run();

            // The check runs inside the thread, so a surplus thread exits at once when another
            // alert loop is already running.
            if (!AlertServiceRunning) {
                AlertServiceRunning = true;
                LDH.NetLogHandler("None", "Alert", "ServiceStart", "");
                // The loop ends only when the service marks itself dead; the flag is then cleared
                // so a later start can begin a new loop.
                while (isSVCAlive) {
                    try {
                        // The sleep comes first, so the first check happens 5 seconds after start.
                        sleep(5000);
                        JSONArray DeviceInfoJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
                        if (DeviceInfoJA.length() > 0) {
                            for (int i = 0; i < DeviceInfoJA.length(); i++) {
                                try {
                                    JSONObject DeviceInfoJOB = DeviceInfoJA.getJSONObject(i);
                                    String MacAddress = SM.JSONStrGetter(DeviceInfoJOB, "MacAddress");
                                    if (MacAddress.length() > 0) {
                                        /**抓PiWet DB狀態值*/
                                        String AlertPiWetState = ReadPiWetStatusDB(MacAddress);
                                        // Only "wet", "vry" and "ext" states, or any other non-dry
                                        // value, lead to repeat alerts.
                                        if (AlertPiWetState.length() > 0 && !AlertPiWetState.equals("dry")) {
                                            /**抓設定值*/
                                            JSONObject SettingsJOB = SM.JOBGetter(SM.SPReadStringData(MacAddress + "_Settings"));
                                            String AlertInterval = SM.JSONStrGetter(SettingsJOB, "AlertInterval");
                                            // A missing AlertInterval, or one that is neither
                                            // "OFF" nor an integer, is replaced by "5" and saved.
                                            if (AlertInterval.length() == 0 || (SM.StI(AlertInterval, -1) == -1 && !AlertInterval.equals("OFF"))) {
                                                AlertInterval = "5";
                                                SettingsJOB.put("AlertInterval", "5");
                                                UpdateSettings(MacAddress, SettingsJOB);
                                            }

                                            /**抓AlertStatus狀態*/
                                            String isAlertClickedFile = SM.SPReadStringData(MacAddress + "_AlertStatus");

                                            /**Alert值判斷*/
                                            if (!AlertInterval.equals("OFF") && !isAlertClickedFile.equals("isClicked")) {

                                                // A device never alerted counts as last alerted at
                                                // time 0, so its first alert goes out at once.
                                                Long PreAlertTimeLong = PreAlertHM.get(MacAddress);
                                                if (PreAlertTimeLong == null) {
                                                    PreAlertTimeLong = 0L;
                                                }
                                                long PreAlertTime = PreAlertTimeLong;
                                                long CurrentTime = System.currentTimeMillis();

                                                // AlertInterval is in minutes; for example "5"
                                                // allows one notification every 300,000 ms.
                                                if (CurrentTime - PreAlertTime > SM.StI(AlertInterval) * 1000 * 60) {
                                                    /**改為通知機制*/
                                                    JSONObject BabyInfoJOB = SM.JOBGetter(DeviceInfoJOB, "BabyInfoJOB");
                                                    String Name = SM.JSONStrGetter(BabyInfoJOB, "Name");
                                                    SNT.SendNotification(MacAddress, Name + SM.GetIDStr(R.string.SVC_Title_DiaperWet), GetPiWetShowStatus(AlertPiWetState));
                                                    // Same timer as ScanHistoryPiWet uses, so the two
                                                    // alert paths do not double up.
                                                    PreAlertHM.put(MacAddress, CurrentTime);
                                                    LDH.NetLogHandler(MacAddress, "Alert", "Service", AlertPiWetState);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    DebugToast("AlertService", e.getMessage());
                                    LDH.NetLogHandler("None", "Alert", "ExceptionA", e.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugToast("AlertService", e.getMessage());
                        LDH.NetLogHandler("None", "Alert", "ExceptionB", e.getMessage());
                    }
                }
                LDH.NetLogHandler("None", "Alert", "ServiceEnd", "");
                // Not reached if run throws outside the inner try blocks.
                AlertServiceRunning = false;
            }
        }
    }

    /**
     * Per-device polling bookkeeping; 0 means poll now.
     */
    private class FetchInfo {
        private long PreFetchMillis = 0;
    }

    /**
     * Sets a wake-up broadcast to SFuncReceiver with the action "SIntent.Alarm", repeating roughly
     * every 15 minutes.
     */
    private void InitAlarmWakeService() {
        Intent intent = new Intent(SVC, SFuncReceiver.class);
        intent.setAction("SIntent.Alarm");
        // Request code 0 and the same intent are used, so CancelAlarm's PendingIntent matches the
        // one scheduled here.
        AlarmPendingIntent = PendingIntent.getBroadcast(SVC, 0, intent, 0);
        AM = (AlarmManager) SVC.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is 15 minutes of elapsed time since boot, which on a running device is
        // usually already past, so the first delivery comes soon; inexact timing lets the system
        // batch it.
        AM.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmPendingIntent);
    }

    private AlarmManager AM;
    private PendingIntent AlarmPendingIntent;

    /**
     * Does nothing if setup never reached InitAlarmWakeService.
     */
    private void CancelAlarm() {
        if (AM != null && AlarmPendingIntent != null) {
            AM.cancel(AlarmPendingIntent);
        }
    }

    /**
     * Creates a new alert thread only when none is running.
     */
    private void StartAlertService() {
        if (!AlertServiceRunning) {
            // The stored thread is interrupted and dropped before a replacement is created.
            if (AS != null) {
                AS.interrupt();
                AS = null;
            }

            AS = new AlertService();
            AS.start();
        }
    }

    /**
     * Resource-ID variant; a missing resource is silently ignored.
     */
    public void UIToast(int ID) {
        try {
            UIToast(SVC.getResources().getString(ID));
        } catch (Exception e) {/*Ignore*/}
    }

    /**
     * Shown only in debug mode while PiMain is alive; posted to the main looper because callers
     * run on background threads.
     */
    public void UIToast(final String MSG) {
        try {
            // Unlike DebugToast, an empty message is not filtered out here.
            if (TD.ShowDebugMessage && PiMain.isAlive) {
                Handler MainHandler = new Handler(Looper.getMainLooper());
                MainHandler.post(() -> {
                    try {
                        Toast.makeText(SVC, MSG, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {/*Ignore*/}
                });
            }
        } catch (Exception e) {/*Ignore*/}
    }

    /**
     * A null message becomes empty, so the toast shows just the title.
     */
    public void DebugToast(String title, String Message) {
        if (Message == null) {
            Message = "";
        }

        String _Message = title + "\n" + Message;
        DebugToast(_Message);
    }

    public void DebugToast(int ID) {
        try {
            DebugToast(SVC.getResources().getString(ID));
        } catch (Exception e) {/*Ignore*/}
    }

    /**
     * Same conditions as UIToast, and null or empty messages are dropped as well.
     */
    public void DebugToast(String MSG) {
        try {
            if (TD.ShowDebugMessage && PiMain.isAlive) {
                // Toasts must be shown from the main thread, so they are posted to its looper.
                if (MSG != null && MSG.length() > 0) {
                    Handler MainHandler = new Handler(Looper.getMainLooper());
                    MainHandler.post(() -> {
                        try {
                            Toast.makeText(SVC, MSG, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {/*Ignore*/}
                    });
                }
            }
        } catch (Exception e) {/*Ignore*/}
    }

    /**
     * Sends the broadcast without a payload.
     */
    public void SendServiceBroadCast(String Name) {
        SendServiceBroadCast(Name, null);
    }

    /**
     * Broadcasts go out only while PiMain is alive; otherwise UI updates are dropped.
     */
    public void SendServiceBroadCast(String Name, JSONObject ValueJOB) {
        try {
            if (PiMain.isAlive) {
                // Action "BLEService" with the command name in "Command" and the optional payload
                // as a JSON string in "ValueJOB".
                Intent BLEBintent = new Intent("BLEService");
                BLEBintent.putExtra("Command", Name);

                if (ValueJOB != null) {
                    BLEBintent.putExtra("ValueJOB", ValueJOB.toString());
                }
                sendBroadcast(BLEBintent);
            }
        } catch (Exception e) {
            DebugToast("SendServiceBroadCast", e.getMessage());
        }
    }

    /**
     * The channel ID and name are both used only for the foreground notification below.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "PiPiService";
    private static final String NOTIFICATION_CHANNEL_NAME = "PiPiService";

    /**
     * Creates the notification channel on Android O and later and puts the service in the
     * foreground with notification id 100.
     */
    private void ShowNotification() {
        int SDK = Build.VERSION.SDK_INT;

        //获取通知管理器
        NotificationManager NotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //判断Android Oreo以上版本请创建Channel
        if (NotiManager != null && SDK >= Build.VERSION_CODES.O) {
            // Channel creation is required from Android O on; on older versions the builder
            // ignores the channel ID.
            NotificationChannel NotiChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotiChannel.enableLights(true);
            NotiChannel.setLightColor(Color.BLUE);
            NotiChannel.enableVibration(true);
            // The channel's sound is cleared so the ongoing service notification stays silent.
            NotiChannel.setSound(null, null);
            NotiManager.createNotificationChannel(NotiChannel);
        }

        //创建Notification对象,设置属性
        Notification Noti;
        // Android 5.0 to 6.x get a different small icon from all other versions.
        Noti = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(SDK >= Build.VERSION_CODES.LOLLIPOP && SDK < Build.VERSION_CODES.N ? R.drawable.ic_viseeo : R.drawable.ic_app_notify)
                .setSound(null)
                .setTicker(SM.GetIDStr(R.string.app_name))
                .setContentTitle(SM.GetIDStr(R.string.app_name))
                .setContentText(SM.GetIDStr(R.string.app_name) + " Service")
                .build();

        // This call satisfies the startForegroundService deadline and keeps the service in the
        // foreground.
        startForeground(100, Noti);
    }
}
