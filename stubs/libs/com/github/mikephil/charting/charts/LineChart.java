// Stand-in for MPAndroidChart's LineChart (MPAndroidChart is not served by any registry here): keeps its data,
// draws the lines, value and axis labels through the given formatters, and on highlightValue or a tap refreshes
// the marker and calls the selection listener; the marker is refreshed again on every draw. No zoom, drag or
// animation: the whole x range is always shown.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {
    private static final int MAX_LABELS = 100;

    private LineData data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    private MarkerView marker;
    private OnChartValueSelectedListener selectionListener;
    private Highlight highlight;
    private Entry highlightEntry;

    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    private boolean drawMarkers = true;
    private boolean hardwareAccelerationEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoomEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private boolean drawGridBackground;
    private boolean autoScaleMinMaxEnabled;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float extraBottomOffset;
    private float extraRightOffset;

    // Ranges and label positions of the last layoutChart() call; used by onDraw and onTouchEvent.
    private float xMin, xMax;
    private final float[] leftRange = new float[2];
    private final float[] rightRange = new float[2];
    private List<Float> xLabelValues = new ArrayList<>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
    }

    // ---------------------------------------------------------------- data

    public void setData(LineData data) {
        this.data = data;
        if (data != null) data.notifyDataChanged();
        highlight = null;
        highlightEntry = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Recomputes the extent after the entries changed and moves a current highlight onto the new entries. */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        if (highlight != null) {
            ILineDataSet set = data != null ? data.getDataSetByIndex(highlight.getDataSetIndex()) : null;
            Entry e = set != null ? nearestByX(set, highlight.getX()) : null;
            if (e == null) {
                highlight = null;
                highlightEntry = null;
            } else {
                highlight = new Highlight(e.getX(), e.getY(), highlight.getDataSetIndex());
                highlightEntry = e;
                if (marker != null) marker.refreshContent(e, highlight);
            }
        }
        invalidate();
    }

    // ---------------------------------------------------------------- components and settings

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description != null ? description : new Description();
        invalidate();
    }

    /**
     * The legend can be configured but is never drawn, unlike MPAndroidChart, which draws an
     * enabled legend.
     */
    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDrawMarkers(boolean enabled) {
        this.drawMarkers = enabled;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        // Only stored; MPAndroidChart switches the view's layer type between hardware and software
        // here.
        this.hardwareAccelerationEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        // Stored as given and never read, since nothing here scrolls; MPAndroidChart clamps the
        // value to 0..0.999 first.
        this.dragDecelerationFrictionCoef = coef;
    }

    /**
     * This setter, and the scale, pinch-zoom, double-tap, per-drag highlight and auto-scale
     * setters below, only store a flag that no code here reads. In MPAndroidChart they change
     * touch handling and the visible y range.
     */
    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
        this.scaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        this.autoScaleMinMaxEnabled = enabled;
    }

    /** Extra space in pixels below the x-axis labels. */
    public void setExtraBottomOffset(float offset) {
        // MPAndroidChart converts this offset from dp to pixels, but here it is used as given, so
        // on a density-2 screen an offset of 10 leaves 10 px rather than 20.
        this.extraBottomOffset = offset;
        invalidate();
    }

    /** Extra space in pixels right of the drawing area. */
    public void setExtraRightOffset(float offset) {
        // As with the bottom offset, MPAndroidChart would convert this value from dp, but here it
        // stays in pixels.
        this.extraRightOffset = offset;
        invalidate();
    }

    /** No animation here: redraws now and once more when the animation would end. */
    public void animateX(int durationMillis) {
        invalidate();
        postInvalidateDelayed(durationMillis);
    }

    /** The whole range is always shown, so there is nothing to move to: redraws now and when the move would end. */
    public void centerViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        invalidate();
        postInvalidateDelayed(duration);
    }

    // ---------------------------------------------------------------- highlight

    /** Highlights the entry of that data set nearest to x; an invalid index or no entry clears the highlight. */
    public void highlightValue(float x, int dataSetIndex) {
        ILineDataSet set = data != null && !Float.isNaN(x) ? data.getDataSetByIndex(dataSetIndex) : null;
        Entry e = set != null ? nearestByX(set, x) : null;
        if (e == null) {
            applyHighlight(null, null);
        } else {
            applyHighlight(new Highlight(e.getX(), e.getY(), dataSetIndex), e);
        }
    }

    private void applyHighlight(Highlight h, Entry e) {
        highlight = h;
        highlightEntry = e;
        if (e != null && marker != null) marker.refreshContent(e, h);
        if (selectionListener != null) {
            if (e == null) selectionListener.onNothingSelected();
            else selectionListener.onValueSelected(e, h);
        }
        invalidate();
    }

    private static Entry nearestByX(ILineDataSet set, float x) {
        Entry best = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) best = e;
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || data.getEntryCount() == 0) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            layoutChart();
            Entry best = null;
            int bestSet = -1;
            float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
            for (int s = 0; s < data.getDataSetCount(); s++) {
                ILineDataSet set = data.getDataSetByIndex(s);
                if (!set.isHighlightEnabled()) continue;
                float[] yRange = rangeFor(set);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float dx = Math.abs(xToPx(e.getX()) - event.getX());
                    float dy = Math.abs(yToPx(e.getY(), yRange) - event.getY());
                    if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                        best = e;
                        bestSet = s;
                        bestDx = dx;
                        bestDy = dy;
                    }
                }
            }
            // A tap always highlights the nearest entry, first by x and then by y. MPAndroidChart
            // instead clears the highlight when the tap hits the entry already highlighted, or
            // when it lands beyond its maximum highlight distance from every entry.
            if (best != null) applyHighlight(new Highlight(best.getX(), best.getY(), bestSet), best);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // ---------------------------------------------------------------- layout and drawing

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private float[] rangeFor(ILineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
    }

    private float xToPx(float x) {
        RectF c = viewPortHandler.getContentRect();
        return c.left + (x - xMin) / (xMax - xMin) * c.width();
    }

    private float yToPx(float y, float[] range) {
        RectF c = viewPortHandler.getContentRect();
        return c.bottom - (y - range[0]) / (range[1] - range[0]) * c.height();
    }

    private void axisRange(AxisBase axis, float dataMin, float dataMax, float[] out) {
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : dataMin;
        float max = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : dataMax;
        // A flat range such as 5..5 becomes 5..6 here, whereas MPAndroidChart widens it to 4..6.
        // The y axes also get none of the 10 percent top and bottom space that MPAndroidChart's
        // YAxis adds by default.
        if (!(max > min)) max = min + 1f;
        out[0] = min;
        out[1] = max;
    }

    /** Values between min and max where the axis gets a label: labelCount-ish steps, at least granularity apart. */
    private static List<Float> labelValues(AxisBase axis, float min, float max) {
        List<Float> values = new ArrayList<>();
        int count = axis.getLabelCount();
        float range = max - min;
        if (axis.isForceLabelsEnabled()) {
            for (int i = 0; i < count; i++) values.add(min + range * i / (count - 1));
            return values;
        }
        // MPAndroidChart divides the range by the label count rather than by count minus one. It
        // also only raises a smaller step to the granularity instead of rounding the step up to a
        // multiple of it.
        double step = range / (count - 1);
        if (axis.isGranularityEnabled() && axis.getGranularity() > 0) {
            double g = axis.getGranularity();
            step = Math.max(1, Math.ceil(step / g)) * g;
        } else {
            double mag = Math.pow(10, Math.floor(Math.log10(step)));
            double norm = step / mag;
            step = (norm > 5 ? 10 : norm > 2 ? 5 : norm > 1 ? 2 : 1) * mag;
        }
        double first = Math.ceil(min / step) * step;
        for (double v = first; v <= max + step * 1e-4 && values.size() < MAX_LABELS; v += step) {
            values.add((float) v);
        }
        return values;
    }

    private float maxLabelWidth(AxisBase axis, float[] range) {
        textPaint.setTextSize(dp(axis.getTextSize()));
        float w = 0;
        for (float v : labelValues(axis, range[0], range[1])) {
            w = Math.max(w, textPaint.measureText(axis.getValueFormatter().getFormattedValue(v, axis)));
        }
        return w;
    }

    /** Works out the axis ranges, the x label positions and the drawing area for the current size and data. */
    private void layoutChart() {
        float dxMin = data != null ? data.getXMin() : 0f, dxMax = data != null ? data.getXMax() : 1f;
        float dyMin = data != null ? data.getYMin() : 0f, dyMax = data != null ? data.getYMax() : 1f;
        float[] xr = new float[2];
        axisRange(xAxis, dxMin, dxMax, xr);
        xMin = xr[0];
        xMax = xr[1];
        axisRange(axisLeft, dyMin, dyMax, leftRange);
        axisRange(axisRight, dyMin, dyMax, rightRange);
        xLabelValues = xAxis.isEnabled() ? labelValues(xAxis, xMin, xMax) : new ArrayList<>();

        float xLabelSpace = 0;
        if (xAxis.isEnabled()) {
            textPaint.setTextSize(dp(xAxis.getTextSize()));
            float labelW = 0;
            for (float v : xLabelValues) {
                labelW = Math.max(labelW, textPaint.measureText(xAxis.getValueFormatter().getFormattedValue(v, xAxis)));
            }
            double angle = Math.toRadians(Math.abs(xAxis.getLabelRotationAngle()));
            xLabelSpace = (float) (textPaint.getTextSize() * Math.cos(angle) + labelW * Math.sin(angle)) + dp(4);
        }
        float left = getPaddingLeft() + dp(4) + (axisLeft.isEnabled() ? maxLabelWidth(axisLeft, leftRange) + dp(4) : 0);
        float right = getWidth() - getPaddingRight() - dp(4) - extraRightOffset
                - (axisRight.isEnabled() ? maxLabelWidth(axisRight, rightRange) + dp(4) : 0);
        float top = getPaddingTop() + dp(8) + (xAxis.getPosition() == XAxis.XAxisPosition.TOP ? xLabelSpace : 0);
        float bottom = getHeight() - getPaddingBottom() - dp(4) - extraBottomOffset
                - (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? xLabelSpace : 0);
        if (right <= left) right = left + 1;
        if (bottom <= top) bottom = top + 1;
        viewPortHandler.setContentRect(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setTextSize(dp(12));
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        layoutChart();
        RectF c = viewPortHandler.getContentRect();

        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, fillPaint);
        }
        drawYAxis(canvas, axisLeft, leftRange, c.left, Paint.Align.RIGHT, c.left - dp(4));
        drawYAxis(canvas, axisRight, rightRange, c.right, Paint.Align.LEFT, c.right + dp(4));
        drawXAxis(canvas, c);

        List<ILineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) drawDataSet(canvas, sets.get(s), s);

        if (highlightEntry != null && highlight != null) {
            ILineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
            if (set != null) {
                float px = xToPx(highlightEntry.getX());
                float py = yToPx(highlightEntry.getY(), rangeFor(set));
                if (set.isHighlightEnabled() && set.isDrawHighlightIndicatorsEnabled()) {
                    linePaint.setColor(set.getHighLightColor());
                    linePaint.setStrokeWidth(dp(0.5f));
                    canvas.drawLine(px, c.top, px, c.bottom, linePaint);
                    canvas.drawLine(c.left, py, c.right, py, linePaint);
                }
                if (drawMarkers && marker != null) {
                    // As MPAndroidChart does, the marker's content is refreshed on every draw
                    marker.refreshContent(highlightEntry, highlight);
                    marker.draw(canvas, px, py);
                }
            }
        }

        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            textPaint.setTextSize(dp(description.getTextSize()));
            textPaint.setColor(description.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - dp(4),
                    getHeight() - getPaddingBottom() - dp(4), textPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, float lineX, Paint.Align align, float textX) {
        if (!axis.isEnabled()) return;
        RectF c = viewPortHandler.getContentRect();
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(align);
        linePaint.setStrokeWidth(dp(0.5f));
        for (float v : labelValues(axis, range[0], range[1])) {
            float py = yToPx(v, range);
            if (axis.isDrawGridLinesEnabled()) {
                // Grid and axis lines are always gray here, while MPAndroidChart draws them in the
                // colours set on the axis.
                linePaint.setColor(Color.GRAY);
                canvas.drawLine(c.left, py, c.right, py, linePaint);
            }
            canvas.drawText(axis.getValueFormatter().getFormattedValue(v, axis), textX,
                    py + textPaint.getTextSize() / 3f, textPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            linePaint.setColor(Color.GRAY);
            canvas.drawLine(lineX, c.top, lineX, c.bottom, linePaint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF c) {
        if (!xAxis.isEnabled()) return;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float axisY = bottom ? c.bottom : c.top;
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(dp(0.5f));
        float textY = bottom ? axisY + dp(4) + textPaint.getTextSize() : axisY - dp(4);
        for (float v : xLabelValues) {
            float px = xToPx(v);
            if (xAxis.isDrawGridLinesEnabled()) {
                linePaint.setColor(Color.GRAY);
                canvas.drawLine(px, c.top, px, c.bottom, linePaint);
            }
            String label = xAxis.getValueFormatter().getFormattedValue(v, xAxis);
            int saveId = canvas.save();
            canvas.rotate(xAxis.getLabelRotationAngle(), px, textY);
            canvas.drawText(label == null ? "" : label, px, textY, textPaint);
            canvas.restoreToCount(saveId);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            linePaint.setColor(Color.GRAY);
            canvas.drawLine(c.left, axisY, c.right, axisY, linePaint);
        }
    }

    /**
     * Entries are joined by straight segments only, so the cubic drawing modes, the fill below the
     * line and the dashed lines that MPAndroidChart renders never appear here.
     */
    private void drawDataSet(Canvas canvas, ILineDataSet set, int index) {
        int n = set.getEntryCount();
        if (n == 0) return;
        float[] range = rangeFor(set);
        Path path = new Path();
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float px = xToPx(e.getX()), py = yToPx(e.getY(), range);
            if (i == 0) path.moveTo(px, py);
            else path.lineTo(px, py);
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, linePaint);

        float radius = dp(set.getCircleRadius());
        textPaint.setTextSize(dp(set.getValueTextSize()));
        textPaint.setColor(set.getValueTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float px = xToPx(e.getX()), py = yToPx(e.getY(), range);
            // Circles are drawn whenever the radius is above zero, without MPAndroidChart's check
            // that circles are enabled on the set. The hole is always white at half the radius,
            // rather than using the set's own hole colour and hole radius.
            if (radius > 0) {
                fillPaint.setColor(set.getCircleColor());
                canvas.drawCircle(px, py, radius, fillPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    fillPaint.setColor(Color.WHITE);
                    canvas.drawCircle(px, py, radius / 2f, fillPaint);
                }
            }
            // Values are drawn for every entry here, while MPAndroidChart at normal zoom skips all
            // values once the entry count reaches its maximum visible count, which is 100 by
            // default.
            if (set.isDrawValuesEnabled()) {
                String text = set.getValueFormatter().getFormattedValue(e.getY(), e, index, viewPortHandler);
                canvas.drawText(text == null ? "" : text, px, py - radius - dp(4), textPaint);
            }
        }
    }
}
