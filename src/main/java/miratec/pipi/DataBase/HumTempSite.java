/*
 * Holds one humidity and temperature reading as eight strings, matching the table columns that
 * HumTempDBHlp stores and reads. Its constructor takes the values in table column order, and the
 * setters let insertDB rewrite the UUID before the row is written.
 */
package miratec.pipi.DataBase;

public class HumTempSite
{
    private String UUID;            //db primary
    private String Time;
    private String MacAddress;
    private String PAction;
    private String PIndex;
    private String Humidity;
    private String Temperature;
    private String Battery;

    /**
     * Argument order is the table's column order, which the position-based cursor reads in
     * HumTempDBHlp depend on.
     */
    public HumTempSite(String UUID, String time, String macAddress, String PAction,
                       String PIndex, String humidity, String temperature, String battery)
    {
        this.UUID = UUID;
        this.Time = time;
        this.MacAddress = macAddress;
        this.PAction = PAction;
        this.PIndex = PIndex;
        this.Humidity = humidity;
        this.Temperature = temperature;
        this.Battery = battery;
    }

    public String getUUID() {
        return UUID;
    }

    /**
     * insertDB calls this to store the "HT"-prefixed key back into the object it was given.
     */
    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public String getMacAddress() {
        return MacAddress;
    }

    public void setMacAddress(String macAddress) {
        MacAddress = macAddress;
    }

    public String getPAction() {
        return PAction;
    }

    public void setPAction(String PAction) {
        this.PAction = PAction;
    }

    public String getPIndex() {
        return PIndex;
    }

    public void setPIndex(String PIndex) {
        this.PIndex = PIndex;
    }

    public String getHumidity() {
        return Humidity;
    }

    public void setHumidity(String humidity) {
        Humidity = humidity;
    }

    public String getTemperature() {
        return Temperature;
    }

    public void setTemperature(String temperature) {
        Temperature = temperature;
    }

    public String getBattery() {
        return Battery;
    }

    public void setBattery(String battery) {
        Battery = battery;
    }
}
