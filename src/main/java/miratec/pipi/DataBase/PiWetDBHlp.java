/*
 * Keeps readings per device MAC address (time, humidity, temperature, slope, wet state and save
 * source) in one SQLite table keyed by UUID, and turns rows into PiWetSite objects or JSON
 * objects. The constructor opens the writable database once, which makes the framework run
 * onCreate or onUpgrade first, and all other methods reuse that handle. Successful inserts, and
 * failures in most methods, are reported through the service's LogDataHandler. Every reader maps
 * columns by position 0 to 7, so the column order in the create statement and in the upgrade,
 * which appends SaveFrom last, has to stay as it is.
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

public class PiWetDBHlp extends SQLiteOpenHelper {

	private static final String DATABASE_NAME	    = "PiWetDB";
	private static final String TABLE_NAME    	    = "PiWetDB";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. Version 3 is the
	 * schema that has the SaveFrom column.
	 */
	private static final int DATABASE_VERSION	    = 3;

	public static final String COL_UUID				= "UUID";
	public static final String COL_Time				= "Time";
	public static final String COL_MacAddress		= "MacAddress";
	public static final String COL_Humidity			= "Humidity";
	public static final String COL_Temperature		= "Temperature";
	public static final String COL_Slope			= "Slope";
	public static final String COL_WetState			= "WetState";
	public static final String COL_SaveFrom			= "SaveFrom";

	/**
	 * Columns are listed in the order the readers' cursor indices 0 to 7 rely on. Because UUID is
	 * the primary key, a second insert with the same UUID fails.
	 */
	private static final String TABLE_CREATE =
		"CREATE TABLE " + TABLE_NAME + " ("+
		"  " + COL_UUID + " TEXT NOT NULL,"+
		"  " + COL_Time + " TEXT,"+
		"  " + COL_MacAddress + " TEXT,"	+
		"  " + COL_Humidity + " TEXT,"		+
		"  " + COL_Temperature + " TEXT,"	+
		"  " + COL_Slope + " TEXT,"			+
		"  " + COL_WetState + " TEXT,"		+
		"  " + COL_SaveFrom + " TEXT,"		+
		"  PRIMARY KEY (" + COL_UUID + ")); " ;

	private LogDataHandler LDH;
	/**
	 * Opened once in the constructor and shared by every query and write below.
	 */
	private SQLiteDatabase SQLDB;

	/**
	 * Package-private, so only classes in this package can build it. getWritableDatabase creates
	 * or upgrades the table before LDH is assigned. That order works because onCreate and
	 * onUpgrade never log.
	 */
	PiWetDBHlp(BLEService bleService) {
		super(bleService, DATABASE_NAME, null, DATABASE_VERSION);

		if(SQLDB == null) SQLDB = this.getWritableDatabase();
		LDH = bleService.LDH;
	}

	@Override
	//建立新table
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//更新(升版)

		if(newVersion > oldVersion) {
            // The transaction groups the schema change. A database at version 1 or 2 gets SaveFrom
            // appended as the last column, with NULL in existing rows, so the column still lands
            // at cursor index 7.
            db.beginTransaction();

            //將舊版欄位改成新版欄位
            if (oldVersion < 3) {
                // 於 PiWetDB table新增 SaveFrom Column
                db.execSQL("ALTER TABLE " + DATABASE_NAME + " ADD COLUMN " + COL_SaveFrom + " TEXT");
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }else {
            //覆蓋版本的作法為最糟的作法
            onCreate(db);
        }

	}

	/**
	 * Prefixes the UUID with "PW" on the caller's object before writing, so UUID "123" is stored
	 * as "PW123". The object keeps the prefixed value, and a second call on the same object would
	 * store "PWPW123". Returns true, and logs the inserted values, only when a row id is returned.
	 */
	public boolean insertDB(PiWetSite PWS) {
		boolean result = false;

		try {
			PWS.setUUID("PW" + PWS.getUUID());

			ContentValues values = new ContentValues();
			values.put(COL_UUID, 		PWS.getUUID());
			values.put(COL_Time, 		PWS.getTime());
			values.put(COL_MacAddress, 	PWS.getMacAddress());
			values.put(COL_Humidity, 	PWS.getHumidity());
			values.put(COL_Temperature, PWS.getTemperature());
			values.put(COL_Slope, 		PWS.getSlope());
			values.put(COL_WetState, 	PWS.getWetState());
			values.put(COL_SaveFrom, 	PWS.getSaveFrom());

			// insert reports a failure such as a duplicate UUID by returning -1 rather than
			// throwing.
			long id = SQLDB.insert(TABLE_NAME, null, values);

			if( id != -1) {
				result = true;
				//log
				LDH.NetLogHandler(PWS.getMacAddress(), PWS.getUUID(), PWS.getTime(), "PiWet", PWS.getSaveFrom(),values.toString(), "Insert");
			}
		} catch (Exception e) {
			Log.e("PiWet insertDB", e.getMessage());
			//log
			LDH.NetLogHandler(PWS.getMacAddress(), "Exception", "PiWet_insertDB", e.getMessage());
		}
		return result;
	}

	/**
	 * Matches on the UUID as stored, including the "PW" prefix that insertDB adds, and rewrites
	 * every other column. Since UUID is the key, at most one row changes. A failure is logged and
	 * gives false.
	 */
	public boolean updateDB(PiWetSite PWS){
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			values.put(COL_Time, 		PWS.getTime());
			values.put(COL_MacAddress,	PWS.getMacAddress());
			values.put(COL_Humidity, 	PWS.getHumidity());
			values.put(COL_Temperature, PWS.getTemperature());
			values.put(COL_Slope, 		PWS.getSlope());
			values.put(COL_WetState, 	PWS.getWetState());
			values.put(COL_SaveFrom, 	PWS.getSaveFrom());

			String where = COL_UUID + "=?";
			int rowCount = SQLDB.update(TABLE_NAME, values, where, new String[]{String.valueOf(PWS.getUUID())});

			if( rowCount > 0) {
				result = true;
			}
		} catch (Exception e) {
			LDH.NetLogHandler(PWS.getMacAddress(), "Exception", "PiWet_updateDB", e.getMessage());
		}
		return result;
	}

    /**
     * Returns false both when no row has this UUID and when the delete throws, because the
     * exception is swallowed silently.
     */
    public boolean deleteDB(String uuid) {
        boolean result = false;
        try {
            String where = COL_UUID + "=?";
            int rowCount = SQLDB.delete(TABLE_NAME, where, new String[]{String.valueOf(uuid)});

            if (rowCount > 0) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Removes every row. Unlike deleteDB, any exception reaches the caller.
     */
    public void DeleteAll() {
        SQLDB.delete(TABLE_NAME, null, null);
    }

    /**
     * Returns how many readings of that device were removed, or 0 if it had none.
     */
    public int DeleteDevice(String MacAddress){
        String where = COL_MacAddress + "=?";
        int rowCount = SQLDB.delete(TABLE_NAME, where, new String[]{String.valueOf(MacAddress)});
        return rowCount;
    }

	/**
	 * COUNT(*) always yields exactly one row, so cnt stays 0 only for an empty table.
	 */
	public int getCount(){
		int cnt = 0;
		String cntSQL = "SELECT COUNT(*) FROM " + TABLE_NAME;
		Cursor cur = SQLDB.rawQuery(cntSQL, null);
		if(cur.moveToNext()){
			cnt = cur.getInt(0);
		}
		cur.close();
		return cnt;
	}

	//列出指定MacAddress(空字串為全部)的資料
	public ArrayList<PiWetSite> GetAllSite(String mac){
		ArrayList<PiWetSite> PWSs = new ArrayList<>();

		String where = null;
		String[] whereArgs = null;
		if(mac.length() > 0) {
			where = COL_MacAddress + "=?";
			whereArgs = new String[]{mac};
		}
		String orderBy = COL_Time + " ASC";
		Cursor cur = SQLDB.query(TABLE_NAME, null, where, whereArgs, null, null, orderBy);

		while(cur.moveToNext()){
			PWSs.add(new PiWetSite(
					cur.getString(0),	//UUID
					cur.getString(1),	//Time
					cur.getString(2),	//MacAddress
                    cur.getString(3),	//Humidity
					cur.getString(4),	//Temperature
					cur.getString(5),	//Slope
					cur.getString(6),	//WetState
                    cur.getString(7)	//SaveFrom
			));
		}
		cur.close();

		return PWSs;
	}

    /**
     * Appends to JA, or to a new array if JA is null, and returns it. JSON keys are the column
     * names.
     */
    public JSONArray GetAllJA(JSONArray JA, String macAddress, long start, long end) throws Exception {
        if(JA == null) JA = new JSONArray();

        String where = null;
        String[] whereArgs = null;
        if(macAddress.length() > 0) {
            where = COL_MacAddress + "=?";
            whereArgs = new String[]{macAddress};
        }
        // Time bounds apply only when both start and end are above 0, and both are inclusive. For
        // example, mac "AA" with start 100 and end 200 gives "MacAddress=? AND Time >= 100 AND
        // Time <= 200". An empty mac leaves only the time part and no bound arguments.
        if(start > 0L && end > 0L){
            where = (macAddress.length() > 0 ? where + " AND " : "")
                    + COL_Time + " >= " + start + " AND " + COL_Time + " <= " + end;
        }

        String orderBy = COL_Time + " ASC";
        Cursor cur = SQLDB.query(TABLE_NAME, null, where, whereArgs, null, null, orderBy);

        while(cur.moveToNext()){
            JSONObject item = new JSONObject();
            item.put(COL_UUID, 			cur.getString(0));
            item.put(COL_Time, 			cur.getString(1));
            item.put(COL_MacAddress,	cur.getString(2));
            item.put(COL_Humidity, 		cur.getString(3));
            item.put(COL_Temperature, 	cur.getString(4));
            item.put(COL_Slope, 		cur.getString(5));
            item.put(COL_WetState, 		cur.getString(6));
            item.put(COL_SaveFrom, 		cur.getString(7));

            JA.put(item);
        }
        cur.close();
        return JA;
    }

	/**
	 * column is pasted into the SQL while only value is bound, so column must name a table column
	 * or the query throws. Null means no match, or an error that was logged. With no ORDER BY,
	 * when several rows match, the one returned is whichever SQLite yields first.
	 */
	public PiWetSite findDBColumn(String column, String value){
		PiWetSite site = null;
		try{
			String where = column + "=?";
			Cursor cur = SQLDB.query(TABLE_NAME, null, where, new String[]{String.valueOf(value)}, null, null, null, null);
			if(cur.moveToFirst()){
				site = new PiWetSite(
						cur.getString(0),	//UUID
						cur.getString(1),	//Time
						cur.getString(2),	//MacAddress
						cur.getString(3),	//Humidity
						cur.getString(4),	//Temperature
						cur.getString(5),	//Slope
						cur.getString(6),	//WetState
                        cur.getString(7)	//SaveFrom
				);
			}
			cur.close();
		}catch (Exception e){
			LDH.NetLogHandler("None", "Exception", "PiWet_findDBColumn", e.getMessage());
		}

		return site;
	}

	/**
	 * Same query as findDBColumn, but collects every match. Errors are swallowed, and the rows
	 * gathered so far are returned, usually none.
	 */
	public ArrayList<PiWetSite> findDBColumnMulti(String column, String value){

		ArrayList<PiWetSite> sites = new ArrayList<>();
		try{
			String where = column + "=?";
			Cursor cur = SQLDB.query(TABLE_NAME, null, where, new String[]{String.valueOf(value)}, null, null, null, null);
			while(cur.moveToNext()){
				sites.add(new PiWetSite(
						cur.getString(0),	//UUID
						cur.getString(1),	//Time
						cur.getString(2),	//MacAddress
						cur.getString(3),	//Humidity
						cur.getString(4),	//Temperature
						cur.getString(5),	//Slope
						cur.getString(6),	//WetState
						cur.getString(7)	//SaveFrom
				));
			}
			cur.close();
		}catch (Exception ignored){ }

		return sites;
	}

    //依時間區間抓資料
    public ArrayList<PiWetSite> GetRangeData(String mac, long startTime, long endTime){
        // Unlike GetAllJA, both time bounds are always applied, inclusive, together with the MAC
        // filter. Results are oldest first, and the list is empty on error.
        ArrayList<PiWetSite> sites = new ArrayList<>();
        try{
            String where = COL_MacAddress + " = ? AND " + COL_Time + " >= " + startTime + " AND " + COL_Time + " <= " + endTime;
            String orderBy = COL_Time + " ASC";
            Cursor cur = SQLDB.query(TABLE_NAME, null, where, new String[]{String.valueOf(mac)}, null, null, orderBy);

            while(cur.moveToNext()){
                sites.add(new PiWetSite(
                        cur.getString(0),	//UUID
                        cur.getString(1),	//Time
                        cur.getString(2),	//MacAddress
                        cur.getString(3),	//Humidity
                        cur.getString(4),	//Temperature
                        cur.getString(5),	//Slope
                        cur.getString(6),	//WetState
                        cur.getString(7)	//SaveFrom
                ));
            }
            cur.close();
        }catch (Exception e){
            LDH.NetLogHandler(mac, "Exception", "PiWet_GetRangeData", e.getMessage());
        }

        return sites;
    }

	//抓最新一筆
	public PiWetSite GetLatestData(String mac){
		// Delegates with num 1. Returns null when the device has no rows or the query failed.
		PiWetSite PD = null;
		ArrayList<PiWetSite> temp = GetLatestData(mac,1);
		if(temp.size() > 0)
			PD = temp.get(0);
		return PD;
	}

	//抓前幾筆(latest)
	public ArrayList<PiWetSite> GetLatestData(String mac, int num){
		// num is written straight into LIMIT after sorting by Time, newest first. For example, num
		// 3 returns up to the three latest readings of mac, latest first.
		ArrayList<PiWetSite> PDB = new ArrayList<>();
		try {
			String where = COL_MacAddress + "=?";
			String SQLcmd = "SELECT * FROM " + TABLE_NAME + " WHERE " + where + " ORDER BY " + COL_Time + " DESC LIMIT " + num;
			Cursor cur = SQLDB.rawQuery(SQLcmd, new String[]{String.valueOf(mac)});

			while(cur.moveToNext()) {
				PDB.add(new PiWetSite(
						cur.getString(0),	//UUID
						cur.getString(1),	//Time
						cur.getString(2),	//MacAddress
						cur.getString(3),	//Humidity
						cur.getString(4),	//Temperature
						cur.getString(5),	//Slope
						cur.getString(6),	//WetState
                        cur.getString(7)	//SaveFrom
				));
			}
			cur.close();
		}catch (Exception e){
			LDH.NetLogHandler(mac, "Exception", "PiWet_GetLatestData", e.getMessage());
		}

		return PDB;
	}

	//抓time之前的最後一筆資料
	public PiWetSite GetLatestDataBefore(String mac, long time){
		// Selects readings at or before time, inclusive. LIMIT 1 means the loop runs at most once,
		// so the result is the single latest match, or null if there is none.
		PiWetSite PD = null;

		try {
			String SQLcmd = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_MacAddress + " =?" +
					" AND " + COL_Time + " <= " + time + " ORDER BY " + COL_Time + " DESC LIMIT 1";
			Cursor cur = SQLDB.rawQuery(SQLcmd, new String[]{String.valueOf(mac)});

			while(cur.moveToNext()) {
				PD = new PiWetSite(	cur.getString(0),	//UUID
						cur.getString(1),	//Time
						cur.getString(2),	//MacAddress
						cur.getString(3),	//humidity
						cur.getString(4),	//temperature
						cur.getString(5),	//slope
						cur.getString(6),	//WetState
                        cur.getString(7)	//SaveFrom
				);
			}
			cur.close();
		}catch (Exception e){
			LDH.NetLogHandler(mac, "Exception", "PiWet_GetLatestDataBefore", e.getMessage());
		}
		return PD;
	}
}
