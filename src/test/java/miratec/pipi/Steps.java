package miratec.pipi;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;

// What has happened before a test's job starts, shared by the tests of J4 to J7
public class Steps {

    // PiMain opened behind the licence check, on its first page
    public static PiMain Start() {
        Phone.App.startActivity(new Intent(Phone.App, PiMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(Phone.RunUntil(20000, () -> Phone.Top() instanceof PiMain && ((PiMain) Phone.Top()).CurrentFragment != null));
        return (PiMain) Phone.Top();
    }

    // A device saved earlier, as the baby setup page saves it
    public static void Saved(String Mac, String Name, String Gender) throws Exception {
        JSONArray JA = new JSONArray(Prefs().getString("DeviceInfoJA", "[]"));
        JSONObject Baby = new JSONObject().put("Gender", Gender).put("Name", Name).put("BirthYear", 2024).put("BirthMonth", 5).put("BirthDay", 1);
        JA.put(new JSONObject().put("BabyInfoJOB", Baby).put("MacAddress", Mac).put("DeviceAddTime", String.valueOf(System.currentTimeMillis())));
        Prefs().edit().putString("DeviceInfoJA", JA.toString()).putString("AppVersion", "54").commit();
    }

    public static SharedPreferences Prefs() {
        return Phone.App.getSharedPreferences("PiPi", Context.MODE_PRIVATE);
    }

    // Waits for the service's database to hold what Done asks of it
    public static boolean Stored(long Millis, java.util.function.Predicate<BLEService> Done) {
        return Phone.RunUntil(Millis, () -> Phone.Running(BLEService.class) != null && Done.test(Phone.Running(BLEService.class)));
    }
}
