/*
 * Adapts the chart library's axis-label callback to STrend. It keeps the calendar, minimum millis
 * and trend type given to the constructor, and passes them with each axis value and axis to
 * trend.formatAxisValue.
 */
package miratec.pipi.SFunc;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Calendar;

public final class STrendAxisFormatter implements IAxisValueFormatter {

    private final Calendar calendar;
    private final long minMillis;
    private final int trendType;
    private final STrend trend;

    public STrendAxisFormatter(STrend trend, Calendar calendar, long minMillis, int trendType) {
        this.trend = trend;
        this.calendar = calendar;
        this.minMillis = minMillis;
        this.trendType = trendType;
    }

    // Axis labels of the trend chart are formatted by STrend
    @Override
    public final String getFormattedValue(float value, AxisBase axis) {
        return trend.formatAxisValue(calendar, minMillis, trendType, value, axis);
    }
}
