/*
 * Holds one reading as eight text fields in the same order as the table columns, with a getter and
 * a setter for each. The constructor's argument order matches the cursor indices 0 to 7 that
 * PiWetDBHlp uses. No value is checked or converted, so humidity, temperature and time stay as the
 * strings read from the database.
 */
package miratec.pipi.DataBase;

public class PiWetSite {

	private String UUID;
	private String Time;
	private String MacAddress;
	private String Humidity;
	private String Temperature;
	private String Slope;
	private String WetState;
    private String SaveFrom;

	public PiWetSite(String UUID,
					 String Time,
					 String MacAddress,
					 String Humidity,
					 String Temperature,
					 String Slope,
					 String WetState,
                     String SaveFrom) {
		this.UUID			= UUID;
		this.Time 			= Time;
		this.MacAddress		= MacAddress;
		this.Humidity		= Humidity;
		this.Temperature	= Temperature;
		this.Slope			= Slope;
		this.WetState		= WetState;
        this.SaveFrom  		= SaveFrom;
	}

	public String getUUID() {
		return UUID;
	}

	/**
	 * insertDB calls this to add the "PW" prefix, so after an insert the object holds the stored
	 * key that updateDB and deleteDB match on.
	 */
	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		this.Time = time;
	}

	public String getMacAddress() {
		return MacAddress;
	}

	public void setMacAddress(String macAddress) {
		this.MacAddress = macAddress;
	}

	public String getHumidity() {
		return Humidity;
	}

	public void setHumidity(String humidity) {
		this.Humidity = humidity;
	}

	public String getTemperature() {
		return Temperature;
	}

	public void setTemperature(String temperature) {
		this.Temperature = temperature;
	}

	public String getSlope() {
		return Slope;
	}

	public void setSlope(String slope) {
		this.Slope = slope;
	}

	public String getWetState() {
		return WetState;
	}

	public void setWetState(String wetState) {
		this.WetState = wetState;
	}

	public String getSaveFrom() {
		return SaveFrom;
	}

	public void setSaveFrom(String saveFrom) {
		this.SaveFrom = saveFrom;
	}
}
