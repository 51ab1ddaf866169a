/*
 * Holds one diaper record as five text fields, kept exactly as read from or written to the table.
 * Constructor parameters follow the column order, so callers pass cursor columns 0 to 4 directly.
 * Every field has a getter and a setter, and insertDB rewrites the UUID through setUUID.
 */
package miratec.pipi.DataBase;

public class DiaperSite
{
    /**
     * Time stays a string even though queries compare it with numeric bounds.
     */
    private String UUID, Time, MacAddress, DiaperID, SaveFrom;

    public DiaperSite(String uuid, String time, String mac, String diaperID, String saveFrom) {
        this.UUID = uuid;
        this.Time = time;
        this.MacAddress = mac;
        this.DiaperID = diaperID;
        this.SaveFrom = saveFrom;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String Time) {
        this.Time = Time;
    }

    public String getMacAddress() {
        return MacAddress;
    }

    public void setMacAddress(String MacAddress) {
        this.MacAddress = MacAddress;
    }

    public String getDiaperID() {
        return DiaperID;
    }

    public void setDiaperID(String DiaperID) {
        this.DiaperID = DiaperID;
    }

    public String getSaveFrom() {
        return SaveFrom;
    }

    public void setSaveFrom(String SaveFrom) {
        this.SaveFrom = SaveFrom;
    }
}
