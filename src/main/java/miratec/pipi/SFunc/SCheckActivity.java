/*
 * Acts as a launch gate: on creation it checks storage, fine-location and camera permissions, and
 * when all are held it creates an SUpdater and calls VersionChecker(true). If any permission is
 * missing, all three are requested and the result callback decides. A full grant leads to the same
 * version check; a refusal shows a toast and closes the activity. A new intent, such as a tapped
 * notification arriving at this single-top activity, is stored and then forwarded to PiMain along
 * with its MacAddress extra.
 */
package miratec.pipi.SFunc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import miratec.pipi.PiMain;
import miratec.pipi.TD;

public class SCheckActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AskForPermission();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would still return the intent that first created the
        // activity, so GoPiMain would forward a stale MacAddress.
        setIntent(intent);
        GoPiMain(this);
    }

    /**
     * Forwards only a non-empty MacAddress extra, so a missing or empty value opens PiMain with no
     * device. It then finishes this activity, so Back does not return to the gate.
     */
    public static void GoPiMain(SCheckActivity S){
        Intent i = new Intent(S, PiMain.class);
        if(S.getIntent() != null) {
            if (S.getIntent().getStringExtra("MacAddress") != null) {
                String MacAddress = S.getIntent().getStringExtra("MacAddress");
                if (MacAddress != null && MacAddress.length() > 0) {
                    i.putExtra("MacAddress", MacAddress);
                }
            }
        }
        S.startActivity(i);
        S.finish();
    }

    private void AskForPermission(){
        //Check Permission
        boolean permissionNeeded = false;
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionNeeded = true;
        }
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionNeeded = true;
        }
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            permissionNeeded = true;
        }
        // All three permissions are requested even if only one is missing. The request code must
        // match the case in onRequestPermissionsResult.
        if (permissionNeeded) {
            // if permission is not granted, we can request permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.CAMERA}, TD.RQC_Permission);
        } else {
            SUpdater SU = new SUpdater(SCheckActivity.this);
            SU.VersionChecker(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TD.RQC_Permission: {
                // If request is cancelled, the result arrays are empty.
                try {
                    boolean AllPermissionGranted = true;
                    // An empty array, as on a cancelled request, never enters the loop and leaves
                    // the flag true.
                    for (int chk:grantResults){
                        if(chk != PackageManager.PERMISSION_GRANTED){
                            AllPermissionGranted = false;
                            break;
                        }
                    }
                    if (AllPermissionGranted) {
                        SUpdater SU = new SUpdater(SCheckActivity.this);
                        SU.VersionChecker(true);
                    } else {
                        Toast.makeText(this, "請允許全部權限", Toast.LENGTH_SHORT).show();
                        // A Handler built with no arguments posts to the current thread's looper,
                        // which is the main thread in this callback.
                        Handler handler = new Handler();
                        // Closes the activity 2500 ms later, so the toast is seen first.
                        handler.postDelayed(this::finish, 2500);
                    }
                }catch(Exception ex){
                    // On an error only a toast is shown, and the activity stays open with no
                    // version check and no finish.
                    Toast.makeText(this, "取得權限結果發生錯誤", Toast.LENGTH_SHORT).show();
                }
            }
            // Any other request code also ends here without doing anything.
            return;
        }
    }
}
