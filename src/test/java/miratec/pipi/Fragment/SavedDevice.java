package miratec.pipi.Fragment;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import host.Phone;
import miratec.pipi.DataBase.DataBaseHolder;
import miratec.pipi.DataBase.DiaperSite;
import miratec.pipi.DataBase.PiWetSite;
import miratec.pipi.PiMain;
import miratec.pipi.Steps;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

// The app (PiMain, behind the licence check) with one device saved as baby setup saves it and
// selected by the home page; pages opened as the user opens them
public class SavedDevice {
    public static final String MAC = "D0:5F:B8:00:00:01";

    // Extra: more preferences, key then value
    public static PiMain Start(String... Extra) throws Exception {
        Phone.Boot();
        Steps.Saved(MAC, "Amy", "Girl");
        SharedPreferences.Editor E = Prefs().edit();
        for (int i = 0; i + 1 < Extra.length; i += 2) E.putString(Extra[i], Extra[i + 1]);
        E.commit();
        PiMain A = Steps.Start();
        assertTrue(Phone.RunUntil(20000, () -> A.CurrentFragment instanceof FragmentHome && MAC.equals(PiMain.CurrentDeviceMac)));
        return A;
    }

    // Taps a tab or button (after ChangePage's 300 ms guard) and waits for the page
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T Open(PiMain A, int ViewID, Class<T> Page) {
        Phone.Run(400);
        A.findViewById(ViewID).performClick();
        assertTrue(Phone.RunUntil(10000, () -> Page.isInstance(A.CurrentFragment) && A.CurrentFragment.isResumed()));
        return (T) A.CurrentFragment;
    }

    public static <V extends View> V View(Fragment F, int ID) {
        return F.getView().findViewById(ID);
    }

    public static String Text(Fragment F, int ID) {
        return ((TextView) View(F, ID)).getText().toString();
    }

    // A finger taps the view at X, Y (its middle when not given)
    public static void Tap(View V, float... XY) {
        float X = XY.length > 0 ? XY[0] : V.getWidth() / 2f, Y = XY.length > 0 ? XY[1] : V.getHeight() / 2f;
        long T = SystemClock.uptimeMillis();
        V.dispatchTouchEvent(MotionEvent.obtain(T, T, MotionEvent.ACTION_DOWN, X, Y, 0));
        V.dispatchTouchEvent(MotionEvent.obtain(T, T + 50, MotionEvent.ACTION_UP, X, Y, 0));
        Phone.Run(600);
    }

    public static SharedPreferences Prefs() {
        return Steps.Prefs();
    }

    // A saved object, or the first of a saved array
    public static JSONObject Pref(String Key) throws Exception {
        String S = Prefs().getString(Key, "");
        return S.startsWith("[") ? new JSONArray(S).optJSONObject(0) : new JSONObject(S);
    }

    public static long At(int Y, int M, int D, int H, int Min) {
        Calendar C = Calendar.getInstance();
        C.clear();
        C.set(Y, M - 1, D, H, Min);
        return C.getTimeInMillis();
    }

    public static void Pee(DataBaseHolder DBH, long Time, String State) {
        DBH.getPWDB().insertDB(new PiWetSite("" + Time, "" + Time, MAC, "80", "30", "1.5", State, "RealTime"));
    }

    public static void Diaper(DataBaseHolder DBH, long Time, String From) {
        DBH.getDPDB().insertDB(new DiaperSite("" + Time, "" + Time, MAC, "7", From));
    }
}
