/*
 * Drives a queue of request tasks against Bluetooth LE sensor devices and turns their replies into
 * JSON for registered listeners. addFetchTask queues work and starts one background worker. Each
 * pass may run a short scan, picks a task, waits for the previous device to finish, then sends a
 * framed command either through an RxAndroidBle connection or through a raw GATT link whose
 * callbacks feed notifications into BLEMsgReader. Replies are buffered per MAC, checksum-verified
 * and decoded by per-command handlers. Connection stages are kept as integer codes in
 * DeviceConnectStatusHM, and one pair of flags carries each exchange's result, so exchanges run
 * one at a time.
 */
package miratec.pipi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import miratec.pipi.NetDB.LogDataHandler;
import miratec.pipi.SFunc.SFabric;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The owning service is the source of the helper objects taken in the constructor. onCreate must
 * run before any scan, connect or send, since those use the adapter and Rx client it sets.
 */
public class SBluetoothLE {

    private BLEService SVC;
    private SMethods SM;
    private LogDataHandler LDH;

    /**
     * Both are set in onCreate and are null until then.
     */
    private BluetoothAdapter BLEAdapter;
    private RxBleClient RBC;

    /**
     * Results of the current scan, one entry per address. StartScan replaces this with a new list,
     * and the fetch worker reads it while the scan callback may still add to it.
     */
    private ArrayList<BluetoothScanDeviceHolder> BLEScanDeviceAL;
    /**
     * Owner of the running scan; StopScan takes effect only when given the same ID.
     */
    private String CallScanID = "";
    private BluetoothAdapter.LeScanCallback LECallback;
    /**
     * Last connection code per MAC as set by onConnectStatus: 0 after a disconnect or failure, 1
     * while connecting, 2 once connected, plus the TD codes for the descriptor stages. A MAC has
     * no entry until its first update.
     */
    private HashMap<String, Integer> DeviceConnectStatusHM = new HashMap<>();

    /**
     * Set false at the start of each send and true once the reply is handled or the exchange
     * fails; both send methods poll it to end their wait.
     */
    private boolean BLEMsgSent = false; // 訊息是否發送完成 Write
    /**
     * Becomes the send method's return value. In the Rx path it turns true as soon as the write
     * succeeds, before any reply is read.
     */
    private boolean BLEMsgSendSuccess = false; // 訊息是否發送成功
    /**
     * Static, so it is shared by every instance. It is StartScan's guard, and the fetch worker
     * sleeps while it is true.
     */
    public static boolean isScanNow = false; // 宣告是否開始搜尋裝置
    /**
     * RxAndroidBle connection observable per MAC, stored by the fetch worker before non-history
     * tasks; subscribing to it opens the link.
     */
    private HashMap<String, Observable<RxBleConnection>> MainOSBHM = new HashMap<>();
    /**
     * The live subscription per MAC. Disposing it drops that link, which SendBLEMsg does before
     * each new exchange.
     */
    private HashMap<String, Disposable> MainDPSHM = new HashMap<>(); //用於裝置Dispose

    /**
     * Holds a reply still being assembled, per MAC, as values 0..255. It is cleared after a reply
     * is handled and set to null after a parse exception.
     */
    private HashMap<String, ArrayList<Integer>> ReceiveIntHM = new HashMap<>(); // 接收的ByteArrayList Dec

    /**
     * Counts history chunks received since the last complete reply; reset to 0 when a reply is
     * processed or rejected.
     */
    public int HistoryReceiveCnt = 0;

    /**
     * Start of the worker's current wait on the previous device. BLEMsgReader moves it forward
     * when a partial history chunk or an unknown command arrives, which extends the worker's 10 s
     * and 15 s waits.
     */
    private long SendMsgStartWaitMillis;

    /**
     * Service and characteristic that carry every command and reply. The descriptor is written
     * with ENABLE_NOTIFICATION_VALUE, so on the raw GATT path replies arrive as notifications.
     */
    private final static UUID SERVICE_UUID = UUID.fromString("00001523-1212-EFDE-1523-785FEABCD123");
    private final static UUID CHARACTER_UUID = UUID.fromString("00001525-1212-EFDE-1523-785FEABCD123");
    private final static UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Pending tasks. Copy-on-write lets the worker, the main-thread requeue and outside callers
     * iterate while others add or remove.
     */
    CopyOnWriteArrayList<FetchTaskHolder> FetchTaskAL = new CopyOnWriteArrayList<>();
    /**
     * Failed tasks stay here during their 5 s wait before requeue, so the two-argument isTaskExist
     * still reports them.
     */
    CopyOnWriteArrayList<FetchTaskHolder> BlankFetchTaskAL = new CopyOnWriteArrayList<>(); //空資料或錯誤資料的任務清單
    /**
     * Set true when a verified reply is handled and false before each task. The worker stops
     * waiting on the previous device as soon as it is true.
     */
    boolean isReceiveMsg = true;
    /**
     * True while a worker thread exists. It is set under StartFetchTaskService's lock and cleared
     * by the worker itself when it ends.
     */
    private volatile boolean FetchTaskRunning = false;
    /**
     * The MAC the worker is serving, broadcast through UpdateDeviceStatus; reset to empty when the
     * queue runs dry.
     */
    public String CurrentDeviceMac = "";
    /**
     * MAC of the last task run. GetFetchTask favours it, and the worker waits on it before the
     * next task.
     */
    private String PreDeviceMac = "";
    /**
     * True while the worker runs a task; StartScan blocks until it clears.
     */
    private boolean isFetchingTask = false;

    private ArrayList<OnBLEListener> ListenerAL = new ArrayList<>();

    /**
     * Raw GATT holders kept per MAC and reused, so a reconnect first closes the earlier GATT.
     */
    private HashMap<String, BLEDeviceHolder> BLEDeviceHM = new HashMap<>();
    /**
     * Connection codes that ConnectDeviceHandler treats as a connection still under way when its
     * 16 s check runs.
     */
    private int[] BLEConnectedAry = new int[]{1, 2, 5, 6, 7};

    /**
     * Installs the process-wide RxJava error handler as soon as an instance is built, before any
     * Rx connection exists.
     */
    SBluetoothLE(BLEService BS) {
        SVC = BS;
        SM = SVC.SM;
        LDH = SVC.LDH;

        SetRxJavaErrorHandler();
    }

    /**
     * Returns false when there is no adapter or Bluetooth is switched off. In the latter case the
     * adapter and Rx client are still set up.
     */
    boolean onCreate() {
        BluetoothManager bm = (BluetoothManager) SVC.getSystemService(Context.BLUETOOTH_SERVICE);
        BLEAdapter = bm.getAdapter();
        RBC = RxBleClient.create(SVC);
        return isBluetoothEnable();
    }

    boolean isBluetoothEnable() {
        return BLEAdapter != null && BLEAdapter.isEnabled();
    }

    /**
     * Starts an LE scan owned by ID, one scan at a time across the process. A second call returns
     * at once without changing the owner. It blocks the calling thread while a fetch task runs. An
     * empty ID marks scanning as on and sends the progress broadcast but starts no radio scan.
     */
    public void StartScan(String ID) {
        try {
            if (isScanNow) return; //如果已經在Scan中 則不執行
            else isScanNow = true; // 反之 表示沒有Scan 紀錄目前正在Scan

            while (isFetchingTask) Thread.sleep(100); //如果正在Fetch 則等待
            SVC.SendServiceBroadCast("ShowScanProgress", new JSONObject().put("Show", "True"));
            CallScanID = ID;
            // A fresh list per scan, so results of an earlier scan are not carried over.
            BLEScanDeviceAL = new ArrayList<>();
            if (ID.length() > 0) {
                // Keeps only named devices whose name contains the filter text. A device seen
                // again has its entry updated in place with the newer device object and RSSI, so
                // the list holds one entry per address. Listeners receive the whole list after
                // every report.
                LECallback = (bluetoothDevice, Rssi, bytes) -> {
                    if (bluetoothDevice != null) {
                        String DevName = bluetoothDevice.getName();
                        if (DevName != null) {
                            if (DevName.contains("PiPi")) {
                                boolean dupExist = false;
                                for (BluetoothScanDeviceHolder D : BLEScanDeviceAL)
                                    if (bluetoothDevice.getAddress().equals(D.getBD().getAddress())) {
                                        dupExist = true;
                                        D.BD = bluetoothDevice;
                                        D.Rssi = Rssi;
                                        break;
                                    }
                                if (!dupExist)
                                    BLEScanDeviceAL.add(new BluetoothScanDeviceHolder(bluetoothDevice, Rssi));
                                onScanDevice(BLEScanDeviceAL);
                            }
                        }
                    }
                };
                // The scan keeps running until StopScan is called with the same ID.
                BLEAdapter.startLeScan(LECallback);
            }
        } catch (Exception ex) {
            SVC.DebugToast("StartScan", ex.getMessage());
        }
    }

    /**
     * A different ID leaves the scan and isScanNow unchanged.
     */
    public void StopScan(String ID) {
        try {
            if (CallScanID.equals(ID)) {
                // An empty-ID scan started no LE scan, so it may have no callback to stop
                if (LECallback != null) BLEAdapter.stopLeScan(LECallback);
                CallScanID = "";
                isScanNow = false;
                SVC.SendServiceBroadCast("ShowScanProgress", new JSONObject().put("Show", "False"));
            }
        } catch (Exception ex) {
            SVC.DebugToast("StopScan", ex.getMessage());
        }

    }

    /**
     * Asks RxAndroidBle for the link state and counts both connected and connecting as busy. It
     * does not read DeviceConnectStatusHM, unlike the overloads below.
     */
    private boolean GetDeviceConnectStatus(String Mac) {
        RxBleConnection.RxBleConnectionState CS = RBC.getBleDevice(Mac).getConnectionState();
        return CS == RxBleConnection.RxBleConnectionState.CONNECTED || CS == RxBleConnection.RxBleConnectionState.CONNECTING;
    }

    /**
     * Checks the recorded code against a single value.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean GetDeviceConnectStatus(String Mac, int CS) {
        return GetDeviceConnectStatus(Mac, new int[]{CS});
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean GetDeviceConnectStatus(String Mac, int[] CS) {
        if (Mac.length() == 0) return false;
        boolean CheckVal = false;
        Integer ConnectStatus = DeviceConnectStatusHM.get(Mac);
        if (ConnectStatus != null) {
            for (int val : CS) {
                CheckVal = ConnectStatus == val;
                if (CheckVal) break;
            }
        } else CheckVal = false;
        return CheckVal;
    }

    /**
     * Runs one write-then-read exchange over the RxAndroidBle observable stored for Mac and blocks
     * up to 10 s for it. Nothing is sent when no observable was stored, or when the device still
     * counts as connected or connecting after any earlier subscription is gone. The result is
     * whether the write succeeded, so it can be true even if the read or RSSI step fails
     * afterward.
     */
    private boolean SendBLEMsg(String Mac, int[] cmd) {
        try {

            BLEMsgSent = false;
            BLEMsgSendSuccess = false;
            // GetCheckSum writes the checksum into cmd's last slot before the ints are narrowed to
            // bytes.
            byte[] DataByteAry = IntAryToByteAry(GetCheckSum(cmd));

            Observable<RxBleConnection> mainOSB = MainOSBHM.get(Mac);
            // An earlier exchange whose subscription still holds the link open is ended first,
            // since a new subscription connects only once the link is down.
            Disposable preDPS = MainDPSHM.get(Mac);
            if (preDPS != null && !preDPS.isDisposed()) {
                preDPS.dispose();
                long StartDisposeMS = System.currentTimeMillis();
                while (GetDeviceConnectStatus(Mac) && System.currentTimeMillis() - StartDisposeMS <= 10000) Thread.sleep(100);
            }
            if (mainOSB != null && !GetDeviceConnectStatus(Mac)) {
                // Subscribing opens the link. The chain writes the frame, reads the characteristic
                // back as the reply, then reads RSSI. The read step marks the device connected,
                // feeds the bytes to BLEMsgReader and releases the wait loop below. The
                // subscription is left alive and keeps the link open until the next exchange, or a
                // history task, disposes it.
                Disposable mainDPS = mainOSB.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMapSingle(rxBleConnection -> rxBleConnection.writeCharacteristic(CHARACTER_UUID, DataByteAry)
                        .doOnSuccess(bytes -> BLEMsgSendSuccess = true)
                        .flatMap(bytes -> rxBleConnection.readCharacteristic(CHARACTER_UUID))
                        .doOnSuccess(bytes -> {
                            SM.SPSaveStringData("PreBLEConnectedMillis", String.valueOf(System.currentTimeMillis()));
                            onConnectStatus(Mac, 2); //連上裝置了
                            BLEMsgReader(Mac, bytes);
                            BLEMsgSent = true;//回應已處理
                        }).flatMap(bytes -> rxBleConnection.readRssi())
                ).subscribe(Rssi -> {
                    try {
                        // Maps RSSI to 0..100. For example, -70 dBm gives (-70 + 100) × 2 = 60,
                        // -40 gives 120, which is capped at 100, and -110 gives -20, which becomes
                        // 0.
                        int tempPercent = (Rssi + 100) * 2;
                        if (tempPercent > 100) tempPercent = 100;
                        else if (tempPercent < 0) tempPercent = 0;
                        JSONObject JO = SVC.GetDeviceValueJOB(Mac);
                        JO.put("RssiPercent", tempPercent);
                        BLEService.DeviceValueHM.put(Mac, JO);
                    } catch (Exception e) {
                        SVC.DebugToast("SendBLEMsg\nsubscribe", e.getMessage());
                    }
                }, throwable -> {
                    try {
                        // Any failure marks the device disconnected and sets BLEMsgSent, so the
                        // wait loop ends at once instead of running out its 10 s.
                        DisposeConnection(Mac);
                        boolean Show = true;
                        String Err = throwable.getMessage();
                        if (Err.contains("133")) Err = "發生133";
                        else if (Err.contains("19") || Err.contains("SUCCESS")) Show = false;
                        if (Show) {
                            SVC.DebugToast("OnError", Err);
                        }
                    } catch (Exception ex) {
                        SVC.DebugToast("SendBLEMsg\nthrowable", ex.getMessage());
                    }
                });
                // Stored so the next exchange for this MAC, or a history task, can dispose it.
                MainDPSHM.put(Mac, mainDPS);

                long StartWaitMS = System.currentTimeMillis();
                // Polls every 100 ms for up to 10 s; a handled reply, or an error through
                // DisposeConnection, ends the wait early.
                do {
                    if (BLEMsgSent) break;
                    Thread.sleep(100);
                } while (System.currentTimeMillis() - StartWaitMS <= 10000);
                if (System.currentTimeMillis() - StartWaitMS > 10000) {
                    SVC.DebugToast("SendBLEMsg", "TimeOut");
                }
            }
        } catch (Exception ex) {
            SVC.DebugToast("SendBLEMsg", ex.getMessage());
        }
        return BLEMsgSendSuccess;
    }

    /**
     * Records the device as disconnected and ends any send wait polling BLEMsgSent. The
     * subscription itself is not disposed here.
     */
    private void DisposeConnection(String Mac) {
        try {
            onConnectStatus(Mac, 0);
            BLEMsgSent = true;
        } catch (Exception ex) {
            SVC.DebugToast("DisposeConnection", ex.getMessage());
        }
    }

    /**
     * Fills the last slot of cmd with the sum of cmd[2] through the last slot, kept within 0..255,
     * and returns the same array, so the caller's array changes. Callers pass 0x00 in the last
     * slot, so it adds nothing. For the tail 0x02, 0xF0, 0x20, 0x00 the running sum reaches 0x112,
     * which wraps to 0x12.
     */
    private int[] GetCheckSum(int[] cmd) {
        int SumOfByte = 0;
        for (int i = 2; i < cmd.length; i++) {
            SumOfByte += cmd[i];
            // One subtraction is enough while each value is at most 255, since the sum before
            // adding is at most 255.
            if (SumOfByte > 255) SumOfByte -= 256;
        }
        cmd[cmd.length - 1] = SumOfByte;
        return cmd;
    }

    /**
     * Checks that the last value equals the sum of positions 2 up to the one before it, kept
     * within 0..255; a computed sum of 0 is refused too. For history commands the list is first
     * cut in place to its first 127 values, so the caller's buffer, and the decoding after it, see
     * only those. For 0xFF, 0xAA, 0x02, 0x31, 0x33 the sum 0x02 + 0x31 = 0x33 matches.
     */
    private boolean VerifyChecksum(ArrayList<Integer> lBLEBytes) {
        int Command = lBLEBytes.get(3);
        if (lBLEBytes.size() >= 128 && ((Command == BCMD.CMD_Get_HistoryT) || (Command == BCMD.CMD_Get_HistoryH)))
            while (lBLEBytes.size() >= 128)
                lBLEBytes.remove(127);
        int receivedChecksum = lBLEBytes.get(lBLEBytes.size() - 1);
        int SumOfByte = 0;
        boolean chksumError = false;
        for (int i = 2; i < lBLEBytes.size() - 1; i++) {
            SumOfByte += lBLEBytes.get(i);
            if (SumOfByte > 255) SumOfByte -= 256;
        }
        if (SumOfByte != receivedChecksum || SumOfByte == 0) chksumError = true;
        return !chksumError;
    }

    //  接收封包處理 從Byte Array 轉換成 Int ArrayList
    private void BLEMsgReader(String Mac, byte[] bData) {
        // Appends the chunk to the MAC's buffer and acts only once more than 5 values are held,
        // since position 3 holds the command. History replies keep collecting until 127 values are
        // held; other known commands are handled at once. A verified reply goes to onReceiveMsg
        // and a bad checksum to onError, and either way the buffer empties; an unknown command
        // empties it too. Each call past 5 values hands its raw chunk to the log handler.
        try {
            ArrayList<Integer> tempIntAL = ReceiveIntHM.get(Mac);
            if (tempIntAL == null) tempIntAL = new ArrayList<>();
            tempIntAL.addAll(ByteToDecIntAL(bData));

            if (tempIntAL.size() > 5) {
                int Command = tempIntAL.get(3);

                LDH.NetLogHandler(Mac, Command, bData);

                if (BCMD.isBCMDCommand(Command)) {
                    boolean ReceiveOK = true;

                    // 歷史資料需累積到完整封包才處理
                    if (Command == BCMD.CMD_Get_HistoryT || Command == BCMD.CMD_Get_HistoryH) {
                        // A history reply spans several chunks. With 20-byte chunks, for instance,
                        // six chunks give 120 values and keep waiting, while the seventh brings
                        // the count to 140, which is at least 127.
                        ReceiveOK = tempIntAL.size() >= 127;
                        HistoryReceiveCnt = HistoryReceiveCnt + 1;
                    }

                    if (ReceiveOK) {
                        if (VerifyChecksum(tempIntAL)) {
                            isReceiveMsg = true;
                            onReceiveMsg(Mac, tempIntAL);
                        } else
                            onError(SM.GetIDStr(R.string.BLE_Error_Checksum));
                        tempIntAL.clear();
                        HistoryReceiveCnt = 0;
                    } else {
                        // Moves the wait start forward, so the worker's wait on this device
                        // restarts while chunks keep coming.
                        SendMsgStartWaitMillis = System.currentTimeMillis();
                    }
                } else {
                    onError("Receive Error Command");
                    tempIntAL.clear();
                    HistoryReceiveCnt = 0;
                    SendMsgStartWaitMillis = System.currentTimeMillis();
                }
            }
            ReceiveIntHM.put(Mac, tempIntAL);
        } catch (Exception ex) {
            // On a parse error the buffer is dropped; the next chunk starts a new list.
            ReceiveIntHM.put(Mac, null);
            SVC.DebugToast("BLEMsgReader", ex.getMessage());
        }
    }

    /**
     * Queues a task that carries no parameters.
     */
    void addFetchTask(String Mac, int TaskID) {
        addFetchTask(Mac, TaskID, null);
    }

    // Add Fetch Task 新增要抓取資料的清單
    // 要抓取裝置MAC , 要抓取資料的ID, 資料附帶的JOB
    @SuppressWarnings("ConstantConditions")
    public void addFetchTask(String Mac, int TaskID, JSONObject ValJOB) {
        // Task types other than DevInfo and RecMode are queued only after the stored value under
        // Mac followed by _DeviceDataCleared reads True; those two always go through. A task equal
        // to a queued one in MAC, type and parameter JSON text is not added again. The worker is
        // started either way.
        try {
            boolean AllowAdd = SM.SPReadStringData(Mac + "_DeviceDataCleared").equals("True");
            if (!AllowAdd && TaskID != BCMD.CMD_Get_DevInfo && TaskID != BCMD.CMD_Set_RecMode) return;

            if (!isTaskExist(Mac, TaskID, ValJOB))
                FetchTaskAL.add(new FetchTaskHolder(SM.GetUUID(), Mac, TaskID, ValJOB));
            StartFetchTaskService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 用來確認資料清單裡面的資料有沒有重複的 如果沒有重複的 return false
    @SuppressWarnings("ConstantConditions")
    private boolean isTaskExist(String Mac, int TaskID, JSONObject ValJOB) {
        // Two tasks match when MAC and type agree and their parameters are both null or have equal
        // JSON text; one null and one non-null never match. Only FetchTaskAL is searched, so a
        // task waiting in BlankFetchTaskAL can still be queued again.
        boolean isExist = false;
        for (FetchTaskHolder FTH : FetchTaskAL) {
            if (FTH.MacAddress.equals(Mac) && FTH.TaskID == TaskID) {
                if (ValJOB != null || FTH.ValJOB != null)
                    if (ValJOB == null || FTH.ValJOB == null) continue;
                    else if (!ValJOB.toString().equals(FTH.ValJOB.toString())) continue;
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    // 移除要抓取資料的清單
    @SuppressWarnings("ConstantConditions")
    public boolean RemoveFetchTask(String MacAddress, Integer... TaskIDs) {
        // Removes the tasks for MacAddress whose type is among TaskIDs. With no TaskIDs nothing is
        // removed and the result is true. The result is false when some chosen task was already
        // gone at removal time, because another thread took it first.
        boolean ReturnVal = true;
        ArrayList<FetchTaskHolder> rmTasks = new ArrayList<>();
        for (FetchTaskHolder FetchTask : FetchTaskAL) {
            if (FetchTask.MacAddress.equals(MacAddress)) {
                boolean rmTask = false;
                if (TaskIDs.length > 0) {
                    for (int rmTaskID : TaskIDs)
                        if (FetchTask.TaskID == rmTaskID) {
                            rmTask = true;
                            break;
                        }
                }
                if (rmTask)
                    rmTasks.add(FetchTask);
            }
        }
        int reqRmCnt = rmTasks.size();
        int rmCnt = 0;
        for (FetchTaskHolder RMT : rmTasks) {
            if (FetchTaskAL.remove(RMT)) rmCnt++;
        }
        if (reqRmCnt != rmCnt) ReturnVal = false;
        return ReturnVal;
    }

    /**
     * Unlike the three-argument form, this ignores parameters and also looks at failed tasks
     * waiting to be requeued.
     */
    public boolean isTaskExist(String Mac, int taskID) {
        boolean ret = false;
        for (FetchTaskHolder FT : FetchTaskAL) {
            if (FT.MacAddress.equals(Mac) && FT.TaskID == taskID) {
                ret = true;
                break;
            }
        }
        if (!ret)
            for (FetchTaskHolder FT : BlankFetchTaskAL) {
                if (FT.MacAddress.equals(Mac) && FT.TaskID == taskID) {
                    ret = true;
                    break;
                }
            }
        return ret;
    }

    // 確認要抓取資料服務是否已開啟 並且開始抓取資料
    @SuppressWarnings("ConstantConditions")
    private synchronized void StartFetchTaskService() {
        // Starts at most one worker; because the method is synchronized, two callers cannot both
        // see the flag false.
        if (!FetchTaskRunning) {
            FetchTaskRunning = true;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // The worker runs one task per pass until the queue is empty.
                        while (FetchTaskAL.size() > 0) {
                            FetchTaskHolder FT;
                            try {
                                // With Bluetooth off, or the receiver's enable flag false, every
                                // queued task is dropped, each known device's scan time is reset,
                                // and the worker ends.
                                if (!SFuncReceiver.BLEEnable || !isBluetoothEnable()) {
                                    FetchTaskAL.clear();
                                    SetAllDeviceIsNotScan();
                                    break;
                                } else {
                                    while (isScanNow) sleep(100);
                                    // A refresh scan runs only when devices are stored and the
                                    // last scan is more than 60 s old.
                                    long PreScanMillis = SM.StL(SM.SPReadStringData("PreScanMillis"));
                                    String DeviceListJAStr = SM.SPReadStringData("DeviceInfoJA");
                                    JSONArray ScanInfoJA = SM.JAGetter(DeviceListJAStr);
                                    if (ScanInfoJA.length() > 0) {
                                        if (System.currentTimeMillis() - PreScanMillis > 60 * 1000) {
                                            try {
                                                // Scans for at most about 5 s and stops early once
                                                // every stored MAC has been seen. The finally block
                                                // always stops the scan and records the time, so
                                                // even a failed scan is not repeated for 60 s.
                                                StartScan("FetchTask");
                                                sleep(500);
                                                ArrayList<String> MacAL = new ArrayList<>();
                                                boolean continueW = true;
                                                long Wtime = System.currentTimeMillis();
                                                do {
                                                    if (MacAL.size() >= ScanInfoJA.length()) break;
                                                    // Iterates a copy because the scan callback may add
                                                    // entries meanwhile.
                                                    for (BluetoothScanDeviceHolder BLESDH : new ArrayList<>(BLEScanDeviceAL)) {
                                                        String tempMac = BLESDH.getBD().getAddress();
                                                        boolean enable = false;
                                                        for (int i = 0; i < ScanInfoJA.length(); i++) {
                                                            JSONObject tempJSON = ScanInfoJA.getJSONObject(i);
                                                            if (tempMac.equals(SM.JSONStrGetter(tempJSON, "MacAddress"))) {
                                                                enable = true;
                                                                break;
                                                            }
                                                        }
                                                        if (enable)
                                                            if (!MacAL.contains(tempMac)) MacAL.add(tempMac);
                                                    }
                                                    if (System.currentTimeMillis() - Wtime > 1000 * 5) {
                                                        break;
                                                    }
                                                    sleep(250);
                                                } while (continueW);
                                            } catch (Exception ex1) {
                                                SM.DebugToast("FetchTaskScan", ex1.getMessage());
                                            } finally {
                                                StopScan("FetchTask");
                                                SM.SPSaveStringData("PreScanMillis", String.valueOf(System.currentTimeMillis()));
                                            }
                                        }
                                    }

                                    // Chosen after the scan, and after GetFetchTask drops expired
                                    // tasks; passing PreDeviceMac favours the last device's tasks.
                                    FT = GetFetchTask(PreDeviceMac);
                                    String CurrentMac = FT.MacAddress;
                                    JSONObject ValJOB = FT.ValJOB;

                                    isFetchingTask = true;
                                    CurrentDeviceMac = CurrentMac;

                                    SVC.SendServiceBroadCast("UpdateDeviceStatus");

                                    // Starts the clock for both waits below; BLEMsgReader may move
                                    // it forward.
                                    SendMsgStartWaitMillis = System.currentTimeMillis();
                                    // 等待前一台裝置結束通訊
                                    if (PreDeviceMac.length() > 0) {
                                        // First wait. It stops at once if the previous reply has
                                        // arrived. While the previous device still shows as
                                        // connected or connecting, it polls every 50 ms for up to
                                        // 10 s. If the device is already idle, it pauses 1 s and
                                        // goes on.
                                        do {
                                            if (isReceiveMsg) break;
                                            if (GetDeviceConnectStatus(PreDeviceMac)) {
                                                sleep(50);
                                                if (System.currentTimeMillis() - SendMsgStartWaitMillis <= 10000)
                                                    continue;
                                                else
                                                    break;
                                            } else {
                                                sleep(1000);
                                                break;
                                            }
                                        } while (true);

                                        // Switching devices adds a second wait for the previous
                                        // link to drop, at most 15 s from the clock start, then
                                        // pads to at least 3 s since that start. For example, a
                                        // drop after 1.2 s adds a 1.8 s sleep.
                                        if (!PreDeviceMac.equals(CurrentMac)) {
                                            do {
                                                if (GetDeviceConnectStatus(PreDeviceMac)) {
                                                    if (System.currentTimeMillis() - SendMsgStartWaitMillis > 15000) {
                                                        SM.DebugToast("Wait PreDevice Timeout Disconnect PreDevice");
                                                        break;
                                                    }
                                                    sleep(50);
                                                } else {
                                                    break;
                                                }
                                            } while (true);
                                            long WaitTime = System.currentTimeMillis() - SendMsgStartWaitMillis;
                                            if (WaitTime < 3000) sleep(3000 - WaitTime);
                                        }
                                    }

                                    // Cleared so the next pass waits for this task's reply.
                                    isReceiveMsg = false;

                                    boolean DoTaskSuccess = false;

                                    // History tasks use the raw GATT link, so every Rx
                                    // subscription is disposed first to release its link; other
                                    // tasks go through RxAndroidBle.
                                    if (FT.TaskID == BCMD.CMD_Get_HistoryT || FT.TaskID == BCMD.CMD_Get_HistoryH) {
                                        for (String MainDPSKey : MainDPSHM.keySet()) {
                                            Disposable MainDPS = MainDPSHM.get(MainDPSKey);
                                            if (MainDPS != null) MainDPS.dispose();
                                        }
                                        // Code 0 means notifications are enabled, and the history
                                        // request is then sent. Codes 1, 2, 3 and 5 are failures
                                        // and get requeued. Code 4, where the adapter gives no
                                        // device object, counts as success, so the task is
                                        // dropped.
                                        switch (ConnectDeviceHandler(CurrentMac)) {
                                            case 0:
                                                switch (FT.TaskID) {
                                                    case BCMD.CMD_Get_HistoryT:
                                                        DoTaskSuccess = Get_HistoryT(CurrentMac, ValJOB);
                                                        break;
                                                    case BCMD.CMD_Get_HistoryH:
                                                        DoTaskSuccess = Get_HistoryH(CurrentMac, ValJOB);
                                                        break;
                                                    default:
                                                        DoTaskSuccess = true;
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                SVC.DebugToast("連結裝置超時(無連結到)");
                                                break;
                                            case 2:
                                                SVC.DebugToast("裝置連結過 但是超時");
                                                break;
                                            case 3:
                                                SVC.DebugToast("裝置連結過 但是Exception");
                                                break;
                                            case 4:
                                                DoTaskSuccess = true;
                                                break;
                                            case 5:
                                                SVC.DebugToast("發生133");
                                                sleep(100);
                                                break;
                                        }
                                    } else {
                                        // A new connection observable is stored only when Rx sees
                                        // no link; otherwise the stored one is reused.
                                        if (!GetDeviceConnectStatus(CurrentMac)) {
                                            RxBleDevice OSD = RBC.getBleDevice(CurrentMac);
                                            Observable<RxBleConnection> OSC = OSD.establishConnection(false);
                                            MainOSBHM.put(CurrentMac, OSC);
                                        }

                                        switch (FT.TaskID) {
                                            case BCMD.CMD_Get_CurrentHT:
                                                DoTaskSuccess = Get_CurrentHT(CurrentMac);
                                                break;
                                            case BCMD.CMD_Get_BattVolt:
                                                DoTaskSuccess = Get_BattVolt(CurrentMac);
                                                break;
                                            case BCMD.CMD_Set_RecMode:
                                                DoTaskSuccess = Set_RecordMode(CurrentMac, ValJOB);
                                                break;
                                            case BCMD.CMD_Get_DevInfo:
                                                DoTaskSuccess = Get_DevInfo(CurrentMac);
                                                break;
                                            case BCMD.CMD_Get_SerialNo:
                                                DoTaskSuccess = Get_SerialNo(CurrentMac);
                                                break;
                                            case BCMD.CMD_Get_DiperID:
                                                DoTaskSuccess = Get_DiaperID(CurrentMac);
                                                break;
                                            default:
                                                DoTaskSuccess = true;
                                                break;
                                        }
                                    }
                                    PreDeviceMac = CurrentMac;
                                    // 任務失敗時暫存 5 秒後重新加入
                                    if (RemoveTask(FT.UUID) && !DoTaskSuccess) {
                                        BlankFetchTaskAL.add(FT);
                                        final JSONObject JO = ValJOB;
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(() -> {
                                            addFetchTask(CurrentMac, FT.TaskID, JO);
                                            BlankFetchTaskAL.remove(FT);
                                        }, 5000);
                                    }
                                }
                            } catch (Exception ex) {
                                SVC.DebugToast("StartFetchTaskService", ex.getMessage());
                            } finally {
                                // Cleared after every pass, even a failed one, so StartScan never
                                // waits on a finished task.
                                isFetchingTask = false;
                            }
                            SM.SPSaveStringData("PreRunFetchMillis", String.valueOf(System.currentTimeMillis()));
                        }
                        CurrentDeviceMac = "";
                        SVC.SendServiceBroadCast("UpdateDeviceStatus");
                        FetchTaskRunning = false;
                        // A task added while this worker was ending found it still running
                        if (FetchTaskAL.size() > 0) StartFetchTaskService();
                    } catch (Exception ex) {
                        // An exception outside the per-task try ends this worker and starts a new
                        // one, so queued tasks are not left without a worker.
                        FetchTaskRunning = false;
                        SVC.DebugToast("StartFetchTaskService Exception");
                        StartFetchTaskService();
                    } catch (Error er) {
                        // Errors are not retried. The flag is reset so a later addFetchTask can
                        // start a fresh worker, then the error propagates.
                        FetchTaskRunning = false;
                        throw er;
                    }
                }
            }.start();

        }
    }

    // 取得要抓取資料的清單
    private FetchTaskHolder GetFetchTask(String LastMac) {
        // Drops tasks queued more than 3 minutes ago, then picks one. When LastMac has tasks, the
        // candidates are its tasks, with the head of the queue put in front unless it is already
        // one of them; otherwise all tasks are candidates. A first candidate older than 40 s wins
        // outright; otherwise the best-ranked type wins, the earliest candidate among equals.
        ArrayList<FetchTaskHolder> RMFT = new ArrayList<>();
        for (FetchTaskHolder ts : FetchTaskAL) {
            if (System.currentTimeMillis() - ts.AddTaskTime > 3 * 60 * 1000) {
                RMFT.add(ts);
            }
        }
        int RMCnt = 0;
        for (FetchTaskHolder rt : RMFT) {
            if (FetchTaskAL.remove(rt))
                RMCnt++;
        }
        if (RMFT.size() != RMCnt)
            SVC.DebugToast("移除過期任務失敗\n移除: " + RMCnt + "\n總共: " + RMFT.size());

        List<FetchTaskHolder> SortFetchTaskAL = new ArrayList<>();
        if (LastMac.length() > 0) {
            for (FetchTaskHolder ft : FetchTaskAL) {
                if (ft.MacAddress.equals(LastMac)) {
                    SortFetchTaskAL.add(ft);
                }
            }
            if (SortFetchTaskAL.size() != 0) {
                FetchTaskHolder FH = FetchTaskAL.get(0);
                boolean dup = false;
                for (FetchTaskHolder PreFetchTask : SortFetchTaskAL) {
                    if (FH.UUID.equals(PreFetchTask.UUID)) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) SortFetchTaskAL.add(0, FH);
            } else SortFetchTaskAL = FetchTaskAL;
        } else {
            SortFetchTaskAL = FetchTaskAL;
        }

        // p holds the best rank seen so far, lower meaning more urgent: DiperID 1, RecMode 2,
        // DevInfo 3, HistoryH 4, HistoryT 5, CurrentHT 6, BattVolt 7. For candidates BattVolt,
        // DevInfo, DevInfo the first DevInfo is kept, since the later one fails the p > 3 test.
        int p = 8;
        FetchTaskHolder rt = null;
        for (int i = 0; i < SortFetchTaskAL.size(); i++) {
            FetchTaskHolder ftt = SortFetchTaskAL.get(i);
            if (i == 0 && System.currentTimeMillis() - ftt.AddTaskTime > 40 * 1000) {
                rt = ftt;
                break;
            }
            if (ftt.TaskID == BCMD.CMD_Get_DiperID && p > 1) {
                rt = ftt;
                p = 1;
            } else if (ftt.TaskID == BCMD.CMD_Set_RecMode && p > 2) {
                rt = ftt;
                p = 2;
            } else if (ftt.TaskID == BCMD.CMD_Get_DevInfo && p > 3) {
                rt = ftt;
                p = 3;
            } else if (ftt.TaskID == BCMD.CMD_Get_HistoryH && p > 4) {
                rt = ftt;
                p = 4;
            } else if (ftt.TaskID == BCMD.CMD_Get_HistoryT && p > 5) {
                rt = ftt;
                p = 5;
            } else if (ftt.TaskID == BCMD.CMD_Get_CurrentHT && p > 6) {
                rt = ftt;
                p = 6;
            } else if (ftt.TaskID == BCMD.CMD_Get_BattVolt && p > 7) {
                rt = ftt;
                p = 7;
            }
        }
        // A type outside the ranking is taken only when no ranked candidate exists, and then only
        // as the first candidate.
        if (rt == null) rt = SortFetchTaskAL.get(0);
        return rt;
    }

    /**
     * Removes by UUID and reports whether this call removed it; false when the task is no longer
     * queued.
     */
    private boolean RemoveTask(String UUID) {
        for (FetchTaskHolder ts : FetchTaskAL) {
            if (ts.UUID.equals(UUID)) {
                return FetchTaskAL.remove(ts);
            }
        }
        return false;
    }

    /**
     * Null is ignored; a listener added twice is notified twice.
     */
    public void setOnBLEListener(OnBLEListener listener) {
        if (listener != null) ListenerAL.add(listener);
    }

    public void RemoveOnBLEListener(OnBLEListener listener) {
        if (listener != null) ListenerAL.remove(listener);
    }

    /**
     * Listeners get the live result list, which the scan keeps changing.
     */
    private void onScanDevice(ArrayList<BluetoothScanDeviceHolder> AL) {
        if (ListenerAL != null && ListenerAL.size() > 0)
            for (OnBLEListener L : ListenerAL) {
                if (L != null) L.onScanDevice(AL);
            }
    }

    /**
     * Every code change is recorded; only code 2 also updates the service's lost-connection
     * tracking and stores the connect time. Both send paths reach code 2: the Rx path after a
     * successful read, and the raw path when GATT reports connected.
     */
    private void onConnectStatus(String Mac, int CS) {
        DeviceConnectStatusHM.put(Mac, CS);
        if (CS == 2) {
            SVC.LostConnectTimeDetector(Mac);
            DeviceConnectionInfoHandler(Mac);
        }
    }

    /**
     * Writes one timestamp both to the in-memory device value map and to stored preferences under
     * Mac followed by _LastConnectTime.
     */
    private void DeviceConnectionInfoHandler(String Mac) {
        try {
            long ScanMillis = System.currentTimeMillis();
            JSONObject JO = SVC.GetDeviceValueJOB(Mac);
            JO.put("LastConnectTime", ScanMillis);
            BLEService.DeviceValueHM.put(Mac, JO);
            SM.SPSaveStringData(Mac + "_LastConnectTime", String.valueOf(ScanMillis));
        } catch (Exception e) {
            SM.DebugToast("DeviceConnectionInfoHandler", e.getMessage());
        }
    }

    /**
     * Decodes by the command at position 3 and adds Command and MacAddress to the result; an
     * unmatched command yields just those two keys. Listeners are called on whatever thread
     * delivered the chunk.
     */
    private void onReceiveMsg(String Mac, ArrayList<Integer> lBLEBytes) {
        try {
            int Command;
            String message = "Unknown";
            JSONObject DataObj = new JSONObject();
            Command = lBLEBytes.get(3);
            switch (Command) {
                case BCMD.CMD_Get_CurrentHT:
                    DataObj = Get_CurrentHTHandler(lBLEBytes);
                    message = "CurrentHT";
                    break;
                case BCMD.CMD_Get_HistoryT:
                    DataObj = Get_HistoryTHandler(lBLEBytes);
                    message = "HistoryT";
                    break;
                case BCMD.CMD_Get_HistoryH:
                    DataObj = Get_HistoryHHandler(lBLEBytes);
                    message = "HistoryH";
                    break;
                case BCMD.CMD_Get_BattVolt:
                    DataObj = Get_BattVoltHandler(lBLEBytes);
                    message = "BattVolt";
                    break;
                case BCMD.CMD_Set_RecMode:
                    DataObj = Set_RecordModeHandler(lBLEBytes);
                    message = "RecMode";
                    break;
                case BCMD.CMD_Get_DevInfo:
                    DataObj = Get_DevInfoHandler(lBLEBytes);
                    message = "DevInfo";
                    break;
                case BCMD.CMD_Get_SerialNo:
                    DataObj = Get_SerialNoHandler(lBLEBytes);
                    message = "SerialNo";
                    break;
                case BCMD.CMD_Get_DiperID:
                    DataObj = Get_DiaperIDHandler(lBLEBytes);
                    message = "DiperID";
                    break;
            }
            DataObj.put("Command", Command);
            DataObj.put("MacAddress", Mac);
            if (ListenerAL != null && ListenerAL.size() > 0) {
                for (OnBLEListener L : ListenerAL) {
                    if (L != null) {
                        L.onReceiveMsg(DataObj);
                    }
                }
            }
            SVC.DebugToast("Read " + message + " Success");
        } catch (Exception e) {
            SVC.DebugToast("onReceiveMsg\n" + e.toString());
        }
    }

    /**
     * Passes the text to every listener and does nothing else.
     */
    private void onError(String msg) {
        if (ListenerAL != null && ListenerAL.size() > 0) {
            for (OnBLEListener L : ListenerAL) {
                if (L != null) {
                    L.onError(msg);
                }
            }
        }
    }

    /**
     * Narrowing keeps the low 8 bits: 0xFF becomes byte -1, and 256 would become 0.
     */
    private byte[] IntAryToByteAry(int[] DecAry) {
        byte[] ret = new byte[DecAry.length];
        for (int i = 0; i < DecAry.length; i++) {
            ret[i] = (byte) (DecAry[i]);
        }
        return ret;
    }

    /**
     * Gives each byte as an unsigned value 0..255: byte -1 becomes ff and then 255.
     */
    private static ArrayList<Integer> ByteToDecIntAL(byte[] bData) {
        ArrayList<String> ALHexStringTMP = ByteToHexStringAL(bData);
        ArrayList<Integer> intValuesTMP = new ArrayList<>();
        for (String HexStr : ALHexStringTMP) {
            intValuesTMP.add(Integer.decode("0x" + HexStr));
        }
        return intValuesTMP;
    }

    // 將byteArray碼轉換成 Hex form, 並回傳一個ArrayList給外部
    public static ArrayList<String> ByteToHexStringAL(byte[] byteValues) {
        ArrayList<String> HexStringAL = new ArrayList<>();
        for (byte b : byteValues) {
            String stmp = Integer.toHexString(b & 0xFF);
            if (stmp.length() == 1) stmp = "0" + stmp;
            HexStringAL.add(stmp);
        }
        return HexStringAL;
    }

    /**
     * Returns the entry of the stored DeviceInfoJA list whose MacAddress equals the argument. It
     * returns null for a null or empty MAC, when nothing matches, or on a read error.
     */
    public JSONObject GetDeviceInfoJOB(String MacAddress) {
        JSONObject JO = null;
        try {
            if (MacAddress != null && MacAddress.length() > 0) {
                String ScanInfo = SM.SPReadStringData("DeviceInfoJA");
                JSONArray DIJA = SM.JAGetter(ScanInfo);
                for (int i = 0; i < DIJA.length(); i++) {
                    JSONObject T = DIJA.getJSONObject(i);
                    if (SM.JSONStrGetter(T, "MacAddress").equals(MacAddress)) {
                        JO = T;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            return JO;
        }
        return JO;
    }

    /* region  BCMD */

    private boolean Get_CurrentHT(String Mac) {
        // Frames start with 0xFF 0xAA. The third value equals the count of values after it: the
        // command, any parameters and the checksum slot filled by GetCheckSum. Here that is 2,
        // with no parameters.
        return SendBLEMsg(Mac, new int[]{0xFF, 0xAA, 0x02, BCMD.CMD_Get_CurrentHT, 0x00});
    }

    /**
     * Reads three temperature and humidity pairs as 16-bit big-endian raws from positions 4..15,
     * for example T1 from 8 and 9 and H1 from 10 and 11, and an index from 16 and 17. Temperature
     * is raw × 175 / 65535 - 45 and humidity is raw × 100 / 65535, so raw 26214 gives about 25.0
     * and about 40.0.
     */
    private JSONObject Get_CurrentHTHandler(ArrayList<Integer> ALTMP) {
        JSONObject varObj = new JSONObject();
        try {

            int[] TmpInt = new int[]{0, 0, 0, 0};
            int[] HmdInt = new int[]{0, 0, 0, 0};

            for (int i = 0; i < 3; i++) {
                TmpInt[i] = (256 * ALTMP.get((i * 4) + 4) + ALTMP.get((i * 4) + 5));
                HmdInt[i] = (256 * ALTMP.get((i * 4) + 6) + ALTMP.get((i * 4) + 7));
                varObj.put("T" + i, (float) TmpInt[i] * 175 / 65535 - 45);
                varObj.put("H" + i, (float) HmdInt[i] * 100 / 65535);
            }
            varObj.put("Index", 256 * ALTMP.get(16) + ALTMP.get(17));
        } catch (Exception e) {
            SVC.UIToast(R.string.CM_Error_PrepareData);
        }
        return varObj;
    }

    /**
     * Sends the Page parameter over the raw GATT link; the reply comes back later as
     * notifications, not from this call.
     */
    private boolean Get_HistoryT(String Mac, JSONObject JO) {
        return SendBLEMsgOri(Mac, new int[]{0xFF, 0xAA, 0x03, BCMD.CMD_Get_HistoryT, SM.JSONIntGetter(JO, "Page"), 0x00});
    }

    /**
     * Reads the index from positions 4 and 5, then 16-bit raws from position 6 up to the checksum.
     * After VerifyChecksum trims the list to 127 values, that gives 60 temperatures from positions
     * 6..125.
     */
    private JSONObject Get_HistoryTHandler(ArrayList<Integer> ALTMP) {
        JSONObject varObj = new JSONObject();
        try {
            JSONArray HistoryValueJA = new JSONArray();
            for (int i = 6; i < ALTMP.size()-1; i += 2) {
                int Tmp = 256 * ALTMP.get(i) + ALTMP.get(i + 1);
                double TmpH = (float) Tmp * 175 / 65535 - 45;
                HistoryValueJA.put(TmpH);
            }
            varObj.put("Index", ALTMP.get(4) * 256 + ALTMP.get(5));
            varObj.put("DataJA", HistoryValueJA);
        } catch (Exception e) {
            SVC.UIToast(R.string.CM_Error_PrepareData);
        }

        return varObj;
    }

    private boolean Get_HistoryH(String Mac, JSONObject JO) {
        return SendBLEMsgOri(Mac, new int[]{0xFF, 0xAA, 0x03, BCMD.CMD_Get_HistoryH, SM.JSONIntGetter(JO, "Page"), 0x00});
    }

    /**
     * Same layout as the temperature history, scaled as raw × 100 / 65535; raw 65535 gives 100.0.
     */
    private JSONObject Get_HistoryHHandler(ArrayList<Integer> ALTMP) {
        JSONObject varObj = new JSONObject();
        try {
            JSONArray HistoryValueJA = new JSONArray();
            for (int i = 6; i < ALTMP.size()-1; i += 2) {
                int Hmd = 256 * ALTMP.get(i) + ALTMP.get(i + 1);
                double HmdH = (float) Hmd * 100 / 65535;
                HistoryValueJA.put(HmdH);
            }
            varObj.put("Index", ALTMP.get(4) * 256 + ALTMP.get(5));
            varObj.put("DataJA", HistoryValueJA);
        } catch (Exception e) {
            SVC.UIToast(R.string.CM_Error_PrepareData);
        }

        return varObj;
    }

    private boolean Get_BattVolt(String Mac) {
        return SendBLEMsg(Mac, new int[]{0xFF, 0xAA, 0x02, BCMD.CMD_Get_BattVolt, 0x00});
    }

    /**
     * Voltage is the raw value at position 4 times 0.0141, and the percent is (V - 2) × 77,
     * clamped to 0..100. Raw 200 gives 2.82 V and 63 %. Raw 250 gives 3.525 V, capped at 100 %.
     * Raw 140 gives 1.974 V and 0 %.
     */
    private JSONObject Get_BattVoltHandler(ArrayList<Integer> ALTMP) {
        JSONObject varObj = new JSONObject();
        try {
            float VoltageFV = (float) (ALTMP.get(4) * 1.41 / 100);
            float Percentage = (VoltageFV - 2f) * 77f;
            if (Percentage > 100f) Percentage = 100f;
            else if (Percentage < 0f) Percentage = 0f;
            varObj.put("VoltageVal", (float) ALTMP.get(4));
            varObj.put("Voltage", VoltageFV);
            varObj.put("Percent", (int) Percentage);
        } catch (Exception e) {
            SVC.UIToast(R.string.CM_Error_PrepareData);
        }
        return varObj;
    }

    /**
     * Sends Interval and Notification as single values, each followed by a zero; the last zero
     * becomes the checksum slot.
     */
    private boolean Set_RecordMode(String Mac, JSONObject JO) {
        return SendBLEMsg(Mac, new int[]{0xFF, 0xAA, 0x05, BCMD.CMD_Set_RecMode, SM.JSONIntGetter(JO, "Interval"), 0x00, SM.JSONIntGetter(JO, "Notification"), 0x00});
    }

    /**
     * Reads back positions 4 and 6, where the request placed Interval and Notification.
     */
    private JSONObject Set_RecordModeHandler(ArrayList<Integer> ALTMP) {
        JSONObject varObj = new JSONObject();
        try {
            varObj.put("Interval", ALTMP.get(4));
            varObj.put("NotificationEnable", ALTMP.get(6));
        } catch (Exception e) {
            SVC.UIToast(R.string.CM_Error_PrepareData);
        }
        return varObj;
    }

    private boolean Get_DevInfo(String Mac) {
        return SendBLEMsg(Mac, new int[]{0xFF, 0xAA, 0x02, BCMD.CMD_Get_DevInfo, 0x00});
    }

    /**
     * Position 4 is the interval, 6 and 7 a 16-bit index, 8 the notification flag, and 9 the value
     * stored as DiaperID.
     */
    private JSONObject Get_DevInfoHandler(ArrayList<Integer> ALTMP) {
        JSONObject varObj = new JSONObject();
        try {
            varObj.put("Interval", ALTMP.get(4));
            varObj.put("Index", ALTMP.get(6) * 256 + ALTMP.get(7));
            varObj.put("NotificationEnable", ALTMP.get(8));
            varObj.put("DiaperID", ALTMP.get(9));
        } catch (Exception e) {
            SVC.UIToast(R.string.CM_Error_PrepareData);
        }
        return varObj;
    }

    private boolean Get_SerialNo(String Mac) {
        return SendBLEMsg(Mac, new int[]{0xFF, 0xAA, 0x02, BCMD.CMD_Get_SerialNo, 0x00});
    }

    /**
     * Position 4 divided by 10 gives the version with one decimal: 12 gives 1.2, and 5 gives .5
     * because # drops a leading zero. Positions 5..12 give eight serial-number characters.
     */
    private JSONObject Get_SerialNoHandler(ArrayList<Integer> ALTMP) {
        JSONObject varObj = new JSONObject();
        try {
            String Ver = (new DecimalFormat("#.0").format((float) ALTMP.get(4) / 10));
            StringBuilder SernTmp = new StringBuilder();
            for (int i = 5; i < 13; i++)
                SernTmp.append((char) ALTMP.get(i).intValue());
            varObj.put("Version", Ver);
            varObj.put("SerialNo", SernTmp.toString());
        } catch (Exception e) {
            SVC.UIToast(R.string.CM_Error_PrepareData);
        }
        return varObj;
    }

    private boolean Get_DiaperID(String Mac) {
        return SendBLEMsg(Mac, new int[]{0xFF, 0xAA, 0x02, BCMD.CMD_Get_DiperID, 0x00});
    }

    private JSONObject Get_DiaperIDHandler(ArrayList<Integer> ALTMP) {
        JSONObject varObj = new JSONObject();
        try {
            varObj.put("DiaperID", ALTMP.get(4));
        } catch (Exception e) {
            SVC.UIToast(R.string.CM_Error_PrepareData);
        }
        return varObj;
    }
    /* endregion */

    private void SetAllDeviceIsNotScan() {
        // Runs when the worker finds Bluetooth off. An error ends the loop silently, leaving the
        // remaining devices unchanged.
        try {
            for (String Key : BLEService.DeviceValueHM.keySet()) {
                JSONObject JO = SVC.GetDeviceValueJOB(Key);
                JO.put("LastScanTime", 0);
                BLEService.DeviceValueHM.put(Key, JO);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Posts the GATT connect to the main thread and returns at once. True means only that the
     * adapter gave a device object, not that a link exists.
     */
    private boolean ConnectDevice(String Mac) {
        BluetoothDevice BD = BLEAdapter.getRemoteDevice(Mac);
        if (BD != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> ConnectDevice(BD));
            return true;
        }
        return false;
    }

    /**
     * Skipped when Rx reports a link. Otherwise it records the request code, reuses or creates the
     * holder for this MAC, and opens the GATT without auto-connect; the callbacks then move the
     * code on. High connection priority is requested on API 21 and up.
     */
    private void ConnectDevice(BluetoothDevice BD) {
        try {
            String Mac = BD.getAddress();
            if (!GetDeviceConnectStatus(Mac)) {
                onConnectStatus(Mac, TD.OCS_Res_RequestConnecting);
                BLEDeviceHolder BLEDH = BLEDeviceHM.get(Mac);
                if (BLEDH == null)
                    BLEDH = new BLEDeviceHolder(BD);
                else
                    BLEDH.CloseGatt(BLEDH.getBLEGatt()); // the earlier link is let go before a new one opens
                BluetoothGatt BG = BD.connectGatt(SVC, false, BLEDH.getBGC());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    BG.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                BLEDH.setBLEGatt(BG);
                BLEDeviceHM.put(Mac, BLEDH);
            }
        } catch (Exception e) {
            SM.DebugToast("ConnectDevice", e.getMessage());
            SFabric.SException("ConnectDevice", e.getMessage());
        }
    }

    /**
     * Connects through the raw GATT path and polls every 100 ms until the code reaches
     * ConnectedDesWrote, which gives 0. It returns 5 on the 133 code, 1 if after 16 s the code is
     * not in BLEConnectedAry, 2 after 18 s regardless, 3 on an exception, and 4 when there is no
     * device object. Every result but 0 and 5 records code 0.
     */
    private int ConnectDeviceHandler(String Mac) {
        int RetVal = 0;
        try {
            if (ConnectDevice(Mac)) {
                long WaitTime = System.currentTimeMillis();
                do {
                    if (GetDeviceConnectStatus(Mac, TD.OCS_Res_ConnectedDesWrote)) {
                        break;
                    }
                    Thread.sleep(100);
                    if (GetDeviceConnectStatus(Mac, TD.OCS_Res_Disconnected_133)) {
                        RetVal = 5; //連接裝置時發生133狀況
                        break;
                    }
                    if (System.currentTimeMillis() - WaitTime > 16000) { //如果連線已達到16秒 仍無法斷定裝置狀態
                        if (!GetDeviceConnectStatus(Mac, BLEConnectedAry)) { //如果裝置狀態不是正在執行連接
                            RetVal = 1; // 無連結到裝置
                            break;
                        }
                    }
                    if (System.currentTimeMillis() - WaitTime > 18000) { //如果連接紀錄裝置狀態為正在執行連接時 仍等待超過18秒
                        RetVal = 2; // 裝置逾時
                        break;
                    }
                } while (true);
            } else {
                RetVal = 4; // 查不到該裝置
                SM.DebugToast("查無此裝置");
            }
        } catch (Exception e) {
            RetVal = 3;// 裝置發生Exception
        }
        if (RetVal != 0 && RetVal != 5) onConnectStatus(Mac, 0);
        return RetVal;
    }

    /**
     * Writes the framed command to the raw GATT characteristic on the main thread. It sends only
     * when a holder exists and the code is ConnectedDesWrote. It waits at most 1 s for the posted
     * write to run and returns whether the write was started; the reply arrives later as a
     * notification handled by BLEMsgReader.
     */
    private boolean SendBLEMsgOri(String Mac, int[] cmd) {
        try {

            BLEMsgSent = false;
            BLEMsgSendSuccess = false;

            BLEDeviceHolder BLEDH = BLEDeviceHM.get(Mac);
            if (BLEDH != null && GetDeviceConnectStatus(Mac, TD.OCS_Res_ConnectedDesWrote)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    try {
                        BluetoothGattCharacteristic BGC = BLEDH.getBLEGattChar();
                        byte[] DataByteAry = IntAryToByteAry(GetCheckSum(cmd));
                        if (DataByteAry != null) {
                            BGC.setValue(DataByteAry);
                            BLEMsgSendSuccess = BLEDH.getBLEGatt().writeCharacteristic(BGC);
                        } else {
                            BLEMsgSendSuccess = true;
                            SVC.DebugToast("DataByteAry is null");
                        }
                    } catch (Exception ex) {
                        SM.DebugToast("SendBLEMsg", ex.getMessage());
                    } finally {
                        BLEMsgSent = true;
                    }

                });
                long Timemillis = System.currentTimeMillis();

                do {
                    if (BLEMsgSent || System.currentTimeMillis() - Timemillis > 1 * 1000) {
                        break;
                    }
                    Thread.sleep(50);
                } while (true);
            }
        } catch (Exception ex) {
            SVC.DebugToast("SendBLEMsg", ex.getMessage());
        }
        return BLEMsgSendSuccess;
    }

    /**
     * Holds one device's GATT objects and the callback that walks the link through connect,
     * service discovery and notification setup, recording each stage with onConnectStatus.
     */
    private class BLEDeviceHolder {
        private BluetoothGatt BLEGatt;
        private BluetoothGattService BLEGattService;
        private BluetoothGattCharacteristic BLEGattChar;
        private BluetoothGattCallback BGC;

        BLEDeviceHolder(BluetoothDevice device) {
            String MacAddress = device.getAddress();
            BGC = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // Each callback stores the GATT it was given, so the holder points at the
                    // object the system last reported.
                    setBLEGatt(gatt);
                    String ErrMsg = "";
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // After connecting, services are discovered; if discovery cannot be
                        // started, the GATT is closed.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            boolean SDS = false;
                            onConnectStatus(MacAddress, 2);
                            if (gatt.discoverServices()) {
                                SDS = true;
                                SM.SPSaveStringData("PreBLEConnectedMillis", String.valueOf(System.currentTimeMillis()));
                            }
                            if (!SDS) {
                                CloseGatt(gatt);
                                SVC.DebugToast("BLE discoverServices Failed");
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            CloseGatt(gatt);
                            onConnectStatus(MacAddress, 0);
                        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                            onConnectStatus(MacAddress, 1);
                        }
                    } else {
                        // Any non-success status closes the GATT. Status 133 gets its own code, so
                        // ConnectDeviceHandler can return 5. Status 19 is recorded as 0 without a
                        // message. Any other status is also recorded as 0, and its number is
                        // shown.
                        CloseGatt(gatt);
                        switch (status) {
                            case 133: {
                                onConnectStatus(MacAddress, TD.OCS_Res_Disconnected_133);
                                break;
                            }
                            case 19: {
                                onConnectStatus(MacAddress, 0);
                                break;
                            }
                            default: {
                                onConnectStatus(MacAddress, 0);
                                ErrMsg = "Cannot connect device with error status: " + status;
                                break;
                            }
                        }
                        if (ErrMsg.length() > 0) {
                            SVC.DebugToast(ErrMsg);
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    try {
                        setBLEGatt(gatt);
                        boolean SWOK = false;
                        // Notifications are enabled first on the local side, then on the device by
                        // writing the descriptor. A missing service, characteristic or descriptor,
                        // or a refused call, records DescriptorFailed and closes the GATT.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            BLEGattService = gatt.getService(SERVICE_UUID);
                            if (BLEGattService != null) {
                                BLEGattChar = BLEGattService.getCharacteristic(CHARACTER_UUID);
                                if (gatt.setCharacteristicNotification(BLEGattChar, true)) {
                                    BluetoothGattDescriptor BGD;
                                    BGD = BLEGattChar.getDescriptor(DESCRIPTOR_UUID);
                                    if (BGD != null) {
                                        // WaitDes is recorded before the write, so this stage is
                                        // visible while the write is pending; onDescriptorWrite
                                        // then moves the code on.
                                        onConnectStatus(MacAddress, TD.OCS_Res_ConnectedWaitDes);
                                        BGD.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        SWOK = gatt.writeDescriptor(BGD);
                                    }
                                }
                            }
                        }
                        if (!SWOK) {
                            onConnectStatus(MacAddress, TD.OCS_Res_DescriptorFailed);
                            SM.DebugToast("Write DescriptorFailed");
                            CloseGatt(gatt);
                        }
                    } catch (Exception e) {
                        SM.DebugToast("onServicesDiscovered", e.getMessage());
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    setBLEGatt(gatt);
                    // Reads and notifications feed the same per-MAC buffer, so a multi-chunk
                    // history reply is assembled from successive notifications.
                    BLEMsgReader(MacAddress, characteristic.getValue());
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    setBLEGatt(gatt);
                    BLEMsgReader(MacAddress, characteristic.getValue());
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                    setBLEGatt(BLEGatt);
                    onConnectStatus(MacAddress, TD.OCS_Res_ConnectedDesWrote);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    setBLEGatt(gatt);
                    // A failed write leaves notifications off: recorded as DescriptorFailed like a refused one
                    if (status == BluetoothGatt.GATT_SUCCESS) onConnectStatus(MacAddress, TD.OCS_Res_ConnectedDesWrote);
                    else {onConnectStatus(MacAddress, TD.OCS_Res_DescriptorFailed); CloseGatt(gatt);}
                }
            };
        }

        private BluetoothGatt getBLEGatt() {
            return BLEGatt;
        }

        private void setBLEGatt(BluetoothGatt BLEGatt) {
            this.BLEGatt = BLEGatt;
        }

        private BluetoothGattCharacteristic getBLEGattChar() {
            return BLEGattChar;
        }

        private BluetoothGattCallback getBGC() {
            return BGC;
        }

        /**
         * A null GATT is ignored.
         */
        private void CloseGatt(BluetoothGatt gatt) {
            if (gatt != null) gatt.close();
        }
    }

    /**
     * Replaces RxJava's error handler for the whole process. Undeliverable errors are judged by
     * their cause. IO and interrupt errors are dropped. Null-pointer, illegal-argument and
     * illegal-state errors go to the current thread's uncaught handler, as a crash would. Anything
     * else is shown as a debug toast.
     */
    private void SetRxJavaErrorHandler() {
        RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof UndeliverableException) {
                e = e.getCause();
            }
            if ((e instanceof IOException)) {
                return;
            }
            if (e instanceof InterruptedException) {
                return;
            }
            if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
            if (e instanceof IllegalStateException) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
            SVC.DebugToast("SetRxJavaErrorHandler", e.getMessage());
        });
    }

    /**
     * One queued request. UUID identifies it for removal, and AddTaskTime drives GetFetchTask's 40
     * s priority and 3 minute expiry.
     */
    class FetchTaskHolder {
        String UUID;
        String MacAddress;
        int TaskID;
        JSONObject ValJOB;
        long AddTaskTime;

        FetchTaskHolder(String UUID, String MacAddress, int TaskID, JSONObject JO) {
            this.UUID = UUID;
            this.MacAddress = MacAddress;
            this.TaskID = TaskID;
            this.ValJOB = JO;
            this.AddTaskTime = System.currentTimeMillis();
        }
    }

    /**
     * One scan result per address, updated in place with the newest device object and RSSI while
     * the scan runs.
     */
    public class BluetoothScanDeviceHolder {

        BluetoothDevice BD;
        int Rssi;

        BluetoothScanDeviceHolder(BluetoothDevice bd, int rssi) {
            this.BD = bd;
            this.Rssi = rssi;
        }

        public BluetoothDevice getBD() {
            return BD;
        }

        public int getRssi() {
            return Rssi;
        }
    }

    /**
     * Receives scan reports, decoded replies, and checksum or command errors, each on whichever
     * thread produced the event.
     */
    public interface OnBLEListener {

        void onReceiveMsg(JSONObject jsonObject);

        void onScanDevice(ArrayList<BluetoothScanDeviceHolder> BLESDHAL);

        void onError(String Msg);

    }
}
