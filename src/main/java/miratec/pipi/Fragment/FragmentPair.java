/*
 * Lists nearby Bluetooth LE devices that aren't saved yet, strongest signal first, and opens the
 * setup page for the one tapped. onActivityCreated takes the shared BLE service from PiMain and
 * registers a listener whose onScanDevice filters and sorts each scan result and passes it to
 * NotifyRVUpdate. StartScan then waits on a background thread until no other scan is running
 * before starting one tagged "Pair". NotifyRVUpdate builds the adapter on the first result and
 * swaps its list on later ones, always on the UI thread. onDestroyView removes the listener and
 * stops the "Pair" scan, so leaving the page ends the updates.
 */
package miratec.pipi.Fragment;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.emredavarci.circleprogressbar.CircleProgressBar;

import java.util.ArrayList;
import java.util.Collections;

import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SBluetoothLE;
import miratec.pipi.SMethods;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPair extends Fragment
{
    private RecyclerView RV_PAR_Device;
    //-----------------------
    private RVAdapter DVAdapter;
    //---------------
    private PiMain Act;
    private SBluetoothLE BLE;
    private SMethods SM;
    private SBluetoothLE.OnBLEListener BLEListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pair, container, false);
        Act = (PiMain)getActivity();
        SM = new SMethods(Act);

        InitView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without a BLE service the page shows a long toast and goes back.
        BLE = Act.GetBLE();
        if (BLE != null)
        {
            BLEListener = new SBluetoothLE.OnBLEListener()
            {
                @Override
                public void onReceiveMsg(JSONObject Data) {}

                // Each call gets the full scan list; devices whose address equals a MacAddress
                // already stored in DeviceInfoJA are left out, so saved devices never appear.
                @Override
                public void onScanDevice(ArrayList<SBluetoothLE.BluetoothScanDeviceHolder> ScanBDAL)
                {
                    try
                    {
                        ArrayList<SBluetoothLE.BluetoothScanDeviceHolder> NewBDAL = new ArrayList<>();
                        JSONArray DeviceInfoJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
                        if (DeviceInfoJA.length() > 0)
                        {
                            for (SBluetoothLE.BluetoothScanDeviceHolder Scanned : ScanBDAL)
                            {
                                boolean IsExist = false;
                                String ScanMAC = Scanned.getBD().getAddress();
                                for (int i = 0; i < DeviceInfoJA.length(); i++)
                                {
                                    JSONObject TmpJob = DeviceInfoJA.getJSONObject(i);
                                    String MacAddress = SM.JSONStrGetter(TmpJob, "MacAddress");
                                    if (ScanMAC.equals(MacAddress)) {IsExist = true; break;}
                                }
                                if (!IsExist) {NewBDAL.add(Scanned);}
                            }
                            // Sorted by descending RSSI: comparing -50 with -80 gives -80 - (-50)
                            // = -30, so -50 comes first.
                            Collections.sort(NewBDAL, (o1, o2) -> o2.getRssi() - o1.getRssi());
                            NotifyRVUpdate(NewBDAL);
                        }
                        else
                        {
                            // With no stored devices, the incoming list itself is sorted and
                            // shown, not a filtered copy.
                            Collections.sort(ScanBDAL, (o1, o2) -> o2.getRssi() - o1.getRssi());
                            NotifyRVUpdate(ScanBDAL);
                        }
                    } catch (Exception e) {SM.UIToast(R.string.CM_Error_PrepareData);}
                }

                @Override
                public void onError(String Description) {}
            };
            // The listener is kept in a field so onDestroyView can remove exactly this instance.
            BLE.setOnBLEListener(BLEListener);
            StartScan();
        }
        else {SM.SWToast(R.string.CM_Error_NoBLEService, Toast.LENGTH_LONG); Act.BackPrePage();}
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (BLE != null && BLEListener != null) {BLE.RemoveOnBLEListener(BLEListener);}
        // Uses the same "Pair" tag as StartScan.
        if (BLE != null) {BLE.StopScan("Pair");}
    }

    //-------------------Function Part--------------------

    private class RVAdapter extends RecyclerView.Adapter<RVAdapter.SViewHolder>
    {
        private ArrayList<SBluetoothLE.BluetoothScanDeviceHolder> BDAL;

        /**
         * Keeps the passed list by reference; UpdateBDAL replaces it, and the caller must then
         * notify the adapter.
         */
        private RVAdapter(ArrayList<SBluetoothLE.BluetoothScanDeviceHolder> BDAL) {this.BDAL = BDAL;}

        private void UpdateBDAL(ArrayList<SBluetoothLE.BluetoothScanDeviceHolder> BDAL) {this.BDAL = BDAL;}

        @Override
        public RVAdapter.SViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_pair, parent, false);
            return new SViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RVAdapter.SViewHolder holder, int position)
        {
            try
            {
                SBluetoothLE.BluetoothScanDeviceHolder Holder = BDAL.get(position);
                final BluetoothDevice BD = Holder.getBD();
                String  DeviceName = BD.getName(),
                        SignalStrength;
                // RSSI is mapped to 0-100 as (Rssi + 100) * 2 and then clamped: -60 gives 80, -40
                // gives 120 clamped to 100, -110 gives -20 clamped to 0.
                int     Rssi = Holder.getRssi(),
                        RssiProgress = (Rssi + 100) * 2,
                        Color;
                if (RssiProgress > 100) {RssiProgress = 100;}
                else if (RssiProgress < 0) {RssiProgress = 0;}
                //---------------------------
                if (RssiProgress >= 90)
                {
                    // Bands are 90 and up excellent (green), above 60 good (blue), above 30 fair
                    // (yellow), else weak (red); -70 gives 60, which falls to fair because good
                    // needs more than 60.
                    Color = R.color.colorGreenBattery;
                    SignalStrength = SM.GetIDStr(R.string.PAR_Signal_Excellent);
                }
                else if (RssiProgress > 60)
                {
                    Color = R.color.colorBlueA;
                    SignalStrength = SM.GetIDStr(R.string.PAR_Signal_Good);
                }
                else if (RssiProgress > 30)
                {
                    Color = R.color.colorYellowA;
                    SignalStrength = SM.GetIDStr(R.string.PAR_Signal_Fair);
                }
                else
                {
                    Color = R.color.colorRedText;
                    SignalStrength = SM.GetIDStr(R.string.PAR_Signal_Weak);
                }
                //---------------------------
                holder.TV_Name.setText(DeviceName);
                holder.TV_Signal.setText(SignalStrength);
                holder.CPB_Rssi.setProgress(RssiProgress);
                holder.CPB_Rssi.setProgressColor(getResources().getColor(Color));
                holder.CPB_Rssi.setBackgroundColor(android.graphics.Color.WHITE);
                // The circle's text repeats the same 0-100 value as its progress.
                holder.CPB_Rssi.setText(String.valueOf(RssiProgress));
                //---------------------------
                holder.LN_Root.setOnClickListener(v ->
                {
                    try
                    {
                        // A tap opens the setup page with the device's MAC and CallFrom set to
                        // this layout; unlike the edit page, no device info is passed, because
                        // every listed device is missing from DeviceInfoJA.
                        JSONObject TmpJob = Act.GetFragmentTmpJOBNew(),
                                TmpIntJob = Act.GetFragmentTmpIntentJOB();
                        //--------------------------------------------------
                        TmpJob.put("GoPageID", R.layout.fragment_babysetup);
                        TmpIntJob.put("MacAddress", BD.getAddress());
                        TmpIntJob.put("CallFrom", R.layout.fragment_pair);
                        //--------------------------------------------
                        Act.ChangePage(TmpJob);
                    } catch (Exception e) {SM.UIToast(R.string.CM_Error_PrepareData); SM.DebugToast("LN_Root", e.getMessage());}
                });
                //---------------------------
            } catch (Exception ignored) {}
        }

        @Override
        public int getItemCount() {return BDAL.size();}

        class SViewHolder extends RecyclerView.ViewHolder
        {
            private LinearLayout LN_Root;
            private TextView TV_Name, TV_Signal;
            private CircleProgressBar CPB_Rssi;

            private SViewHolder(View itemView)
            {
                super(itemView);
                LN_Root = itemView.findViewById(R.id.LN_Root);
                //---------------------
                TV_Name = itemView.findViewById(R.id.TV_Name);
                TV_Signal = itemView.findViewById(R.id.TV_Signal);
                //---------------------
                CPB_Rssi = itemView.findViewById(R.id.CPB_Rssi);
            }
        }
    }

    private void InitView(View view)
    {
        RV_PAR_Device = view.findViewById(R.id.RV_PAR_Device);
    }

    private void NotifyRVUpdate(final ArrayList<SBluetoothLE.BluetoothScanDeviceHolder> BDAL)
    {
        // Scan callbacks may arrive off the UI thread, so adapter changes are posted with
        // runOnUiThread.
        Act.runOnUiThread(() ->
        {
            if (DVAdapter != null)
            {
                DVAdapter.UpdateBDAL(BDAL);
                DVAdapter.notifyDataSetChanged();
            }
            else
            {
                // On the first result the adapter, a vertical layout manager and the slide-in
                // animation are set up once; later results only swap data and call
                // notifyDataSetChanged.
                DVAdapter = new RVAdapter(BDAL);
                LinearLayoutManager LLM = new LinearLayoutManager(Act, LinearLayoutManager.VERTICAL, false);
                RV_PAR_Device.setLayoutManager(LLM);
                RV_PAR_Device.setAdapter(DVAdapter);
                RV_PAR_Device.startAnimation(AnimationUtils.loadAnimation(Act, R.anim.slide_in_under));
            }
        });
    }

    private void StartScan()
    {
        // Runs on its own thread because it sleeps in 100 ms steps while SBluetoothLE.isScanNow is
        // true; the progress dialog covers the wait and is closed in finally on every path.
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                try
                {
                    SM.SProgressDialog(R.string.PAR_Hint_WaitTask);
                    //-------------------
                    while (SBluetoothLE.isScanNow) {sleep(100);}
                    // Not once the page has been left while waiting: onDestroyView has stopped it
                    if (getView() != null) {BLE.StartScan("Pair");}
                } catch (Exception e) {SM.UIToast(R.string.CM_Error_ProcessData); SM.DebugToast("StartScan", e.getMessage());}
                finally {SM.SProgressDialog();}
            }
        }.start();
    }
}
