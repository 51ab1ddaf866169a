/*
 * Shows the saved profile of the currently selected device (name, gender, birth date, picture,
 * version and serial number) and lets the user change the picture from an album or the camera.
 * onActivityCreated fills the views from PiMain's device info and wires taps on the text fields to
 * GoEdit, which hands that device info to the setup page through the activity's temporary JSON
 * objects. A tap on the picture opens a source dialog, and the album or camera result comes back
 * through onActivityResult to ShowPicOnResult. ShowPicOnResult checks the file type, saves a
 * resized copy under the cache folder, shows it and records its path in the stored DeviceInfoJA
 * entry whose MacAddress matches the current device. The camera's output path is kept in a static
 * field between the launch and the result.
 */
package miratec.pipi.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SFunc.SFileUtils;
import miratec.pipi.SMethods;
import miratec.pipi.TD;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentEdit extends Fragment
{
    /**
     * Static, so the camera target path outlives this fragment instance. It is set just before the
     * camera launches and read in onActivityResult for request code TD.RQC_Camera.
     */
    private static String CameraPicTmpPath;
    //---------------
    private TextView TV_EDT_SerialNo;
    /**
     * Filled once in onActivityCreated; taps on any of the three open the setup page through
     * GoEdit.
     */
    private TextView TV_EDT_Name, TV_EDT_BDay, TV_EDT_Gender;
    private ImageView IMV_PAR_Pic;

    /**
     * Set in onCreateView by casting the host activity, so the fragment must be hosted by PiMain,
     * and no method here that uses Act can run before onCreateView.
     */
    private PiMain Act;
    /**
     * Helper built on Act for preferences, JSON reads, toasts and bitmap work; it is rebuilt each
     * time the view is created.
     */
    private SMethods SM;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_edit, container, false);
        Act = (PiMain)getActivity();
        SM = new SMethods(Act);

        // Views are looked up here, before onActivityCreated writes into them, so this order must
        // be kept.
        InitView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // Device info comes from PiMain; null means the selected device's info is lost, so the
            // page shows an error and returns to the home page instead of drawing empty fields.
            JSONObject DeviceJob = Act.GetDeviceInfoJOB();
            if (DeviceJob != null)
            {
                // Profile fields come from the BabyInfoJOB inside the device info, while version
                // and serial come from a separate preference string keyed by the current MAC plus
                // "_VersionInfo".
                JSONObject  BabyInfo = SM.JOBGetter(DeviceJob, "BabyInfoJOB"),
                            VInfo = SM.JOBGetter(SM.SPReadStringData(Act.CurrentDeviceMac + "_VersionInfo"));
                //--------------------------------------------------
                String  Name = SM.JSONStrGetter(BabyInfo, "Name"),
                        Gender = SM.JSONStrGetter(BabyInfo, "Gender"),
                        BYear = SM.JSONStrGetter(BabyInfo, "BirthYear"),
                        BMonth = SM.JSONStrGetter(BabyInfo, "BirthMonth"),
                        BDay = SM.JSONStrGetter(BabyInfo, "BirthDay"),
                        PicPath = SM.JSONStrGetter(BabyInfo, "PicPath"),
                        Version = SM.JSONStrGetter(VInfo, "Version"),
                        SerialNo = SM.JSONStrGetter(VInfo, "SerialNo");
                //-------------------------------------
                TV_EDT_Name.setText(Name);
                TV_EDT_Gender.setText(Gender);
                // Birth date is shown as year/month/day, e.g. 2019, 7 and 3 give "2019/7/3".
                String BirthDay = BYear + "/" + BMonth + "/" + BDay;
                TV_EDT_BDay.setText(BirthDay);
                //----------------
                TV_EDT_Name.setOnClickListener(v -> GoEdit());
                TV_EDT_Gender.setOnClickListener(v -> GoEdit());
                TV_EDT_BDay.setOnClickListener(v -> GoEdit());
                //----------------
                UpdatePic(PicPath);
                //----------------
                if (Version.length() > 0 && SerialNo.length() > 0)
                {
                    // Only reached when both Version and SerialNo are non-empty, e.g. "1.2" and
                    // "A001" give two lines, "Version V1.2" and "Version NO A001"; otherwise the
                    // view keeps its layout text.
                    StringBuilder VersionStrB = new StringBuilder();
                    VersionStrB.append("Version V");
                    VersionStrB.append(Version);
                    VersionStrB.append("\n");
                    VersionStrB.append("Version NO ");
                    VersionStrB.append(SerialNo);
                    TV_EDT_SerialNo.setText(VersionStrB.toString());
                }
            }
            else
            {
                SM.SWToast(R.string.CM_Error_LostInfo);
                Act.BackPrePage(R.layout.fragment_home);
            }
        } catch (Exception e) {SM.UIToast(R.string.CM_Error_PrepareData);}
    }

    /**
     * Re-reads the device info on each tap, so the setup page gets the current copy; with none, a
     * toast is shown and the page stays.
     */
    private void GoEdit()
    {
        try
        {
            JSONObject DeviceJob = Act.GetDeviceInfoJOB();
            if (DeviceJob != null)
            {
                // Only TmpJob is passed to ChangePage, so the MAC, the device info and CallFrom
                // (this layout) are written into the intent object Act returned rather than handed
                // over directly.
                JSONObject  TmpJob = Act.GetFragmentTmpJOBNew(),
                            TmpIntJob = Act.GetFragmentTmpIntentJOB();
                //--------------------------------------------------
                TmpJob.put("GoPageID", R.layout.fragment_babysetup);
                TmpIntJob.put("MacAddress", Act.CurrentDeviceMac);
                TmpIntJob.put("DeviceInfoJOB", DeviceJob);
                TmpIntJob.put("CallFrom", R.layout.fragment_edit);
                //--------------------------------------------
                Act.ChangePage(TmpJob);
            }
            else {SM.SWToast(R.string.CM_Error_LostInfo);}
        } catch (Exception e) {SM.UIToast(R.string.CM_Error_PrepareData);}
    }

    //-------------------Function Part--------------------

    private void InitView(View view)
    {
        // Looks up the views and sets the listeners that don't depend on device data: the guide
        // row opens the PDF page and the picture opens the source dialog.
        TV_EDT_SerialNo = view.findViewById(R.id.TV_EDT_SerialNo);
        //---------------------------
        TV_EDT_Name = view.findViewById(R.id.TV_EDT_Name);
        TV_EDT_BDay = view.findViewById(R.id.TV_EDT_BDay);
        TV_EDT_Gender = view.findViewById(R.id.TV_EDT_Gender);
        //---------------------------
        (view.findViewById(R.id.LN_EDT_Guide)).setOnClickListener(v -> Act.ChangePage(R.layout.fragment_pdf));
        //---------------------------
        IMV_PAR_Pic = view.findViewById(R.id.IMV_PAR_Pic);
        IMV_PAR_Pic.setOnClickListener(v -> ShowChoosePicSourceDialog());
    }

    /**
     * Shows the file at PicPath scaled to 512 if it exists on disk, otherwise a placeholder chosen
     * by gender, then fades the image in.
     */
    private void UpdatePic(String PicPath)
    {
        try
        {
            // Gender is read again from the activity's device info rather than passed in with the
            // path.
            JSONObject BabyInfoJOB = SM.JOBGetter(Act.GetDeviceInfoJOB(), "BabyInfoJOB");
            String Gender = SM.JSONStrGetter(BabyInfoJOB, "Gender");
            //-----------------------------------------------
            if (PicPath.length() > 0)
            {
                boolean PicExist = (new File(PicPath)).exists();
                // A stored path whose file is gone falls back to the placeholder: "Girl" or
                // "Woman" gives the girl icon, any other value the boy icon.
                if (PicExist) {IMV_PAR_Pic.setImageBitmap(SM.GetResizedBitmap(PicPath, 512));}
                else {IMV_PAR_Pic.setImageResource(Gender.equals("Girl")||Gender.equals("Woman")?R.drawable.ic_girl:R.drawable.ic_boy);}
            }
            else {IMV_PAR_Pic.setImageResource(Gender.equals("Girl")||Gender.equals("Woman")?R.drawable.ic_girl:R.drawable.ic_boy);}
            //---------------------------------
            IMV_PAR_Pic.setVisibility(View.VISIBLE);
            // The fade-in runs on every call, so each update animates.
            IMV_PAR_Pic.startAnimation(AnimationUtils.loadAnimation(Act, android.R.anim.fade_in));
        } catch (Exception e) {SM.UIToast(R.string.CM_Error_UpdateView);}
    }

    /**
     * The album button goes to IntentAlbumSelect; the camera button checks for a camera, creates
     * the output file and launches the capture app.
     */
    private void ShowChoosePicSourceDialog()
    {
        AlertDialog.Builder Dialog = new AlertDialog.Builder(Act);
        Dialog.setMessage(R.string.EDT_Title_PicSource)
                .setPositiveButton(R.string.EDT_Title_Album, (dialog, which) -> IntentAlbumSelect())
                .setNegativeButton(R.string.EDT_Title_Camera, (dialog, which) -> {
                    try
                    {
                        // Without the camera feature no file is created and a toast explains why.
                        if (SM.CheckFeature(PackageManager.FEATURE_CAMERA))
                        {
                            Intent PhotoSelectIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            //---------------------
                            File ImportPic = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", Act.getFilesDir());
                            // The temp file is created, named from the current time with .jpg, in
                            // the app's private files directory before the camera runs; its path
                            // is kept in the static field for onActivityResult.
                            CameraPicTmpPath = ImportPic.getAbsolutePath();
                            // The camera app can't open a private file path, so a content Uri is
                            // issued through FileProvider with this authority, which must match
                            // the provider the app declares.
                            Uri uri = FileProvider.getUriForFile(Act, "miratec.pipi.elder.fileprovider", ImportPic);
                            // EXTRA_OUTPUT makes the camera write the picture to that Uri, which
                            // is why onActivityResult reads the file from CameraPicTmpPath rather
                            // than from the result Intent.
                            PhotoSelectIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            //---------------------
                            if (PhotoSelectIntent.resolveActivity(Act.getPackageManager()) != null) {FragmentEdit.this.startActivityForResult(PhotoSelectIntent, TD.RQC_Camera);}
                            else {SM.SWToast(R.string.EDT_Error_Pic_NoCameraApp);}
                        }
                        else {SM.SWToast(R.string.EDT_Error_Pic_NoCamera);}
                    } catch (Exception e) {SM.UIToast(R.string.CM_Error_PrepareData);}
                })
                .show();
    }

    public void IntentAlbumSelect()
    {
        // ACTION_PICK on external image content, limited by setPackage to one photos app, so no
        // other picker is offered when that app is missing.
        Intent PhotoSelectIntent = new Intent(Intent.ACTION_PICK);
        PhotoSelectIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        PhotoSelectIntent.setPackage("com.google.android.apps.photos");
        PhotoSelectIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        PhotoSelectIntent.putExtra("return-data", true);
        PhotoSelectIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Started from the fragment so the result arrives in this fragment's onActivityResult with
        // TD.RQC_Photo; if the named photos app isn't installed, ActivityNotFoundException leads
        // to the install dialog.
        try {FragmentEdit.this.startActivityForResult(PhotoSelectIntent, TD.RQC_Photo);}
        catch (ActivityNotFoundException e)
        {
            AlertDialog.Builder GoogleAlbumDialog = new AlertDialog.Builder(Act);
            GoogleAlbumDialog.setTitle(R.string.EDT_Error_Pic_NotFoundGPhoto);
            GoogleAlbumDialog.setMessage(R.string.EDT_Error_Pic_InstallGPhoto);
            GoogleAlbumDialog.setNeutralButton(R.string.CM_Sure, (dialog, which) ->
            {
                try
                {
                    // The market scheme opens the store app's page for the photos app; with no
                    // store app to handle it, the catch opens the same page on the web instead.
                    Uri uri = Uri.parse("market://details?id=com.google.android.apps.photos");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                catch (ActivityNotFoundException e1) {startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.photos")));}
            });
            GoogleAlbumDialog.show();
        }
    }

    /**
     * Only Activity.RESULT_OK is handled, so cancelled results are dropped without a message.
     * TD.RQC_Photo is the album pick and TD.RQC_Camera is the camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                //--------Choose from Album--------
                if (requestCode == TD.RQC_Photo)
                {
                    // Only the first ClipData item is used, or the result's data Uri when a single
                    // photo comes without ClipData. With no Uri, or a Uri that SFileUtils can't
                    // turn into a path, the import-error toast is shown.
                    boolean PhotoReady = false;
                    ClipData PicClipData = data.getClipData();
                    Uri PicUri = (PicClipData != null && PicClipData.getItemCount() > 0) ? PicClipData.getItemAt(0).getUri() : data.getData();
                    //-----------------
                    if (PicUri != null)
                    {
                        String Path = SFileUtils.getPath(Act, PicUri);
                        if (Path != null)
                        {
                            PhotoReady = true;
                            ShowPicOnResult(Path);
                        }
                    }
                    if (!PhotoReady) {SM.SWToast(R.string.EDT_Error_Pic_Import);}
                }
                else if (requestCode == TD.RQC_Camera)
                {
                    // The camera result relies on the static path set at launch, since the image
                    // was written to that file rather than returned in data.
                    if (CameraPicTmpPath != null) {ShowPicOnResult(CameraPicTmpPath);}
                    else {SM.SWToast(R.string.EDT_Error_Pic_Import);}
                }
            } catch (Exception e) {SM.UIToast(R.string.CM_Error_PrepareData); SM.DebugToast("onActivityResult\n" + e.getMessage());}
        }
    }

    /**
     * Needs a real file path; the picture shown and the path stored both point to a new copy, not
     * to the source file.
     */
    public void ShowPicOnResult(final String Path)
    {
        try
        {
            String[] SupportTypes = {".jpg", ".jpeg", ".png"};
            // Only .jpg, .jpeg and .png paths pass, e.g. "/x/a.gif" shows the unsupported-type
            // toast.
            if (CheckFileTypeAvailable(Path, SupportTypes))
            {
                File file = new File(Path);
                // The new file name is the current milliseconds, then SM.GetRandNum(2), then the
                // source file's extension.
                String CurrentTime = String.valueOf(System.currentTimeMillis()),
                        FileName = CurrentTime + SM.GetRandNum(2) + SM.GetFileExtensionName(file);
                // Resized to 1024 here, larger than the 512 UpdatePic uses for display; a null
                // bitmap skips saving, showing and storing with no message.
                final Bitmap PicBitmap = SM.GetResizedBitmap(Path, 1024);
                if (PicBitmap != null)
                {
                    String SubPath = SM.GetFolderPath("Cache") +
                            File.separator +
                            FileName;
                    SM.SaveBitmap(SubPath, PicBitmap);
                    // The ImageView update is posted to the main looper, so it lands on the UI
                    // thread whichever thread called this method.
                    new Handler(Act.getMainLooper()).post(() -> {
                        try {FragmentEdit.this.IMV_PAR_Pic.setImageBitmap(PicBitmap);}
                        catch (Exception e) {SM.UIToast(R.string.CM_Error_UpdateView);}
                    });
                    //---------------------------------------------------------------
                    JSONObject TheOne = null;
                    // The device list is re-read from preferences and searched by MacAddress; the
                    // first match is updated and the whole array written back under the same key.
                    // With no match, the copy is saved and shown but its path is not recorded.
                    JSONArray AllDeviceJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
                    for (int i = 0; i < AllDeviceJA.length(); i++)
                    {
                        JSONObject TmpJob = AllDeviceJA.getJSONObject(i);
                        if (SM.JSONStrGetter(TmpJob, "MacAddress").equals(Act.CurrentDeviceMac))
                        {
                            TheOne = TmpJob;
                            break;
                        }
                    }
                    //--------------------
                    if (TheOne != null)
                    {
                        JSONObject BabyInfoJob = SM.JOBGetter(TheOne, "BabyInfoJOB");
                        // Only AllDeviceJA is saved, so the new path persists only if BabyInfoJob
                        // is the object held inside that array; Act's own device info is not
                        // updated here.
                        BabyInfoJob.put("PicPath", SubPath);
                        //--------------------------------
                        SM.SPSaveStringData("DeviceInfoJA", AllDeviceJA.toString());
                    }
                }
            }
            else {SM.UIToast(R.string.EDT_Error_Pic_Support);}
        } catch (Exception e) {SM.UIToast(R.string.EDT_Error_Pic_Import); SM.DebugToast("ShowPicOnResult\n" + e.getMessage());}
    }

    /**
     * Returns true on the first suffix found in Types, comparing against the lowercased path so
     * "IMG.PNG" matches ".png"; an empty Types array gives false.
     */
    private boolean CheckFileTypeAvailable(String Path, String[] Types)
    {
        boolean Result = false;
        for (String Type : Types)
        {
            if (!Path.toLowerCase().endsWith(Type)) {continue;}
            Result = true;
            break;
        }
        return Result;
    }
}
