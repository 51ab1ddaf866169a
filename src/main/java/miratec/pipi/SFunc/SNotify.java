/*
 * Posts and clears per-device alerts for BLEService. SendNotification reads the device's settings
 * stored under "<mac>_Settings" to choose sound and vibration. It then advances a static slot
 * number, cancels the device that last used that slot, and on Android O and later creates a new
 * channel. The notification it posts opens SCheckActivity with the MacAddress when tapped. The
 * static maps NotifySA (slot to MAC) and ChannelSA (slot to channel ID) are shared by every
 * instance. CancelNotification uses them to clear every slot of a device and, on O and later,
 * delete its channels.
 */
package miratec.pipi.SFunc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

import miratec.pipi.BLEService;
import miratec.pipi.R;
import miratec.pipi.SMethods;

import org.json.JSONObject;

public class SNotify {
    private BLEService SVC;
    private SMethods SM;
    /**
     * This is the user-visible name of every channel; the channel IDs differ.
     */
    private static final String NOTIFICATION_CHANNEL_NAME = "PiPi";

    public SNotify(BLEService SS){
        SVC = SS;
        SM = SVC.SM;
    }

    public void SendNotification(String MacAddress, String titile, String msg){
        try {
            //Get Settings
            JSONObject SetOBJ = SM.JOBGetter(SM.SPReadStringData(MacAddress + "_Settings"));
            String SoundAlert = SM.JSONStrGetter(SetOBJ,"SoundAlert");
            String Vibration = SM.JSONStrGetter(SetOBJ,"Vibration");
            Uri SoundUri = null;
            // An empty pattern means no vibration.
            long[] VibL = new long[0];
            // Only the exact string "True" turns a feature on.
            if(SoundAlert.equals("True")){
                SoundUri = GetRingToneUri(SM.JSONStrGetter(SetOBJ,"RT_ID"));
            }
            if(Vibration.equals("True")){
                // The pattern means wait 500 ms, vibrate 500 ms, then pause 500 ms.
                VibL = new long[]{500,500,500};
            }


            Intent SCheck = new Intent(SVC,SCheckActivity.class);
            SCheck.putExtra("MacAddress",MacAddress);
            // With SINGLE_TOP, if SCheckActivity is already on top, the intent reaches its
            // onNewIntent instead of starting a second copy.
            SCheck.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int SDKVersion = Build.VERSION.SDK_INT;
            // The slot starts at 0, so the first call uses 1. After slot 100 comes slot 0, which
            // gives 101 rotating slots.
            if(NotifyID >= 100 ){
                NotifyID = 0;
            }else{
                NotifyID = NotifyID + 1;
            }
            String F_MacAddress = NotifySA.get(NotifyID,null);

            if( F_MacAddress != null && F_MacAddress.length() > 0){
                // Reusing a slot cancels every notification of the device that held it, not just
                // the one in this slot.
                CancelNotification(F_MacAddress);   //Remove
            }
            NotifySA.put(NotifyID, MacAddress);
            // A new millisecond-based channel ID for each notification lets the current sound and
            // vibration settings apply, because a channel's settings cannot change after it is
            // created.
            String ChannelID = String.valueOf(System.currentTimeMillis());
            ChannelSA.put(NotifyID, ChannelID);
            NotificationManager NM = (NotificationManager) SVC.getSystemService(Context.NOTIFICATION_SERVICE);
            if (NM != null && SDKVersion >= Build.VERSION_CODES.O){
                AudioAttributes AA = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION) //SONIFICATION
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION) //STREAM_NOTIFICATION
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();
                NM.deleteNotificationChannel(ChannelID);
                NotificationChannel NC = new NotificationChannel(ChannelID,NOTIFICATION_CHANNEL_NAME,NotificationManager.IMPORTANCE_DEFAULT);
                NC.enableLights(true);
                NC.setLightColor(Color.YELLOW);
                NC.enableVibration(true);
                NC.setVibrationPattern(VibL);
                NC.setShowBadge(true);
                NC.setSound (SoundUri, AA);
                NM.createNotificationChannel(NC);
            }

            // Using the slot as the request code keeps PendingIntents apart, so each one carries
            // its own MacAddress. FLAG_ONE_SHOT lets it fire only once.
            PendingIntent PI = PendingIntent.getActivity(SVC,NotifyID,SCheck, PendingIntent.FLAG_ONE_SHOT);
            // On O and later, the channel's sound and vibration take precedence over setSound and
            // setVibrate here. The icon is ic_app_notify below Lollipop or from N onward, and
            // ic_viseeo on API 21–23.
            NotificationCompat.Builder NBuiler = new NotificationCompat.Builder(SVC,ChannelID)
                    .setSmallIcon((SDKVersion < Build.VERSION_CODES.LOLLIPOP || SDKVersion >= Build.VERSION_CODES.N)? R.drawable.ic_app_notify:R.drawable.ic_viseeo)
                    .setContentTitle(titile)
                    .setContentText(msg)
                    .setTicker(titile)
                    .setAutoCancel(true)
                    .setVibrate(VibL)
                    .setSound(SoundUri)
                    .setContentIntent(PI);
            if(NM != null) {
                // Posting under the slot ID replaces any notification still shown in that slot.
                NM.notify(NotifyID, NBuiler.build());
            }
        }catch (Exception ex) {
            // On failure nothing is posted, and the error goes only to DebugToast.
            SM.DebugToast("SendNotification", ex.getMessage());
        }
    }
    /**
     * Walks the ringtone list looking for a row whose ID column equals RT_ID. If none matches, it
     * returns the default notification sound.
     */
    private Uri GetRingToneUri(String RT_ID){
        RingtoneManager RTM = new RingtoneManager(SVC);
        RTM.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor RTC = RTM.getCursor();
        while (RTC.moveToNext()) {
            if (RT_ID.equals(RTC.getString(RingtoneManager.ID_COLUMN_INDEX))) {
                return RTM.getRingtoneUri(RTC.getPosition());
            }
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); //Return default notification sound
    }

    //Notification
    private static int NotifyID = 0;
    private static SparseArray<String> NotifySA = new SparseArray<String>();
    // The channel made for each slot's notification, deleted with it
    private static SparseArray<String> ChannelSA = new SparseArray<String>();

    /**
     * Matches slots by MAC value and records their keys, then removes them after the loop.
     * Removing inside the loop would shift the keyAt indices mid-scan.
     */
    public void CancelNotification(String UCode){
        try {
            NotificationManager NM = (NotificationManager) SVC.getSystemService(Context.NOTIFICATION_SERVICE);
            ArrayList<Integer> NTykeyD = new ArrayList<Integer>();
            for (int i = 0; i < NotifySA.size(); i++) {
                int key = NotifySA.keyAt(i);
                String value = NotifySA.get(key);
                if (value.equals(UCode)) {
                    NM.cancel(key);
                    NTykeyD.add(key);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NM.deleteNotificationChannel(ChannelSA.get(key));
                    }
                }
            }
            for(int TKey:NTykeyD){
                NotifySA.remove(TKey);
            }
        }catch(Exception ex){
            Log.e("CancelNotification", ex.getMessage());
        }
    }
}
