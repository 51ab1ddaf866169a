/*
 * Stores humidity and temperature readings in one SQLite table, one row per HumTempSite, keyed by
 * a UUID that insertDB prefixes with "HT". The constructor opens the writable database once and
 * keeps it in SQLDB, and every read and write method afterwards goes through that handle. Reads
 * build HumTempSite objects or JSON from the eight TEXT columns by position, so cursor indices 0–7
 * follow the column order in TABLE_CREATE and the HumTempSite constructor. Successful inserts and
 * updates, and some caught exceptions, are reported through the LogDataHandler taken from the
 * BLEService.
 */
package miratec.pipi.DataBase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import miratec.pipi.BLEService;
import miratec.pipi.NetDB.LogDataHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper so the framework calls onCreate on the first open and onUpgrade when
 * DATABASE_VERSION is higher than the version stored in the file.
 */
public class HumTempDBHlp extends SQLiteOpenHelper
{
    /**
     * Shared handle for every method below, opened in the constructor.
     */
    private SQLiteDatabase SQLDB;
    /**
     * Receives the network log calls made after inserts, updates and caught exceptions.
     */
    private LogDataHandler LDH;

    /**
     * Raising this makes onUpgrade run on the next open, which drops the table and every stored
     * reading.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "HumTempDB";
    private static final String DATABASE_NAME = "HumTempDB";

    public static final String COL_UUID = "UUID";
    public static final String COL_Time = "Time";
    public static final String COL_MacAddress = "MacAddress";
    public static final String COL_PAction = "PAction";
    public static final String COL_PIndex = "PIndex";
    public static final String COL_Humidity = "Humidity";
    public static final String COL_Temperature = "Temperature";
    public static final String COL_Battery = "Battery";

    /**
     * Column order here is the order SELECT * and a null column list return, which is why reads
     * can use fixed indices 0 (UUID) through 7 (Battery); all values, including Time, are TEXT.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
            "  " + COL_UUID + " TEXT NOT NULL," +
            "  " + COL_Time + " TEXT," +
            "  " + COL_MacAddress + " TEXT," +
            "  " + COL_PAction + " TEXT," +
            "  " + COL_PIndex + " TEXT," +
            "  " + COL_Humidity + " TEXT," +
            "  " + COL_Temperature + " TEXT," +
            "  " + COL_Battery + " TEXT," +
            "  PRIMARY KEY (" + COL_UUID + ")" +
            "); ";

    HumTempDBHlp(BLEService BLEC)
    {
        // BLEService is passed as the Context, so it must be a Context subclass.
        super(BLEC, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here creates the table through onCreate on first install; onCreate does not use
        // LDH, so assigning LDH afterwards is enough.
        if(SQLDB == null) SQLDB = this.getWritableDatabase();
        LDH = BLEC.LDH;

    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drops all rows instead of migrating them, then rebuilds the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public boolean insertDB(HumTempSite NSSite)
    {
        boolean result = false;

        try
        {

            // Changes the caller's object too: UUID "123" is stored as "HT123", and calling
            // insertDB twice on the same object would store "HTHT123".
            NSSite.setUUID("HT" + NSSite.getUUID());

            ContentValues values = new ContentValues();
            values.put(COL_UUID, NSSite.getUUID());
            values.put(COL_Time, NSSite.getTime());
            values.put(COL_MacAddress, NSSite.getMacAddress());
            values.put(COL_PAction, NSSite.getPAction());
            values.put(COL_PIndex, NSSite.getPIndex());
            values.put(COL_Humidity, NSSite.getHumidity());
            values.put(COL_Temperature, NSSite.getTemperature());
            values.put(COL_Battery, NSSite.getBattery());

            // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
            // example a UUID already in the table, so that case returns false without a log call.
            long newID = SQLDB.insert(TABLE_NAME, null, values);

            if (newID != -1)
            {
                result = true;

                // Builds the log payload, e.g. "PIndex=5\nTemperature=23.1\nHumidity=40".
                String data = "PIndex=" + NSSite.getPIndex() + "\n";
                data += "Temperature=" + NSSite.getTemperature() + "\n";
                data += "Humidity=" + NSSite.getHumidity();

                LDH.NetLogHandler(NSSite.getMacAddress(),
                        NSSite.getUUID(),
                        NSSite.getTime(),
                        "CurrentHT",
                        NSSite.getPAction(),
                        data,
                        "Insert");
            }
        }
        catch (Exception e)
        {
            // The catch still returns false; NSSite must be non-null here or the log call itself
            // throws.
            LDH.NetLogHandler(NSSite.getMacAddress(), "Exception", "HT_insertDB", e.getMessage());
        }

        return result;
    }

    public boolean updateDB(HumTempSite NSSite)
    {
        boolean result = false;

        try
        {
            // UUID is left out of the values, so an update never changes the key.
            ContentValues values = new ContentValues();

            values.put(COL_Time, NSSite.getTime());
            values.put(COL_MacAddress, NSSite.getMacAddress());
            values.put(COL_PAction, NSSite.getPAction());
            values.put(COL_PIndex, NSSite.getPIndex());
            values.put(COL_Humidity, NSSite.getHumidity());
            values.put(COL_Temperature, NSSite.getTemperature());
            values.put(COL_Battery, NSSite.getBattery());

            // The UUID is matched exactly as passed, with no "HT" prefix added, so the caller must
            // pass the stored key, such as one read back through findDBColumn.
            String where = COL_UUID + "=?";
            int row = SQLDB.update(TABLE_NAME, values, where, new String[]{String.valueOf(NSSite.getUUID())});

            // Zero rows updated means no row had this UUID; nothing is inserted in that case.
            if (row > 0)
            {
                result = true;

                String data = "PIndex=" + NSSite.getPIndex() + "\n";
                data += "Temperature=" + NSSite.getTemperature() + "\n";
                data += "Humidity=" + NSSite.getHumidity();

                LDH.NetLogHandler(NSSite.getMacAddress(),
                        NSSite.getUUID(),
                        NSSite.getTime(),
                        "CurrentHT",
                        NSSite.getPAction(),
                        data,
                        "Update");
            }
        }
        catch (Exception e)
        {
            LDH.NetLogHandler(NSSite.getMacAddress(), "Exception", "HT_updateDB", e.getMessage());
        }

        return result;
    }

    public boolean deleteDB(String UUID)
    {
        boolean result = false;

        try
        {
            String where = COL_UUID + "=?";
            // Returns true only if a row with this exact UUID was removed; exceptions are
            // swallowed and give false.
            int row = SQLDB.delete(TABLE_NAME, where, new String[]{String.valueOf(UUID)});

            if (row > 0)
            {
                result = true;
            }
        }
        catch (Exception e) {}

        return result;
    }

    void DeleteAll()
    {
        // A null where clause deletes every row while keeping the table.
        SQLDB.delete(TABLE_NAME, null, null);
    }

    int DeleteDevice(String MacAddress)
    {
        String where = COL_MacAddress + "=?";
        // Returns the number of rows removed for this MacAddress, 0 if none.
        return SQLDB.delete(TABLE_NAME, where, new String[]{String.valueOf(MacAddress)});
    }

    public int getCount()
    {
        // COUNT(*) always yields one row, so the loop runs once and result starts at 0 only as a
        // default.
        Cursor CTS = SQLDB.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        int result = 0;
        while (CTS.moveToNext())  result = CTS.getInt(0);
        CTS.close();

        return result;
    }

    /**
     * Appends to JA, creating it when null, and returns it. MacAddress must be non-null; an empty
     * string means all devices. The time filter applies only when both FTime and LTime are above
     * 0. Example: MacAddress "" with FTime 100 and LTime 200 gives where "Time >= 100 AND Time <=
     * 200" and null args; both empty and zero give null, so every row is returned. Exceptions from
     * the query or JSON are thrown to the caller.
     */
    public JSONArray GetAllJA(JSONArray JA, String MacAddress, long FTime, long LTime) throws Exception
    {
        if(JA == null) JA = new JSONArray();
        String where = null;
        String[] args = null;

        if(MacAddress.length() > 0)
        {
            where = COL_MacAddress + "=?";
            args = new String[]{MacAddress};
        }

        if (FTime > 0 && LTime > 0)
        {
            // Without a MacAddress filter, where is still null here, so it is reset to "" before
            // the time clause is appended.
            if(MacAddress.length() > 0) where += " AND ";
            else where = "";
            where += COL_Time + " >= " + FTime + " AND " + COL_Time + " <= " + LTime;
        }

        // Rows come back in ascending Time order, which the caller gets as array order.
        Cursor CTS = SQLDB.query(TABLE_NAME, null, where, args, null, null, COL_Time + " ASC");

        while (CTS.moveToNext())
        {
            JSONObject jo = new JSONObject();
            jo.put(COL_UUID, CTS.getString(0));
            jo.put(COL_Time, CTS.getString(1));
            jo.put(COL_MacAddress, CTS.getString(2));
            jo.put(COL_PAction, CTS.getString(3));
            jo.put(COL_PIndex, CTS.getString(4));
            jo.put(COL_Humidity, CTS.getString(5));
            jo.put(COL_Temperature, CTS.getString(6));
            jo.put(COL_Battery, CTS.getString(7));
            JA.put(jo);
        }
        CTS.close();

        return JA;
    }

    public HumTempSite findDBColumn(String column, String value)
    {
        HumTempSite result = null;
        try
        {
            // The column name is joined into the SQL while the value is bound, so column must be
            // one of the COL_ names.
            String where = column + "=?";
            Cursor CTS = SQLDB.query(TABLE_NAME, null, where, new String[]{String.valueOf(value)}, null, null, null, null);
            // With no ORDER BY, the row picked among several matches is not fixed; null is
            // returned on no match or any exception.
            if (CTS.moveToFirst())
            {
                result = new HumTempSite
                        (CTS.getString(0),
                         CTS.getString(1),
                         CTS.getString(2),
                         CTS.getString(3),
                         CTS.getString(4),
                         CTS.getString(5),
                         CTS.getString(6),
                         CTS.getString(7));
            }

            CTS.close();
        }
        catch (Exception e) {}
        return result;
    }

    public ArrayList<HumTempSite> findDBColumnMulti(String column, String value)
    {
        // Returns an empty list, never null, when nothing matches or the query throws.
        ArrayList<HumTempSite> ArrayLst = new ArrayList<HumTempSite>();

        try
        {
            String where = column + "=?";
            Cursor CTS = SQLDB.query(TABLE_NAME, null, where, new String[]{String.valueOf(value)}, null, null, null, null);
            while (CTS.moveToNext())
            {
                HumTempSite data = new HumTempSite
                                    (CTS.getString(0),
                                     CTS.getString(1),
                                     CTS.getString(2),
                                     CTS.getString(3),
                                     CTS.getString(4),
                                     CTS.getString(5),
                                     CTS.getString(6),
                                     CTS.getString(7));
                ArrayLst.add(data);
            }
            CTS.close();
        }
        catch (Exception e) {}

        return ArrayLst;
    }

    public HumTempSite GetLatestData(String MacAddress)
    {
        HumTempSite result = null;
        // Delegates with a count of 1 and returns null when the device has no rows.
        ArrayList<HumTempSite> ArrayLst = GetLatestData(MacAddress, 1);
        if(ArrayLst.size() > 0) result = ArrayLst.get(0);
        return result;
    }

    public ArrayList<HumTempSite> GetLatestData(String MacAddress, int count)
    {
        ArrayList<HumTempSite> ArrayLst = new ArrayList<HumTempSite>();

        try
        {
            // count goes straight into LIMIT: 0 gives an empty list, and in SQLite a negative
            // limit means no limit. Rows are newest first by Time.
            String sql = "SELECT * FROM " + TABLE_NAME +
                         " WHERE " + COL_MacAddress + " =?" +
                         " ORDER BY " + COL_Time + " DESC LIMIT " + count + "";
            Cursor CTS = SQLDB.rawQuery(sql, new String[]{String.valueOf(MacAddress)});
            while (CTS.moveToNext())
            {
                HumTempSite data = new HumTempSite(
                        CTS.getString(0),           // UUID
                        CTS.getString(1),           // Time
                        CTS.getString(2),           // MacAddress
                        CTS.getString(3),           // PAction
                        CTS.getString(4),           // PIndex
                        CTS.getString(5),           // Humidity
                        CTS.getString(6),           // Temperature
                        CTS.getString(7));          // Battery
                ArrayLst.add(data);
            }
            CTS.close();
        }
        catch (Exception e)
        {
            // After logging, the rows read before the failure are still returned.
            LDH.NetLogHandler(MacAddress, "Exception", "HT_GetLatestData", e.getMessage());
        }

        return ArrayLst;
    }

    public HumTempSite GetLatestDataBefore(String MacAddress, long Time)
    {
        HumTempSite result = null;

        try
        {
            // Time is an inclusive upper bound, so a row stamped exactly at Time is returned;
            // LIMIT 1 means the loop runs at most once.
            String sql = "SELECT * FROM " + TABLE_NAME +
                         " WHERE " + COL_MacAddress + " =?" +
                         " AND " + COL_Time + " <= " + Time +
                         " ORDER BY " + COL_Time + " DESC LIMIT 1";
            Cursor CTS = SQLDB.rawQuery(sql, new String[]{String.valueOf(MacAddress)});
            while (CTS.moveToNext())
            {
                result = new HumTempSite(
                        CTS.getString(0),           // UUID
                        CTS.getString(1),           // Time
                        CTS.getString(2),           // MacAddress
                        CTS.getString(3),           // PAction
                        CTS.getString(4),           // PIndex
                        CTS.getString(5),           // Humidity
                        CTS.getString(6),           // Temperature
                        CTS.getString(7));          // Battery

            }
            CTS.close();
        }
        catch (Exception e)
        {
            LDH.NetLogHandler(MacAddress, "Exception", "HT_GetLatestDataBefore", e.getMessage());
        }

        return result;
    }

    public HumTempSite GetLatestBatteryInfo(String MacAddress)
    {
        HumTempSite result = null;

        try
        {
            // LENGTH is NULL for NULL and 0 for "", so rows without a battery value are skipped
            // and the result can be older than the newest reading.
            String sql = "SELECT * FROM " + TABLE_NAME +
                         " WHERE " + COL_MacAddress + " =?" +
                         " AND LENGTH(" + COL_Battery + ") > 0" +
                         " ORDER BY " + COL_Time + " DESC LIMIT 1";
            Cursor CTS = SQLDB.rawQuery(sql, new String[]{String.valueOf(MacAddress)});
            while (CTS.moveToNext())
            {
                result = new HumTempSite(
                        CTS.getString(0),           // UUID
                        CTS.getString(1),           // Time
                        CTS.getString(2),           // MacAddress
                        CTS.getString(3),           // PAction
                        CTS.getString(4),           // PIndex
                        CTS.getString(5),           // Humidity
                        CTS.getString(6),           // Temperature
                        CTS.getString(7));          // Battery

            }
            CTS.close();
        }
        catch (Exception e)
        {
            LDH.NetLogHandler(MacAddress, "Exception", "HT_GetLatestBatteryInfo", e.getMessage());
        }

        return result;
    }

    public ArrayList<HumTempSite> GetRangeIndexData(String MacAddress, String PIndex, long FTime, long LTime)
    {
        ArrayList<HumTempSite> ArrayLst = new ArrayList<HumTempSite>();

        // Both time bounds are inclusive; MacAddress and PIndex are bound, the times are joined
        // into the SQL as numbers.
        String where = COL_MacAddress + "=?" +
                         " AND " + COL_PIndex + "=?" +
                         " AND " + COL_Time + " >= " + FTime +
                         " AND " + COL_Time + " <= " + LTime;

        // Unlike the lookups above, this has no try, so database errors reach the caller.
        Cursor CTS = SQLDB.query(TABLE_NAME, null, where,
                new String[]{String.valueOf(MacAddress), String.valueOf(PIndex)}, null, null, COL_Time + " ASC");

        while (CTS.moveToNext())
        {
            HumTempSite site = new HumTempSite
                    (
                            CTS.getString(0),           // UUID
                            CTS.getString(1),           // Time
                            CTS.getString(2),           // MacAddress
                            CTS.getString(3),           // PAction
                            CTS.getString(4),           // PIndex
                            CTS.getString(5),           // Humidity
                            CTS.getString(6),           // Temperature
                            CTS.getString(7)            // Battery
                    );
            ArrayLst.add(site);
        }

        CTS.close();

        return ArrayLst;
    }

    public ArrayList<HumTempSite> GetRangeActionData(String MacAddress, String PAction, long FTime, long LTime)
    {
        ArrayList<HumTempSite> ArrayLst = new ArrayList<HumTempSite>();

        // Same filter as GetRangeIndexData, with PAction in place of PIndex.
        String where = COL_MacAddress + "=?" +
                " AND " + COL_PAction + "=?" +
                " AND " + COL_Time + " >= " + FTime +
                " AND " + COL_Time + " <= " + LTime;

        Cursor CTS = SQLDB.query(TABLE_NAME, null, where,
                new String[]{String.valueOf(MacAddress), String.valueOf(PAction)}, null, null, COL_Time + " ASC");

        while (CTS.moveToNext())
        {
            HumTempSite site = new HumTempSite
                    (
                            CTS.getString(0),           // UUID
                            CTS.getString(1),           // Time
                            CTS.getString(2),           // MacAddress
                            CTS.getString(3),           // PAction
                            CTS.getString(4),           // PIndex
                            CTS.getString(5),           // Humidity
                            CTS.getString(6),           // Temperature
                            CTS.getString(7)            // Battery
                    );
            ArrayLst.add(site);
        }

        CTS.close();

        return ArrayLst;
    }

    public ArrayList<HumTempSite> GetRangeData(String MacAddress, long FTime, long LTime)
    {
        ArrayList<HumTempSite> ArrayLst = new ArrayList<HumTempSite>();

        // Returns all of the device's rows in [FTime, LTime], oldest first.
        String where = COL_MacAddress + " = ?" +
                " AND " + COL_Time + " >= " + FTime +
                " AND " + COL_Time + " <= " + LTime;

        Cursor CTS = SQLDB.query(TABLE_NAME, null, where,
                new String[]{String.valueOf(MacAddress)}, null, null, COL_Time + " ASC");

        while (CTS.moveToNext())
        {
            HumTempSite site = new HumTempSite
                    (
                            CTS.getString(0),           // UUID
                            CTS.getString(1),           // Time
                            CTS.getString(2),           // MacAddress
                            CTS.getString(3),           // PAction
                            CTS.getString(4),           // PIndex
                            CTS.getString(5),           // Humidity
                            CTS.getString(6),           // Temperature
                            CTS.getString(7)            // Battery
                    );
            ArrayLst.add(site);
        }
        CTS.close();

        return ArrayLst;
    }

    /**
     * Adds an inclusive lower bound on PIndex to the GetRangeData filter, compared as a number
     * (PIndex is TEXT, where "1000" would sort below "472").
     */
    public ArrayList<HumTempSite> GetRangeDataStartIndex(String MacAddress, int StartIndex, long FTime, long LTime)
    {
        ArrayList<HumTempSite> ArrayLst = new ArrayList<HumTempSite>();

        // In SQLite, CAST of text with no leading digits gives 0, so a row with PIndex "" passes
        // StartIndex 0 but not StartIndex 1.
        String where = COL_MacAddress + " = ?" +
                " AND " + COL_Time + " >= " + FTime +
                " AND " + COL_Time + " <= " + LTime +
                " AND CAST(" + COL_PIndex + " AS INTEGER) >= " + StartIndex;

        Cursor CTS = SQLDB.query(TABLE_NAME, null, where,
                new String[]{String.valueOf(MacAddress)}, null, null, COL_Time + " ASC");

        while (CTS.moveToNext())
        {
            HumTempSite site = new HumTempSite
                    (
                            CTS.getString(0),           // UUID
                            CTS.getString(1),           // Time
                            CTS.getString(2),           // MacAddress
                            CTS.getString(3),           // PAction
                            CTS.getString(4),           // PIndex
                            CTS.getString(5),           // Humidity
                            CTS.getString(6),           // Temperature
                            CTS.getString(7)            // Battery
                    );
            ArrayLst.add(site);
        }
        CTS.close();

        return ArrayLst;
    }

    public ArrayList<HumTempSite> GetHumidityList()
    {
        // Only five columns are fetched, so indices 0–4 below mean UUID, Time, PAction, PIndex and
        // Humidity, not the table positions.
        String[] COLS = new String[5];
        COLS[0] = COL_UUID;
        COLS[1] = COL_Time;
        COLS[2] = COL_PAction;
        COLS[3] = COL_PIndex;
        COLS[4] = COL_Humidity;

        // No filter and no ORDER BY: rows of every device come back in no fixed order.
        Cursor CTS = SQLDB.query(TABLE_NAME, COLS, null, null, null, null, null);

        ArrayList<HumTempSite> ArrayLst = new ArrayList<HumTempSite>();

        while (CTS.moveToNext())
        {
            // MacAddress, Temperature and Battery are not read and are filled with "".
            HumTempSite site = new HumTempSite
                    (
                            CTS.getString(0),
                            CTS.getString(1),
                            "",
                            CTS.getString(2),
                            CTS.getString(3),
                            CTS.getString(4),
                            "",
                            ""
                    );
            ArrayLst.add(site);
        }
        CTS.close();

        return ArrayLst;
    }
}
