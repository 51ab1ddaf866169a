/*
 * Draws the popup that PiMain's line chart shows over a highlighted point. It displays the point's
 * Y value as a whole count of pees, plus a diaper count pushed in from outside through
 * UpdateDiaperUsed. The marker is centred horizontally above the point. draw moves it sideways
 * when needed so it never runs past either edge of the chart.
 */
package miratec.pipi.SFunc;

import android.graphics.Canvas;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import miratec.pipi.PiMain;
import miratec.pipi.R;

/**
 * Custom implementation of the MarkerView.
 */
public class SMarker extends MarkerView {

    private TextView TV_STrend_MarkerA;
    private TextView TV_STrend_MarkerB;
    /**
     * Shown as "0" until UpdateDiaperUsed supplies a value.
     */
    private String DiaperUsed = "0";

    private MPPointF mOffset;
    private LineChart mChart;

    public SMarker(PiMain context, LineChart chart) {
        super(context, R.layout.marker_strend);
        mChart = chart;
        TV_STrend_MarkerA = (TextView) findViewById(R.id.TV_STrend_MarkerA);
        TV_STrend_MarkerB = (TextView) findViewById(R.id.TV_STrend_MarkerB);
    }

    public void UpdateDiaperUsed(String U){
        DiaperUsed = U;
        // Requests a redraw so that the new count appears without a fresh highlight.
        invalidate();
    }

    // runs every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        try {
            // The int cast truncates, so a Y of 3.7 is shown as "3 Pees ".
            TV_STrend_MarkerA.setText((int) e.getY() + " Pees ");
            TV_STrend_MarkerB.setText(DiaperUsed + " Diapers");
        }catch (Exception e1){}
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        try {
            // Computed once, on the first call, and cached after that. For a 200×80 marker it
            // gives (-100, -88).
            if(mOffset == null) {
                // center the marker horizontally and place it above the point
                mOffset = new MPPointF(-(getWidth() / 2), (float) (-getHeight() * 1.1));
            }
        }catch (Exception ex){
        }
        return mOffset;
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        // keep the marker inside the chart horizontally
        int ChartW = mChart.getWidth();
        int HalfMarkerW = getWidth() / 2;
        // With a 1000-px chart and a 200-px marker, posX is kept between 100 and 900; a posX of
        // 950 becomes 900.
        if (posX < HalfMarkerW) {
            posX = HalfMarkerW;
        } else if (posX + HalfMarkerW > ChartW) {
             posX = ChartW - HalfMarkerW;
        }
        super.draw(canvas,posX,posY);
    }
}
