package miratec.pipi.Fragment;

import static miratec.pipi.Fragment.SavedDevice.At;
import static miratec.pipi.Fragment.SavedDevice.Diaper;
import static miratec.pipi.Fragment.SavedDevice.Pee;
import static miratec.pipi.Fragment.SavedDevice.Text;
import static miratec.pipi.Fragment.SavedDevice.View;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import host.Phone;
import miratec.pipi.DataBase.DataBaseHolder;
import miratec.pipi.PiMain;
import miratec.pipi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// J9: the chart page
@RunWith(RobolectricTestRunner.class)
public class FragmentChartTest {

    @After
    public void Off() {
        Phone.Shutdown();
    }

    // The range's pees, average interval and diapers, then the marker as the chart draws it
    static String Range(FragmentChart F, LineChart C) {
        if (C.getMarker() == null) return "";
        C.draw(new Canvas(Bitmap.createBitmap(C.getWidth(), C.getHeight(), Bitmap.Config.ARGB_8888)));
        return Text(F, R.id.TV_CHT_NumPee) + "|" + Text(F, R.id.TV_CHT_PeeInterval) + "|" + Text(F, R.id.TV_CHT_DiaperUsed) + "|"
                + ((TextView) C.getMarker().findViewById(R.id.TV_STrend_MarkerA)).getText() + ((TextView) C.getMarker().findViewById(R.id.TV_STrend_MarkerB)).getText();
    }

    // Points (x=pees) and axes of the chart
    static String Chart(LineChart C) {
        ILineDataSet S = C.getData() == null ? null : C.getData().getDataSetByIndex(0);
        StringBuilder SB = new StringBuilder();
        for (int i = 0; S != null && i < S.getEntryCount(); i++) SB.append(S.getEntryForIndex(i).getX()).append("=").append(S.getEntryForIndex(i).getY()).append(" ");
        return SB + "x0.." + C.getXAxis().getAxisMaximum() + "/" + C.getXAxis().getGranularity() + " y" + C.getAxisLeft().getAxisMinimum() + ".." + C.getAxisLeft().getAxisMaximum();
    }

    // Buckets (start, pees): x is seconds from a bucket (Gran s) before the first, x axis to a
    // bucket after the last, y axis 0 to the top count + 10
    static String Expect(long Gran, int YMax, long... TimePees) {
        long Base = TimePees[0] / 1000 - Gran;
        StringBuilder SB = new StringBuilder();
        for (int i = 0; i < TimePees.length; i += 2) SB.append((float) (TimePees[i] / 1000 - Base)).append("=").append((float) TimePees[i + 1]).append(" ");
        return SB + "x0.." + (float) (TimePees[TimePees.length - 2] / 1000 + Gran - Base) + "/" + (float) Gran + " y0.0.." + (float) YMax;
    }

    @Test
    public void DayChartListsLastPeesAndShowsHighlightedAndTappedRanges() throws Exception {
        PiMain A = SavedDevice.Start();
        DataBaseHolder DBH = A.GetDBH();
        // Wednesday's 00:30 to 13:00 gap is over 12 hours: left out of the average
        for (long T : new long[]{At(2024, 6, 12, 0, 30), At(2024, 6, 12, 13, 0), At(2024, 6, 12, 14, 30), At(2024, 6, 12, 16, 0), At(2024, 6, 13, 9, 0)}) Pee(DBH, T, "wet");
        Diaper(DBH, At(2024, 6, 12, 12, 0), "User");
        Diaper(DBH, At(2024, 6, 13, 9, 20), "Device");
        Pee(DBH, At(2024, 6, 13, 9, 40), "wet");
        Pee(DBH, At(2024, 6, 13, 10, 40), "vry");
        // The diapers of every device, from the given sources
        assertEquals(2, DBH.getDPDB().GetAllSite("", "Device", "User").size());

        FragmentChart F = SavedDevice.Open(A, R.id.LN_AH_FootB, FragmentChart.class);
        LineChart C = View(F, R.id.LC_CHT_Data);
        assertEquals("pees that day|diapers used that day", Text(F, R.id.TV_CHT_NumPeeDes) + "|" + Text(F, R.id.TV_CHT_DiaperUsedDes));
        // Since the last change: from the last wet one on
        assertEquals("1st pee at 2024/06/13 09:40:00\n2nd pee at 2024/06/13 10:40:00\n", Text(F, R.id.TV_CHT_PeeRecord));
        // The last point is highlighted by itself: Thursday's 3 pees, 40 and 60 min apart, 1 diaper
        assertTrue(Phone.RunUntil(5000, () -> Range(F, C).equals("3|50 min|1|3 Pees 1 Diapers")));
        assertEquals(Expect(86400, 14, At(2024, 6, 12, 0, 0), 4, At(2024, 6, 13, 0, 0), 3), Chart(C));
        assertEquals("2024/6/12", C.getXAxis().getValueFormatter().getFormattedValue(86400, C.getXAxis()));
        // Tapping Wednesday: 4 pees, 90 and 90 min apart, 1 diaper
        SavedDevice.Tap(C, C.getWidth() / 4f, C.getHeight() / 2f);
        assertTrue(Phone.RunUntil(5000, () -> Range(F, C).equals("4|90 min|1|4 Pees 1 Diapers")));
    }

    // ReadChart's day, week and month buckets and UpdateTrend's bounds
    @Test
    public void TabsBucketByDaySundayAndMidMonthWithPaddedBounds() throws Exception {
        PiMain A = SavedDevice.Start();
        for (long T : new long[]{At(2024, 5, 20, 10, 0), At(2024, 6, 3, 8, 0), At(2024, 6, 12, 18, 40), At(2024, 6, 14, 7, 5)}) Pee(A.GetDBH(), T, "wet");
        Diaper(A.GetDBH(), At(2024, 6, 13, 12, 0), "User");
        FragmentChart F = SavedDevice.Open(A, R.id.LN_AH_FootB, FragmentChart.class);
        LineChart C = View(F, R.id.LC_CHT_Data);
        // Day: a day with only a diaper change is a point of 0 pees
        String Day = Expect(86400, 11, At(2024, 5, 20, 0, 0), 1, At(2024, 6, 3, 0, 0), 1, At(2024, 6, 12, 0, 0), 1, At(2024, 6, 13, 0, 0), 0, At(2024, 6, 14, 0, 0), 1);
        assertTrue(Phone.RunUntil(5000, () -> Chart(C).equals(Day)));
        // Week: Wednesday and Friday both go to Sunday 9 June
        View(F, R.id.TV_CHT_Week).performClick();
        String Week = Expect(604800, 12, At(2024, 5, 19, 0, 0), 1, At(2024, 6, 2, 0, 0), 1, At(2024, 6, 9, 0, 0), 2);
        assertTrue(Phone.RunUntil(5000, () -> Chart(C).equals(Week)));
        assertEquals("pees that week|diapers used that week|2024/5W4", Text(F, R.id.TV_CHT_NumPeeDes) + "|" + Text(F, R.id.TV_CHT_DiaperUsedDes)
                + "|" + C.getXAxis().getValueFormatter().getFormattedValue(604800, C.getXAxis()));
        // Month: one point on the 15th of each month
        View(F, R.id.TV_CHT_Month).performClick();
        String Month = Expect(2592000, 13, At(2024, 5, 15, 0, 0), 1, At(2024, 6, 15, 0, 0), 3);
        assertTrue(Phone.RunUntil(5000, () -> Chart(C).equals(Month)));
        assertEquals("pees that month|diapers used that month|2024/5", Text(F, R.id.TV_CHT_NumPeeDes) + "|" + Text(F, R.id.TV_CHT_DiaperUsedDes)
                + "|" + C.getXAxis().getValueFormatter().getFormattedValue(2592000, C.getXAxis()));
    }
}
