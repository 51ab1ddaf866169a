/*
 * Builds and runs plain SQL text against one per-device log table on a remote server for
 * LogDataHandler. ConnectSQL must succeed first: it caches the connection and Statement from
 * NetDBConn, creates the table if needed and sets the static TABLE_NAME that every other query
 * uses. Insert, update, delete and count all go through that one cached Statement, and the find
 * methods turn result rows back into NetLogSite objects by column position. The Add helpers
 * assemble VALUES, SET and WHERE clauses, passing each value through GetValSQLStr for quoting.
 */
package miratec.pipi.NetDB;

import android.util.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetLogDBHlp {
//region SQL連接相關
    // The setting pipi.LogDBHost points the backup at another server (MariaDB on this machine)
    private String[] NetDBAry = {System.getProperty("pipi.LogDBHost", "remotemysql.com"), "YOUR_DB_NAME", "YOUR_DB_USER", "YOUR_DB_PASSWORD"};
    /**
     * Both are replaced on each successful ConnectSQL and are null before the first one. A query
     * method called first hits the caught exception and returns its failure value.
     */
    private Statement STM;
    private Connection SQLConn;

    /**
     * Returns false without changing the cached state when NetDBConn.ConnectSQL returns false.
     * Exceptions from table creation propagate to the caller, where the LogDataHandler threads
     * catch them.
     */
    boolean ConnectSQL(String DeviceID) throws Exception {
        if (NetDBConn.ConnectSQL(NetDBAry[0], NetDBAry[1], NetDBAry[2], NetDBAry[3])) {
            SQLConn = NetDBConn.getSQLConn();
            STM = NetDBConn.getSTM();
            AutoCreateTable(DeviceID);
            return true;
        }
        return false;
    }
//endregion SQL連接相關

//region 主要方法
    private void AutoCreateTable(String DeviceID) throws Exception {
        // TABLE_NAME is static, so the device ID passed to the latest ConnectSQL names the table
        // for every instance. For example, a device ID of abc123 gives LogDB_abc123.
        TABLE_NAME = "LogDB_" + DeviceID;

        // The column order here is UUID, Time, RTime, DeviceID, MacAddress, Action, Command, Data.
        // InsertDB and the find methods rely on this order: they name no columns and read fields
        // by index 1 to 8. UUID is the primary key, so the server refuses a second row with the
        // same UUID.
        String DBstr = "CREATE TABLE " + TABLE_NAME + " ( "
                +" "+COL_UUID + " VARCHAR(20) NOT NULL,"
                +" "+COL_Time + " TEXT, "
                +" "+COL_RTime + " TEXT, "
                +" "+COL_DeviceID + " TEXT, "
                +" "+COL_MacAddress + " TEXT, "
                +" "+COL_Action + " TEXT, "
                +" "+COL_Command + " TEXT, "
                +" "+COL_Data + " TEXT, "
                +" PRIMARY KEY ("+COL_UUID+")); ";
        // Looks the table up by exact name in the connection metadata and runs CREATE TABLE only
        // when nothing comes back, so repeated connects leave existing rows alone.
        ResultSet resultSet = SQLConn.getMetaData().getTables(null,null,TABLE_NAME,null);
        //如果找不到該Table
        if(!resultSet.next()) STM.execute(DBstr);
        resultSet.close();
    }
//endregion 主要方法

//region 新增
    boolean InsertDB(NetLogSite site) {
        try {
            String SQLInsertStr = "INSERT INTO " + TABLE_NAME + " " +
                    AddValues(
                            site.getUUID(),
                            site.getTime(),
                            site.getRTime(),
                            site.getDeviceID(),
                            site.getMacAddress(),
                            site.getAction(),
                            site.getCommand(),
                            site.getData()
                    );
            STM.execute(SQLInsertStr);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
//endregion 新增

//region 修改
    public boolean UpdateDB(NetLogSite site){
        try {
            String SQLUpdateStr = "UPDATE " + TABLE_NAME +
                    AddUpdateValues(
                            new String[]{
                                    COL_Time,
                                    COL_RTime,
                                    COL_DeviceID,
                                    COL_MacAddress,
                                    COL_Action,
                                    COL_Command,
                                    COL_Data
                            },
                            new String[]{
                                    site.getTime(),
                                    site.getRTime(),
                                    site.getDeviceID(),
                                    site.getMacAddress(),
                                    site.getAction(),
                                    site.getCommand(),
                                    site.getData()
                            }
                    );
            // The UUID in the WHERE clause is quoted the same way as the SET values.
            SQLUpdateStr += " WHERE " + COL_UUID + " = " + GetValSQLStr(site.getUUID());
            STM.execute(SQLUpdateStr);
            return true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
//endregion 修改

//region 刪除
    public boolean DeleteDevice(String MacAddress){
        try {
            String SQLDeleteStr = "DELETE FROM " + TABLE_NAME +
                    " WHERE " + COL_MacAddress + " = " + GetValSQLStr(MacAddress);
            STM.execute(SQLDeleteStr);
            return  true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops the table itself, so a later ConnectSQL recreates it empty. Returns true only when
     * DROP ran without error.
     */
    public boolean DeleteTable(){
        try {
            String SQLDeleteStr = "DROP TABLE " + TABLE_NAME;
            STM.execute(SQLDeleteStr);
            return  true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike DeleteTable, this empties the rows but keeps the table.
     */
    public boolean DeleteAll(){
        try {
            String SQLDeleteStr = "DELETE FROM " + TABLE_NAME;
            STM.execute(SQLDeleteStr);
            return true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
//endregion 刪除

    public int getCount() {
        // Stays -1 when the query fails, so a caller can tell an error from an empty table, which
        // yields 0.
        int Cnt = -1;
        try {
            String SQLCountStr = "SELECT COUNT(*) AS count FROM " + TABLE_NAME;
            ResultSet resultSet = STM.executeQuery(SQLCountStr);
            while (resultSet.next())
                Cnt = resultSet.getInt("count");
        } catch (Exception e) {
            Log.e("getCount", e.getMessage());
        }
        return Cnt;
    }

//region 查找
    private static String TABLE_NAME = "";
    /**
     * COL_UUID is the only public column name, so LogDataHandler can pass it to findDBColumn.
     * TABLE_NAME stays empty until ConnectSQL sets it.
     */
    public static final String COL_UUID = "UUID";
    private static final String COL_Time = "Time";
    private static final String COL_RTime = "RTime";
    private static final String COL_DeviceID = "DeviceID";
    private static final String COL_MacAddress = "MacAddress";
    private static final String COL_Action = "Action";
    private static final String COL_Command = "Command";
    private static final String COL_Data = "Data";

    /**
     * Returns the first matching row, or null when nothing matched or the query failed.
     */
    NetLogSite findDBColumn(String ColName, String ColValue){
        ArrayList<NetLogSite> findAL = findDBColumnMulti(ColName,ColValue, 1);
        if(findAL.size()>0) {
            return findAL.get(0);
        } else {
            return null;
        }
    }

    /**
     * A limit of 0 adds no LIMIT clause, so every matching row is returned.
     */
    public ArrayList<NetLogSite> findDBColumnMulti(String ColName, String ColValue){
        return findDBColumnMulti(ColName,ColValue,0);
    }

    /**
     * With Lim 1 this builds, for example, SELECT * FROM LogDB_x WHERE UUID = 'a1' LIMIT 1. Rows
     * are rebuilt through the eight-argument constructor, so loaded sites always have a null Type.
     * On failure it returns whatever rows were collected before the error.
     */
    private ArrayList<NetLogSite> findDBColumnMulti(String ColName, String ColValue, int Lim) {
        ArrayList<NetLogSite> siteList = new ArrayList<>();
        try {
            String selectQuery = "SELECT *" + " FROM " + TABLE_NAME;

            selectQuery += " WHERE " + ColName + " = " + GetValSQLStr(ColValue);

            if (Lim > 0) selectQuery += " LIMIT " + Lim;

            ResultSet resultSet = STM.executeQuery(selectQuery);

            while (resultSet.next()) {
                NetLogSite site = new NetLogSite(
                        resultSet.getString(1),
                        resultSet.getString(2),
                        resultSet.getString(3),
                        resultSet.getString(4),
                        resultSet.getString(5),
                        resultSet.getString(6),
                        resultSet.getString(7),
                        resultSet.getString(8)
                );
                siteList.add(site);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return siteList;
    }

    /**
     * Matches any of the given values by joining equality tests with OR; for example, UUID with
     * [a, b] gives WHERE UUID = 'a' OR UUID = 'b'. An empty list or column name adds no WHERE
     * clause, so every row in the table comes back.
     */
    public ArrayList<NetLogSite> findUUIDExist(String ColName, ArrayList<String> UUIDAL){
        ArrayList<NetLogSite> UUIDExistAL = new ArrayList<>();
        try {
            String selectQuery = "SELECT *" + " FROM " + TABLE_NAME;

            selectQuery += AddFindDataWhere(ColName,UUIDAL);
            ResultSet resultSet = STM.executeQuery(selectQuery);

            // isBeforeFirst is false for an empty result, which leaves the list empty.
            if(resultSet.isBeforeFirst()) {
                while (resultSet.next()) {
                    NetLogSite site = new NetLogSite(
                            resultSet.getString(1),
                            resultSet.getString(2),
                            resultSet.getString(3),
                            resultSet.getString(4),
                            resultSet.getString(5),
                            resultSet.getString(6),
                            resultSet.getString(7),
                            resultSet.getString(8)
                    );
                    UUIDExistAL.add(site);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UUIDExistAL;
    }

    /**
     * Returns each row as a JSON object keyed by column name. The array is empty for an empty
     * table or on failure.
     */
    public JSONArray GetAllJA(){
        JSONArray jsonArray = new JSONArray();
        try {
            String selectQuery = "SELECT *" + " FROM " + TABLE_NAME;

            ResultSet resultSet = STM.executeQuery(selectQuery);

            if(resultSet.isBeforeFirst()) {
                while (resultSet.next()) {
                    JSONObject obj = new JSONObject();
                    obj.put(COL_UUID,resultSet.getString(1));
                    obj.put(COL_Time,resultSet.getString(2));
                    obj.put(COL_RTime,resultSet.getString(3));
                    obj.put(COL_DeviceID,resultSet.getString(4));
                    obj.put(COL_MacAddress,resultSet.getString(5));
                    obj.put(COL_Action,resultSet.getString(6));
                    obj.put(COL_Command,resultSet.getString(7));
                    obj.put(COL_Data,resultSet.getString(8));
                    jsonArray.put(obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
//endregion 查找

//region SQL語法ADD
    private static final String Sta = "(";
    private static final String End = ")";
    private static final String Com = ", ";
//region Column
    private String AddColumns(String... ColName){
        StringBuilder Str = new StringBuilder();
        if(ColName.length>0){
            Str.append(Sta);
            for(int i = 0; i < ColName.length; i++){
                Str.append(ColName[i]);
                Str.append(i < (ColName.length - 1) ? Com : End);
            }
        }
        return Str.toString();
    }
//endregion Column

//region Value
    private String AddValues(String... Value){
        StringBuilder Str = new StringBuilder();
        if(Value.length>0){
            Str.append(" VALUES ");
            Str.append(Sta);
            for(int i = 0; i < Value.length; i++){
                Str.append(GetValSQLStr(Value[i]));
                Str.append((i < (Value.length - 1) ? Com : End));
            }
        }
        return Str.toString();
    }

    /**
     * Example: columns [Time, Data] with values [1, d] give " SET Time = '1', Data = 'd'". Arrays
     * of different or zero length give an empty string.
     */
    private String AddUpdateValues(String[] Column, String[] Value){
        StringBuilder Str = new StringBuilder();
        if(Column.length>0 && Column.length==Value.length){
            Str.append(" SET ");
            for(int i = 0; i < Column.length; i++){
                Str.append(Column[i]);
                Str.append(" = ");
                Str.append(GetValSQLStr(Value[i]));
                if(i < (Column.length - 1)){
                    Str.append(Com);
                }
            }
        }
        return Str.toString();
    }

    private String AddFindDataWhere(String LookColumn, ArrayList<String> FindDataAL){
        StringBuilder Str = new StringBuilder();
        if(LookColumn.length() > 0 && FindDataAL.size() > 0){
            Str.append(" WHERE ");
            // OR goes between terms only, never after the last one.
            for(int i = 0; i < FindDataAL.size(); i++) {
                Str.append(LookColumn);
                Str.append(" = ");
                Str.append(GetValSQLStr(FindDataAL.get(i)));
                if(i < (FindDataAL.size() - 1)){
                    Str.append(" OR ");
                }
            }
        }
        return Str.toString();
    }
//endregion Value

//region Support
    private static final String EQU = " = ";
    private static final String Qut = "'";
    /**
     * Doubles each backslash and each single quote, then wraps the result in single quotes; for
     * example, a\b becomes 'a\\b' and it's becomes 'it''s'. A null value becomes 'null' in quotes,
     * because string concatenation turns null into the text null.
     */
    private String GetValSQLStr(String Value){
        //跳脫反斜線與單引號，避免值跳出字串
        String Escaped = Value == null ? null : Value.replace("\\", "\\\\").replace(Qut, "''");
        return Qut + Escaped + Qut;
    }
//endregion Support
//endregion SQL語法Add
}
