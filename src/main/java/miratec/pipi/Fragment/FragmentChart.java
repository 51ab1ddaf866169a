/*
 * Shows a baby's pee and diaper-change history: a header picture, the pees logged since the last
 * diaper change, and a line chart of counts per day, week or month. onCreateView binds the views
 * and wires three tabs, then onActivityCreated checks the device info, takes both database helpers
 * from the activity's holder and draws the day view. Each chart refresh reads the databases on a
 * new background thread, groups records by period start, merges pee and diaper counts into JSON
 * and posts the chart update to the main looper. Type 1, 2 and 3 mean day, week and month
 * throughout.
 */
package miratec.pipi.Fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import miratec.pipi.DataBase.DataBaseHolder;
import miratec.pipi.DataBase.DiaperDBHlp;
import miratec.pipi.DataBase.DiaperSite;
import miratec.pipi.DataBase.PiWetDBHlp;
import miratec.pipi.DataBase.PiWetSite;
import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SFunc.SMarker;
import miratec.pipi.SFunc.STrend;
import miratec.pipi.SMethods;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must be a PiMain, because onCreateView casts getActivity() to it and the cast
 * throws otherwise.
 */
public class FragmentChart extends Fragment {
    private SMethods SM;
    /**
     * Created lazily on the main thread in UpdateTrend's posted runnable; stays null until the
     * first non-empty chart has been drawn.
     */
    private STrend ST;
    private PiMain Act;
    /**
     * Both database helpers are set only in onActivityCreated, so every reader below depends on
     * that call having succeeded.
     */
    private DiaperDBHlp DPDB;
    private PiWetDBHlp PWDB;
    private TextView TV_CHT_PeeRecord;
    private TextView TV_CHT_PeeInterval;
    private TextView TV_CHT_DiaperUsed;
    private TextView TV_CHT_DiaperUsedDes;
    private TextView TV_CHT_Day;
    private TextView TV_CHT_Week;
    private TextView TV_CHT_Month;
    private TextView TV_CHT_NumPee;
    private TextView TV_CHT_NumPeeDes;
    /**
     * Looked up in the activity's layout rather than in this fragment's view, so it belongs to the
     * shared header.
     */
    private CircleImageView IMV_AH_Topic;

    /**
     * Handed to STrend, which owns all drawing on it.
     */
    private LineChart LC_CHT_Data;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Without device info, a database holder and a current device MAC, nothing can be
            // queried, so the fragment returns to the home page instead.
            JSONObject DeviceInfoJOB = this.Act.GetDeviceInfoJOB();
            DataBaseHolder DBH = this.Act.GetDBH();
            if (DeviceInfoJOB != null && DBH != null && PiMain.CurrentDeviceMac != null && PiMain.CurrentDeviceMac.length() > 0) {
                JSONObject BabyInfoJOB = SM.JOBGetter(DeviceInfoJOB, "BabyInfoJOB");
                String PicPath = SM.JSONStrGetter(BabyInfoJOB, "PicPath");
                // Order matters: SetHeader must bind the image view before UpdatePic uses it, and
                // PWDB and DPDB must be set before the pee list and chart read from them.
                this.SetHeader();
                this.PWDB = DBH.getPWDB();
                this.DPDB = DBH.getDPDB();
                this.UpdatePic(PicPath);
                this.ShowLastPeeInfo();
                this.ShowAllDataOnChart(1);
            } else {
                SM.SWToast(R.string.CM_Error_LostInfo);
                this.Act.BackPrePage(R.layout.fragment_home);
            }
        } catch (Exception e) {
            // Exceptions from ShowLastPeeInfo land here too, since that method has no handler of
            // its own.
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }

    private void SetHeader() {
        try {
            this.IMV_AH_Topic = this.Act.findViewById(R.id.IMV_AH_Topic);
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_UpdateView);
        }
    }

    private void UpdatePic(String Path) {
        try {
            JSONObject DeviceInfoJOB = this.Act.GetDeviceInfoJOB();
            JSONObject BabyInfoJOB = SM.JOBGetter(DeviceInfoJOB, "BabyInfoJOB");
            String Gender = SM.JSONStrGetter(BabyInfoJOB, "Gender");
            // Falls back to the gender icon when the path is empty or the file is gone; any Gender
            // value other than "Girl" gets the boy icon.
            if (Path.length() > 0) {
                if (new File(Path).exists()) {
                    this.IMV_AH_Topic.setImageBitmap(SM.GetResizedBitmap(Path, 512));
                } else this.IMV_AH_Topic.setImageResource(Gender.equals("Girl") ? R.drawable.ic_girl_small : R.drawable.ic_boy_small);
            } else this.IMV_AH_Topic.setImageResource(Gender.equals("Girl") ? R.drawable.ic_girl_small : R.drawable.ic_boy_small);
            this.IMV_AH_Topic.setVisibility(View.VISIBLE);
            this.IMV_AH_Topic.startAnimation(AnimationUtils.loadAnimation(this.Act, R.anim.slide_in_under));
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_UpdateView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater Inflater, ViewGroup Container, Bundle savedInstanceState) {
        View view = Inflater.inflate(R.layout.fragment_chart, Container, false);
        // Act and SM are set here, which runs before onActivityCreated, so the later lifecycle
        // code can rely on both.
        this.Act = (PiMain) getActivity();
        this.SM = new SMethods(this.Act);
        this.FindViews(view);
        return view;
    }

    private void FindViews(View view) {
        LC_CHT_Data = view.findViewById(R.id.LC_CHT_Data);
        TV_CHT_PeeInterval = view.findViewById(R.id.TV_CHT_PeeInterval);
        TV_CHT_NumPee = view.findViewById(R.id.TV_CHT_NumPee);
        TV_CHT_NumPeeDes = view.findViewById(R.id.TV_CHT_NumPeeDes);
        TV_CHT_DiaperUsed = view.findViewById(R.id.TV_CHT_DiaperUsed);
        TV_CHT_DiaperUsedDes = view.findViewById(R.id.TV_CHT_DiaperUsedDes);
        TV_CHT_PeeRecord = view.findViewById(R.id.TV_CHT_PeeRecord);
        TV_CHT_Day = view.findViewById(R.id.TV_CHT_Day);
        TV_CHT_Week = view.findViewById(R.id.TV_CHT_Week);
        TV_CHT_Month = view.findViewById(R.id.TV_CHT_Month);

        // Each tab redraws the whole history at its own granularity; no date range is passed, so
        // the range statistics are not refreshed by these clicks.
        TV_CHT_Day.setOnClickListener(v -> ShowAllDataOnChart(1));
        TV_CHT_Week.setOnClickListener(v -> ShowAllDataOnChart(2));
        TV_CHT_Month.setOnClickListener(v -> ShowAllDataOnChart(3));
    }

    /**
     * Styles the tabs synchronously on the calling thread, then starts the background load with a
     * zero start and end, which means all data.
     */
    private void ShowAllDataOnChart(int Type) {
        this.UpdateView(Type);
        this.ShowRangeInfo(Type, 0, 0);
    }

    /**
     * Lists, with ordinals, the pee records kept after filtering by the last diaper time; if the
     * database returns no pee records, the text view keeps its previous content.
     */
    private void ShowLastPeeInfo() {
        ArrayList<PiWetSite> PWList = this.PWDB.GetLatestData(PiMain.CurrentDeviceMac, 3);
        DiaperSite LastDiaperST = this.DPDB.GetLatestData(PiMain.CurrentDeviceMac, "Device", "User");
        if (PWList.size() > 0) {
            // Only records since the last diaper change are considered
            ArrayList<PiWetSite> RefinePWList = new ArrayList<>();
            if (LastDiaperST != null) {
                long DiaperTimeL = SM.StL(LastDiaperST.getTime());
                // A diaper time that parses to zero or less keeps no records at all, unlike the
                // no-diaper case, which keeps every record.
                if (DiaperTimeL > 0) {
                    for (PiWetSite PWST : PWList) {
                        long PWTimeL = SM.StL(PWST.getTime());
                        if (PWTimeL >= DiaperTimeL) RefinePWList.add(PWST);
                    }
                }
            } else RefinePWList.addAll(PWList);
            // Collect the records from the last "wet" state onwards, walking from the end
            boolean SetNum = false;
            ArrayList<PiWetSite> PEElist = new ArrayList<>();
            int NumStart = 1;
            // Each "wet" record clears the list, so the final list holds the wet record with the
            // lowest index followed by all earlier records in descending index order. Example:
            // states dry, wet, dry, wet, dry at indices 0 to 4 end as [1, 0].
            for (int Index = RefinePWList.size() - 1; Index >= 0; Index--) {
                PiWetSite PWST = RefinePWList.get(Index);
                String StateStr = PWST.getWetState();
                if (StateStr.equals("wet")) {
                    SetNum = true;
                    PEElist.clear();
                }
                PEElist.add(PWST);
            }
            // With no "wet" record anywhere, nothing is listed.
            if (!SetNum) PEElist.clear();
            StringBuilder SB = new StringBuilder();
            for (PiWetSite PWST : PEElist) {
                // Teens take "th" first, then the last digit picks the suffix: 1 gives "1st", 12
                // gives "12th" (12 % 100 / 10 == 1), 22 gives "22nd" and 23 gives "23rd".
                String Num = NumStart + (NumStart % 100 / 10 == 1 ? "th" : NumStart % 10 == 1 ? "st" : NumStart % 10 == 2 ? "nd" : NumStart % 10 == 3 ? "rd" : "th");
                String Time = SM.MillisToTime(PWST.getTime(), "Both");
                SB.append(Num + " pee at " + Time + "\n");
                NumStart++;
            }
            TV_CHT_PeeRecord.setText(SB.toString());
        }
    }

    /**
     * Highlights the chosen tab by colour, selection and bold type, and picks the matching
     * description from two string arrays indexed Type - 1.
     */
    private void UpdateView(int Type) {
        try {
            TV_CHT_Day.setTextColor(getResources().getColor((Type == 1) ? R.color.colorWhite : R.color.colorChartTitle));
            TV_CHT_Week.setTextColor(getResources().getColor((Type == 2) ? R.color.colorWhite : R.color.colorChartTitle));
            TV_CHT_Month.setTextColor(getResources().getColor((Type == 3) ? R.color.colorWhite : R.color.colorChartTitle));

            TV_CHT_Day.setSelected(Type == 1);
            TV_CHT_Week.setSelected(Type == 2);
            TV_CHT_Month.setSelected(Type == 3);

            TV_CHT_Day.setTypeface(null, (Type == 1) ? Typeface.BOLD : Typeface.NORMAL);
            TV_CHT_Week.setTypeface(null, (Type == 2) ? Typeface.BOLD : Typeface.NORMAL);
            TV_CHT_Month.setTypeface(null, (Type == 3) ? Typeface.BOLD : Typeface.NORMAL);

            String[] PeeDescArray = this.Act.getResources().getStringArray(R.array.CHT_Desc_NumPee);
            String[] DiaperDescArray = this.Act.getResources().getStringArray(R.array.CHT_Desc_Diaper);

            String PeeDesStr = "", DiaperDesStr = "";
            // A Type outside 1 to 3 leaves both descriptions empty and no tab selected.
            switch (Type) {
                case 1:
                    PeeDesStr = PeeDescArray[0];
                    DiaperDesStr = DiaperDescArray[0];
                    break;
                case 2:
                    PeeDesStr = PeeDescArray[1];
                    DiaperDesStr = DiaperDescArray[1];
                    break;
                case 3:
                    PeeDesStr = PeeDescArray[2];
                    DiaperDesStr = DiaperDescArray[2];
                    break;
            }
            this.TV_CHT_NumPeeDes.setText(PeeDesStr);
            this.TV_CHT_DiaperUsedDes.setText(DiaperDesStr);
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_UpdateView);
            SM.DebugToast("UpdateView", e.getMessage());
        }
    }

    /**
     * Database reads run on a fresh thread, so anything that touches views from here goes through
     * a main-looper Handler. With both millis zero, all records are read and only the chart is
     * rebuilt. With both positive, only the range data is read and only the text statistics are
     * updated. A mix of zero and nonzero reads the range data but updates neither.
     */
    public void ShowRangeInfo(int Type, long StartMillis, long EndMillis) {
        Thread RangeThread = new Thread() {
            public void run() {
                super.run();
                try {
                    ArrayList<PiWetSite> PiWetSiteList = ReadPiInfo(Type, StartMillis, EndMillis);
                    ArrayList<DiaperSite> DiaperSiteList = ReadDiaper(StartMillis, EndMillis);
                    if (StartMillis == 0 && EndMillis == 0) {
                        ReadChart(PiWetSiteList, DiaperSiteList, Type);
                    }
                } catch (Exception e) {
                    SM.UIToast(R.string.CM_Error_PrepareData);
                    SM.DebugToast("ShowRangeInfo", e.getMessage());
                    // Besides the toasts, the failure is sent to the activity service's log
                    // handler with the current device MAC.
                    Act.GetSVC().LDH.NetLogHandler(PiMain.CurrentDeviceMac, "Exception", "ShowRangeInfo", e.getMessage());
                }
            }
        };
        RangeThread.start();
    }

    /**
     * Returns the pee records for the device: all of them when start and end are both zero,
     * otherwise those the database returns for the range. For a real range it also posts the
     * average gap between successive records and the record count.
     */
    private ArrayList<PiWetSite> ReadPiInfo(int Type, long Start, long End) {
        Calendar Cal = Calendar.getInstance();
        ArrayList<PiWetSite> DataPWL;
        if (Start == 0 && End == 0) DataPWL = this.PWDB.GetAllSite(PiMain.CurrentDeviceMac);
        else DataPWL = this.PWDB.GetRangeData(PiMain.CurrentDeviceMac, Start, End);
        HashMap<String, Integer> DataHM = new HashMap<>();
        long Interval = 0;
        int IntervalNum = 0;
        PiWetSite PrePWST = null;
        for (PiWetSite PWST : DataPWL) {
            String CTime = PWST.getTime();
            // Records with an empty time are skipped entirely and do not become the previous
            // record, so the next gap is measured from the last timed record.
            if (CTime.length() > 0) {
                long CTimeL = SM.StL(PWST.getTime());
                Cal.setTimeInMillis(CTimeL);
                String Date = SM.MillisToTime(CTime, "Date");
                String Year = SM.ItS(Cal.get(Calendar.YEAR));
                String Month = SM.ItS(Cal.get(Calendar.MONTH));
                String Week = SM.ItS(Cal.get(Calendar.WEEK_OF_MONTH));
                String Day = SM.ItS(Cal.get(Calendar.DATE));
                switch (Type) {
                    case 1:
                        Date = Year + "/" + Month + "/" + Day;
                        break;
                    case 2:
                        Date = Year + "/" + Month + "/" + Week;
                        break;
                    case 3:
                        Date = Year + "/" + Month;
                        break;
                }
                Integer TotalCount = DataHM.get(Date);
                if (TotalCount == null) TotalCount = 0;
                TotalCount += 1;
                DataHM.put(Date, TotalCount);
                if (PrePWST != null) {
                    long PreTimeL = SM.StL(PrePWST.getTime());
                    // A gap is only counted when both times parse to positive values.
                    if (PreTimeL > 0 && CTimeL > 0) {
                        long MillisInterval = CTimeL - PreTimeL;
                        // Gaps of 12 hours or more are left out of the average
                        if (MillisInterval < 43200000) {
                            Interval += MillisInterval;
                            IntervalNum++;
                        }
                    }
                }
                PrePWST = PWST;
            }
        }
        if (Start > 0 && End > 0) {
            if (Interval > 0 && IntervalNum > 0) {
                // Example: gaps of 30 and 90 minutes sum to 7,200,000 ms over 2 gaps, an average
                // of 3,600,000 ms, shown as "60" followed by the minutes label; fractional minutes
                // are truncated.
                double Avg = (double) Interval / (double) IntervalNum;
                int Minute = (int) (Avg / 1000 / 60);
                String Num = SM.ItS(Minute) + SM.GetIDStr(R.string.CHT_Title_Min);
                UpdateTVInfo(TV_CHT_PeeInterval, Num);
            } else UpdateTVInfo(TV_CHT_PeeInterval, "0");
            // The count is the full list size, so it includes records whose time was empty.
            UpdateTVInfo(TV_CHT_NumPee, SM.ItS(DataPWL.size()));
        }
        return DataPWL;
    }

    /**
     * Reads diaper changes for the device with the same zero-means-all rule, passing the same two
     * source labels as ShowLastPeeInfo.
     */
    private ArrayList<DiaperSite> ReadDiaper(long Start, long End) {
        ArrayList<DiaperSite> DataDSL;
        if (Start == 0 && End == 0) DataDSL = this.DPDB.GetAllSite(PiMain.CurrentDeviceMac, "Device", "User");
        else
            DataDSL = this.DPDB.GetRangeData(PiMain.CurrentDeviceMac, Start, End, "Device", "User");
        if (Start > 0 && End > 0) {
            String DiaperNum = SM.ItS(DataDSL.size());
            UpdateTVInfo(TV_CHT_DiaperUsed, DiaperNum);

            // For a real range ST must already exist, that is, a chart must have been drawn;
            // otherwise this throws, and ShowRangeInfo's handler catches it after the diaper count
            // has already been posted.
            SMarker Marker = (SMarker) this.ST.mChart.getMarker();
            if (Marker != null) Marker.UpdateDiaperUsed(DiaperNum);
        }
        return DataDSL;
    }

    /**
     * Counts pees and diaper changes per period, keyed by the period's start in millis, then
     * merges both counts into one JSON object per key for UpdateTrend. JSON errors propagate to
     * ShowRangeInfo's handler.
     */
    private void ReadChart(ArrayList<PiWetSite> PiWL, ArrayList<DiaperSite> DiaperAL, int Type) throws Exception {
        Calendar Cal = Calendar.getInstance();
        LongSparseArray<Integer> PeeLSA = new LongSparseArray<>();
        for (PiWetSite PWST : PiWL) {
            Cal.setTimeInMillis(SM.StL(PWST.getTime()));
            switch (Type) {
                case 2:
                    // Moves to the Sunday of the same calendar week, so every record in that week
                    // shares one key.
                    Cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    break;
                case 3:
                    // Every record in a month shares the key of the 15th of that month.
                    Cal.set(Calendar.DAY_OF_MONTH, 15);
                    break;
            }
            // Zeroing the time of day makes all records of one day, week or month produce an
            // identical key.
            Cal.set(Calendar.HOUR_OF_DAY, 0);
            Cal.set(Calendar.MINUTE, 0);
            Cal.set(Calendar.SECOND, 0);
            Cal.set(Calendar.MILLISECOND, 0);
            long CurrentTimeL = Cal.getTimeInMillis();
            Integer PeeTotal = PeeLSA.get(CurrentTimeL);
            if (PeeTotal == null) PeeTotal = 0;
            PeeTotal += 1;
            PeeLSA.put(CurrentTimeL, PeeTotal);
        }
        LongSparseArray<Integer> DiaperLSA = new LongSparseArray<>();
        for (DiaperSite DiaperST : DiaperAL) {
            Cal.setTimeInMillis(SM.StL(DiaperST.getTime()));
            switch (Type) {
                case 2:
                    Cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    break;
                case 3:
                    Cal.set(Calendar.DAY_OF_MONTH, 15);
                    break;
            }
            Cal.set(Calendar.HOUR_OF_DAY, 0);
            Cal.set(Calendar.MINUTE, 0);
            Cal.set(Calendar.SECOND, 0);
            Cal.set(Calendar.MILLISECOND, 0);
            long CurrentTimeL = Cal.getTimeInMillis();
            Integer DiaperTotal = DiaperLSA.get(CurrentTimeL);
            if (DiaperTotal == null) DiaperTotal = 0;
            DiaperTotal += 1;
            DiaperLSA.put(CurrentTimeL, DiaperTotal);
        }
        // LongSparseArray keeps its keys sorted, so the merged entries come out in ascending time.
        // Example: two pees and one change on the same day give {PeeNum: 2, ChangeDiaperNum: 1}
        // under that day's midnight; a period with only changes has no PeeNum.
        LongSparseArray<JSONObject> PeeDiaperLSA = new LongSparseArray<>();
        for (int Index = 0; Index < PeeLSA.size(); Index++) {
            long Key = PeeLSA.keyAt(Index);
            JSONObject DataJOB = PeeDiaperLSA.get(Key, new JSONObject());
            DataJOB.put("PeeNum", PeeLSA.get(Key, 0));
            PeeDiaperLSA.put(Key, DataJOB);
        }
        for (int Index = 0; Index < DiaperLSA.size(); Index++) {
            long Key = DiaperLSA.keyAt(Index);
            JSONObject DataJOB = PeeDiaperLSA.get(Key, new JSONObject());
            DataJOB.put("ChangeDiaperNum", DiaperLSA.get(Key, 0));
            PeeDiaperLSA.put(Key, DataJOB);
        }
        JSONArray DataJA = new JSONArray();
        for (int Index = 0; Index < PeeDiaperLSA.size(); Index++) {
            long Key = PeeDiaperLSA.keyAt(Index);
            JSONObject DataJOB = PeeDiaperLSA.get(Key, new JSONObject());
            DataJOB.put("Time", Key);
            DataJA.put(DataJOB);
        }
        this.UpdateTrend(DataJA, Type);
    }

    /**
     * Converts the merged counts into the chart's input: one point per period with its pee count
     * as the value, the change count alongside, and axis bounds padded around the data. An empty
     * array posts nothing and leaves the chart as it was.
     */
    private void UpdateTrend(JSONArray JA, int Type) {
        try {
            if (JA.length() > 0) {
                // Granularity in seconds: one day, seven days or thirty days.
                long Gran = 86400;
                switch (Type) {
                    case 2:
                        Gran = 604800;
                        break;
                    case 3:
                        Gran = 2592000;
                        break;
                }
                JSONArray DataJA = new JSONArray();
                int MaxValue = 0, MinValue = 0;
                long MinTime = 0, MaxTime = 0;
                for (int Index = 0; Index < JA.length(); Index++) {
                    JSONObject JO = JA.getJSONObject(Index);
                    JSONObject TJO = new JSONObject();

                    long CTime = SM.JSONLongGetter(JO, "Time");
                    // The first entry seeds both time bounds; as the keys arrive sorted, later
                    // entries mostly raise MaxTime.
                    if (MinTime == 0 || MaxTime == 0) MinTime = MaxTime = CTime;
                    else {
                        if (CTime < MinTime) MinTime = CTime;
                        else if (CTime > MaxTime) MaxTime = CTime;
                    }

                    // Periods with only diaper changes chart a pee value of 0 through the default.
                    int PeeNum = SM.JSONIntGetter(JO, "PeeNum", 0);
                    if (Index == 0) MinValue = MaxValue = PeeNum;
                    else {
                        if (PeeNum > MaxValue) MaxValue = PeeNum;
                        else if (PeeNum < MinValue) MinValue = PeeNum;
                    }

                    int ChangeDiaperNum = SM.JSONIntGetter(JO, "ChangeDiaperNum", 0);
                    TJO.put("Time", CTime);
                    TJO.put("Value", PeeNum);
                    TJO.put("ChangeDiaperNum", ChangeDiaperNum);

                    DataJA.put(TJO);
                }

                // The value axis gets 10 of headroom each side, floored at 0: counts from 3 to 12
                // give an axis of 0 to 22.
                MinValue = MinValue - 10;
                MaxValue += 10;

                if (MinValue < 0) MinValue = 0;
                JSONArray MainTrendJA = new JSONArray();
                MainTrendJA.put(new JSONObject().put("TrendJA", DataJA));
                JSONObject UDJOB = new JSONObject();
                UDJOB.put("MainTrendJA", MainTrendJA);
                UDJOB.put("DataNum", DataJA.length());
                UDJOB.put("Granularity", Gran);
                // The time axis is widened by one granule each side, converted from seconds to
                // millis, so the end points are not drawn on the chart's edge.
                UDJOB.put("MinTime", MinTime - (Gran * 1000));
                UDJOB.put("MaxTime", MaxTime + (Gran * 1000));
                UDJOB.put("MinValue", MinValue);
                UDJOB.put("MaxValue", MaxValue);
                UDJOB.put("Anim", "True");
                UDJOB.put("Type", Type);
                // This runs on RangeThread, so both creating STrend and drawing are posted to the
                // main thread.
                Handler UIH = new Handler(Looper.getMainLooper());
                UIH.post(() -> {
                    try {
                        if (ST == null) ST = new STrend(Act, LC_CHT_Data);
                        ST.UpdateTrend(UDJOB);
                    } catch (Exception e) {
                        SM.UIToast(R.string.CM_Error_UpdateView);
                        SM.DebugToast("UpdateTrend", e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_UpdateView);
        }
    }

    /**
     * Posts the text change to the main looper, because its callers run on the background thread
     * started by ShowRangeInfo.
     */
    private void UpdateTVInfo(TextView TV, String Text) {
        Handler UIH = new Handler(Looper.getMainLooper());
        UIH.post(() -> TV.setText(Text));
    }
}
