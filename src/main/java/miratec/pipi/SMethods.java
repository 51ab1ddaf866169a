package miratec.pipi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers for every page and for BLEService: preferences, null-safe JSON reads, text and
 * number conversion, messages, dialogs, and files. Built with an Activity or with the service;
 * dialogs need an Activity, so from the service messages fall back to toasts.
 */
public class SMethods {
    private Context Ctx;
    // One preferences file for the whole app, so activity and service read the same values
    private static final String SP_Name = "PiPi";
    // Root folder on external storage, the same one SUpdater downloads into
    private static final String FolderName = "PiPi";
    private static final Random RND = new Random();

    // The progress dialog currently shown, null when none is
    public ProgressDialog NPGSDialog;

    public SMethods(Context Ctx) {
        this.Ctx = Ctx;
    }

//region SharedPreferences
    private SharedPreferences GetSP() {
        return Ctx.getSharedPreferences(SP_Name, Context.MODE_PRIVATE);
    }

    // "" when the key was never saved
    public String SPReadStringData(String Key) {
        return GetSP().getString(Key, "");
    }

    public void SPSaveStringData(String Key, String Value) {
        GetSP().edit().putString(Key, Value).apply();
    }

    public void SPClearStringData(String Key) {
        GetSP().edit().remove(Key).apply();
    }
//endregion SharedPreferences

//region JSON
    // A missing key or a JSON null reads as ""; numbers and booleans come back as their text
    public String JSONStrGetter(JSONObject JOB, String Key) {
        if (JOB == null || JOB.isNull(Key)) {
            return "";
        }
        return JOB.optString(Key, "");
    }

    public int JSONIntGetter(JSONObject JOB, String Key) {
        return JSONIntGetter(JOB, Key, -1);
    }

    // optInt also reads numbers stored as text: "12" gives 12
    public int JSONIntGetter(JSONObject JOB, String Key, int Default) {
        if (JOB == null) {
            return Default;
        }
        return JOB.optInt(Key, Default);
    }

    public long JSONLongGetter(JSONObject JOB, String Key) {
        if (JOB == null) {
            return 0;
        }
        return JOB.optLong(Key, 0);
    }

    public float JSONFloatGetter(JSONObject JOB, String Key) {
        if (JOB == null) {
            return -1;
        }
        return (float) JOB.optDouble(Key, -1);
    }

    public float JSONFloatGetter(JSONArray JA, int Index) {
        if (JA == null) {
            return -1;
        }
        return (float) JA.optDouble(Index, -1);
    }

    // Empty or broken text gives an empty object
    public JSONObject JOBGetter(String Str) {
        try {
            if (Str != null && Str.length() > 0) {
                return new JSONObject(Str);
            }
        } catch (Exception e) {/*Ignore*/}
        return new JSONObject();
    }

    // Returns the nested object itself, so a change to it is a change to JOB. Text holding an
    // object is parsed into a copy. When there is none, a new empty object is returned and JOB is
    // left as it was.
    public JSONObject JOBGetter(JSONObject JOB, String Key) {
        if (JOB != null) {
            Object Value = JOB.opt(Key);
            if (Value instanceof JSONObject) {
                return (JSONObject) Value;
            }
            if (Value instanceof String) {
                return JOBGetter((String) Value);
            }
        }
        return new JSONObject();
    }

    // Empty or broken text gives an empty array
    public JSONArray JAGetter(String Str) {
        try {
            if (Str != null && Str.length() > 0) {
                return new JSONArray(Str);
            }
        } catch (Exception e) {/*Ignore*/}
        return new JSONArray();
    }

    // Same rule as JOBGetter: the nested array itself, parsed text, or a new empty array
    public JSONArray JAGetter(JSONObject JOB, String Key) {
        if (JOB != null) {
            Object Value = JOB.opt(Key);
            if (Value instanceof JSONArray) {
                return (JSONArray) Value;
            }
            if (Value instanceof String) {
                return JAGetter((String) Value);
            }
        }
        return new JSONArray();
    }
//endregion JSON

//region Text and number
    public int StI(String Str) {
        return StI(Str, 0);
    }

    public int StI(String Str, int Default) {
        try {
            return Integer.parseInt(Str.trim());
        } catch (Exception e) {
            return Default;
        }
    }

    public long StL(String Str) {
        try {
            return Long.parseLong(Str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public float StF(String Str) {
        return StF(Str, 0);
    }

    public float StF(String Str, float Default) {
        try {
            return Float.parseFloat(Str.trim());
        } catch (Exception e) {
            return Default;
        }
    }

    public String ItS(int Value) {
        return String.valueOf(Value);
    }

    public String LtS(long Value) {
        return String.valueOf(Value);
    }

    public String FtS(float Value) {
        return String.valueOf(Value);
    }

    // Num random digits, leading zeros kept: GetRandNum(2) gives "00" to "99"
    public String GetRandNum(int Num) {
        StringBuilder SB = new StringBuilder();
        for (int i = 0; i < Num; i++) {
            SB.append(RND.nextInt(10));
        }
        return SB.toString();
    }

    public String GetUUID() {
        return UUID.randomUUID().toString();
    }

    // Millisecond text to local time: "Date" gives 2020/01/31, anything else ("Both") gives
    // 2020/01/31 08:05:09. Text that is not a number gives "".
    public String MillisToTime(String Millis, String Type) {
        try {
            String Pattern = Type.equals("Date") ? "yyyy/MM/dd" : "yyyy/MM/dd HH:mm:ss";
            return new SimpleDateFormat(Pattern, Locale.US).format(new Date(Long.parseLong(Millis.trim())));
        } catch (Exception e) {
            return "";
        }
    }

    // "Date" gives {year, month (0-based, as Calendar), day}; anything else adds hour, minute and
    // second
    public int[] CalToAry(Calendar Cal, String Type) {
        if (Type.equals("Date")) {
            return new int[]{Cal.get(Calendar.YEAR), Cal.get(Calendar.MONTH), Cal.get(Calendar.DAY_OF_MONTH)};
        }
        return new int[]{Cal.get(Calendar.YEAR), Cal.get(Calendar.MONTH), Cal.get(Calendar.DAY_OF_MONTH),
                Cal.get(Calendar.HOUR_OF_DAY), Cal.get(Calendar.MINUTE), Cal.get(Calendar.SECOND)};
    }

    public String GetIDStr(int ID) {
        return Ctx.getResources().getString(ID);
    }
//endregion Text and number

//region Messages
    // Runs on the main thread: at once when already there, otherwise posted to it
    private void RunOnUI(Runnable Task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(Task);
        }
    }

    private void ShowToast(final String MSG, final int Length) {
        // Toast needs a Looper thread and most callers are worker threads, so it is always posted
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Toast.makeText(Ctx, MSG, Length).show();
            } catch (Exception e) {/*Ignore*/}
        });
    }

    public void UIToast(int ID) {
        try {
            UIToast(GetIDStr(ID));
        } catch (Exception e) {/*Ignore*/}
    }

    public void UIToast(String MSG) {
        if (MSG != null) {
            ShowToast(MSG, Toast.LENGTH_SHORT);
        }
    }

    // Shown only while the debug messages setting is on
    public void DebugToast(String MSG) {
        if (TD.ShowDebugMessage && MSG != null && MSG.length() > 0) {
            ShowToast(MSG, Toast.LENGTH_SHORT);
        }
    }

    public void DebugToast(String Title, String MSG) {
        DebugToast(Title + "\n" + (MSG == null ? "" : MSG));
    }

    public void SWToast(int ID) {
        SWToast(ID, Toast.LENGTH_SHORT);
    }

    // Toast.LENGTH_LONG keeps the alert up for 4 s, LENGTH_SHORT for 2 s
    public void SWToast(int ID, int ToastLength) {
        try {
            SWToast("", GetIDStr(ID), ToastLength == Toast.LENGTH_LONG ? 4 : 2);
        } catch (Exception e) {/*Ignore*/}
    }

    public void SWToast(String MSG) {
        SWToast("", MSG, 2);
    }

    public void SWToast(String Title, String MSG, int Seconds) {
        SWToast(Title, MSG, Seconds, SweetAlertDialog.NORMAL_TYPE);
    }

    // A SweetAlertDialog that closes itself after Seconds; an empty title is hidden. Without a
    // running Activity (the service) the text is shown as a toast instead.
    public void SWToast(String Title, String MSG, final int Seconds, final int Type) {
        final String _Title = Title == null ? "" : Title;
        final String _MSG = MSG == null ? "" : MSG;
        RunOnUI(() -> {
            try {
                if (Ctx instanceof Activity && !((Activity) Ctx).isFinishing()) {
                    final SweetAlertDialog SAD = new SweetAlertDialog(Ctx, Type);
                    SAD.setTitleText(_Title);
                    SAD.setContentText(_MSG);
                    SAD.show();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            if (SAD.isShowing()) {
                                SAD.dismiss();
                            }
                        } catch (Exception e) {/*Ignore*/}
                    }, Seconds * 1000L);
                } else {
                    String Text = _Title.length() > 0 ? _Title + "\n" + _MSG : _MSG;
                    Toast.makeText(Ctx, Text, Seconds > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {/*Ignore*/}
        });
    }

    public void SProgressDialog(int ID) {
        try {
            SProgressDialog(true, GetIDStr(ID));
        } catch (Exception e) {/*Ignore*/}
    }

    public void SProgressDialog(String MSG) {
        SProgressDialog(true, MSG);
    }

    // Closes the progress dialog
    public void SProgressDialog() {
        SProgressDialog(false, "");
    }

    public void SProgressDialog(boolean Active, String MSG) {
        SProgressDialog(Active, MSG, 0);
    }

    // Active shows NPGSDialog with MSG, or only changes its text when it is already showing;
    // otherwise it is closed. A Max above 0 becomes the dialog's maximum. Activity only: the
    // service has no window to show it in.
    public void SProgressDialog(final boolean Active, final String MSG, final int Max) {
        RunOnUI(() -> {
            try {
                if (Active) {
                    if (Ctx instanceof Activity && !((Activity) Ctx).isFinishing()) {
                        if (NPGSDialog == null || !NPGSDialog.isShowing()) {
                            NPGSDialog = new ProgressDialog(Ctx);
                            NPGSDialog.setIndeterminate(true);
                            NPGSDialog.setCancelable(false);
                            NPGSDialog.setMessage(MSG);
                            NPGSDialog.show();
                        } else {
                            NPGSDialog.setMessage(MSG);
                        }
                        if (Max > 0) {
                            NPGSDialog.setMax(Max);
                        }
                    }
                } else if (NPGSDialog != null) {
                    if (NPGSDialog.isShowing()) {
                        NPGSDialog.dismiss();
                    }
                    NPGSDialog = null;
                }
            } catch (Exception e) {/*Ignore*/}
        });
    }
//endregion Messages

//region Device and UI
    public float convertDpToPixel(float DP) {
        DisplayMetrics Metrics = Ctx.getResources().getDisplayMetrics();
        return DP * (Metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public void HideKeyBoard() {
        if (Ctx instanceof Activity) {
            RunOnUI(() -> {
                try {
                    Activity Act = (Activity) Ctx;
                    View Focus = Act.getCurrentFocus();
                    if (Focus == null) {
                        Focus = Act.getWindow().getDecorView();
                    }
                    InputMethodManager IMM = (InputMethodManager) Act.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (IMM != null) {
                        IMM.hideSoftInputFromWindow(Focus.getWindowToken(), 0);
                    }
                } catch (Exception e) {/*Ignore*/}
            });
        }
    }

    public boolean CheckFeature(String Feature) {
        return Ctx.getPackageManager().hasSystemFeature(Feature);
    }

    // Decodes the picture so that its longer side is at most MaxSide; null when it can't be read
    public Bitmap GetResizedBitmap(String Path, int MaxSide) {
        try {
            BitmapFactory.Options Opt = new BitmapFactory.Options();
            Opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(Path, Opt);
            int Longer = Math.max(Opt.outWidth, Opt.outHeight);
            if (Longer <= 0) {
                return null;
            }
            // Halve while the result stays at or above MaxSide, so little memory is spent on
            // decoding and the final scaling only shrinks
            int Sample = 1;
            while (Longer / (Sample * 2) >= MaxSide) {
                Sample *= 2;
            }
            Opt.inJustDecodeBounds = false;
            Opt.inSampleSize = Sample;
            Bitmap BMP = BitmapFactory.decodeFile(Path, Opt);
            if (BMP == null) {
                return null;
            }
            int W = BMP.getWidth(), H = BMP.getHeight();
            if (Math.max(W, H) <= MaxSide) {
                return BMP;
            }
            float Scale = (float) MaxSide / Math.max(W, H);
            int NW = Math.max(1, Math.round(W * Scale)), NH = Math.max(1, Math.round(H * Scale));
            Bitmap Resized = Bitmap.createScaledBitmap(BMP, NW, NH, true);
            if (Resized != BMP) {
                BMP.recycle();
            }
            return Resized;
        } catch (Exception e) {
            DebugToast("GetResizedBitmap", e.getMessage());
            return null;
        }
    }

    // PNG for a .png path, JPEG otherwise; true when the file was written
    public boolean SaveBitmap(String Path, Bitmap BMP) {
        Bitmap.CompressFormat Format = Path.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream FOS = new FileOutputStream(Path)) {
            return BMP.compress(Format, 95, FOS);
        } catch (Exception e) {
            DebugToast("SaveBitmap", e.getMessage());
            return false;
        }
    }

    // The extension with its dot, lower case: "IMG_1.JPG" gives ".jpg"; "" when there is none
    public String GetFileExtensionName(File file) {
        String Name = file.getName();
        int Dot = Name.lastIndexOf('.');
        return Dot >= 0 ? Name.substring(Dot).toLowerCase(Locale.US) : "";
    }

    // App-private storage by default
    public String GetFolderPath(String Name) {
        return GetFolderPath(Name, true);
    }

    // Private true: the app's own files folder, which other apps can't see and the system does not
    // clear (the baby photo lives there). Private false: the shared PiPi folder on external storage,
    // where the user can pick up exported files. The folder is created when missing.
    public String GetFolderPath(String Name, boolean Private) {
        File Folder;
        if (Private) {
            Folder = new File(Ctx.getFilesDir(), Name);
        } else {
            Folder = new File(Environment.getExternalStorageDirectory(), FolderName + File.separator + Name);
        }
        if (!Folder.exists()) {
            Folder.mkdirs();
        }
        return Folder.getAbsolutePath();
    }
//endregion Device and UI
}
