/*
 * Sends custom analytics events through Crashlytics Answers and swallows every exception, so
 * logging can never break a caller. Both String overloads pack their text into a JSONObject and
 * hand it to the JSONObject overload. That overload turns each key into one string attribute of a
 * CustomEvent, then logs it.
 */
package miratec.pipi.SFunc;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Iterator;

import org.json.JSONObject;

public class SFabric{

    public static void SLog(String EventName,String Msg){
        try {
            JSONObject json = new JSONObject();
            json.put("Msg", Msg);
            SLog(EventName, json);
        }catch(Exception ex){}
    }
    public static void SException(String FuncName, String Msg){
        try {
            JSONObject json = new JSONObject();
            json.put("FuncName", FuncName);
            json.put("Msg", Msg);
            // Every exception report shares the single event name "Exception" and is told apart
            // only by its FuncName attribute.
            SLog("Exception", json);
        }catch(Exception ex){}
    }
    public static void SLog(String EventName,JSONObject JSON){
        try {
            CustomEvent CSE = new CustomEvent(EventName);
            Iterator<String> keysIterator = JSON.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                // Each value is read back with getString, so every attribute goes out as text.
                CSE.putCustomAttribute(key,JSON.getString(key));
            }
            Answers.getInstance().logCustom(CSE);
        }catch(Exception ex){}
    }
}
