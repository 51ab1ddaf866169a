// Stand-in for MPAndroidChart's ILineDataSet (MPAndroidChart is not served by any registry here): what the
// stand-in LineChart reads from a line's data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface ILineDataSet {
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    YAxis.AxisDependency getAxisDependency();

    int getColor();

    float getLineWidth();

    int getCircleColor();

    float getCircleRadius();

    boolean isDrawCircleHoleEnabled();

    int getHighLightColor();

    boolean isHighlightEnabled();

    boolean isDrawHighlightIndicatorsEnabled();

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    void setValueTextColor(int color);

    int getValueTextColor();

    void setValueTextSize(float sizeDp);

    float getValueTextSize();

    IValueFormatter getValueFormatter();
}
