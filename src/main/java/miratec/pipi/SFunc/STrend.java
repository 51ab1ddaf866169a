/*
 * Drives one MPAndroidChart line chart from a JSON trend object. UpdateTrend first loads the
 * series, then styles the axes and either animates or redraws. Each entry of MainTrendJA becomes
 * one data set whose x values are seconds after MinTime, so the axis formatter, the selection
 * listener and the auto-highlight all add MinTime back to rebuild epoch milliseconds. Existing
 * data sets are refilled in place when their count matches; otherwise the data and marker are
 * rebuilt. Selecting a point, or after a rebuild the delayed highlight of the first series' newest
 * point, sends that period's start and end to the current FragmentChart.
 */
package miratec.pipi.SFunc;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import miratec.pipi.Fragment.FragmentChart;
import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SMethods;

import org.json.JSONArray;
import org.json.JSONObject;

public class STrend {
    private PiMain Act;
    private SMethods SM;

    public LineChart mChart;

    /**
     * Setup errors are reported through toasts rather than thrown, so the caller still gets an
     * instance when chart configuration fails.
     */
    public STrend(PiMain Act, LineChart mChart) {
        try {
            this.Act = Act;
            this.SM = Act.SM;
            this.mChart = mChart;
            this.InitChart();
        } catch (Exception e) {
            SM.UIToast(R.string.CM_Error_PrepareData);
            SM.DebugToast("STrend", e.getMessage());
        }
    }

    private void InitChart(){
        Description description = new Description();
        description.setText("");
        mChart.getDescription().setEnabled(true);
        mChart.setDescription(description);
        mChart.setHasTransientState(false);
        mChart.setHardwareAccelerationEnabled(true);
        mChart.setTouchEnabled(true);
        mChart.setClickable(true);
        mChart.setDragDecelerationFrictionCoef(0.9f);
        mChart.setDrawMarkers(true);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setPinchZoom(true);
        mChart.setExtraBottomOffset(Act.SM.convertDpToPixel(1));
        mChart.setExtraRightOffset(Act.SM.convertDpToPixel(5));
        mChart.setNoDataText(SM.GetIDStr(R.string.CM_Error_NoData));
        mChart.setDoubleTapToZoomEnabled(false);
        // With Y scaling off, pinch zoom only stretches the time axis, and auto min-max rescales
        // the visible y range as the user pans.
        mChart.setScaleYEnabled(false);
        mChart.setAutoScaleMinMaxEnabled(true);
        mChart.setBackgroundColor(Color.argb(0,0,0,0));
    }

    /**
     * Data must load before SetTrend, because SetTrend attaches the listener and axis limits to
     * whatever data is current; both read MinTime from the same object, so their offsets agree.
     */
    public void UpdateTrend(JSONObject inO) throws Exception {
        UpdateData(inO);
        SetTrend(inO);
    }

    private void UpdateData(JSONObject inO) throws Exception {
        if(mChart.getData()!=null){
            JSONArray mainTrendJA = SM.JAGetter(inO, "MainTrendJA");
            int setSize = mChart.getData().getDataSetCount();
            // Refilling in place keeps the styling and marker, but only when the incoming series
            // count equals the existing set count; zero sets or a count change rebuild everything.
            if(setSize>0 && mainTrendJA.length()==setSize){
                long minTime = SM.JSONLongGetter(inO,"MinTime")/1000;
                for(int i = 0; i<setSize; i++){
                    JSONArray trendJA = mainTrendJA.getJSONObject(i).getJSONArray("TrendJA");
                    ((LineDataSet)mChart.getData().getDataSetByIndex(i)).setValues(TrendJAToAL(trendJA,minTime));
                }
                // Both notifications are needed: the data recomputes its bounds and the chart
                // recomputes its offsets and scales.
                mChart.getData().notifyDataChanged();
                mChart.notifyDataSetChanged();
                // changeText is false here, so a refresh re-highlights the last point without
                // resending range info to the fragment.
                AutoHighLight(mainTrendJA,SM.JSONIntGetter(inO,"Type"),minTime,false);
            }else{
                CreateNewChart(inO);
            }
        }else{
            CreateNewChart(inO);
        }
    }

    private void CreateNewChart(JSONObject inO) throws Exception {
        JSONArray mainData = SM.JAGetter(inO,"MainTrendJA");
        long minTime = SM.JSONLongGetter(inO,"MinTime")/1000;
        int trendType = SM.JSONIntGetter(inO,"Type");
        List<ILineDataSet> dataSets = new ArrayList<>();
        // Every series gets the same colorMainC styling; only the label "LineData" plus its index
        // tells them apart.
        for(int i = 0; i<mainData.length(); i++){
            JSONObject oneIns = mainData.getJSONObject(i);
            int lineColor = Act.getResources().getColor(R.color.colorMainC);
            JSONArray trendJA = oneIns.getJSONArray("TrendJA");
            LineDataSet set1 = new LineDataSet(TrendJAToAL(trendJA,minTime), "LineData"+i);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(lineColor);
            set1.setCircleColor(lineColor);
            set1.setLineWidth(2f);
            set1.setCircleRadius(4f);
            set1.setFillAlpha(65);
            set1.setFillColor(lineColor);
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setHighlightEnabled(true);
            // Point labels truncate toward zero, so 12.7 shows as "12" and -3.9 as "-3".
            set1.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
                return String.valueOf((int)value);
            });
            set1.setDrawHighlightIndicators(false);
            dataSets.add(set1);
        }
        LineData data = new LineData(dataSets);
        data.setDrawValues(true);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(14f);
        // A new marker is attached on each rebuild, replacing any earlier one.
        SMarker mv = new SMarker(Act, mChart);
        mChart.setMarker(mv);
        mChart.setData(data);
        AutoHighLight(mainData,trendType,minTime,true);
    }

    private ArrayList<Entry> TrendJAToAL(JSONArray trendJA, long minTime) throws Exception {
        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < trendJA.length(); i++) {
            JSONObject tempObj = trendJA.getJSONObject(i);
            // Times are epoch milliseconds cut to whole seconds, then offset: with MinTime
            // 3,600,000 (minTime 3600) and Time 90,000,000, x is 90,000 - 3600 = 86,400.
            float x = (float)(SM.JSONLongGetter(tempObj, "Time")/1000-minTime);
            float y = SM.JSONFloatGetter(tempObj, "Value");
            values.add(new Entry(x, y));
        }
        return values;
    }

    private void SetTrend(JSONObject inO){

        // Granularity is in the same seconds as x, so the default 86400 keeps labels at least one
        // day apart.
        int granularity = SM.JSONIntGetter(inO,"Granularity",86400);
        float minValue = SM.JSONLongGetter(inO,"MinValue");
        float maxValue = SM.JSONLongGetter(inO,"MaxValue");
        long minTime = SM.JSONLongGetter(inO,"MinTime")/1000;
        long maxTime = SM.JSONLongGetter(inO,"MaxTime")/1000;
        String anim = SM.JSONStrGetter(inO,"Anim");
        int trendType = SM.JSONIntGetter(inO,"Type");

        mChart.getLegend().setEnabled(false);
        Calendar cal = Calendar.getInstance();
        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Act.getResources().getColor(R.color.colorMainD));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAxisMinimum(0f);
        // The axis spans 0 to MaxTime minus MinTime in seconds, the same scale the entries use.
        xAxis.setAxisMaximum(maxTime-minTime);
        xAxis.setLabelRotationAngle(15);
        xAxis.setLabelCount(4,false);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(granularity);
        // minTime*1000 drops any sub-second part of MinTime, matching the entries, which were
        // offset by the same truncated seconds.
        xAxis.setValueFormatter(new STrendAxisFormatter(this, cal, minTime*1000, trendType));

        /* LeftAxis TextUnit */
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setTextSize(10f);
        leftAxis.setAxisMinimum(minValue);
        leftAxis.setAxisMaximum(maxValue);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);

        /* RightAxis TextUnit */
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                try{
                    mChart.centerViewToAnimated(e.getX(), e.getY(), mChart.getData().getDataSetByIndex(h.getDataSetIndex()).getAxisDependency(), 500);
                    // Reverses the x offset: x 86,400 with minTime 3600 gives (86,400 + 3600) *
                    // 1000 = 90,000,000 ms.
                    long selectTime = (((long)e.getX())+minTime)*1000;
                    SonValueSelected(selectTime,trendType);
                }catch (Exception ee){
                    SM.DebugToast("onValueSelected",ee.getMessage());
                }
            }
            @Override
            public void onNothingSelected() {

            }
        });

        // Only the exact string "False" skips the 1000 ms animation; any other value animates.
        if(!anim.equals("False")){
            mChart.animateX(1000);
        }else{
            mChart.invalidate();
        }
    }

    // X axis label of SetTrend. value is seconds after minMillis, the offset scale the entries use.
    String formatAxisValue(Calendar cal, long minMillis, int trendType, float value, AxisBase axis){
        String dStr;
        try {
            // Rebuilds the epoch time of the label; value 86,400 with minMillis 3,600,000 sets the
            // calendar to 90,000,000 ms.
            cal.setTimeInMillis(((long)value)*1000+minMillis);
            int[] date = SM.CalToAry(cal,"Date");
            if(trendType==1){
                dStr = date[0]+"/"+(date[1]+1)+"/"+date[2];
            }else if(trendType==2){
                // Week labels show year and month followed by the week of the month, as Calendar
                // counts it.
                int weekNum = cal.get(Calendar.WEEK_OF_MONTH);
                dStr = date[0]+"/"+(date[1]+1)+"W"+weekNum;
            }else if(trendType==3){
                dStr = date[0]+"/"+(date[1]+1);
            }else{
                dStr = "";
            }
        }catch (Exception e){
            // If the date conversion throws, the raw seconds offset is shown instead.
            dStr = String.valueOf(value);
        }
        return dStr;
    }

    /**
     * Computes the end of the period that starts at selectTime, one day, week or month later
     * depending on trendType.
     */
    private void SonValueSelected(long selectTime, int trendType){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectTime);
        switch (trendType){
            case 1: //天
                cal.add(Calendar.DATE,1);
                break;
            case 2: //周
                cal.add(Calendar.WEEK_OF_MONTH,1);
                break;
            case 3: //月
                cal.add(Calendar.MONTH,1);
                break;
        }
        // For an unknown trendType no field is added, so nextTime equals selectTime.
        long nextTime = cal.getTimeInMillis();
        // Range info is only shown while a FragmentChart is current; otherwise the selection has
        // no further effect.
        if(Act.CurrentFragment instanceof FragmentChart){
            ((FragmentChart)Act.CurrentFragment).ShowRangeInfo(trendType,selectTime,nextTime);
        }
    }

    private void AutoHighLight(JSONArray mainData,int type,long minTime,boolean changeText){
        // Runs on the main thread after 1000 ms, the same length as the animateX in SetTrend, and
        // reads only the first series; any exception is swallowed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if(mainData.length()>0){
                    JSONArray trendJA = mainData.getJSONObject(0).getJSONArray("TrendJA");
                    if(trendJA.length()>0){
                        JSONObject lastVal = trendJA.getJSONObject(trendJA.length()-1);
                        long lastValTime = SM.JSONLongGetter(lastVal,"Time");
                        if(changeText){
                            // changeText is true only from CreateNewChart, so the range info is
                            // updated for the newest point after a rebuild.
                            SonValueSelected(lastValTime,type);
                        }
                        // Uses the same seconds offset as TrendJAToAL so the x matches an existing
                        // entry, then highlights it in data set 0.
                        float lastX = (float)(lastValTime/1000-minTime);
                        mChart.highlightValue(lastX,0);
                    }
                }
            }catch (Exception ignored){}
        }, 1000);
    }

}
