/*
 * Checks the installed app against a remote server and carries out any required update.
 * VersionChecker, on a background thread, sends the package name and device details over a socket
 * and reads back a JSON string with isAuth, APPVersion and APKUrl. An unauthorized reply stops
 * BLEService and closes the activity, and a newer server version opens the update dialog;
 * otherwise SCheckActivity.GoPiMain runs. Updating either opens the Play Store page or downloads
 * the APK with DownloadManager, polls its progress on another thread and lets CompleteReceiver
 * start the installer.
 */
package miratec.pipi.SFunc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import miratec.pipi.BLEService;
import miratec.pipi.SMethods;

import org.json.JSONObject;

public class SUpdater {
    /**
     * Activity that every dialog, intent, receiver registration and finish() call goes through.
     */
    private SCheckActivity Act;
    private SMethods SM;

    // The setting pipi.AuthIP points the check at another server (the stand-in on this machine)
    private final String AuthIP = System.getProperty("pipi.AuthIP", "auth.example");
    /**
     * Static, so the check in ConfirmExit spans all instances and repeated back presses never
     * stack a second exit prompt.
     */
    private static Dialog CED;
    private AlertDialog.Builder CFD;
    private AlertDialog.Builder PVTOD;

    private CompleteReceiver completeReceiver;
    private static final String FolderName = "PiPi";
    private static final String ApkName = "PiPi";
    private DownloadManager DM;
    /**
     * Set by enqueue in ProgramUpdater and compared by CompleteReceiver, so completion broadcasts
     * for other downloads are ignored.
     */
    private long DownloadId;
    /**
     * Static guard so at most one progress-polling thread runs, even if DownloadProcessListener is
     * reached again from another instance.
     */
    private static boolean DownloadListenerProcessing;

    public SUpdater(SCheckActivity Act) {
        this.Act = Act;
        this.SM = new SMethods(Act);
        // Runs before any download can start, so the folder that DownloadManager writes PiPi.apk
        // into begins empty.
        AutoDeleteUpdateAPK();
    }

//======================================================================================================================
    //檢查軟體版本
    public void VersionChecker(boolean ShowConnectFailedDialog){
        // Runs the network work off the UI thread; dialogs it raises are posted back through
        // runOnUiThread.
        new Thread(){
            @Override
            public void run() {
                //檢查版本過程
                boolean ConnectionFailed = true;
                // Each pass makes one attempt. The loop ends after a successful reply, or after a
                // connection failure when the failure dialog is shown. Otherwise it retries every
                // 60 seconds.
                while (ConnectionFailed){
                    try {
                        //取雲端配置 檢查版本資訊
                        SM.SProgressDialog("檢查版本資訊中");

                        Socket socket = new Socket();
                        socket.setSoTimeout(10000);
                        // Connecting gives up after 5 seconds and each read after 10 seconds; both
                        // surface as IOException and take the connection-failure branch.
                        socket.connect(new InetSocketAddress(AuthIP, 8200), 5000);
                        // The output stream is created before the ObjectInputStream, because that
                        // constructor blocks until the server's stream header arrives.
                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(socket.getOutputStream());

                        //當前程式版本
                        int ProgramVersion = Act.getPackageManager().getPackageInfo(Act.getPackageName(), 0).versionCode;
                        //當前設備資訊
                        JSONObject DeviceInfo = new JSONObject();
                        DeviceInfo.put("ClientVersion", String.valueOf(ProgramVersion));
                        DeviceInfo.put("Device", Build.DEVICE);
                        DeviceInfo.put("Model", Build.MODEL);
                        DeviceInfo.put("Product", Build.PRODUCT);
                        DeviceInfo.put("Brand", Build.BRAND);
                        //Pkg名字
                        String PackageName = Act.getPackageName();
                        // With the debug page enabled, the name sent gets a "_d" suffix, so the
                        // server can answer with a different configuration.
                        if (SM.SPReadStringData("ShowDebugPage").equals("True"))
                            PackageName = Act.getPackageName().concat("_d");
                        //後台app
                            objectOutputStream.writeObject(new Object[]{PackageName, DeviceInfo.toString()});

                        //回應僅為字串 不解析任何類別物件
                        ObjectInputStream objectInputStream = new ObjectInputStream(socket.getInputStream()) {
                            // Serialized strings carry no class descriptor, so readObject returns
                            // them without calling resolveClass. Any other object fails with
                            // InvalidClassException, an IOException, and takes the
                            // connection-failure branch.
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                throw new InvalidClassException(desc.getName(), "Unexpected class in response");
                            }

                            @Override
                            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                                throw new InvalidClassException("Unexpected proxy class in response");
                            }
                        };
                        // The reply must be a JSON string with isAuth, APPVersion and APKUrl; a
                        // missing key throws and falls to the generic catch, so the check is
                        // retried.
                        JSONObject AppCfg = new JSONObject((String) objectInputStream.readObject());
                        boolean isAuth = AppCfg.getBoolean("isAuth");
                        int NewProgramVersion = AppCfg.getInt("APPVersion");
                        String GoogleDriveApkUrl = AppCfg.getString("APKUrl");

                        // An unauthorized device is shut out: the BLE service is stopped and the
                        // activity closed.
                        if (!isAuth){
                            //程式會關閉
                            Act.stopService(new Intent(Act, BLEService.class));
                            Act.finish();
                        }
                        else {
                            // Example: installed versionCode 12 and APPVersion 13 gives 12 < 13,
                            // so the update dialog shows; 13 or higher opens the main screen.
                            if (ProgramVersion < NewProgramVersion) {
                                //版本過舊 更新版本
                                ProgramVersionTooOldDialog(GoogleDriveApkUrl);
                            } else {
                                //跳至開啟首頁程式
                                SCheckActivity.GoPiMain(Act);
                            }
                        }
                        objectInputStream.close();
                        socket.close();
                        // Reached only when the whole exchange succeeded, which ends the loop
                        // after the final sleep.
                        ConnectionFailed = false;
                    } catch (IOException e) {
                        ConnectionFailed = true;
                        // With the dialog enabled, the loop stops and the user decides through the
                        // dialog; without it, ConnectionFailed stays true and the thread retries
                        // silently.
                        if (ShowConnectFailedDialog){
                            //跳出連線失敗警告視窗
                            ConnectFailedDialog();
                            ConnectionFailed = false;
                        }
                    } catch (Exception e) {
                        // Other failures leave ConnectionFailed true from the start of the pass,
                        // so the check is retried after the sleep.
                        SM.UIToast(e.getMessage());
                    }
                    finally {
                        // Closes the progress dialog. The 60-second sleep follows every pass, even
                        // a successful one, so the thread ends only after it.
                        SM.SProgressDialog();
                        try {
                            //60秒後再繼續檢查 或 跳出視窗
                            sleep(60000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }.start();
    }

    private void ConnectFailedDialog(){
        // Called from the checker thread, so the dialog is built on the UI thread; any exception,
        // such as a finishing activity, is swallowed.
        Act.runOnUiThread(() -> {
            try {
                //跳出視窗詢問是否重試
                CFD = new AlertDialog.Builder(Act);
                CFD.setTitle("請連結網路");
                CFD.setMessage("建議連上網路以確認版本正確");
                // Retry starts a new checker thread with the failure dialog still enabled.
                CFD.setPositiveButton("重試", ((dialogInterface, i) -> VersionChecker(true)));
                CFD.setNegativeButton("跳過", ((dialogInterface, i) -> {
                    // Skip opens the main screen but keeps a silent checker retrying every 60
                    // seconds, which can still block the user or demand an update later.
                    VersionChecker(false);
                    SCheckActivity.GoPiMain(Act);
                }));
                // Not cancelable, so back or outside touches cannot dismiss it without a choice.
                CFD.setCancelable(false);
                CFD.show();
            }catch (Exception e){
            }
        });
    }

    private void ProgramVersionTooOldDialog(String GoogleDriveApkUrl) {
        Act.runOnUiThread(() -> {
            PVTOD = new AlertDialog.Builder(Act);
            PVTOD.setTitle("程式版本過舊");
            PVTOD.setMessage("更新程式?");
            // Debug builds download the APK from the URL in the reply; release builds go to the
            // store listing.
            PVTOD.setPositiveButton("更新", ((dialogInterface, i) -> {
                //同意更新
                if (SM.SPReadStringData("ShowDebugPage").equals("True")){
                    //開發版
                    ProgramUpdater(GoogleDriveApkUrl);
                }
                else {
                    //正式版
                    GoPlayUpdate();
                }
            }));
            PVTOD.setNegativeButton("離開", ((dialogInterface, i) -> {
                //拒絕更新
                Act.finish();
            }));
            // Not cancelable: the user must either update or leave the app.
            PVTOD.setCancelable(false);
            PVTOD.show();
        });
    }

    //前往 Play Store 更新
    private void GoPlayUpdate() {
        String PackageName = Act.getPackageName();
        Intent PlayStoreIntent = new Intent(Intent.ACTION_VIEW);
        PlayStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + PackageName));
        Act.startActivity(PlayStoreIntent);
        // Closes the outdated app after handing off to the store page.
        Act.finish();
    }

    //發現新版本時必須更新
    private void ProgramUpdater(String DownloadUrl){
        //必須更新
        try {
            // Without mounted external storage nothing is downloaded and no message appears.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                // Registered before enqueue so the completion broadcast cannot arrive before the
                // receiver exists.
                RegisterCompleteReceiver();

                //下載APK
                DM = (DownloadManager) Act.getSystemService(Context.DOWNLOAD_SERVICE);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(DownloadUrl));
                // Saves to PiPi/APK/PiPi.apk under external storage, the same folder
                // AutoDeleteUpdateAPK clears.
                request.setDestinationInExternalPublicDir(FolderName + "/APK", ApkName + ".apk");
                DownloadId = DM.enqueue(request);
                SProgressDialogForDownload(true, "程式下載中...");
                DownloadProcessListener(DownloadId);
            }
        }catch (Exception e){
            SM.UIToast("更新發生錯誤");
            SM.DebugToast("ProgramUpdater\n" + e.getMessage());
            // Any failure in setup undoes the receiver registration so it is not left registered.
            UnRegisterCompleteReceiver();
        }
    }

    private void DownloadProcessListener(final long DownloadId){
        // Set before the thread starts and cleared when polling ends, so a second call meanwhile
        // starts no duplicate poller.
        if (!DownloadListenerProcessing) {
            DownloadListenerProcessing = true;
            new Thread() {
                @Override
                public void run() {
                    int Status = -1;
                    // Polls every 500 ms until the download succeeds or fails. A missing row reads
                    // as failed, so a removed download also ends the loop. Paused states have no
                    // branch and simply keep polling.
                    while (Status != DownloadManager.STATUS_SUCCESSFUL && Status != DownloadManager.STATUS_FAILED) {
                        try {
                            int[] BytesAndStatus = getBytesAndStatus(DownloadId);
                            Status = BytesAndStatus[2];
                            if (Status == DownloadManager.STATUS_PENDING) {
                                SM.SProgressDialog(true, "連線中... ");
                            } else if (Status == DownloadManager.STATUS_RUNNING && BytesAndStatus[0] > 0 && BytesAndStatus[1] > 0) {
                                // Bytes so far over total, times 100, truncated: 2,500,000 of
                                // 10,000,000 bytes gives 0.25 × 100 = 25%.
                                int DownloadedPercent = (int) ((((float) BytesAndStatus[0] / (float) BytesAndStatus[1])) * 100);
                                SM.SProgressDialog(true, "程式下載中... " + DownloadedPercent + "%", 100);
                            } else if (Status == DownloadManager.STATUS_FAILED) {
                                SM.UIToast("連線發生問題");
                                SM.SProgressDialog(false, "");
                            } else if (Status == DownloadManager.STATUS_SUCCESSFUL) {
                                SM.UIToast("下載完成");
                            }
                            sleep(500);
                        } catch (Exception e) {
                        } catch (Throwable e) {
                            // Errors clear the guard before propagating, so a later call can start
                            // a new poller.
                            DownloadListenerProcessing = false;
                            throw e;
                        }
                    }
                    DownloadListenerProcessing = false;
                }
            }.start();
        }
    }

    private int[] getBytesAndStatus(long downloadId) {
        // With no row (the download was cancelled or removed) the status reads as failed
        int[] bytesAndStatus = new int[] { -1, -1, DownloadManager.STATUS_FAILED };
        // Returns {bytes so far, total bytes, status}. The defaults are kept when the query
        // returns no row or a null cursor.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        // Try-with-resources closes the cursor on every path and accepts a null cursor.
        try (Cursor cursor = DM.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // The total can be unknown (-1) early on, which is why the progress branch
                // requires both byte counts above zero.
                bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        }
        return bytesAndStatus;
    }
//======================================================================================================================
    //登記下載完成CompleteReceiver
    private void RegisterCompleteReceiver(){
        // The reference is kept so UnRegisterCompleteReceiver can remove this exact receiver.
        completeReceiver = new CompleteReceiver();
        Act.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    //取消登記下載完成CompleteReceiver
    private void UnRegisterCompleteReceiver(){
        try {
            // Clearing the field after removal makes repeated calls harmless; an unregister
            // failure is swallowed.
            if (completeReceiver != null) {
                Act.unregisterReceiver(completeReceiver);
                completeReceiver = null;
            }
        }catch (Exception ex){
        }
    }

    private class CompleteReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //檢查下載的ID
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Only the download this object enqueued is handled. The progress dialog is closed
                // and the receiver removed first, so the install step runs once.
                if (DownloadId == id) {
                    //關閉"程式下載中"彈出對話窗
                    SProgressDialogForDownload(false, "程式下載中...");
                    //取消登記下載完成CompleteReceiver
                    UnRegisterCompleteReceiver();
                    //檢查下載是否成功並呼叫安裝至系統
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor cursor = DM.query(query);
                    // A missing row, for example a cancelled download, shows no message and starts
                    // no install.
                    if (cursor.moveToFirst()) {
                        //DownloadManager狀態值
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        //下載成功
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            //取得下載路徑
                            String StrUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            File APKFile = new File(Uri.parse(StrUri).getPath());
                            if (APKFile.exists()) {

                                //依版本執行安裝程序......需自訂Content Provider
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri ApkUri = FileProvider.getUriForFile(Act, "miratec.pipi.elder.fileprovider", APKFile);
                                    Intent I = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                    I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    I.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    I.setDataAndType(ApkUri, "application/vnd.android.package-archive");
                                    I.setData(ApkUri);
                                    Act.startActivity(I);
                                } else {
                                    // Before Android N, the installer is opened through a plain
                                    // file URI with the APK MIME type.
                                    Intent I = new Intent(Intent.ACTION_VIEW);
                                    I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    I.setDataAndType(Uri.fromFile(APKFile), "application/vnd.android.package-archive");
                                    Act.startActivity(I);
                                }
                            }
                            else{
                                //訊息通知
                                SM.UIToast("下載失敗");
                            }
                        }
                        else {
                            //訊息通知
                            SM.UIToast("下載失敗");
                        }
                    }
                    cursor.close();
                }
            }
            catch (Exception ex){
                //訊息通知
                SM.UIToast("呼叫安裝失敗");
            }
            finally {
                // Runs on every path, so the progress dialog closes even if the install intent
                // fails.
                SM.SProgressDialog(false, "");
            }
        }
    }

    //避免出現重複版本檔案 每次下載前砍掉本地APK
    private void AutoDeleteUpdateAPK() {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                // Same path as the download destination in ProgramUpdater.
                String APKPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "PiPi/APK";
                File APK = new File(APKPath);
                if (APK.exists()){
                    File[] OldAPKFiles = APK.listFiles();
                    // If listFiles returns null, the resulting exception is caught below and
                    // reported only as a debug toast.
                    for (File OldFile:OldAPKFiles){
                        OldFile.delete();
                    }
                    // The folder itself goes last, since File.delete only removes an empty
                    // directory.
                    APK.delete();
                }
            }
        }catch (Exception e){
            SM.DebugToast( "AutoDeleteUpdateAPK\n" + e.getMessage());
        }
    }

    private void SProgressDialogForDownload(boolean isActive, String msg){
        try {
            Act.runOnUiThread(() -> {
                SM.SProgressDialog(isActive, msg);
                // Only an active dialog gets the key hook; SM.NPGSDialog must exist after
                // SProgressDialog runs.
                if (isActive && SM.NPGSDialog != null) {
                    SM.NPGSDialog.setOnKeyListener((dialog, keyCode, event) -> {
                        // Back asks for confirmation and returns true to consume the key, so the
                        // progress dialog stays up while the download continues.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            ConfirmExit("下載未完成");
                            return true;
                        }
                        return false;
                    });
                }
            });
        }catch (Exception ignored){
        }
    }

    private void ConfirmExit(String Subject){
        // A new prompt opens only if none exists or the previous one was closed.
        if (CED == null || !CED.isShowing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Act);
            alertDialog.setTitle(Subject);
            alertDialog.setMessage("確定要離開?");
            alertDialog.setPositiveButton("是",
                    (dialog, which) -> {UnRegisterCompleteReceiver(); Act.finish();});
            alertDialog.setNegativeButton("否",
                    null);
            CED = alertDialog.show();
        }
    }
}
