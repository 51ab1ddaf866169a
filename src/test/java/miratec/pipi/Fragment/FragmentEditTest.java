/*
 * Robolectric tests of the edit page: the saved profile and version info it shows, editing the
 * name through the baby setup page, and importing a profile photo from the album or a camera.
 * PickAndReturn drives the photo flow end to end: it taps the photo, presses a dialog button,
 * takes the intent the page sent out from Phone.OtherIntents, and answers it with receiveResult as
 * the other app would. Album and Jpeg put real image rows and bytes behind the returned Uris.
 * PicPath reads back the path the page saved, and Width tells which scaled bitmap the page shows.
 */
package miratec.pipi.Fragment;

import static miratec.pipi.Fragment.SavedDevice.Text;
import static miratec.pipi.Fragment.SavedDevice.View;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import host.Phone;
import miratec.pipi.PiMain;
import miratec.pipi.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// J10: the edit page
@RunWith(RobolectricTestRunner.class)
public class FragmentEditTest {

    @After
    public void Off() {
        Phone.Shutdown();
    }

    /**
     * optString gives "" when BabyInfoJOB has no PicPath, which is how the refusal test sees that
     * nothing was kept.
     */
    static String PicPath() throws Exception {
        return SavedDevice.Pref("DeviceInfoJA").getJSONObject("BabyInfoJOB").optString("PicPath");
    }

    static int Width(ImageView V) {
        // Returns -1 when the view holds no BitmapDrawable, including no drawable at all, since
        // instanceof is false for null; otherwise the bitmap's pixel width, which the tests
        // compare with 1024, 512 or 256.
        return V.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) V.getDrawable()).getBitmap().getWidth() : -1;
    }

    static void Jpeg(PiMain A, Uri U) throws Exception {
        // try-with-resources closes the stream, so the bytes are written before the page reads the
        // Uri.
        try (OutputStream OS = A.getContentResolver().openOutputStream(U)) {
            // A blank 2000 x 1500 JPEG, wider than any width the tests expect, so a width of 1024
            // shows the page scaled it down.
            ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", OS);
        }
    }

    static void PickAndReturn(PiMain A, FragmentEdit F, int Button, Uri Result) throws Exception {
        // The usual picker answer carries ClipData as well as the data Uri.
        PickAndReturn(A, F, Button, Result, true);
    }

    // Tap on the photo, then on a source: the app that is asked for a picture hands back Result
    // (Google Photos with ClipData, or without it when Clip is false)
    static void PickAndReturn(PiMain A, FragmentEdit F, int Button, Uri Result, boolean Clip) throws Exception {
        View(F, R.id.IMV_PAR_Pic).performClick();
        // Cleared just before the button is pressed, so get(0) below is the intent that button
        // sent and not an earlier one.
        Phone.OtherIntents.clear();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Button).performClick();
        // Lets the page handle the button and send its intent before it is read.
        Phone.Run(200);
        Intent Asked = Phone.OtherIntents.get(0);
        Intent Back = null;
        if (Button == AlertDialog.BUTTON_POSITIVE) {
            // Google Photos: the picked picture's Uri
            assertEquals(Intent.ACTION_PICK, Asked.getAction());
            // The picker's answer: the picked Uri as data, plus a raw-Uri ClipData with an empty
            // label unless Clip is false, so both ways of reading the answer are covered.
            Back = new Intent().setData(Result);
            if (Clip) Back.setClipData(ClipData.newRawUri("", Result));
        } else {
            // A camera: writes the photo where it is told
            Jpeg(A, Asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        }
        // Delivers RESULT_OK to the activity as the reply to Asked; in the camera branch Back
        // stays null, because the photo is already at the EXTRA_OUTPUT Uri.
        shadowOf(A).receiveResult(Asked, Activity.RESULT_OK, Back);
        // Gives the page time to copy and scale the picture before the caller checks PicPath.
        Phone.Run(300);
    }

    // A picture in the album: MediaStore keeps it in a file, its DATA column
    static Uri Album(PiMain A, String Name) throws Exception {
        ContentValues CV = new ContentValues();
        // The MIME type follows the name ("pic.webp" gives image/webp, "IMG_1.JPG" image/jpeg),
        // but the bytes are always JPEG, so a refusal can come only from the name or type.
        CV.put(MediaStore.Images.Media.DISPLAY_NAME, Name);
        CV.put(MediaStore.Images.Media.MIME_TYPE, Name.endsWith("webp") ? "image/webp" : "image/jpeg");
        CV.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        Uri U = A.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, CV);
        Jpeg(A, U);
        return U;
    }

    @Test
    public void ShowsProfileAndVersionAndEditsThroughBabySetup() throws Exception {
        // Starts with a VersionInfo preference for the device, which the page shows as "Version
        // V1.2" and "Version NO SN0042".
        PiMain A = SavedDevice.Start(SavedDevice.MAC + "_VersionInfo", "{\"Version\":\"1.2\",\"SerialNo\":\"SN0042\"}");
        FragmentEdit F = SavedDevice.Open(A, R.id.LN_AH_FootC, FragmentEdit.class);
        assertEquals("Amy|Girl|2024/5/1|Version V1.2\nVersion NO SN0042", Text(F, R.id.TV_EDT_Name) + "|" + Text(F, R.id.TV_EDT_Gender)
                + "|" + Text(F, R.id.TV_EDT_BDay) + "|" + Text(F, R.id.TV_EDT_SerialNo));
        // Tapping the gender label opens baby setup, filled with the saved name.
        FragmentBabySetup B = SavedDevice.Open(A, R.id.TV_EDT_Gender, FragmentBabySetup.class);
        EditText Name = View(B, R.id.EDT_BAS_Name);
        assertEquals("Amy", Name.getText().toString());
        Name.setText("Bella");
        // The Next button saves the edited name to DeviceInfoJA and brings back the edit page,
        // which then shows it.
        F = SavedDevice.Open(A, R.id.IMV_BAS_Next, FragmentEdit.class);
        assertEquals("Bella", Text(F, R.id.TV_EDT_Name));
        assertEquals("Bella", SavedDevice.Pref("DeviceInfoJA").getJSONObject("BabyInfoJOB").getString("Name"));
    }

    // CheckFileTypeAvailable (any case) and SFileUtils: other types, and Uris without a file, are refused
    @Test
    public void PhotosOfOtherTypesAreRefusedAlbumAndCameraOnesKeptAndShown() throws Exception {
        PiMain A = SavedDevice.Start();
        FragmentEdit F = SavedDevice.Open(A, R.id.LN_AH_FootC, FragmentEdit.class);
        PickAndReturn(A, F, AlertDialog.BUTTON_POSITIVE, Album(A, "pic.webp"));
        assertEquals("Only JPG and PNG pictures are supported.", ShadowToast.getTextOfLatestToast());
        // Id 999 was never inserted, so the Uri has no MediaStore row and no file: a dialog is
        // shown instead of a toast, and PicPath stays "".
        PickAndReturn(A, F, AlertDialog.BUTTON_POSITIVE, Uri.parse("content://media/external/images/media/999"));
        assertEquals("Could not import the picture.", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertEquals("", PicPath());

        // Kept photos are digits-only .jpg files in the app's Cache folder; Pattern.quote makes
        // the folder path match literally.
        String Kept = Pattern.quote(new File(A.getFilesDir(), "Cache").getPath()) + "/\\d+\\.jpg";
        // An upper-case .JPG name is accepted.
        PickAndReturn(A, F, AlertDialog.BUTTON_POSITIVE, Album(A, "IMG_1.JPG"));
        String Album = PicPath();
        assertTrue(Album, Album.matches(Kept) && new File(Album).exists());
        assertEquals(1024, Width(View(F, R.id.IMV_PAR_Pic)));
        // Without ClipData the page must fall back to the data Uri; the result must be a new file,
        // not the one from the album pick.
        PickAndReturn(A, F, AlertDialog.BUTTON_POSITIVE, Album(A, "IMG_2.JPG"), false);
        String Single = PicPath();
        assertTrue(Single, !Single.equals(Album) && Single.matches(Kept) && new File(Single).exists());

        // A camera activity that answers ACTION_IMAGE_CAPTURE in the default category, so the page
        // finds an app for its camera intent.
        ComponentName Cam = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter IF = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        IF.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(A.getPackageManager()).addActivityIfNotPresent(Cam);
        shadowOf(A.getPackageManager()).addIntentFilterForActivity(Cam, IF);
        // The negative button asks the camera; Result is null because that branch never uses it.
        PickAndReturn(A, F, AlertDialog.BUTTON_NEGATIVE, null);
        String Camera = PicPath();
        assertTrue(Camera, !Camera.equals(Album) && Camera.matches(Kept) && new File(Camera).exists());
        assertEquals(1024, Width(View(F, R.id.IMV_PAR_Pic)));

        // Home, chart and edit show the kept photo
        FragmentHome H = SavedDevice.Open(A, R.id.LN_AH_FootA, FragmentHome.class);
        // Gives the home list time to bind its rows.
        Phone.Run(500);
        // Each screen shows its own width of the same kept photo: 256 in a home row, 512 in the
        // chart header and on a reopened edit page, against 1024 right after import.
        assertEquals(256, Width(((ViewGroup) View(H, R.id.RV_HOM_Device)).getChildAt(0).findViewById(R.id.CIMV_Pic)));
        SavedDevice.Open(A, R.id.LN_AH_FootB, FragmentChart.class);
        assertEquals(512, Width(A.findViewById(R.id.IMV_AH_Topic)));
        F = SavedDevice.Open(A, R.id.LN_AH_FootC, FragmentEdit.class);
        assertEquals(512, Width(View(F, R.id.IMV_PAR_Pic)));
    }
}
