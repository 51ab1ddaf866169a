/*
 * Opens three SQLite helpers for a service and keeps them in static fields, so each new holder
 * replaces the helpers seen by all holders. The constructor wipes every table when the version
 * string stored in preferences differs from its own, then saves its own version. Deletions fan out
 * to all three helpers.
 */
package miratec.pipi.DataBase;

import miratec.pipi.BLEService;

public class DataBaseHolder
{
    private static HumTempDBHlp HTDB;
    private static PiWetDBHlp PWDB;
    private static DiaperDBHlp DPDB;
    private static final String DBVersion = "3";

    public DataBaseHolder(BLEService BS)
    {
        HTDB = new HumTempDBHlp(BS);
        PWDB = new PiWetDBHlp(BS);
        DPDB = new DiaperDBHlp(BS);

        // Clear all stored data when the saved schema version differs
        String DBV = BS.SM.SPReadStringData("DBVersion");
        // This check runs only after all three helpers exist, because DeleteAll uses them.
        if (!DBV.equals(DBVersion)) {
            DeleteAll();
        }

        BS.SM.SPSaveStringData("DBVersion", DBVersion);
    }

    public HumTempDBHlp getHTDB() {
        return HTDB;
    }
    public PiWetDBHlp getPWDB() {
        return PWDB;
    }
    public DiaperDBHlp getDPDB() {
        return DPDB;
    }

    public int DeleteDeviceInfo(String MacAddress)
    {
        int effect = 0;
        effect += HTDB.DeleteDevice(MacAddress);
        effect += PWDB.DeleteDevice(MacAddress);
        effect += DPDB.DeleteDevice(MacAddress);
        return effect;
    }

    public void DeleteAll()
    {
        HTDB.DeleteAll();
        PWDB.DeleteAll();
        DPDB.DeleteAll();
    }
}
