/*
 * Queues BLE and app log entries in memory while debug logging is on, and copies them in the
 * background into a per-device table on a remote SQL server through NetLogDBHlp. Each
 * NetLogHandler overload builds a NetLogSite, appends it to MsgLogAL and calls StartBackUp.
 * StartBackUp runs at most one worker thread, and at most one run per 10 seconds. The worker moves
 * a snapshot of the queue into TempMsgLogAL, updates or inserts each row, and puts failed rows
 * back on the queue for a later run. StartDeleteDevice and StartDeleteTable run removals on their
 * own threads and retry until the helper reports success.
 */
package miratec.pipi.NetDB;

import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miratec.pipi.BCMD;
import miratec.pipi.BLEService;
import miratec.pipi.SBluetoothLE;
import miratec.pipi.SMethods;

import org.json.JSONArray;

public class LogDataHandler {
    private BLEService service;

    private SMethods methods;
    private NetLogDBHlp nlDb;

    /**
     * Android secure ID, read once in the constructor. It names the backup table (LogDB_ followed
     * by this value) and is stored in every entry.
     */
    private String DeviceID;
    /**
     * Read once from the ShowDebugPage preference and true only when that value is exactly "True".
     * While it is false, every NetLogHandler call returns without queuing anything.
     */
    public boolean SaveLogAble;

    // Log calls add from any thread while a backup takes entries out
    public List<NetLogSite> MsgLogAL = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the snapshot that the running backup works through. Each backup replaces it with a
     * fresh copy rather than clearing it.
     */
    public ArrayList<NetLogSite> TempMsgLogAL = new ArrayList<>();

    /**
     * BS.SM must already be set, because the preference read here and every later timestamp
     * conversion go through it.
     */
    public LogDataHandler(BLEService BS) {
        super();
        nlDb = new NetLogDBHlp();
        service = BS;
        methods = BS.SM;
        DeviceID = Settings.Secure.getString(BS.getContentResolver(),Settings.Secure.ANDROID_ID);
        SaveLogAble = methods.SPReadStringData("ShowDebugPage").equals("True");
    }

    /**
     * Keeps the caller's UUID, Time and Type. With a Type of "Update", the backup overwrites the
     * stored row that has this UUID if one exists; any other Type is inserted.
     */
    public void NetLogHandler(String MacAddress, String UUID, String Time, String Action, String Command, String Data, String Type){
        try{
            if (SaveLogAble) {
                // RTime is derived from the millisecond string by MillisToTime. An exception here,
                // as from any step, is caught below and shown through DebugToast instead of
                // reaching the caller.
                String RTime = methods.MillisToTime(Time,"Both");
                MsgLogAL.add(new NetLogSite(UUID, Time, RTime, DeviceID, MacAddress, Action, Command, Data, Type));
                StartBackUp();
            }
        } catch (Exception e){
            service.DebugToast("NetLogHandler", e.getMessage());
        }
    }

    /**
     * Stamps the entry with the current time and builds its UUID from that millisecond string
     * followed by GetRandNum(2). Type stays null, so the backup always inserts this entry.
     */
    public void NetLogHandler(String MacAddress, String Action, String Command, String Data){
        try{
            if (SaveLogAble) {
                String Time = String.valueOf(System.currentTimeMillis());
                // The UUID column is VARCHAR(20) and the primary key. A 13-digit millisecond value
                // leaves room for a 7-character suffix. If two entries get the same time and
                // suffix, the second insert fails and that entry returns to the queue.
                String UUID = Time + methods.GetRandNum(2);
                String RTime = methods.MillisToTime(Time,"Both");
                MsgLogAL.add(new NetLogSite(UUID, Time, RTime, DeviceID, MacAddress, Action, Command, Data));
                StartBackUp();
            }
        } catch (Exception e){
            service.DebugToast("NetLogHandler", e.getMessage());
        }
    }

    /**
     * Logs a raw BLE response. The bytes are turned into a list of hex strings and stored as JSON
     * array text under Action "BLEReceive".
     */
    public void NetLogHandler(String MacAddress, int ResponseCode, byte[] Data){
        try{
            if (SaveLogAble) {
                ArrayList<String> HexStringAL = SBluetoothLE.ByteToHexStringAL(Data);

                // Nothing is logged when the device ID is empty or when the conversion yielded no
                // items.
                if(DeviceID.length() > 0 && HexStringAL.size() > 0){
                    // A response code that matches none of the cases below keeps the name
                    // "Unknown".
                    String Command = "Unknown";
                    //依BLE回應碼決定指令名稱
                    switch (ResponseCode){
                        case BCMD.CMD_Get_CurrentHT:
                            Command = "CurrentHT";
                            break;
                        // History responses append the BLE layer's HistoryReceiveCnt so that
                        // successive packets get distinct names; for example, a count of 3 gives
                        // HistoryT_3.
                        case BCMD.CMD_Get_HistoryT:
                            Command = "HistoryT_" + service.BLE.HistoryReceiveCnt;
                            break;
                        case BCMD.CMD_Get_HistoryH:
                            Command = "HistoryH_" + service.BLE.HistoryReceiveCnt;
                            break;
                        case BCMD.CMD_Get_BattVolt:
                            Command = "BattVolt";
                            break;
                        case BCMD.CMD_Set_RecMode:
                            Command = "RecMode";
                            break;
                        case BCMD.CMD_Get_DevInfo:
                            Command = "DevInfo";
                            break;
                        case BCMD.CMD_Get_SerialNo:
                            Command = "SerialNo";
                            break;
                        case BCMD.CMD_Get_DiperID:
                            Command = "DiperID";
                            break;
                    }
                    String Time = String.valueOf(System.currentTimeMillis());
                    String UUID = Time + methods.GetRandNum(2);
                    String RTime = methods.MillisToTime(Time,"Both");
                    // Each hex item becomes one string element, so a payload of two items is
                    // stored as JSON array text holding two quoted strings.
                    JSONArray jsonArray = new JSONArray();
                    for(String item:HexStringAL){
                        jsonArray.put(item);
                    }
                    MsgLogAL.add(new NetLogSite(UUID, Time, RTime, DeviceID, MacAddress, "BLEReceive", Command, jsonArray.toString()));
                    StartBackUp();
                }
            }
        } catch (Exception e){
            service.DebugToast("NetLogHandler", e.getMessage());
        }
    }

    //region 資料庫相關
    private long PreBackUpMillis = 0;
    /**
     * Set by StartBackUp and cleared in the worker's finally block. It is volatile so that the
     * polling thread in StartDeleteTable sees the change.
     */
    private volatile boolean BackUpRunning = false;
    /**
     * Returns at once when less than 10 000 ms have passed since PreBackUpMillis, the last start
     * or finish; it starts at 0, so the first call passes. Example: if a run finishes at t = 50
     * 000 ms, a call at t = 55 000 returns at once, and queued entries wait for a log call at or
     * after t = 60 000.
     */
    private void StartBackUp(){
        if(System.currentTimeMillis() - PreBackUpMillis < 10000L)return;
        if(!BackUpRunning){
            BackUpRunning = true;
            PreBackUpMillis = System.currentTimeMillis();
            Thread thread = new Thread() {
                public void run() {
                    super.run();
                    try {
                        // ConnectSQL also creates the table if it is missing. When it returns
                        // false, the queue is left untouched for the next run.
                        if(nlDb.ConnectSQL(DeviceID)){
                            //備份
                            int SuccessCnt = 0;
                            //複製資料到暫存ArrayList
                            TempMsgLogAL = new ArrayList<>(MsgLogAL);
                            //從原資料移除已複製的項目
                            for(NetLogSite site:TempMsgLogAL){
                                // NetLogSite does not override equals, so removal matches by
                                // object identity. Only the copied objects leave the queue;
                                // entries added by other threads after the snapshot stay for the
                                // next run.
                                MsgLogAL.remove(site);
                            }
                            //讀取暫存Array裡的site資料
                            int TotalCnt = TempMsgLogAL.size();
                            // Rows marked "Update" whose UUID is already stored are updated. All
                            // other rows, including "Update" rows with no stored match, are
                            // inserted. A row whose update or insert fails goes back on MsgLogAL,
                            // where a later backup retries it.
                            for(NetLogSite site:TempMsgLogAL){
                                boolean NeedInsertDB = true;
                                //current data are update or insert?
                                if(site.getType() != null && site.getType().equals("Update")){
                                    //sql find UUID column to find same UUID(site),if found do update
                                    NetLogSite findSite = nlDb.findDBColumn(NetLogDBHlp.COL_UUID, site.getUUID());
                                    // findDBColumn returns null both when no row matches and when
                                    // its query throws, so a failed lookup leads to an insert
                                    // attempt.
                                    if(findSite!=null){
                                        //if find,UpDate
                                        sleep(100);
                                        if(nlDb.UpdateDB(site)){
                                            SuccessCnt++;
                                            NeedInsertDB = false;
                                        }else{
                                            //fail,save to sql array
                                            MsgLogAL.add(site);
                                            NeedInsertDB = false;
                                        }
                                    }else{
                                        //can not find the same data,need to insert
                                        NeedInsertDB = true;
                                    }
                                }
                                //          (or)           //
                                // current data is insert  //
                                if(NeedInsertDB){
                                    //InsertDB
                                    if(nlDb.InsertDB(site)){
                                        SuccessCnt++;
                                    }else{
                                        //fail,save to sql array
                                        MsgLogAL.add(site);
                                    }
                                }
                                // The 100 ms pause after every row means a run of N rows takes at
                                // least N × 100 ms, and BackUpRunning stays true for that whole
                                // time.
                                sleep(100);
                            }
                            // When the loop completes, TotalCnt minus SuccessCnt equals the number
                            // of rows put back on the queue.
                            Log.d("LogDataHandler", "備份結果\n成功: " + SuccessCnt + " 總計: " + TotalCnt);
                        }
                    } catch (Exception e) {
                        service.DebugToast("備份發生錯誤", e.getMessage());
                    } finally {
                        // The flag is cleared and the time restamped here even after an exception,
                        // so the next log call can start a new run 10 s after this one ends.
                        BackUpRunning = false;
                        PreBackUpMillis = System.currentTimeMillis();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Deletes every stored row for the given MAC address on a new thread. If the delete does not
     * succeed, the finally block calls this method again on a fresh thread. After a failed connect
     * or a false result, the retry comes after the 10 s sleep; after an exception, it comes at
     * once. A successful delete still holds its thread for the full sleep.
     */
    public void StartDeleteDevice(String MacAddress){
        Thread thread = new Thread() {
            public void run() {
                super.run();
                boolean DeleteDone = false;
                try {
                    if(nlDb.ConnectSQL(DeviceID)){
                        DeleteDone = nlDb.DeleteDevice(MacAddress);
                    }
                    sleep(10000);
                } catch (Exception e) {
                    service.DebugToast("刪除發生錯誤", e.getMessage());
                } finally {
                    if(!DeleteDone){
                        StartDeleteDevice(MacAddress);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Drops the whole backup table on a new thread. The in-memory queue is emptied first. The drop
     * then waits, polling every 100 ms, until no backup is running. Retries follow the same
     * pattern as StartDeleteDevice, and each retry empties the queue again.
     */
    public void StartDeleteTable(){
        Thread thread = new Thread() {
            public void run() {
                super.run();
                boolean DeleteDone = false;
                try {
                    MsgLogAL.clear();
                    while (BackUpRunning){
                        sleep(100);
                    }
                    if(nlDb.ConnectSQL(DeviceID)){
                        //刪除備份資料庫
                        DeleteDone = nlDb.DeleteTable();
                    }
                    sleep(10000);
                } catch (Exception e) {
                    service.DebugToast("刪除發生錯誤", e.getMessage());
                } finally {
                    if(!DeleteDone){
                        StartDeleteTable();
                    }
                }
            }
        };
        thread.start();
    }
    //endregion 資料庫相關
}
