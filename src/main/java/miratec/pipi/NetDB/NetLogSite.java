/*
 * Holds one log entry as plain strings: the eight values stored as table columns, plus Type, which
 * lives only in memory. Type tells the backup whether to update an existing row instead of
 * inserting. NetLogDBHlp reads and writes the eight fields in its column order and never sets
 * Type.
 */
package miratec.pipi.NetDB;

/**
 * There is no equals override, so list removal in LogDataHandler matches the same object, not
 * equal field values.
 */
public class NetLogSite {
    /**
     * This is the table's primary key, and the backup matches "Update" entries against stored rows
     * by this value alone.
     */
    private String UUID;
    private String Time;
    private String RTime;
    private String DeviceID;
    private String MacAddress;
    private String Action;
    private String Command;
    private String Data;
    /**
     * Only the value "Update" changes what the backup does; null or any other value means insert.
     */
    private String Type;

    /**
     * Used both for new entries that are always inserted and for rows read back from the table;
     * Type stays null.
     */
    public NetLogSite(String UUID,String Time,String RTime, String DeviceID,String MacAddress,String Action,String Command,String Data){
        this.UUID = UUID;
        this.Time = Time;
        this.RTime = RTime;
        this.DeviceID = DeviceID;
        this.MacAddress = MacAddress;
        this.Action = Action;
        this.Command = Command;
        this.Data = Data;
    }

    /**
     * The only constructor that sets Type. It is called by the NetLogHandler overload that takes a
     * Type from its caller.
     */
    public NetLogSite(String UUID,String Time,String RTime, String DeviceID,String MacAddress,String Action,String Command,String Data,String Type){
        this.UUID = UUID;
        this.Time = Time;
        this.RTime = RTime;
        this.DeviceID = DeviceID;
        this.MacAddress = MacAddress;
        this.Action = Action;
        this.Command = Command;
        this.Data = Data;
        this.Type = Type;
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

    public void setTime(String time) {
        Time = time;
    }

    public String getRTime() {
        return RTime;
    }

    public void setRTime(String RTime) {
        this.RTime = RTime;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public String getMacAddress() {
        return MacAddress;
    }

    public void setMacAddress(String macAddress) {
        MacAddress = macAddress;
    }

    public String getAction() {
        return Action;
    }

    public void setAction(String action) {
        Action = action;
    }

    public String getCommand() {
        return Command;
    }

    public void setCommand(String command) {
        Command = command;
    }

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
