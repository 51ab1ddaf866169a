/*
 * Stores diaper records for devices in an SQLite table keyed by a text UUID, with time, MAC
 * address, diaper ID and source per row. The constructor opens one writable connection that every
 * method reuses; opening it also creates the table or upgrades it from version 1. Inserts prefix
 * the UUID with "DP" and report to the service's network log handler. Queries filter by MAC
 * address, time and any number of source values, which SaveFromAdder joins into an OR group, and
 * they build DiaperSite objects from columns 0 to 4.
 */
package miratec.pipi.DataBase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import miratec.pipi.BLEService;
import miratec.pipi.NetDB.LogDataHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiaperDBHlp extends SQLiteOpenHelper
{
    /**
     * Version 2 is the schema that has the SaveFrom column; onUpgrade adds that column to a
     * version-1 database.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_NAME = "DiaperDB";
    private static final String DATABASE_NAME = "DiaperDB";

    /**
     * These are declared in the same order as the CREATE TABLE columns, so for a table created
     * here SELECT * returns them at cursor indices 0 to 4, which every reader below relies on.
     */
    public static final String
            COL_UUID = "UUID",
            COL_Time = "Time",
            COL_MacAddress = "MacAddress",
            COL_DiaperID = "DiaperID",
            COL_SaveFrom = "SaveFrom";

    private static final String
            TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "  " + COL_UUID + " TEXT NOT NULL," +
                    "  " + COL_Time + " TEXT," +
                    "  " + COL_MacAddress + " TEXT," +
                    "  " + COL_DiaperID + " TEXT," +
                    "  " + COL_SaveFrom + " TEXT," +
                    "  PRIMARY KEY (" + COL_UUID +
                    ")" +
                    "); ";

    /**
     * This single writable connection is opened in the constructor and shared by every query,
     * insert, update and delete.
     */
    private SQLiteDatabase SQLDB;
    private LogDataHandler LDH;

    DiaperDBHlp(BLEService BS)
    {
        super(BS, DATABASE_NAME, null, DATABASE_VERSION);

        if (SQLDB == null)
            SQLDB = this.getWritableDatabase();
        LDH = BS.LDH;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The upgrade runs in one transaction, and each step is guarded by the old version, so a
        // version-1 database only gains SaveFrom and existing rows hold null there. When
        // newVersion is not above oldVersion, the create statement runs instead.
        if (newVersion > oldVersion) {
            db.beginTransaction();
            if (oldVersion < 2) {
                String UpdateQuery = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_SaveFrom + " TEXT";
                db.execSQL(UpdateQuery);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        else
            onCreate(db);
    }

    /**
     * This mutates the caller's object: its UUID gains a "DP" prefix before the insert, so "123"
     * becomes "DP123", and passing the same object again gives "DPDP123". insert returns -1 on
     * failure, such as a duplicate UUID; then nothing is logged and false is returned.
     */
    public boolean insertDB(DiaperSite DPS)
    {
        boolean result = false;

        try {
            DPS.setUUID("DP" + DPS.getUUID());
            ContentValues values = new ContentValues();
            values.put(COL_UUID, DPS.getUUID());
            values.put(COL_Time, DPS.getTime());
            values.put(COL_MacAddress, DPS.getMacAddress());
            values.put(COL_DiaperID, DPS.getDiaperID());
            values.put(COL_SaveFrom, DPS.getSaveFrom());

            long rowid = SQLDB.insert(TABLE_NAME, null, values);
            if (rowid != -1)
            {
                result = true;
                LDH.NetLogHandler(DPS.getMacAddress(), DPS.getUUID(), DPS.getTime(),
                        "ChangeDiaper", DPS.getSaveFrom(), values.toString(), "Insert");
            }
        } catch (Exception e) {
            LDH.NetLogHandler(DPS.getMacAddress(), "Exception", "Diaper_insertDB", e.getMessage());
        }

        return result;
    }

    /**
     * Rewrites every non-key column of the row whose UUID equals the object's UUID as given, so
     * the caller must pass the already prefixed value. Returns true when at least one row changed,
     * and false when none matched or an exception was logged.
     */
    public boolean updateDB(DiaperSite DPS)
    {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put(COL_Time, DPS.getTime());
            values.put(COL_MacAddress, DPS.getMacAddress());
            values.put(COL_DiaperID, DPS.getDiaperID());
            values.put(COL_SaveFrom, DPS.getSaveFrom());

            String whereClause = COL_UUID + "='" + DPS.getUUID() + "'";
            int rows = SQLDB.update(TABLE_NAME, values, whereClause, null);
            if (rows > 0) {
                result = true;
            }
        } catch (Exception e) {
            LDH.NetLogHandler(DPS.getMacAddress(), "Exception", "Diaper_updateDB", e.getMessage());
        }

        return result;
    }

    /**
     * Returns true only when a row with this exact UUID was removed; errors are swallowed and give
     * false.
     */
    public boolean deleteDB(String UUID)
    {
        boolean result = false;
        try {
            String whereClause = COL_UUID + "='" + UUID + "'";
            int rows = SQLDB.delete(TABLE_NAME, whereClause, null);
            if (rows > 0) {
                result = true;
            }
        } catch (Exception ignored) {}

        return result;
    }

    /**
     * A null where clause removes every row but keeps the table; the holder calls this when the
     * stored version string changes.
     */
    void DeleteAll() {
        SQLDB.delete(TABLE_NAME, null, null);
    }

    /**
     * Returns the number of rows removed, so the holder can add up deletions across its three
     * tables.
     */
    int DeleteDevice(String MacAddress) {
        String whereClause = COL_MacAddress + "='" + MacAddress + "'";
        return SQLDB.delete(TABLE_NAME, whereClause, null);
    }

    public int getCount()
    {
        String sql = "SELECT COUNT(*) FROM " + TABLE_NAME;
        Cursor cursor = SQLDB.rawQuery(sql, null);
        // COUNT(*) yields one row, so the fallback of 0 is reached only if the cursor comes back
        // empty.
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        cursor.close();
        return 0;
    }

    /**
     * Appends rows to the given array, or to a new array when it is null, ordered by Time
     * ascending, and throws on failure. The inclusive time range applies only when both bounds are
     * above 0, and an empty MAC address drops that filter. For MAC "AA", start 10 and end 20 the
     * clause is MacAddress='AA' AND Time >= 10 AND Time <= 20. With an empty MAC and a zero bound,
     * the clause stays null and every row is returned.
     */
    public JSONArray GetAllJA(JSONArray array, String MacAddress, long StartDate, long EndDate) throws Exception
    {
        JSONArray JA = array;
        if(JA == null) JA = new JSONArray();

        String whereClause = null;
        if(MacAddress.length() > 0) {
            whereClause = COL_MacAddress + "='" + MacAddress + "'";
        }

        if((StartDate > 0) && (EndDate > 0)) {
            if(MacAddress.length() > 0) whereClause += " AND ";
            else whereClause = "";
            whereClause += COL_Time + " >= " + StartDate;
            whereClause += " AND " + COL_Time + " <= " + EndDate;
        }

        Cursor cursor = SQLDB.query(TABLE_NAME, null, whereClause, null, null, null, COL_Time + " ASC");
        while (cursor.moveToNext())
        {
            JSONObject JO = new JSONObject();
            JO.put(COL_UUID, cursor.getString(0));
            JO.put(COL_Time, cursor.getString(1));
            JO.put(COL_MacAddress, cursor.getString(2));
            JO.put(COL_DiaperID, cursor.getString(3));
            JO.put(COL_SaveFrom, cursor.getString(4));
            JA.put(JO);
        }
        cursor.close();

        return JA;
    }

    /**
     * The column name goes into the clause as given, so col must be one of the COL_ constants.
     * Returns the first matching row, or null when nothing matches or the query fails.
     */
    public DiaperSite findDBColumn(String col, String value)
    {
        DiaperSite DPS = null;
        try {
            String whereClause = col + "='" + value + "'";
            Cursor cursor = SQLDB.query(TABLE_NAME, null, whereClause, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                DPS = new DiaperSite(cursor.getString(0), cursor.getString(1),cursor.getString(2), cursor.getString(3), cursor.getString(4));
            }
            cursor.close();
        } catch (Exception ignored) {}

        return DPS;
    }

    /**
     * Uses the same match as findDBColumn but collects every matching row, with no ordering.
     */
    public ArrayList<DiaperSite> findDBColumnMulti(String col, String value)
    {
        ArrayList<DiaperSite> result = new ArrayList<DiaperSite>();
        try {
            String whereClause = col + "='" + value + "'";
            Cursor cursor = SQLDB.query(TABLE_NAME, null, whereClause, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                DiaperSite DPS = new DiaperSite(cursor.getString(0), cursor.getString(1),cursor.getString(2), cursor.getString(3), cursor.getString(4));
                result.add(DPS);
            }
            cursor.close();
        } catch (Exception ignored) {}

        return result;
    }

    /**
     * Returns the device's newest record, optionally limited to the given sources, or null when
     * none exists. The int argument makes this call resolve to the private overload.
     */
    public DiaperSite GetLatestData(String MacAddress, String... SaveFrom)
    {
        ArrayList<DiaperSite> result = GetLatestData(MacAddress, 1, SaveFrom);
        return (result.size() > 0) ? result.get(0) : null;
    }

    private ArrayList<DiaperSite> GetLatestData(String MacAddress, int Limit, String... SaveFrom)
    {
        ArrayList<DiaperSite> result = new ArrayList<DiaperSite>();
        try {
            // With MAC "AA" and sources "a" and "b", this builds SELECT * FROM DiaperDB WHERE
            // MacAddress ='AA' AND (SaveFrom = 'a' OR SaveFrom = 'b') ORDER BY Time DESC LIMIT 1.
            String sql = "SELECT * FROM " + TABLE_NAME +
                    " WHERE " + SaveFromAdder(COL_MacAddress + " ='" + MacAddress + "'", SaveFrom)
                    + " ORDER BY " + COL_Time + " DESC LIMIT " + Limit;

            Cursor cursor = SQLDB.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                DiaperSite DPS = new DiaperSite(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4));
                result.add(DPS);
            }
            cursor.close();
        } catch (Exception e) {
            // A failure is logged and gives an empty list, which the single-record overload turns
            // into null.
            LDH.NetLogHandler(MacAddress, "Exception", "Diaper_GetLatestData", e.getMessage());
        }

        return result;
    }

    /**
     * Finds the newest record at or before the given time; returns null when none qualifies or the
     * query fails.
     */
    public DiaperSite GetLatestDataBefore(String MacAddress, long time, String... SaveFrom)
    {
        DiaperSite DPS = null;
        try {
            String sql = "SELECT * FROM " + TABLE_NAME +
                    " WHERE " + SaveFromAdder(COL_MacAddress + " ='" + MacAddress +
                            "' AND " + COL_Time + " <= " + time, SaveFrom)
                    + " ORDER BY " + COL_Time + " DESC LIMIT 1";
            Cursor cursor = SQLDB.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                DPS = new DiaperSite(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
            }
            cursor.close();
        } catch(Exception ex) {
            Log.e("DiaperDBHlp", ex.getMessage());
            LDH.NetLogHandler(MacAddress, "Exception", "Diaper_GetLatestDataBefore", ex.getMessage());
        }

        return DPS;
    }

    public ArrayList<DiaperSite> GetRangeData(String MacAddress, long StartTime, long EndTime, String... SaveFrom)
    {
        ArrayList<DiaperSite> result = new ArrayList<DiaperSite>();
        try {
            // Both time bounds are inclusive and rows come back oldest first; with no sources,
            // only the MAC and time filter applies.
            String whereClause = SaveFromAdder(COL_MacAddress + " = '" + MacAddress +
                    "' AND " + COL_Time + " >= " + StartTime + " AND " + COL_Time + " <= " + EndTime, SaveFrom);
            Cursor cursor = SQLDB.query(TABLE_NAME, null, whereClause, null, null, null, COL_Time + " ASC");
            while (cursor.moveToNext()) {
                DiaperSite DPS = new DiaperSite(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
                result.add(DPS);
            }
            cursor.close();
        } catch(Exception e) {
            LDH.NetLogHandler(MacAddress, "Exception", "Diaper_GetRangeData", e.getMessage());
        }

        return result;
    }

    public ArrayList<DiaperSite> GetAllSite(String MacAddress, String... SaveFrom)
    {
        ArrayList<DiaperSite> DPSList = new ArrayList<DiaperSite>();

        // An empty MAC with no sources gives an empty clause, which becomes null so every row is
        // returned. An empty MAC with sources gives just the parenthesised SaveFrom group. Rows
        // are not ordered.
        String whereClause = SaveFromAdder((MacAddress.length() > 0) ? COL_MacAddress + "='" + MacAddress + "'" : "", SaveFrom);
        if(whereClause.length() == 0) whereClause = null;

        Cursor cursor = SQLDB.query(TABLE_NAME, null, whereClause, null, null, null, null);
        while (cursor.moveToNext())
        {
            DiaperSite DPS = new DiaperSite(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
            DPSList.add(DPS);
        }
        cursor.close();

        return DPSList;
    }

    // Appends " AND (SaveFrom = 'a' OR SaveFrom = 'b' ...)" when any sources are given, without
    // the " AND " to an empty clause
    private String SaveFromAdder(String whereClause, String... SaveFrom) {
        if(SaveFrom.length > 0) {
            StringBuilder whereBuilder = new StringBuilder(whereClause);
            whereBuilder.append(whereClause.length() > 0 ? " AND (" : "(");
            for (int i=0; i < SaveFrom.length; i++) {
                whereBuilder.append(COL_SaveFrom).append(" = ").append("'").append(SaveFrom[i]).append("'");
                // The OR separator goes only between values, never after the last one.
                if(i+1 < SaveFrom.length)
                    whereBuilder.append(" OR ");
            }
            whereBuilder.append(")");
            whereClause = whereBuilder.toString();
        }
        return whereClause;
    }
}
