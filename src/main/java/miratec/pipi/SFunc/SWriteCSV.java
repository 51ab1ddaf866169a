/*
 * Exports the humidity/temperature, wetness and diaper tables to CSV files on a background thread.
 * ExportDB picks the table by type. Each table exporter builds a header row whose values equal
 * their keys, passes it with the MAC address and time range to that table's GetAllJA, and hands
 * the resulting array to WriteCSV. WriteCSV turns each JSON object into one CSV row, formatting
 * Time values as readable text in every row except the header.
 */
package miratec.pipi.SFunc;

import de.siegmar.fastcsv.writer.CsvWriter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import miratec.pipi.DataBase.DataBaseHolder;
import miratec.pipi.PiMain;
import miratec.pipi.SMethods;

import org.json.JSONArray;
import org.json.JSONObject;

public class SWriteCSV {
    public static final int Type_HT = 0;//溫濕度資料
    public static final int Type_PW = 1;//尿濕資料
    public static final int Type_DP = 2;//尿布資料
    public static final int Type_AL = 3;//全部資料
    /**
     * Set when an export starts and cleared when its thread ends; requests made meanwhile are
     * dropped, not queued.
     */
    private boolean ExportNow = false;

    private SMethods SM;
    private DataBaseHolder DBH;

    public SWriteCSV(PiMain PM) {
        SM = PM.SM;
        DBH = PM.GetDBH();
    }

    /**
     * These overloads pass an empty MAC address and a 0, 0 time range straight to the full form.
     */
    public void ExportDB(int Type) {ExportDB("", Type,0, 0);}

    public void ExportDB(String MacAddress, int Type) {ExportDB(MacAddress, Type, 0,0);}

    public void ExportDB(final String MacAddress, final int Type, final long StartMillis, final long EndMillis){
        if (!ExportNow) {
            ExportNow = true;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // A type outside 0–3 matches no case, so nothing is written and the flag
                        // is still reset in finally.
                        switch (Type){
                            case Type_HT: ExportHumTempDB(MacAddress, StartMillis, EndMillis); break;
                            case Type_PW: ExportPiWetDB(MacAddress, StartMillis, EndMillis); break;
                            case Type_DP: ExportDiaperDB(MacAddress, StartMillis, EndMillis); break;
                            case Type_AL: ExportAllDB(MacAddress, StartMillis, EndMillis); break;
                        }
                    } catch (Exception e) {
                        SM.DebugToast("Export", e.getMessage());
                    } finally {
                        ExportNow = false;
                    }
                }
            }.start();
        }
    }

    private void ExportAllDB(String MacAddress, long StartMillis, long EndMillis) throws Exception {
        // Runs in sequence; an exception from one table skips the ones after it.
        ExportHumTempDB(MacAddress, StartMillis, EndMillis);
        ExportPiWetDB(MacAddress, StartMillis, EndMillis);
        ExportDiaperDB(MacAddress, StartMillis, EndMillis);
    }

    private void ExportHumTempDB(String MacAddress, long StartMillis, long EndMillis) throws Exception{
        JSONArray BodyNameJA = new JSONArray();
        // The header object maps each column name to itself, so it becomes the first CSV row with
        // the names as text.
        JSONObject Name = new JSONObject();
        Name.put("UUID", "UUID");
        Name.put("Time", "Time");
        Name.put("MacAddress", "MacAddress");
        Name.put("PAction", "PAction");
        Name.put("PIndex", "PIndex");
        Name.put("Humidity", "Humidity");
        Name.put("Temperature", "Temperature");
        Name.put("Battery", "Battery");
        BodyNameJA.put(Name);

        JSONArray DataJA = DBH.getHTDB().GetAllJA(BodyNameJA, MacAddress, StartMillis, EndMillis);
        // An empty MAC gives "HumTemp.csv"; MAC "M1" gives "HumTemp_M1.csv". Repeating an export
        // overwrites the file.
        String FileName = "HumTemp" + (MacAddress.length() > 0? "_" + MacAddress : "");
        WriteCSV(FileName, DataJA);
    }

    private void ExportPiWetDB(String MacAddress, long StartMillis, long EndMillis) throws Exception{
        JSONArray BodyNameJA = new JSONArray();
        JSONObject Name = new JSONObject();
        Name.put("UUID", "UUID");
        Name.put("Time", "Time");
        Name.put("MacAddress", "MacAddress");
        Name.put("Humidity", "Humidity");
        Name.put("Temperature", "Temperature");
        Name.put("Slope", "Slope");
        Name.put("WetState", "WetState");
        Name.put("SaveFrom", "SaveFrom");
        BodyNameJA.put(Name);

        JSONArray DataJA = DBH.getPWDB().GetAllJA(BodyNameJA, MacAddress, StartMillis, EndMillis);
        String FileName = "PiWet" + (MacAddress.length() > 0? "_" + MacAddress : "");
        WriteCSV(FileName, DataJA);
    }

    private void ExportDiaperDB(String MacAddress, long StartMillis, long EndMillis) throws Exception{
        JSONArray BodyNameJA = new JSONArray();
        JSONObject Name = new JSONObject();
        Name.put("UUID", "UUID");
        Name.put("Time", "Time");
        Name.put("MacAddress", "MacAddress");
        Name.put("DiaperID", "DiaperID");
        Name.put("SaveFrom", "SaveFrom");
        BodyNameJA.put(Name);

        JSONArray DataJA = DBH.getDPDB().GetAllJA(BodyNameJA, MacAddress, StartMillis, EndMillis);
        String FileName = "Diaper" + (MacAddress.length() > 0? "_" + MacAddress : "");
        WriteCSV(FileName, DataJA);
    }

    private void WriteCSV(String FileName, JSONArray DataJA){
        try {
            Calendar time = Calendar.getInstance();
            Collection<String[]> strings = new ArrayList<>();
            // Cells follow each object's own keys() order and are not aligned to the header, so
            // every row object must list its keys in the same order.
            for (int f = 0; f < DataJA.length(); f++) {
                JSONObject jo = DataJA.getJSONObject(f);
                Iterator<String> keys = jo.keys();
                ArrayList<String> tmp = new ArrayList<>();
                while (keys.hasNext()){
                    String key = keys.next();
                    String data;
                    // Row 0 is the header, whose Time value is the text "Time", so it is copied
                    // unchanged instead of being read as millis.
                    if (key.equals("Time") && f != 0) {
                        time.setTimeInMillis(SM.JSONLongGetter(jo, key));
                        // Output is year/month/day hour:minute:second in the device time zone,
                        // without zero padding; MONTH gets +1 because Calendar counts months from
                        // 0.
                        data = time.get(Calendar.YEAR) + "/" + (time.get(Calendar.MONTH) + 1) + "/" + time.get(Calendar.DAY_OF_MONTH) + " "
                                + time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE) + ":" + time.get(Calendar.SECOND);
                    }
                    else data = SM.JSONStrGetter(jo, key);
                    tmp.add(data);
                }
                strings.add(tmp.toArray(new String[0]));
            }
            FileWriter ExportCSVFileWriter;
            String CSVPath = SM.GetFolderPath("Export", false) + File.separator + FileName + ".csv";
            File CSVFile = new File(CSVPath);
            CsvWriter csvWriter = new CsvWriter();
            // Rows end with a bare newline rather than the writer's default delimiter.
            csvWriter.setLineDelimiter(new char[]{'\n'});
            // false opens the file to overwrite rather than append.
            ExportCSVFileWriter = new FileWriter(CSVFile, false);
            csvWriter.write(ExportCSVFileWriter, strings);
            ExportCSVFileWriter.close();
        } catch (Exception e) {
            SM.DebugToast("WriteCSV", e.getMessage());
        }
    }
}
