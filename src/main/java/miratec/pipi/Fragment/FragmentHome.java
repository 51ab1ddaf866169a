/*
 * Drives the home page for paired diaper sensors: a horizontal list of stored devices, plus
 * temperature, humidity, wet status, last change time and a change-diaper button for the selected
 * one. onCreateView finds and blanks the views. onActivityCreated reads the stored device list,
 * builds the adapter and runs InitBLETask, which registers a listener, starts a 15-second list
 * refresher and picks a device. Picking goes through DeviceSelectedHandler, which writes the
 * static PiMain.CurrentDeviceMac and calls UpdateView. The isAlive flag, set in onCreateView and
 * cleared in onDestroyView, ends the background loops and the BLE retry.
 */
package miratec.pipi.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.ybq.android.spinkit.SpinKitView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import miratec.pipi.BCMD;
import miratec.pipi.BLEService;
import miratec.pipi.DataBase.DiaperSite;
import miratec.pipi.DataBase.HumTempSite;
import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SBluetoothLE;
import miratec.pipi.SMethods;
import miratec.pipi.TD;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose views, adapter and background threads all share the fields below; the host
 * activity must be a PiMain, because onCreateView casts getActivity() to it.
 */
public class FragmentHome extends Fragment {
    private PiMain Act;
    private SMethods SM;

    /**
     * Both are taken from the activity in InitBLETask and stay null until then, so code reached
     * before that point sees null here.
     */
    private BLEService SVC;
    private SBluetoothLE BLE;
    /**
     * Kept in a field so onDestroyView can unregister exactly the listener this fragment added.
     */
    private SBluetoothLE.OnBLEListener BLEListener;

    /**
     * Read by the polling threads and the delayed BLE retry; once it is false they stop looping or
     * skip their work.
     */
    private boolean isAlive = false;

    private TextView TV_AH_Topic; //Header

    private RecyclerView RV_HOM_Device;

    /**
     * Created on the first NotifyRVUpdate call; until then it is null, which the 15-second
     * refresher checks before notifying.
     */
    public RVAdapter DVAdapter;

    private ImageView IMV_HOM_BabyFace;

    private TextView TV_HOM_Status;
    private TextView TV_HOM_LastChange;
    private TextView TV_HOM_Temp;
    private TextView TV_HOM_Hum;
    private Button BT_HOM_ChangeDiaper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View WidgetView = inflater.inflate(R.layout.fragment_home, container, false);

        Act = (PiMain) getActivity();
        SM = new SMethods(Act);

        FindViews(WidgetView);

        // Blanks the text fields so no stale values show before UpdateView fills them for the
        // selected device.
        ClearView();

        isAlive = true;

        return WidgetView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The header views belong to the activity layout, so they are looked up here, after
            // the activity has been created, rather than in onCreateView.
            SetHeader();

            // With no stored devices, neither the adapter nor the BLE setup runs, so the list
            // stays empty and no device gets selected.
            JSONArray DeviceInfoJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
            if (DeviceInfoJA.length() > 0) {
                NotifyRVUpdate(DeviceInfoJA);
                InitBLETask(DeviceInfoJA);
            }

            /*
             * 檢驗上次執行FetchDataTask的時間，與上次成功收到裝置資料的時間
             * */
            long PreRunFetchMillis = SM.StL(SM.SPReadStringData("PreRunFetchMillis"));
            long PreBLEConnectedMillis = SM.StL(SM.SPReadStringData("PreBLEConnectedMillis"));
            // Both stored times must be positive; the elapsed seconds use integer division, e.g.
            // 125,400 ms ago becomes 125 seconds.
            if (PreRunFetchMillis > 0 && PreBLEConnectedMillis > 0) {
                long CurrentTime = System.currentTimeMillis();

                long LastConnectSecondsAgo = (CurrentTime - PreBLEConnectedMillis) / 1000;
                long LastRunTaskSecondsAgo = (CurrentTime - PreRunFetchMillis) / 1000;

                SM.DebugToast("上次執行任務時間 " + LastRunTaskSecondsAgo + " 秒前\n上次連結到裝置 " + LastConnectSecondsAgo + " 秒前");
            }


        } catch (Exception e) {
            // Any failure in the setup skips the remaining steps and shows one generic
            // prepare-data toast.
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isAlive = false;
        // Both are null when InitBLETask never found a BLE object, in which case there is nothing
        // to remove.
        if (BLE != null && BLEListener != null) {
            BLE.RemoveOnBLEListener(BLEListener);
        }
    }

    private void SetHeader() {
        TV_AH_Topic = Act.findViewById(R.id.TV_AH_Topic);
        TV_AH_Topic.setVisibility(View.VISIBLE);

        ImageView IMV_Left = Act.findViewById(R.id.IMV_AH_Left);
        IMV_Left.setVisibility(View.VISIBLE);
        // The left header icon leads to the pairing page.
        IMV_Left.setOnClickListener(v -> Act.ChangePage(R.layout.fragment_pair));
    }

    private void SetHeaderTopic(String TopicStr) {
        TV_AH_Topic.setText(TopicStr);
    }

    private void FindViews(View WidgetView) {
        RV_HOM_Device = WidgetView.findViewById(R.id.RV_HOM_Device);
        IMV_HOM_BabyFace = WidgetView.findViewById(R.id.IMV_HOM_BabyFace);
        BT_HOM_ChangeDiaper = WidgetView.findViewById(R.id.BT_HOM_ChangeDiaper);
        TV_HOM_Status = WidgetView.findViewById(R.id.TV_HOM_Status);
        TV_HOM_LastChange = WidgetView.findViewById(R.id.TV_HOM_LastChange);
        TV_HOM_Temp = WidgetView.findViewById(R.id.TV_HOM_Temp);
        TV_HOM_Hum = WidgetView.findViewById(R.id.TV_HOM_Hum);

        // The lambda reads SVC and PiMain.CurrentDeviceMac when the button is tapped, not when the
        // listener is set, so it uses whichever device is selected at that moment.
        BT_HOM_ChangeDiaper.setOnClickListener(v -> ChangeDiaper(SVC, PiMain.CurrentDeviceMac));
    }

    private void ClearView() {
        try {
            TV_HOM_Status.setText("");
            TV_HOM_LastChange.setText("");
            TV_HOM_Temp.setText("");
            TV_HOM_Hum.setText("");
            BT_HOM_ChangeDiaper.setTextColor(ContextCompat.getColor(Act, R.color.colorWhite));
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_UpdateView);
        }
    }

    /**
     * Runs on the UI thread because it is also called from posted work and background paths.
     * Passing null keeps the adapter's current array and only redraws it, which is how UpdateView
     * refreshes selection borders and icons.
     */
    private void NotifyRVUpdate(final JSONArray DeviceInfoJA) {
        Act.runOnUiThread(() -> {
            if (DVAdapter != null) {
                // only update data
                if (DeviceInfoJA != null) DVAdapter.DeviceInfoJA = DeviceInfoJA;
                DVAdapter.notifyDataSetChanged();
            } else {
                // init RecyclerView
                DVAdapter = new RVAdapter(DeviceInfoJA);
                LinearLayoutManager llm = new LinearLayoutManager(Act, LinearLayoutManager.HORIZONTAL, false);
                RV_HOM_Device.setLayoutManager(llm);
                RV_HOM_Device.setAdapter(DVAdapter);

                Animation SlideIn = AnimationUtils.loadAnimation(Act, R.anim.slide_in_under);
                RV_HOM_Device.startAnimation(SlideIn);
            }
        });
    }

    /**
     * Needs the activity's BLE object; when it is not ready yet, the same call is retried one
     * second later for as long as the page is alive.
     */
    private void InitBLETask(final JSONArray DeviceInfoJA) {
        try {
            SVC = Act.SVC;
            BLE = Act.GetBLE();
            if (BLE != null) {
                if (DeviceInfoJA.length() > 0) {
                    SetBLERecvMsgHandler();
                    StartOnlineStateUpdater();

                    // An empty CurrentDeviceMac means nothing was selected yet: the first stored
                    // device is selected right away, and with two or more devices a background
                    // poll may later switch to the strongest signal. A non-empty value is a static
                    // left from earlier and is reselected as is.
                    if (PiMain.CurrentDeviceMac.length() == 0) {
                        JSONObject DeviceInfo = DeviceInfoJA.getJSONObject(0);
                        String FirstDeviceMac = SM.JSONStrGetter(DeviceInfo, "MacAddress");
                        DeviceSelectedHandler(FirstDeviceMac);

                        if (DeviceInfoJA.length() > 1) {
                            AutoSelectMaxSignalDevice();
                        }
                    } else {
                        DeviceSelectedHandler(PiMain.CurrentDeviceMac);
                    }
                }
            } else {
                // This Handler uses the looper of the calling thread, which here is the main
                // thread from onActivityCreated, so each retry also runs on the main thread.
                new Handler().postDelayed(() -> {if (isAlive) InitBLETask(DeviceInfoJA);}, 1000);
            }
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }

    /**
     * Runs on its own thread because it sleeps between polls. The device list is re-read from
     * storage every round, so devices deleted while it waits are not considered.
     */
    private void AutoSelectMaxSignalDevice() {
        Thread AutoSelectMaxSignalDevice_Thread = new Thread() {
            public void run() {
                super.run();
                try {
                    String MaxSignalDeviceMac = null;
                    JSONObject MaxSignalDeviceValueJOB = null;

                    // Polls every 2 seconds until some stored device reports RssiPercent above 0.
                    // A reading of 0 never beats the default of 0, so if every device reads 0 or
                    // nothing, this thread keeps looping until the page closes.
                    final String StartDeviceMac = PiMain.CurrentDeviceMac;
                    while (MaxSignalDeviceMac == null && isAlive) {
                        sleep(2000);

                        JSONArray DeviceInfoJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
                        for (int i = 0; i < DeviceInfoJA.length(); i++) {
                            JSONObject DeviceInfo = DeviceInfoJA.getJSONObject(i);
                            String Mac = SM.JSONStrGetter(DeviceInfo, "MacAddress");
                            JSONObject DeviceValueJOB = SVC.GetDeviceValueJOB(Mac);
                            // A missing reading yields -1 and the device is skipped.
                            int RssiPercent = SM.JSONIntGetter(DeviceValueJOB, "RssiPercent", -1);
                            if (RssiPercent >= 0) {
                                // With no winner yet, MaxSignalDeviceValueJOB is null and the
                                // compare value falls back to 0. After that, each device must
                                // strictly beat the best so far, so on a tie the earlier device in
                                // the list wins.
                                int CompareInt = SM.JSONIntGetter(MaxSignalDeviceValueJOB, "RssiPercent", 0);
                                // Worked case: readings 40, 70, 70 in list order; 40 beats the
                                // default 0, the first 70 beats 40, the second 70 does not beat
                                // 70, so the second device in the list is chosen.
                                if (RssiPercent > CompareInt) {
                                    MaxSignalDeviceMac = Mac;
                                    MaxSignalDeviceValueJOB = DeviceValueJOB;
                                }
                            }
                        }
                    }

                    // A final copy is needed for the lambda, since MaxSignalDeviceMac is
                    // reassigned inside the loop. If the loop ended because isAlive went false,
                    // this may be null, but the posted check on isAlive then skips the selection.
                    final String FinalMaxSignalDeviceMac = MaxSignalDeviceMac;
                    // The selection touches views, so it is posted back to the main looper from
                    // this background thread. A device the user has picked meanwhile stays.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (isAlive && PiMain.CurrentDeviceMac.equals(StartDeviceMac))
                            DeviceSelectedHandler(FinalMaxSignalDeviceMac);
                    });
                } catch (Exception e) {
                    // Also reached when sleep is interrupted; the thread then ends without
                    // selecting anything.
                    SM.DebugToast("AutoSelectMaxSignalDevice", e.getMessage());
                }
            }
        };
        AutoSelectMaxSignalDevice_Thread.start();
    }

    /**
     * Central selection path, used by InitBLETask, the signal poll, list taps and deletion.
     */
    private void DeviceSelectedHandler(String SelectedDeviceMac) {
        try {
            // The static is written first because later steps read it: UpdateView refreshes RSSI
            // for PiMain.CurrentDeviceMac, and the adapter draws the selected border from it.
            PiMain.CurrentDeviceMac = SelectedDeviceMac;

            JSONObject DeviceInfoJOB = Act.GetDeviceInfoJOB();
            JSONObject BabyInfoJOB = SM.JOBGetter(DeviceInfoJOB, "BabyInfoJOB");
            String BabyName = SM.JSONStrGetter(BabyInfoJOB, "Name");
            SetHeaderTopic(BabyName);

            Act.UpdateBattView(PiMain.CurrentDeviceMac);

            UpdateView(SelectedDeviceMac);

            // The per-device alert flag is stored under Mac + "_AlertStatus". Only the first
            // selection after it changes from "isClicked" saves the flag and sends the Cancel log,
            // so reselecting the same device does not log again.
            String AlertStatus = SM.SPReadStringData(SelectedDeviceMac + "_AlertStatus");
            if (!AlertStatus.equals("isClicked")) {
                SM.SPSaveStringData(SelectedDeviceMac + "_AlertStatus", "isClicked");
                Act.GetSVC().LDH.NetLogHandler(SelectedDeviceMac, "Alert", "Cancel", "DeviceSelectedHandler");
            }

            /*
             * Cancel Notification
             * */
            SVC.SNT.CancelNotification(SelectedDeviceMac);

            /*
             * 有長時間斷線提醒需求
             * */
            JSONObject DeviceValueJOB = SVC.GetDeviceValueJOB(SelectedDeviceMac);
            // Either field being non-empty is enough to show the long-disconnect dialog; the hour
            // and minute strings are inserted as stored.
            String LostConnectHourStr = SM.JSONStrGetter(DeviceValueJOB, "LostConnectHour");
            String LostConnectMinuteStr = SM.JSONStrGetter(DeviceValueJOB, "LostConnectMinute");
            if (LostConnectHourStr.length() > 0 || LostConnectMinuteStr.length() > 0) {
                String VisibleTopic = BabyName + SM.GetIDStr(R.string.PIM_Hint_LongDisconnectA);
                VisibleTopic += LostConnectHourStr + " hours " + LostConnectMinuteStr + " mins.";
                VisibleTopic += SM.GetIDStr(R.string.PIM_Hint_LongDisconnectB);
                SM.SWToast(SM.GetIDStr(R.string.PIM_Hint_LongDisconnect), VisibleTopic, 3, SweetAlertDialog.NORMAL_TYPE);

                //移除顯示過的提醒(只顯示一次)
                DeviceValueJOB.remove("LostConnectHour");
                DeviceValueJOB.remove("LostConnectMinute");
                // The edited object is put back into BLEService.DeviceValueHM under the same Mac,
                // so later reads from that map no longer carry the two keys and the dialog is not
                // shown again.
                BLEService.DeviceValueHM.put(SelectedDeviceMac, DeviceValueJOB);
            }

        } catch (Exception e) {
            // A failure in any step skips the steps after it and shows only a debug toast.
            SM.DebugToast("DeviceSelectedHandler", e.getMessage());
        }
    }

    private void SetBLERecvMsgHandler() {
        if (BLE != null) {
            // Scan results and received messages are ignored on this page; only BLE errors are
            // surfaced, as debug toasts.
            BLEListener = new SBluetoothLE.OnBLEListener() {
                @Override
                public void onScanDevice(ArrayList<SBluetoothLE.BluetoothScanDeviceHolder> DeviceList) {
                }

                @Override
                public void onReceiveMsg(JSONObject MsgJOB) {
                }

                @Override
                public void onError(String Error) {
                    SM.DebugToast(Error);
                }
            };
            BLE.setOnBLEListener(BLEListener);
        } else {
            // InitBLETask only calls this with a non-null BLE, so this branch is reached only from
            // other callers.
            SM.SWToast(R.string.HOM_Error_BLENotAvailable);
        }
    }

    /**
     * Public and callable from any thread, because every view change is posted to the main looper.
     * It fills temperature and humidity, then refreshes wet status, last change time, RSSI and the
     * list.
     */
    public void UpdateView(final String Mac) {
        try {
            Handler MainTHD = new Handler(Looper.getMainLooper());
            MainTHD.post(() -> {
                try {
                    JSONObject DeviceValueJOB = SVC.GetDeviceValueJOB(Mac);
                    float Temperature = SM.JSONFloatGetter(DeviceValueJOB, "Temp");
                    float Humidity = SM.JSONFloatGetter(DeviceValueJOB, "Hum");
                    // The database fallback runs only when both live values are -1; if only one is
                    // missing, that one is shown as "?".
                    if (Temperature == -1 && Humidity == -1) {
                        //Read data from DataBase
                        HumTempSite htSite = Act.GetSVC().DBH.getHTDB().GetLatestData(Mac);
                        if (htSite != null) {
                            Temperature = SM.StF(htSite.getTemperature(), -1);
                            Humidity = SM.StF(htSite.getHumidity(), -1);
                        }
                    }

                    // Settings are stored per device under Mac + "_Settings". An empty unit falls
                    // back to "C", and only "F" triggers conversion; any other value is shown
                    // unconverted with its own label.
                    JSONObject SettingsJOB = SM.JOBGetter(SM.SPReadStringData(Mac + "_Settings"));
                    DecimalFormat df = new DecimalFormat("#.00");
                    String TempUnit = SM.JSONStrGetter(SettingsJOB, "TempUnit");
                    if (TempUnit.length() <= 0) TempUnit = "C";
                    // Worked case: 36.5 with unit F gives 9*36.5/5+32 = 97.7, formatted by "#.00"
                    // as "97.70 °F". The pattern prints no leading zero, so 0.5 would show as
                    // ".50".
                    String TempStr = (Temperature != -1 ? df.format(TempUnit.equals("F") ? (9 * Temperature / 5 + 32) : Temperature) : "?") + " \u00B0" + TempUnit;
                    String HumStr = (Humidity != -1 ? df.format(Humidity) : "?") + " %";

                    TV_HOM_Temp.setText(TempStr);
                    TV_HOM_Hum.setText(HumStr);

                    // One Animation object drives the fade on both text views.
                    Animation FadeIn = AnimationUtils.loadAnimation(Act, android.R.anim.fade_in);
                    TV_HOM_Temp.startAnimation(FadeIn);
                    TV_HOM_Hum.startAnimation(FadeIn);

                    ReadPiWetStatus(Mac);

                    ReadLastChangeDiaper(Mac);

                    // RSSI is refreshed for the selected device, which can differ from the Mac
                    // passed in.
                    Act.UpdateRssiInfo(PiMain.CurrentDeviceMac);

                    NotifyRVUpdate(null);
                } catch (Exception e2) {
                    SM.DebugToast("UpdateView", e2.getMessage());
                }
            });
        } catch (Exception e) {
            SM.DebugToast("UpdateView", e.getMessage());
        }
    }

    /**
     * Maps the stored wet status to a face image, a status text and the button color. Gender
     * "Girl" or "Woman" selects the girl images; any other value, including empty, selects the boy
     * images.
     */
    private void ReadPiWetStatus(final String Mac) {
        try {
            JSONObject DeviceInfoJOB = Act.GetBLE().GetDeviceInfoJOB(Mac);
            JSONObject BabyInfoJOB = SM.JOBGetter(DeviceInfoJOB, "BabyInfoJOB");
            String Gender = SM.JSONStrGetter(BabyInfoJOB, "Gender");

            String PiWetStatus = SVC.ReadPiWetStatusDB(Mac);
            // The string array is indexed in the order dry, wet, vry, ext, which differs from the
            // switch indices below.
            String[] WetStatusStrArr = Act.getResources().getStringArray(R.array.HOM_Status_PiWet);
            int StatusStrIndex = -1;
            // Anything other than the four known strings, including an empty status, leaves the
            // index at -1 and falls to the dry branch.
            switch (PiWetStatus) {
                case "wet":
                    StatusStrIndex = 0;
                    break;
                case "vry":
                    StatusStrIndex = 1;
                    break;
                case "ext":
                    StatusStrIndex = 2;
                    break;
                case "dry":
                    StatusStrIndex = 3;
                    break;
            }
            // Worked case: "vry" sets the index to 1, which shows the vry face and
            // WetStatusStrArr[2].
            switch (StatusStrIndex) {
                case 0:
                    IMV_HOM_BabyFace.setImageResource(Gender.equals("Girl") || Gender.equals("Woman") ? R.drawable.ic_girl_wet : R.drawable.ic_boy_wet);
                    TV_HOM_Status.setText(WetStatusStrArr[1]);
                    BT_HOM_ChangeDiaper.setTextColor(ContextCompat.getColor(Act, R.color.colorWhite));
                    break;
                case 1:
                    IMV_HOM_BabyFace.setImageResource(Gender.equals("Girl") || Gender.equals("Woman") ? R.drawable.ic_girl_vry : R.drawable.ic_boy_vry);
                    TV_HOM_Status.setText(WetStatusStrArr[2]);
                    BT_HOM_ChangeDiaper.setTextColor(ContextCompat.getColor(Act, R.color.colorWhite));
                    break;
                case 2:
                    IMV_HOM_BabyFace.setImageResource(Gender.equals("Girl") || Gender.equals("Woman") ? R.drawable.ic_girl_ext : R.drawable.ic_boy_ext);
                    TV_HOM_Status.setText(WetStatusStrArr[3]);
                    BT_HOM_ChangeDiaper.setTextColor(ContextCompat.getColor(Act, R.color.colorWhite));
                    break;
                default:
                    IMV_HOM_BabyFace.setImageResource(Gender.equals("Girl") || Gender.equals("Woman") ? R.drawable.ic_girl_dry : R.drawable.ic_boy_dry);
                    TV_HOM_Status.setText(WetStatusStrArr[0]);
                    BT_HOM_ChangeDiaper.setTextColor(ContextCompat.getColor(Act, R.color.colorWhite));
                    break;
            }
        } catch (Exception e) {
            SM.DebugToast("ReadPiWetStatus", e.getMessage());
        }
    }

    private void ReadLastChangeDiaper(final String Mac) {
        try {
            // While a CMD_Get_DiperID task is queued for the current device, the queue hint
            // replaces the last change time. The check uses CurrentDeviceMac, while the database
            // lookup below uses Mac.
            if (BLE.isTaskExist(PiMain.CurrentDeviceMac, BCMD.CMD_Get_DiperID)) {
                TV_HOM_LastChange.setText(R.string.CM_Hint_Queue);
            } else {
                // The change time comes from the latest diaper record for this Mac; with no record
                // the field is cleared.
                DiaperSite dpSite = Act.GetSVC().DBH.getDPDB().GetLatestData(Mac, "Device", "User");
                if (dpSite != null) {
                    String LastChangeTimeStr = SM.MillisToTime(dpSite.getTime(), "Both");
                    TV_HOM_LastChange.setText(SM.GetIDStr(R.string.HOM_Title_LastChangeAt) + " " + LastChangeTimeStr);
                } else {
                    TV_HOM_LastChange.setText("");
                }
            }
        } catch (Exception e) {
            SM.DebugToast("ReadLastChangeDiaper", e.getMessage());
        }
    }

    /**
     * Every 15 seconds the list is redrawn on the main thread, so the offline icon, whose test
     * depends on elapsed time, updates without new data. The loop checks isAlive only after each
     * sleep, so the thread can outlive the page by up to 15 seconds.
     */
    private void StartOnlineStateUpdater() {
        Thread UpdateOnlineIcon_Thread = new Thread() {
            public void run() {
                super.run();
                while (isAlive) {
                    try {
                        sleep(1000 * 15);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                if (DVAdapter != null) DVAdapter.notifyDataSetChanged();
                            } catch (Exception e2) {
                                ; //ignore
                            }
                        });
                    } catch (Exception e) {
                        ; //ignore
                    }
                }
            }
        };
        UpdateOnlineIcon_Thread.start();
    }

    /**
     * Static and public, taking the service as an argument, so it can run with no fragment
     * instance. It records a user diaper change and asks the service to broadcast a view refresh.
     */
    public static void ChangeDiaper(BLEService SVC_Fixer, final String Mac) {
        SMethods SM_Fixer = SVC_Fixer.SM;
        try {
            if (Mac.length() > 0) {
                //防呆，上次換片時間未超過20分鐘
                DiaperSite dpSite = SVC_Fixer.DBH.getDPDB().GetLatestData(Mac, "Device", "User");
                long LatestDiaperTime = dpSite != null ? SM_Fixer.StL(dpSite.getTime()) : 0;
                String PiWetStatus = SVC_Fixer.ReadPiWetStatusDB(Mac);
                // Guard: a change within 20 minutes (1,200,000 ms) of the last recorded one is
                // refused only while the status is "dry". E.g. 10 minutes ago and "wet" still
                // records; with no earlier record the last time is 0, so the elapsed time is large
                // and it records.
                if (System.currentTimeMillis() - LatestDiaperTime <= (1000 * 60 * 20) && PiWetStatus.equals("dry")) {
                    SM_Fixer.UIToast(R.string.HOM_Hint_DiaperJustChanged);
                } else {
                    JSONObject DeviceValueJOB = SVC_Fixer.GetDeviceValueJOB(Mac);
                    String DiaperID = SM_Fixer.JSONStrGetter(DeviceValueJOB, "DiaperID");
                    String TimeStr = SM_Fixer.LtS(System.currentTimeMillis());
                    // The record ID is the current time string followed by GetRandNum(2).
                    String DIAPERUUID = TimeStr + SM_Fixer.GetRandNum(2);
                    boolean isSaveSuccess = SVC_Fixer.DBH.getDPDB().insertDB(new DiaperSite(DIAPERUUID, TimeStr, Mac, DiaperID, "User"));
                    if (isSaveSuccess) {
                        BLEService.DeviceValueHM.put(Mac, DeviceValueJOB);
                        String AlertStatus = SM_Fixer.SPReadStringData(Mac + "_AlertStatus");
                        // Same alert-flag rule as in DeviceSelectedHandler: the Cancel log is sent
                        // only when the flag was not yet "isClicked".
                        if (!AlertStatus.equals("isClicked")) {
                            SM_Fixer.SPSaveStringData(Mac + "_AlertStatus", "isClicked");
                            SVC_Fixer.LDH.NetLogHandler(Mac, "Alert", "Cancel", "ChangeDiaper");
                        }
                    } else {
                        SM_Fixer.DebugToast("儲存DiaperID失敗");
                    }
                    //Update view right now
                    JSONObject RecvValueJOB = new JSONObject();
                    RecvValueJOB.put("MacAddress", Mac);
                    SVC_Fixer.SendServiceBroadCast("UpdateView", RecvValueJOB);
                }
            } else {
                // An empty Mac means no device is selected yet, so the user is asked to choose one
                // first.
                SM_Fixer.SWToast(R.string.CM_Hint_ChooseDeviceFirst);
            }
        } catch (Exception e) {
            SM_Fixer.UIToast(R.string.CM_Error_ProcessData);
            SM_Fixer.DebugToast("ChangeDiaper", e.getMessage());
        }
    }

    /**
     * Inner, non-static adapter that uses the fragment's SM, SVC, BLE and DeviceSelectedHandler;
     * its DeviceInfoJA is replaced by NotifyRVUpdate and by device deletion.
     */
    public class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder> {
        private JSONArray DeviceInfoJA;
        private boolean ShowDebugPage = false;

        private RVAdapter(JSONArray DeviceInfoJA) {
            this.DeviceInfoJA = DeviceInfoJA;
            // The debug flag is read once here, so a change takes effect only when a new adapter
            // is built.
            ShowDebugPage = SM.SPReadStringData("ShowDebugPage").equals("True");
        }

        class SViewHolder extends RecyclerView.ViewHolder {
            private FrameLayout FL_Root;
            private CircleImageView CIMV_Pic;
            private ImageView IMV_WetDrop, IMV_NoConn, IMV_Bluetooth, IMV_Restore;
            private SpinKitView SKV_Loading;

            private SViewHolder(View view) {
                super(view);
                FL_Root = view.findViewById(R.id.FL_Root);
                CIMV_Pic = view.findViewById(R.id.CIMV_Pic);
                IMV_WetDrop = view.findViewById(R.id.IMV_WetDrop);
                IMV_NoConn = view.findViewById(R.id.IMV_NoConn);
                IMV_Bluetooth = view.findViewById(R.id.IMV_Bluetooth);
                IMV_Restore = view.findViewById(R.id.IMV_Restore);
                SKV_Loading = view.findViewById(R.id.SKV_Loading);
            }
        }

        @Override
        public int getItemCount() {
            return this.DeviceInfoJA.length();
        }

        @Override
        public SViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rv_home = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_home, parent, false);
            return new SViewHolder(rv_home);
        }

        @Override
        public void onBindViewHolder(SViewHolder holder, int position) {
            try {
                JSONObject DeviceInfoJOB = this.DeviceInfoJA.getJSONObject(position);
                JSONObject BabyInfoJOB = SM.JOBGetter(DeviceInfoJOB, "BabyInfoJOB");
                final String Mac = SM.JSONStrGetter(DeviceInfoJOB, "MacAddress");
                long DeviceAddTime = SM.JSONLongGetter(DeviceInfoJOB, "DeviceAddTime");
                final String PicPath = SM.JSONStrGetter(BabyInfoJOB, "PicPath");
                final String Gender = SM.JSONStrGetter(BabyInfoJOB, "Gender");

                final JSONObject DeviceValueJOB = SVC.GetDeviceValueJOB(Mac);
                String WetStatus = SVC.ReadPiWetStatusDB(Mac);

                /*OnClick*/
                holder.FL_Root.setOnClickListener(v -> {
                    // Tapping the device that is already selected does nothing.
                    if (!PiMain.CurrentDeviceMac.equals(Mac)) {
                        DeviceSelectedHandler(Mac);
                    }
                });

                /*插槽LongClick*/
                holder.FL_Root.setOnLongClickListener(v -> {
                    //Ask to confirm deleting this device.
                    SweetAlertDialog sDialog = new SweetAlertDialog(Act, SweetAlertDialog.NORMAL_TYPE);
                    sDialog.setTitleText(SM.GetIDStr(R.string.CM_Alert));
                    sDialog.setContentText(SM.GetIDStr(R.string.HOM_Hint_ConfirmDelete));
                    sDialog.setCancelable(true);
                    sDialog.setCanceledOnTouchOutside(true);
                    sDialog.setConfirmText(SM.GetIDStr(R.string.CM_Delete));
                    sDialog.setCancelText(SM.GetIDStr(R.string.CM_Cancel));
                    sDialog.setConfirmClickListener(sweetAlertDialog -> {
                        try {
                            sDialog.dismissWithAnimation();
                            // Deletion re-reads the list from storage instead of using the
                            // adapter's array, removes the first entry with a matching Mac, and
                            // saves the shortened list.
                            JSONArray DeviceInfoJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
                            if (DeviceInfoJA.length() > 0) {
                                /*刪除已新增的裝置*/
                                for (int i = 0; i < DeviceInfoJA.length(); i++) {
                                    JSONObject ItemInfoJOB = DeviceInfoJA.getJSONObject(i);
                                    String ItemMac = SM.JSONStrGetter(ItemInfoJOB, "MacAddress");
                                    if (ItemMac.equals(Mac)) {
                                        DeviceInfoJA.remove(i);
                                        break;
                                    }
                                }
                                SM.SPSaveStringData("DeviceInfoJA", DeviceInfoJA.toString());

                                RVAdapter.this.DeviceInfoJA = DeviceInfoJA;
                                // Inside the lambda, this is the RVAdapter, so the list redraws
                                // with the array set on the line above.
                                this.notifyDataSetChanged();

                                /*更換到其他裝置*/
                                if (DeviceInfoJA.length() > 0) {
                                    JSONObject FirstInfoJOB = DeviceInfoJA.getJSONObject(0);
                                    String NewMac = SM.JSONStrGetter(FirstInfoJOB, "MacAddress");
                                    DeviceSelectedHandler(NewMac);
                                } else {
                                    //刪除完，切換畫面
                                    Act.ChangePage(R.layout.fragment_start);
                                }

                                /*Delete DeviceValueJOB*/
                                BLEService.DeviceValueHM.remove(Mac);

                                SVC.SNT.CancelNotification(Mac);

                                /*Delete DeviceInfo in DB*/
                                int DeletedRowCount = Act.GetDBH().DeleteDeviceInfo(Mac);
                                SM.UIToast("Success Delete " + DeletedRowCount + " Data");

                                //Start deleting this device
                                if (SVC != null && SVC.LDH != null) SVC.LDH.StartDeleteDevice(Mac);

                                //Remove fetch tasks of this device
                                boolean RemoveTaskResult = Act.GetBLE().RemoveFetchTask(Mac);
                                if (RemoveTaskResult) {
                                    SM.DebugToast("刪除部分任務失敗");
                                }

                                //刪除上次連線到裝置時間
                                SM.SPClearStringData(Mac + "_LastConnectTime");

                                //刪除DeviceDataCleared
                                SM.SPClearStringData(Mac + "_DeviceDataCleared");

                                //刪除Settings
                                SM.SPClearStringData(Mac + "_Settings");

                                //刪除上次使用LatestScanPiWetTask時間
                                SM.SPClearStringData(Mac + "_LatestScanPiWetTime");

                            }
                        } catch (Exception e) {
                            SM.UIToast(R.string.CM_Error_PrepareData);
                        }
                    });
                    sDialog.show();

                    return true;
                });

                /*Set BabyIcon*/
                if (PicPath.length() > 0) {
                    if (new File(PicPath).exists()) {
                        holder.CIMV_Pic.setImageBitmap(SM.GetResizedBitmap(PicPath, 256));
                    } else {
                        holder.CIMV_Pic.setImageResource(Gender.equals("Girl") || Gender.equals("Woman") ? R.drawable.ic_girl_small : R.drawable.ic_boy_small);
                    }
                } else {
                    holder.CIMV_Pic.setImageResource(Gender.equals("Girl") || Gender.equals("Woman") ? R.drawable.ic_girl_small : R.drawable.ic_boy_small);
                }

                //物件選取設置
                int TransColor = getResources().getColor(R.color.colorTrans);
                int SelectedColor = getResources().getColor(R.color.colorMainC);
                // Only the item matching PiMain.CurrentDeviceMac gets the colored border; the
                // others get the transparent color with the same 2 dp width.
                int DrawColor = PiMain.CurrentDeviceMac.equals(Mac) ? SelectedColor : TransColor;
                holder.CIMV_Pic.setBorderColor(DrawColor);
                holder.CIMV_Pic.setBorderOverlay(true);
                holder.CIMV_Pic.setBorderWidth((int) SM.convertDpToPixel(2));

                /*Set View Status*/
                long LastConnectTime = SM.JSONLongGetter(DeviceValueJOB, "LastConnectTime");
                //300秒沒連線，當作離線
                boolean isOnline = System.currentTimeMillis() - LastConnectTime < 300000;
                if (!isOnline) {
                    isOnline = System.currentTimeMillis() - DeviceAddTime < 300000;
                }
                holder.IMV_NoConn.setVisibility((isOnline || TD.HideOffline ? View.INVISIBLE : View.VISIBLE));

                // The drop icon shows for any status except empty or "dry".
                holder.IMV_WetDrop.setVisibility((WetStatus.equals("") || WetStatus.equals("dry") ? View.INVISIBLE : View.VISIBLE));

                holder.SKV_Loading.setVisibility(View.INVISIBLE);

                // This compares with the BLE object's own CurrentDeviceMac field, not PiMain's
                // selection, so the Bluetooth icon can sit on a device other than the selected
                // one.
                holder.IMV_Bluetooth.setVisibility((BLE.CurrentDeviceMac.equals(Mac) ? View.VISIBLE : View.INVISIBLE));

                boolean NeedRestore = SM.JSONStrGetter(DeviceValueJOB, "NeedRestore").equals("True");
                // The restore icon needs both the debug flag and a NeedRestore value of "True".
                holder.IMV_Restore.setVisibility((ShowDebugPage && NeedRestore ? View.VISIBLE : View.INVISIBLE));
            } catch (Exception e) {
                ; //ignore
            }

        }
    }
}
