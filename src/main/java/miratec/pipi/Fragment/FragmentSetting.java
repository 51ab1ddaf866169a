/*
 * Shows and edits the settings of the device whose MAC is held in the static
 * PiMain.CurrentDeviceMac. All per-device settings live in one JSON object, SettingJOB, which is
 * loaded from the string stored under "<mac>_Settings" and written back whole by UpdateSettings
 * after every switch, seek bar or chooser change. One full-screen dialog, backed by the inner
 * RVAdapter, serves three chooser modes: 0 picks an alert ringtone, 1 the temperature unit and 2
 * the alert interval. A changed notify frequency is saved at once but only queued to the device as
 * a record-mode command when the view is destroyed. The screen can also delete the device with its
 * stored data, export CSV files and, after five taps on the unit label, toggle a hidden debug
 * section.
 */
package miratec.pipi.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.Arrays;

import miratec.pipi.BCMD;
import miratec.pipi.BLEService;
import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SBluetoothLE;
import miratec.pipi.SFunc.SWriteCSV;
import miratec.pipi.SMethods;
import miratec.pipi.TD;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSetting extends Fragment {
    private PiMain Act;
    private SBluetoothLE BLE;
    private SMethods SM;
    private JSONObject SettingJOB;
    private RVAdapter DVAdapter;

    /**
     * Counts taps on TV_SET_Unit; the fifth tap acts on the debug page and resets it to 0.
     */
    private int DebugCounter = 0;
    private SwitchButton SW_SET_DebugMessage, SW_SET_SoundAlert, SW_SET_Vibration, SW_SET_BatteryManagement;
    private SeekBar SKB_SET_Freq;
    private LinearLayout LN_SET_DebugPage;
    private TextView TV_SET_TempUnit, TV_SET_AlertInterval, TV_SET_Unit, TV_SET_AlertTone, TV_BatteryEstimate;
    private Dialog RDialog;
    /**
     * Set only when the user drags the frequency seek bar; read in onDestroyView to decide whether
     * the device needs a new record mode.
     */
    private boolean NeedSetRecordMode = false;

    public FragmentSetting() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View WidgetView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Act
        Act = (PiMain) getActivity();
        // SMethods
        SM = new SMethods(Act);
        // Find View
        FindViews(WidgetView);
        // Set View Functions
        SetViewsFunc(WidgetView);
        return WidgetView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views and listeners already exist from onCreateView, so this fills them from storage;
        // missing device info or any exception while reading sends the user back to the home page.
        try {
            // 執行讀取設定
            if (Act.GetDeviceInfoJOB() != null) {
                // BLE stays null when device info is missing, and SetRecordModeHandler checks for
                // that before sending anything.
                BLE = Act.GetBLE(); //抓值
                ReadSettings();
            } else {
                SM.UIToast(R.string.CM_Error_LostInfo);
                Act.BackPrePage(R.layout.fragment_home);
            }
        } catch (Exception e){
            SM.UIToast(R.string.CM_Error_PrepareData);
            Act.BackPrePage(R.layout.fragment_home);
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before the views go away so that a pending frequency change still reaches the
        // device when the user leaves this page.
        SetRecordModeHandler();
        super.onDestroyView();
    }

    private void FindViews(View v){
        LN_SET_DebugPage = v.findViewById(R.id.LN_SET_DebugPage);
        TV_SET_TempUnit = v.findViewById(R.id.TV_SET_TempUnit);
        TV_SET_AlertInterval = v.findViewById(R.id.TV_SET_AlertInterval);
        SW_SET_DebugMessage = v.findViewById(R.id.SW_SET_DebugMessage);
        SW_SET_SoundAlert = v.findViewById(R.id.SW_SET_SoundAlert);
        SW_SET_Vibration = v.findViewById(R.id.SW_SET_Vibration);
        SW_SET_BatteryManagement = v.findViewById(R.id.SW_SET_BatteryManagement);
        SKB_SET_Freq = v.findViewById(R.id.SKB_SET_Freq);
        TV_SET_Unit = v.findViewById(R.id.TV_SET_Unit);
        TV_SET_AlertTone = v.findViewById(R.id.TV_SET_AlertTone);
        TV_BatteryEstimate = v.findViewById(R.id.TV_BatteryEstimate);
    }

    private void ReadSettings() throws Exception {
        SettingJOB = SM.JOBGetter(SM.SPReadStringData(PiMain.CurrentDeviceMac + "_Settings"));
        // The debug-message flag is read from a global key, not from the per-device JSON, so it
        // applies to every device.
        SW_SET_DebugMessage.setChecked(SM.SPReadStringData("DebugMessage").equals("True"));
        SW_SET_SoundAlert.setChecked(SM.JSONStrGetter(SettingJOB, "SoundAlert").equals("True"));
        SW_SET_Vibration.setChecked(SM.JSONStrGetter(SettingJOB, "Vibration").equals("True"));
        SW_SET_BatteryManagement.setChecked(SM.JSONStrGetter(SettingJOB, "BatteryManagement").equals("True"));
        LN_SET_DebugPage.setVisibility(SM.SPReadStringData("ShowDebugPage").equals("True") ? View.VISIBLE : View.GONE);
        // 設定鈴聲名稱
        TV_SET_AlertTone.setText(SM.JSONStrGetter(SettingJOB, "RT_Title"));
        // 設定溫度單位顯示
        String[] TU = getResources().getStringArray(R.array.SP_SET_TempUnit);
        // Only a stored "F" selects entry 1; "C", an empty value or anything else shows entry 0,
        // matching how Mode 1 writes "C" for position 0.
        TV_SET_TempUnit.setText(TU[SM.JSONStrGetter(SettingJOB, "TempUnit").equals("F") ? 1 : 0]);
        // 重複警告頻率資料
        String PA[] = getResources().getStringArray(R.array.SP_SET_Interval);
        // The stored values "5", "10", "30" and "OFF" map to array positions 0 to 3, the same
        // order the Mode 2 dialog uses when saving; any other value shows entry 0 but is not
        // written back.
        switch (SM.JSONStrGetter(SettingJOB, "AlertInterval")) {
            case "5": TV_SET_AlertInterval.setText(PA[0]); break;
            case "10": TV_SET_AlertInterval.setText(PA[1]); break;
            case "30": TV_SET_AlertInterval.setText(PA[2]); break;
            case "OFF": TV_SET_AlertInterval.setText(PA[3]); break;
            default: TV_SET_AlertInterval.setText(PA[0]); break;
        }
        // 通知頻率資料
        String NF = SM.JSONStrGetter(SettingJOB, "NotifyFreq");
        // Seek bar positions 0, 1 and 2 stand for frequencies 20, 30 and 60; the listener below
        // uses the same mapping in reverse.
        switch (NF) {
            case "20": SKB_SET_Freq.setProgress(0); break;
            case "30": SKB_SET_Freq.setProgress(1); break;
            case "60": SKB_SET_Freq.setProgress(2); break;
            // An unknown or missing frequency is reset to 20 and saved at once, and the estimate
            // text below shows 20.
            default: {
                NF = "20";
                SKB_SET_Freq.setProgress(0);
                SettingJOB.put("NotifyFreq", 20);
                UpdateSettings();
            }
        }
        // 電池容量略估
        String BE = NF + SM.GetIDStr(R.string.SET_Hint_BatteryEstimateA) + GetBatteryDays() + SM.GetIDStr(R.string.SET_Hint_BatteryEstimateB);
        TV_BatteryEstimate.setText(BE);
        // The frequency can only be changed while battery management is on.
        SKB_SET_Freq.setEnabled(SM.JSONStrGetter(SettingJOB, "BatteryManagement").equals("True"));
    }

    private void SetViewsFunc(View v){
        TV_SET_Unit.setOnClickListener(view -> {
            try {
                DebugCounter++;
                if(DebugCounter >= 5){
                    // When the debug page is already shown it is hidden directly; showing it
                    // requires the password dialog first.
                    if(SM.SPReadStringData("ShowDebugPage").equals("True")){ ChangeShowDebugPage(); } else{ ShowDebugPWDialog();  }
                    DebugCounter = 0;
                }
            } catch (Exception e){ SM.DebugToast("SetViewsFunc", e.getMessage()); }
        });

        // Debug 訊息開關
        SW_SET_DebugMessage.setOnCheckedChangeListener((view, isChecked) -> {
            // Saved for later launches and copied into the static ShowDebugMessage flag so it
            // takes effect at once.
            try{ SM.SPSaveStringData("DebugMessage", isChecked ? "True" : "False");
                 TD.ShowDebugMessage = isChecked;
            } catch (Exception e) { }
        });
        // 開啟警告鈴聲開關
        SW_SET_SoundAlert.setOnCheckedChangeListener((view, isChecked) -> {
            try {
                // Switch states are stored as the strings "True" and "False" because ReadSettings
                // compares against "True" with equals.
                SettingJOB.put("SoundAlert", isChecked ? "True" : "False");
                UpdateSettings();
            } catch (Exception e){ }
        });
        // 開啟震動開關
        SW_SET_Vibration.setOnCheckedChangeListener((view, isChecked) -> {
            try {
                SettingJOB.put("Vibration", isChecked ? "True" : "False");
                UpdateSettings();
            } catch (Exception e){ }
        });
        // 電池管理開關
        SW_SET_BatteryManagement.setOnCheckedChangeListener((view, isChecked) -> {
            try {
                SettingJOB.put("BatteryManagement", isChecked ? "True" : "False");
                UpdateSettings();
                // Turning battery management off only locks the seek bar; the saved frequency is
                // left unchanged.
                SKB_SET_Freq.setEnabled(isChecked);
            } catch (Exception e){ }
        });
        // 警告鈴聲選擇
        v.findViewById(R.id.BT_SET_AlertTune).setOnClickListener(view -> ShowChooseDialog(0));
        v.findViewById(R.id.IMV_SET_TempUnit).setOnClickListener(view -> ShowChooseDialog(1));
        v.findViewById(R.id.IMV_SET_AlertInterval).setOnClickListener(view -> ShowChooseDialog(2));
        TV_SET_TempUnit.setOnClickListener(view -> ShowChooseDialog(1));
        TV_SET_AlertInterval.setOnClickListener(view -> ShowChooseDialog(2));
        // 執行刪除
        v.findViewById(R.id.BT_SET_DeleteDevice).setOnClickListener(view -> {
            // Deletion runs only from the confirm button; cancel, back or a touch outside just
            // closes the dialog.
            SweetAlertDialog sDialog = new SweetAlertDialog(Act, SweetAlertDialog.NORMAL_TYPE);
            sDialog.setTitleText(SM.GetIDStr(R.string.CM_Alert));
            sDialog.setContentText(SM.GetIDStr(R.string.HOM_Hint_ConfirmDelete));
            sDialog.setCancelable(true);
            sDialog.setCanceledOnTouchOutside(true);
            sDialog.setConfirmText(SM.GetIDStr(R.string.CM_Delete));
            sDialog.setCancelText(SM.GetIDStr(R.string.CM_Cancel));
            sDialog.setConfirmClickListener(sweetAlertDialog -> {
                sDialog.dismissWithAnimation();
                DeleteDevice();
            })
            .show();
        });
        SKB_SET_Freq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled, so the setProgress calls in ReadSettings neither
                // save nor mark a pending record mode.
                if(fromUser){
                    try{
                        String NF = "";
                        switch (progress){
                            case 0: NF = "20"; break;
                            case 1: NF = "30"; break;
                            case 2: NF = "60"; break;
                        }
                        // Stored as a string here, which is the form ReadSettings and
                        // GetBatteryDays switch on.
                        SettingJOB.put("NotifyFreq", NF);
                        String BE = NF + SM.GetIDStr(R.string.SET_Hint_BatteryEstimateA) + GetBatteryDays() + SM.GetIDStr(R.string.SET_Hint_BatteryEstimateB);
                        TV_BatteryEstimate.setText(BE);
                        UpdateSettings();
                        // Defers the device update to onDestroyView, so several drags result in a
                        // single command carrying the final value.
                        NeedSetRecordMode = true;
                    } catch (Exception e){ }
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // 匯出 Device CSV
        v.findViewById(R.id.BT_SET_ExportDeviceCSV).setOnClickListener(view -> {
            // Both exports run only while a device is selected; the argument 3 is passed as given.
            if(PiMain.CurrentDeviceMac.length() > 0){
                new SWriteCSV(Act).ExportDB(PiMain.CurrentDeviceMac, 3);
                SM.UIToast("Export Device CSV");
            }
        });
        // 匯出 All CSV
        v.findViewById(R.id.BT_SET_ExportAllCSV).setOnClickListener(view -> {
            if(PiMain.CurrentDeviceMac.length() > 0){
                new SWriteCSV(Act).ExportDB(3);
                SM.UIToast("Export All CSV");
            }
        });
        // 刪除資料庫
        v.findViewById(R.id.BT_SET_DeleteDB).setOnClickListener(view -> {
            // Any failure is shown only through DebugToast.
            try { Act.RemoveAllDBInfo();
            } catch (Exception e) { SM.DebugToast("Delete DataBase Error", e.getMessage()); }
        });
    }

    // ==== Functions ======
    private void UpdateSettings(){
        // Without a current MAC nothing is persisted and a toast is shown; the change stays only
        // in the in-memory SettingJOB.
        if(PiMain.CurrentDeviceMac == null || PiMain.CurrentDeviceMac.length() <= 0){ SM.UIToast(R.string.SET_Error_SaveFailed);
        } else {
            SM.SPSaveStringData(PiMain.CurrentDeviceMac + "_Settings", SettingJOB.toString());
        }
    }

    /**
     * Each call builds a new dialog and a new adapter, replacing RDialog and DVAdapter; Mode also
     * indexes the SP_SET_Choose title array.
     */
    public void ShowChooseDialog(final int Mode){
        try {
            RDialog = new Dialog(Act, R.style.Dialog_Fullscreen); // 建立dialog物件並指定自訂的style
            RDialog.setContentView(R.layout.dialog_ringtone); //設定介面
            RDialog.setCancelable(true);
            RDialog.setCanceledOnTouchOutside(true);
            // 處理離開事件
            RDialog.setOnDismissListener(dialogInterface -> { if(DVAdapter != null && DVAdapter.CRT != null && DVAdapter.CRT.isPlaying()){ DVAdapter.CRT.stop(); } });
            String []TitleName = getResources().getStringArray(R.array.SP_SET_Choose);
            TextView TV_SET_RingToneTitle = RDialog.findViewById(R.id.TV_SET_RingToneTitle);
            TV_SET_RingToneTitle.setText(TitleName[Mode]);
            RecyclerView RV_SET_RingTone = RDialog.findViewById(R.id.RV_SET_RingTone);
            InitRVAdapter(RV_SET_RingTone, Mode);
            Button BT_SET_RingToneOK = RDialog.findViewById(R.id.BT_SET_RingToneOK);
            // Button
            BT_SET_RingToneOK.setOnClickListener(view -> {
                try {
                if(DVAdapter != null){
                    if (Mode == 0) {
                        // 停止音樂
                        if(DVAdapter.CRT != null && DVAdapter.CRT.isPlaying()){ DVAdapter.CRT.stop(); }
                        // The adapter starts with the saved title and ID, so pressing OK without
                        // tapping a row keeps the saved tone, and with nothing saved it asks the
                        // user to pick one first.
                        if(DVAdapter.RT_ID.length() > 0 && DVAdapter.RT_Title.length() > 0){
                            SettingJOB.put("RT_Title", DVAdapter.RT_Title);
                            SettingJOB.put("RT_ID", DVAdapter.RT_ID);
                            if(RDialog != null && RDialog.isShowing()){ RDialog.dismiss(); }
                            TV_SET_AlertTone.setText(DVAdapter.RT_Title);
                            UpdateSettings();
                            RDialog.dismiss();
                        } else{ SM.UIToast(R.string.SET_Hint_ChooseItemFirst); }
                    } else if (Mode == 1){
                        if(DVAdapter.SelectPos != -1){
                            // Position 0 is saved as "C" and any other position as "F".
                            SettingJOB.put("TempUnit", DVAdapter.SelectPos == 0 ? "C" : "F");
                            UpdateSettings();
                            String[] TU = getResources().getStringArray(R.array.SP_SET_TempUnit);
                            TV_SET_TempUnit.setText(TU[SM.JSONStrGetter(SettingJOB, "TempUnit").equals("F") ? 1 : 0]);
                            RDialog.dismiss();
                        } else { SM.UIToast(R.string.SET_Hint_ChooseItemFirst); }
                    } else if (Mode == 2){
                        if(DVAdapter.SelectPos != -1){
                            String Value = "";
                            String []PA = getResources().getStringArray(R.array.SP_SET_Interval);
                            // Positions 0 to 3 become "5", "10", "30" and "OFF", the inverse of
                            // the mapping in ReadSettings.
                            switch (DVAdapter.SelectPos){
                                case 0: { Value = "5"; TV_SET_AlertInterval.setText(PA[0]); break; }
                                case 1: { Value = "10"; TV_SET_AlertInterval.setText(PA[1]); break; }
                                case 2: { Value = "30"; TV_SET_AlertInterval.setText(PA[2]); break; }
                                case 3: { Value = "OFF"; TV_SET_AlertInterval.setText(PA[3]); break; }
                            }
                            SettingJOB.put("AlertInterval", Value);
                            UpdateSettings();
                            RDialog.dismiss();
                        } else { SM.UIToast(R.string.SET_Hint_ChooseItemFirst); }
                    }
                }else{ SM.UIToast(R.string.SET_Error_NoData); }
                } catch (Exception e) { SM.UIToast(R.string.CM_Error_PrepareData); SM.DebugToast("BT_SET_RingToneOK", e.getMessage()); }
            });
            // The ringtone list gets a fixed 80% by 80% of the screen; the short lists are sized
            // to their content once laid out.
            if(Mode == 0){
                SetDialogSize(RDialog, 80, 80, 0);
            } else{
                // Posting delays the measuring until the views have been laid out, so getWidth and
                // getHeight return real sizes instead of 0.
                RV_SET_RingTone.post(() -> {
                    int HT = TV_SET_RingToneTitle.getHeight();
                    // Measures the list at its real width with no height limit to get the height
                    // it needs to show every row.
                    RV_SET_RingTone.measure(View.MeasureSpec.makeMeasureSpec(RV_SET_RingTone.getWidth(), View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int RH = RV_SET_RingTone.getMeasuredHeight(), BH = BT_SET_RingToneOK.getHeight(), MGN = (int)SM.convertDpToPixel(25.0f);
                    // For example a 120 px title, 300 px list, 140 px button and 25 dp at a
                    // density of 3 (75 px) give a height of 635 px.
                    int FinalHeight = HT + RH + BH + MGN;
                    SetDialogSize(RDialog, 40, 0, FinalHeight);
                });
            }
            // The posted sizing runs after show, so these dialogs first appear with their default
            // size and are then resized.
            RDialog.show();
        } catch (Exception e){
            SM.UIToast(R.string.CM_Error_UpdateView);
        }
    }

    private void InitRVAdapter(RecyclerView CRV, final int MODE){
        DVAdapter = new RVAdapter(MODE);
        CRV.setLayoutManager(new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, false));
        CRV.setAdapter(DVAdapter);
        // A new adapter is set on every call so each dialog starts with no selection for modes 1
        // and 2.
        CRV.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
    }

    private void SetRecordModeHandler(){
        try {
            // Does nothing unless the user changed the frequency, a BLE object was obtained and a
            // device is still selected.
            if(NeedSetRecordMode && BLE != null && PiMain.CurrentDeviceMac.length() > 0){
                int Interval = SM.JSONIntGetter(SettingJOB, "NotifyFreq");
                // A zero or negative stored frequency falls back to 20.
                if(Interval <= 0){ Interval = 20; }
                // 更新資料HM內的資料
                JSONObject DeviceValueJOB = Act.GetSVC().GetDeviceValueJOB(PiMain.CurrentDeviceMac);
                // The cached device values for this MAC lose their Interval entry and are put back
                // into DeviceValueHM before the new interval is sent.
                DeviceValueJOB.remove("Interval");
                BLEService.DeviceValueHM.put(PiMain.CurrentDeviceMac, DeviceValueJOB);
                // 執行連線
                JSONObject RecordSetting = new JSONObject();
                // The queued record-mode task carries the chosen interval and a Notification value
                // of 0.
                RecordSetting.put("Interval", Interval);
                RecordSetting.put("Notification", 0);
                BLE.addFetchTask(PiMain.CurrentDeviceMac, BCMD.CMD_Set_RecMode, RecordSetting);
            }
        } catch (Exception e){ SM.DebugToast("onDestroyView", e.getMessage()); }
    }

    /**
     * Returns "?" when there are no cached values for the device or the frequency is not 20, 30 or
     * 60; with no voltage above 0 it returns the base days for that frequency.
     */
    private String GetBatteryDays(){
        JSONObject DeviceValue = BLEService.DeviceValueHM.get(PiMain.CurrentDeviceMac);
        if(DeviceValue != null){
            float V = SM.JSONFloatGetter(DeviceValue, "Voltage");
            int Days = 0;
            switch (SM.JSONStrGetter(SettingJOB, "NotifyFreq")){
                case "20": Days = 70; break;
                case "30": Days = 80; break;
                case "60": Days = 108; break;
            }
            if(Days > 0){
                if(V > 0){
                    // Scales the base days by voltage: V = 3.0 at "20" gives ((3.0 / 3.3) - 0.75)
                    // × 70 × 4 ≈ 44.5, cut to 44.
                    return String.valueOf((int) (((V / 3.3) - 0.75) * Days * 4));
                } else{
                    return SM.ItS(Days);
                }
            }
        }
        return "?";
    }

    private void DeleteDevice(){
        try {
            // Deleting needs the current MAC because every later step is keyed on it.
            if(PiMain.CurrentDeviceMac == null || PiMain.CurrentDeviceMac.length() == 0){
                SM.UIToast(R.string.CM_Error_LostInfo);
                return;
            }
            String TargetMac = PiMain.CurrentDeviceMac;
            JSONArray JA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
            // All cleanup sits inside this check, so when the stored device list is empty nothing
            // else is removed.
            if(JA.length() > 0){ // 移除JSONJArray
                for(int i = 0; i < JA.length(); i++){
                    JSONObject DJOB = JA.getJSONObject(i);
                    // Only the first entry with a matching MacAddress is removed; the break stops
                    // the loop before the shifted indices are read.
                    if(SM.JSONStrGetter(DJOB, "MacAddress").equals(TargetMac)){ JA.remove(i); break; }
                }
                // The shortened list is saved first, then the device's database rows,
                // notifications, cached values, queued tasks and per-device keys are removed.
                SM.SPSaveStringData("DeviceInfoJA", JA.toString());
                int DeletedRowCount = Act.GetDBH().DeleteDeviceInfo(TargetMac);
                SM.UIToast("Success Delete " + DeletedRowCount + " Data");
                // 註銷通知
                BLEService Service = Act.SVC;
                // Log and notification cleanup runs only when the service and its LDH object
                // exist.
                if(Service != null && Service.LDH != null){ Service.LDH.StartDeleteDevice(TargetMac); Service.SNT.CancelNotification(TargetMac);  }
                // 刪除資料表
                BLEService.DeviceValueHM.remove(TargetMac);
                // 刪除既存搜尋任務
                if(Act.GetBLE().RemoveFetchTask(TargetMac)){ SM.DebugToast("刪除部分任務失敗"); }
                // 移除Device連線紀錄與設定紀錄
                SM.SPClearStringData(TargetMac + "_LastConnectTime");
                SM.SPClearStringData(TargetMac + "_DeviceDataCleared");
                SM.SPClearStringData(TargetMac + "_Settings");
                SM.SPClearStringData(TargetMac + "_LatestScanPiWetTime");
                // Clearing the MAC means the onDestroyView call that follows skips any pending
                // record-mode update for the deleted device.
                PiMain.CurrentDeviceMac = "";
                // Goes back home if other devices remain, otherwise to the start page.
                if(JA.length() > 0){
                    Act.BackPrePage(R.layout.fragment_home);
                } else{
                    Act.ChangePage(R.layout.fragment_start);
                }
            }
        } catch (Exception e){ SM.UIToast(R.string.CM_Error_ProcessData); SM.DebugToast("BT_SET_DeleteDevice", e.getMessage()); }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch; only a matching trimmed entry
     * toggles the debug page.
     */
    private void ShowDebugPWDialog(){
        int MAGIN = (int)SM.convertDpToPixel(5.0f);
        final EditText input = new EditText(Act);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = MAGIN;
        lp.rightMargin = MAGIN;
        lp.topMargin = MAGIN;
        lp.bottomMargin = MAGIN;
        input.setLayoutParams(lp);
        AlertDialog.Builder aDialog = new AlertDialog.Builder(Act);
        aDialog.setTitle("Debug Function");
        aDialog.setMessage("Enter Password");
        aDialog.setView(input);
        aDialog.setPositiveButton("Sure", (dialog, which) -> {
            String inputStr = input.getText().toString().trim();
            if(inputStr.equals("abcd1234")){
                ChangeShowDebugPage();
            } else {
                SM.UIToast("Password Error");
            }
        });
        aDialog.setNegativeButton("Leave", (dialog, which) -> dialog.dismiss());
        aDialog.setCancelable(false);
        aDialog.show();
    }

    private void ChangeShowDebugPage(){
        String ShowDebugPage = SM.SPReadStringData("ShowDebugPage");
        // An empty or "False" value turns the page on; any other value, "True" included, turns it
        // off.
        String NewSetting = ShowDebugPage.length() == 0 || ShowDebugPage.equals("False") ? "True" : "False";
        SM.SPSaveStringData("ShowDebugPage", NewSetting);
        LN_SET_DebugPage.setVisibility(NewSetting.equals("True") ? View.VISIBLE : View.GONE);
        // Log saving in the service follows the same on or off value as the debug page.
        if(Act.GetSVC() != null){ Act.GetSVC().LDH.SaveLogAble = NewSetting.equals("True"); }
    }

    /**
     * PW is a percentage of screen width and PH a percentage of screen height. When PH is 0 or
     * less, SetHeight is used as an absolute pixel height. For example, PW = 40 on a 1080 px wide
     * screen gives 432 px.
     */
    private void SetDialogSize(Dialog GivenDialog, float PW, float PH, int SetHeight){
        int ScreenHeight, ScreenWidth;
        Window Win = GivenDialog.getWindow();
        WindowManager.LayoutParams Param = new WindowManager.LayoutParams();

        if(Win != null){
            DisplayMetrics dm = new DisplayMetrics();
            Act.getWindowManager().getDefaultDisplay().getMetrics(dm);
            ScreenHeight = dm.heightPixels; // 拿到螢幕高
            ScreenWidth = dm.widthPixels; // 拿到螢幕寬
            // Copies the current window attributes so that only the width and height change.
            Param.copyFrom(Win.getAttributes());
            Param.width = (int)((PW / 100.0f) * ScreenWidth);
            if(PH > 0){
                Param.height = (int)((PH / 100.0f) * ScreenHeight);
            } else {
                Param.height = SetHeight;
            }
            Win.setAttributes(Param);
            // A transparent background lets the dialog layout draw its own shape.
            Win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    // ***** Classes *******
    /*
     ****************************************************************
     ******************************** RecyclerView Adapter *******************************
     ****************************************************************
     */
    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {
        private int Mode = 0;
        /**
         * Row chosen in modes 1 and 2; -1 means nothing is chosen yet, which the OK button checks.
         */
        private int SelectPos = -1;
        /**
         * The ringtone being previewed; it is stopped before another preview, on OK and when the
         * dialog closes.
         */
        private Ringtone CRT; // 宣告目前鈴聲物件
        private ArrayList<RingToneHolder> RTAL;
        private ArrayList<String> DataAL;
        /**
         * Start from the saved settings and change on each ringtone tap; the OK button saves them
         * as the new tone.
         */
        private String RT_Title, RT_ID;

        private RVAdapter(final int Mode){
            this.Mode = Mode;
            // Mode 0 fills RTAL and the other two modes fill DataAL from string arrays, so
            // getItemCount reads the list that matches the mode.
            if(Mode == 0){
                RTAL = GetRingToneList();
                RT_Title = SM.JSONStrGetter(SettingJOB, "RT_Title");
                RT_ID = SM.JSONStrGetter(SettingJOB, "RT_ID");
            } else if(Mode == 1 || Mode == 2){
                String []ChoiceArr = getResources().getStringArray(Mode == 1 ? R.array.SP_SET_TempUnit : R.array.SP_SET_Interval);
                DataAL = new ArrayList<>(Arrays.asList(ChoiceArr));
            }
        }

        class SViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout LN_Root;
            private TextView TV_Name;

            private SViewHolder(View GivenView) {
                super(GivenView);
                LN_Root = GivenView.findViewById(R.id.LN_Root);
                TV_Name = GivenView.findViewById(R.id.TV_Name);
            }
        }

        @Override
        public SViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_ringtone, parent, false);
            return new SViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SViewHolder holder, final int position) {
            try {
                String TitleStr = "", IDStr = "";
                // Ringtone rows are left-aligned while the short choice lists are centred.
                if(Mode == 0){
                    RingToneHolder RTH = RTAL.get(position);
                    JSONObject TargetRingToneJOB = RTH.RTJOB;
                    TitleStr = SM.JSONStrGetter(TargetRingToneJOB, "Title");
                    IDStr = SM.JSONStrGetter(TargetRingToneJOB, "ID");
                    holder.TV_Name.setGravity(Gravity.START);
                } else if(Mode == 1 || Mode == 2){
                    TitleStr = DataAL.get(position);
                    holder.TV_Name.setGravity(Gravity.CENTER);
                }
                holder.TV_Name.setText(TitleStr);
                // The listener captures this bound position and reads that row again when tapped.
                holder.LN_Root.setOnClickListener(view -> {
                    try {
                        if(Mode == 0){
                            RingToneHolder RTH = RTAL.get(position);
                            JSONObject TargetRingToneJOB = RTH.RTJOB;
                            RT_Title = SM.JSONStrGetter(TargetRingToneJOB, "Title");
                            RT_ID = SM.JSONStrGetter(TargetRingToneJOB, "ID");
                            // 停止音樂
                            if(CRT != null && CRT.isPlaying()){ CRT.stop(); }
                            // 播放預覽
                            AudioManager AMG = (AudioManager) Act.getSystemService(Context.AUDIO_SERVICE);
                            // A preview plays only in normal ringer mode; in silent or vibrate
                            // mode a toast explains why nothing plays.
                            if(AMG.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){ // 鈴聲模式
                                float maxVolume = AMG.getStreamMaxVolume(AudioManager.STREAM_RING);
                                float currentVolume = AMG.getStreamVolume(AudioManager.STREAM_RING);
                                // The warning does not stop playback: a volume of 3 out of 15 is
                                // 20%, below 25, so the warning shows and the tone still plays.
                                if((int)((currentVolume / maxVolume) * 100.0f) < 25){ SM.UIToast(R.string.SET_Hint_VolumeTooLow); }
                                Ringtone rt = RingtoneManager.getRingtone(Act, RTH.RTURI);
                                if (rt != null) { CRT = rt; CRT.play(); }
                            } else {
                                SM.SWToast("",SM.GetIDStr(R.string.SET_Hint_SilentModeNow), 3);
                            }
                        } else if(Mode == 1 || Mode == 2){
                            SelectPos = position;
                        }
                        // Rebinds every row so the highlight moves to the newly chosen item.
                        notifyDataSetChanged();
                    } catch (Exception e){ SM.UIToast(R.string.CM_Error_PrepareData); SM.DebugToast("LN_SET_RingTone", e.getMessage()); }
                });
                boolean SelectBoo = false;
                if(Mode == 0){
                    // Ringtone rows are highlighted by ID, so the saved tone is marked as soon as
                    // the dialog opens.
                    SelectBoo = RT_ID.equals(IDStr);
                } else if(Mode == 1 || Mode == 2){
                    SelectBoo = SelectPos == position;
                }
                int TextColor = SelectBoo ? R.color.colorWhiteE : R.color.colorGray5;
                int BackgroundColor = SelectBoo ? R.color.colorMainC : R.color.colorWhiteE;
                holder.TV_Name.setTextColor(getResources().getColor(TextColor));
                holder.LN_Root.setBackgroundColor(getResources().getColor(BackgroundColor));
            } catch (Exception e){ }
        }

        @Override
        public int getItemCount() {
            // Any mode other than 0 reads DataAL.
            return Mode == 0 ? RTAL.size() : DataAL.size();
        }

        /**
         * Keeps a ringtone's ID and title together with the URI used to play it.
         */
        private class RingToneHolder {
            private JSONObject RTJOB;
            private Uri RTURI;

            private RingToneHolder(final JSONObject GivenJOB, final Uri GivenURI){
                RTJOB = GivenJOB;
                RTURI = GivenURI;
            }
        }

        /**
         * Reads every ringtone-type entry from RingtoneManager and takes each URI by the cursor's
         * current position; on an error the tones read so far are returned.
         */
        private ArrayList<RingToneHolder> GetRingToneList(){
            ArrayList<RingToneHolder> AL = new ArrayList<>();
            try {
                RingtoneManager rm = new RingtoneManager(Act);
                rm.setType(RingtoneManager.TYPE_RINGTONE);
                Cursor cursor = rm.getCursor();
                JSONObject Data;
                while (cursor.moveToNext()) {
                    Data = new JSONObject();
                    Data.put("ID", cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
                    Data.put("Title", cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                    Uri uri = rm.getRingtoneUri(cursor.getPosition());
                    AL.add(new RingToneHolder(Data, uri));
                }
            } catch (Exception e){ SM.UIToast(R.string.CM_Error_PrepareData); SM.DebugToast("GetRingToneList", e.getMessage()); }
            return AL;
        }
    }
}
