package miratec.pipi.SFunc;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Calendar;

public final class STrendAxisFormatter implements IAxisValueFormatter {

    private final Calendar calendar;
    private final long millis;
    private final int index;
    private final STrend trend;

    public STrendAxisFormatter(STrend trend, Calendar calendar, long millis, int index) {
        this.trend = trend;
        this.calendar = calendar;
        this.millis = millis;
        this.index = index;
    }

    // Axis labels of the trend chart are formatted by STrend
    @Override
    public final String getFormattedValue(float e, AxisBase a) {
        return trend.formatAxisValue(calendar, millis, index, e, a);
    }
}
