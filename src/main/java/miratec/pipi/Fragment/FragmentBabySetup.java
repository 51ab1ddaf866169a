/*
 * Collects a baby's gender, name and birthday for one device, identified by the MacAddress passed
 * in from the previous page, and stores them in the device list saved as a JSON string under
 * "DeviceInfoJA". onCreateView binds the views, and onActivityCreated then reads the activity's
 * temporary intent JSON to decide the mode. Coming from the edit page, it restores the saved info.
 * Coming from pairing, it sends the user home if the device already exists. BabyInfoJOB is shared
 * state: it is filled on restore, updated by the date picker, and completed in CheckDataAndSave,
 * which updates or appends the device entry, saves the list and navigates away.
 */
package miratec.pipi.Fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SMethods;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBabySetup extends Fragment {
    private PiMain Act;
    private SMethods SM;
    private String MacAddress;

    // 設定資料
    private JSONObject BabyInfoJOB = new JSONObject();

    // 元件
    private LinearLayout LN_BAS_Boy, LN_BAS_Girl;
    private EditText EDT_BAS_Name, EDT_BAS_BDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_babysetup, container, false);
        // Act, SM and the views are set only when the host activity is present, yet the later
        // methods use them without checking.
        Act = (PiMain) getActivity();
        if (Act != null) {
            SM = Act.SM;
            FindViews(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        JSONObject IntentJOB = Act.GetFragmentTmpIntentJOB();

        // 從前頁資料取得設備的 MacAddress
        MacAddress = SM.JSONStrGetter(IntentJOB, "MacAddress");
        // Without a MacAddress no entry can be keyed, so setup stops here and returns to the
        // previous page.
        if (MacAddress.length() == 0) {
            // 若無連線設備的 MacAddress，表示資料遺失，亦無法完成本頁設定，直接返回之前一頁
            SM.SWToast(R.string.CM_Error_LostInfo);
            Act.BackPrePage();
        } else {
            // Layout ids double as page identifiers, telling which page opened this one.
            if (SM.JSONIntGetter(IntentJOB, "CallFrom") == R.layout.fragment_edit) {
                // 從編輯設備來的，必定為已經保存成功的設備，僅需顯示即可
                AutoRestoreInfo(SM.JOBGetter(IntentJOB, "DeviceInfoJOB"));
            } else {
                // This is a substring test on the whole serialized array text, so any occurrence
                // of the MAC string in the stored data counts as already existing.
                if (SM.SPReadStringData("DeviceInfoJA").contains(MacAddress)) {
                    // 新增設備時若該設備已存在，僅能先回主頁重新確認
                    SM.SWToast(R.string.PAR_Hint_DeviceIsExist);
                    Act.ChangePage(R.layout.fragment_home);
                }
            }
        }
    }

    // 尋找界面元件
    private void FindViews(View view) {
        LN_BAS_Boy = view.findViewById(R.id.LN_BAS_Boy);
        LN_BAS_Girl = view.findViewById(R.id.LN_BAS_Girl);
        EDT_BAS_Name = view.findViewById(R.id.EDT_BAS_Name);
        EDT_BAS_BDay = view.findViewById(R.id.EDT_BAS_BDay);
        // 設定按鈕
        LN_BAS_Boy.setOnClickListener(v -> SelectGender(LN_BAS_Boy));
        LN_BAS_Girl.setOnClickListener(v -> SelectGender(LN_BAS_Girl));
        view.findViewById(R.id.IMV_BAS_Cancel).setOnClickListener(v -> {
            try {
                Act.BackPrePage();   // 返回前頁
            } catch (Exception SE) {
                SM.UIToast(R.string.CM_Error_ChangePage);
                SM.DebugToast("IMV_BAS_Cancel", SE.getMessage());
            }
        });
        view.findViewById(R.id.IMV_BAS_Next).setOnClickListener(v -> CheckDataAndSave());
        EDT_BAS_BDay.setOnClickListener(v -> ShowDatePicker(EDT_BAS_BDay));
    }

    // 自動還原設備資料於畫面上
    private void AutoRestoreInfo(JSONObject DeviceInfoJOB) {
        BabyInfoJOB = SM.JOBGetter(DeviceInfoJOB, "BabyInfoJOB");
        String BAS_Name = SM.JSONStrGetter(BabyInfoJOB, "Name");                // 名字
        String BAS_Gender = SM.JSONStrGetter(BabyInfoJOB, "Gender");            // 性別
        String BAS_BirthYear = SM.JSONStrGetter(BabyInfoJOB, "BirthYear");      // 生日 - 年
        String BAS_BirthMonth = SM.JSONStrGetter(BabyInfoJOB, "BirthMonth");    // 生日 - 月
        String BAS_BirthDay = SM.JSONStrGetter(BabyInfoJOB, "BirthDay");        // 生日 - 日

        // 於畫面控制項上，恢復現有內容
        LN_BAS_Boy.setSelected(BAS_Gender.equals("Boy") || BAS_Gender.equals("Man"));
        LN_BAS_Girl.setSelected(BAS_Gender.equals("Girl") || BAS_Gender.equals("Woman"));
        EDT_BAS_Name.setText(BAS_Name);
        EDT_BAS_BDay.setText(BAS_BirthYear + "/" + BAS_BirthMonth + "/" + BAS_BirthDay);
    }

    // 設定按鈕顯示選取狀況
    private void SelectGender(LinearLayout LN) {
        // Exactly one option ends up selected, so the two layouts act like radio buttons.
        LN_BAS_Boy.setSelected(LN == LN_BAS_Boy);
        LN_BAS_Girl.setSelected(LN == LN_BAS_Girl);
    }

    // 取得檔案選定的性別，以套件名稱判別顯示內容
    private String GetGender() {
        String PackageName = Act.getPackageName();
        // Boy is checked first. If neither is selected, the empty result makes CheckDataAndSave
        // reject the input.
        if (LN_BAS_Boy.isSelected())
            return PackageName.equals("miratec.pipi") ? "Boy" : "Man";
        else if (LN_BAS_Girl.isSelected())
            return PackageName.equals("miratec.pipi") ? "Girl" : "Woman";
        return "";
    }

    // 點選後跳出 DatePicker 選擇日期
    private void ShowDatePicker(EditText EDT) {
        // BirthMonth is stored 1-based, but the picker uses 0-based months, so a stored 3 opens at
        // index 2. If any part is negative, the picker opens on today's date instead.
        int Year = SM.JSONIntGetter(BabyInfoJOB, "BirthYear"),
                Month = SM.JSONIntGetter(BabyInfoJOB, "BirthMonth") - 1,
                Day = SM.JSONIntGetter(BabyInfoJOB, "BirthDay");
        if (Year < 0 || Month < 0 || Day < 0) {
            final Calendar c = Calendar.getInstance();
            Year = c.get(Calendar.YEAR);
            Month = c.get(Calendar.MONTH);
            Day = c.get(Calendar.DAY_OF_MONTH);
        }
        new DatePickerDialog(Act, (view, year, month, day) -> {
            try {
                // The picker's 0-based month gets +1 before storing and display. The birthday
                // lives only in BabyInfoJOB, and the text field is used only for the non-empty
                // check.
                BabyInfoJOB.put("BirthYear", year);
                BabyInfoJOB.put("BirthMonth", month + 1);
                BabyInfoJOB.put("BirthDay", day);
                EDT.setText(year + "/" + (month + 1) + "/" + day);
            } catch (Exception e) {
                SM.SWToast(R.string.CM_Error_PrepareData);
            }
        }, Year, Month, Day).show();
    }

    // 確認資料後，儲存資料並前往系統主頁
    private void CheckDataAndSave() {
        try {
            String Gender = GetGender();
            String Name = EDT_BAS_Name.getText().toString().trim();
            String BDay = EDT_BAS_BDay.getText().toString().trim();

            // 額外檢查姓名中是否使用表意文字 (如中文)
            boolean IsNotEng = false;
            // The scan stops at the first ideographic character. Only such names get the length
            // limit below.
            for (int i = 0; i < Name.length(); i++) {
                if (Character.isIdeographic(Name.charAt(i))) {
                    IsNotEng = true;
                    break;
                }
            }

            // 確認各項資料內容不為空白
            if (Gender.length() == 0) {
                SM.SWToast(R.string.BAS_Hint_NoGender);
                return;
            }
            if (Name.length() == 0) {
                SM.SWToast(R.string.BAS_Hint_NoName);
                return;
            }
            if (BDay.length() == 0) {
                SM.SWToast(R.string.BAS_Hint_NoBDay);
                return;
            }

            // 確認姓名字數符合規範
            if (IsNotEng && Name.length() > 11) {
                SM.SWToast(R.string.BAS_Hint_MaxLength);
                return;
            }

            // 設定 BabyInfoJOB 各項資料
            BabyInfoJOB.put("Gender", Gender);
            BabyInfoJOB.put("Name", Name);

            // 取得本地資料後額外新增/編輯設定資料
            JSONArray DeviceInfoJA = SM.JAGetter(SM.SPReadStringData("DeviceInfoJA"));
            // When opened from pairing, this fresh object becomes the new entry. When opened from
            // edit, it is replaced by the matching object taken from DeviceInfoJA itself, so the
            // puts below change that entry in place. If no MAC matches, the fresh object is never
            // added to the list.
            JSONObject NEW_DeviceJOB = new JSONObject();
            JSONObject IntentJOB = Act.GetFragmentTmpIntentJOB();
            int CallFrom = SM.JSONIntGetter(IntentJOB, "CallFrom");
            if (CallFrom == R.layout.fragment_edit) {
                // 找出這次設定設備 MacAddress 對應的資料
                for (int i = 0; i < DeviceInfoJA.length(); i++) {
                    JSONObject tmpJOB = DeviceInfoJA.getJSONObject(i);
                    if (SM.JSONStrGetter(tmpJOB, "MacAddress").equals(MacAddress)) {
                        // 紀錄待修改設備
                        NEW_DeviceJOB = tmpJOB;
                        break;
                    }
                }
            } // 若是從配對頁面來的，僅需新增一個毫秒時間戳欄位即可

            // 由於原有設備本身數据仍留有舊資料，以下欄位皆為重新設定
            NEW_DeviceJOB.put("BabyInfoJOB", BabyInfoJOB);
            NEW_DeviceJOB.put("MacAddress", MacAddress);
            // Only pairing appends a new entry and makes it the current device. Any other CallFrom
            // still saves the list and goes home.
            if (CallFrom == R.layout.fragment_pair) {
                NEW_DeviceJOB.put("DeviceAddTime", String.valueOf(System.currentTimeMillis()));
                DeviceInfoJA.put(NEW_DeviceJOB);
                PiMain.CurrentDeviceMac = MacAddress; // 將新增的設備設為當前設備
            }

            // 不論後續如何，皆先儲存設定好的資料
            SM.SPSaveStringData("DeviceInfoJA", DeviceInfoJA.toString());

            // 根據來源頁面決定返回或前往首頁
            if (CallFrom == R.layout.fragment_edit)
                Act.BackPrePage(R.layout.fragment_edit);
            else
                Act.ChangePage(R.layout.fragment_home);
        } catch (Exception SE) {
            // Any failure while reading views or building JSON ends here with a toast. A failure
            // before the save leaves the stored list unchanged.
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }
}
