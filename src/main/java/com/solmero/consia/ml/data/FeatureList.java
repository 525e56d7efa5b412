/*
 * Holds one app-usage sample and turns it into a row of an ARFF data file. Callers fill the raw
 * fields through the setters. setStartTime also moves the shared startDate calendar, and the hour,
 * minute, half-hour, day-of-week and weekday/weekend columns are derived from that calendar when a
 * row is written. writeFeatures emits 24 values in the same order as the attributes declared in
 * header. writeToFile appends that row to a per-model .arff file, adding the header only when it
 * creates the file.
 */
package com.solmero.consia.ml.data;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Mutable, and one instance describes one sample. The time getters read startDate each time they
 * are called, so set the start time before writing a row.
 */
public class FeatureList {
    private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * ARFF header. Rows carry no attribute names, so the attribute order here must stay identical
	 * to the column order in writeFeatures. grid_id, cell_id and the two app columns are declared
	 * with empty nominal sets.
	 */
	String header = "@relation AppPrediction\n"
	+ "@attribute starttime numeric\n"
	+ "@attribute endtime numeric\n"
    + "@attribute time_hour_of_day\tnumeric\n"
    + "@attribute time_minute_of_day\tnumeric\n"
    + "@attribute time_half_hour_of_day\tnumeric\n"
    + "@attribute time_day_of_week\t{1,2,3,4,5,6,7}\n"
    + "@attribute time_weekday_weekend\t{weekday,weekend}\n"
    + "@attribute place_id\t{1,4,-1,3}\n"
    + "@attribute grid_id\t{}\n"
    + "@attribute cell_id\t{}\n"
    + "@attribute place_wifi\t{true, false}\n"
    + "@attribute wifi_connected\t{true, false}\n"
    + "@attribute mins_in_place\tnumeric\n"
    + "@attribute num_grids_in_prior_5_mins\tnumeric\n"
    + "@attribute battery_percent\tnumeric\n"
    + "@attribute battery_level\t{vlow, low, medium, high, vhigh}\n"
    + "@attribute battery_charging\t{true, false}\n"
    + "@attribute mins_since_last_used\tnumeric\n"
    + "@attribute last_app_used\t{}\n"
    + "@attribute mins_since_last_app_used\tnumeric\n"
    + "@attribute penultimate_app_used\t{}\n"
    + "@attribute mins_since_penultimate_app_used\tnumeric\n"
    + "@attribute num_previous_app_in_current_session\tnumeric\n"
    + "@attribute use\t{yes, no}\n"
    + "\n"
    + " @data\n";
	

	/**
	 * Both values are emitted as the first two columns. Only startTime also drives startDate.
	 */
	long startTime;
	long endTime;
	/**
	 * Holds the construction instant in the default time zone until setStartTime or setStartDate
	 * changes it. Every time-derived column reads this calendar.
	 */
	Calendar startDate = new GregorianCalendar();
	
	/**
	 * place_id and mins_in_place default to -1, the other counts to 0 and the strings to empty.
	 * These defaults are what writeFeatures emits for any field that is never set, and -1 is one
	 * of the declared place_id values.
	 */
	long place_id = -1;
	String grid_id = "";
	String cell_id = "";
	boolean place_wifi = false;
	boolean wifi_connected=false;
	int mins_in_place = -1;
	int num_grids_in_prior_5_mins = 0;
	int battery_percent = 0;
	int battery_level = 0;
	boolean battery_charging = false;
	int mins_since_last_used = 0;
	
	String last_app_used = "";
	int mins_since_last_app_used = 0;

	String penultimate_app_used = "";
	
	int mins_since_penultimate_app_used = 0;
	int num_previous_app_in_current_session = 0;
	
	boolean use = false;

	
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Keeps startDate in step with the new start time. Setting the field alone would leave the
	 * time columns at the old instant.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
		this.startDate.setTimeInMillis(startTime);
	}


	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getDate(){
		return getCalendarString(startDate);
	}
	
	
	public int getHourOfDay(){
		return startDate.get(Calendar.HOUR_OF_DAY);
	}
	
	public int getMinuteOfDay(){
		// Minutes since midnight, from 0 to 1439. For example, 13:45 gives 13*60+45 = 825.
		return startDate.get(Calendar.HOUR_OF_DAY)*60+startDate.get(Calendar.MINUTE);
	}
	
	public int getHalfHourOfDay(){
		// 825 minutes gives floor(27.5) = 27, so values run from 0 to 47.
		return (int)Math.floor(getMinuteOfDay()/30d);
	}
	
	public int getDayOfWeek(){
		// Uses Calendar numbering, Sunday = 1 through Saturday = 7, which matches the {1,...,7}
		// set declared in header.
		return startDate.get(Calendar.DAY_OF_WEEK);
	}
	
	public String getWeekendOrWeekday(){
		return weekday(startDate)?"weekday":"weekend";
	}
	
	/**
	 * Returns true for Monday to Friday and false for the two weekend values.
	 */
	private boolean weekday(Calendar cal) {
		return !(cal.get(Calendar.DAY_OF_WEEK)==1 || cal.get(Calendar.DAY_OF_WEEK)==7); // 1 means sunday, 7 means saturday
	}
	
	
	
	public long getPlace_id() {
		return place_id;
	}

	public void setPlace_id(long place_id) {
		this.place_id = place_id;
	}

	public String getGrid_id() {
		return grid_id;
	}

	public void setGrid_id(String grid_id) {
		this.grid_id = grid_id;
	}

	public String getCell_id() {
		return cell_id;
	}

	public void setCell_id(String cell_id) {
		this.cell_id = cell_id;
	}

	
	
	public boolean isPlace_wifi() {
		return place_wifi;
	}

	public void setPlace_wifi(boolean place_wifi) {
		this.place_wifi = place_wifi;
	}

	public boolean isWifi_connected() {
		return wifi_connected;
	}

	public void setWifi_connected(boolean wifi_connected) {
		this.wifi_connected = wifi_connected;
	}

	public int getMins_in_place() {
		return mins_in_place;
	}

	public void setMins_in_place(int mins_in_place) {
		this.mins_in_place = mins_in_place;
	}

	public int getNum_grids_in_prior_5_mins() {
		return num_grids_in_prior_5_mins;
	}

	public void setNum_grids_in_prior_5_mins(int num_grids_in_prior_5_mins) {
		this.num_grids_in_prior_5_mins = num_grids_in_prior_5_mins;
	}

	public int getBattery_percent() {
		return battery_percent;
	}

	public void setBattery_percent(int battery_percent) {
		this.battery_percent = battery_percent;
	}

	public String getBattery_level() {
		// Bands the stored battery_level, not battery_percent, into five labels with inclusive
		// 20-point cut-offs. For example, 20 or less (negatives included) gives vlow, 55 gives
		// medium, 80 gives high, and 81 or more gives vhigh.
		return battery_level<=20? "vlow" : (battery_level <= 40? "low" : (battery_level<=60? "medium" : (battery_level <=80?"high":"vhigh")));
	}

	public void setBattery_level(int battery_level) {
		this.battery_level = battery_level;
	}

	public boolean isBattery_charging() {
		return battery_charging;
	}

	public void setBattery_charging(boolean battery_charging) {
		this.battery_charging = battery_charging;
	}

	public int getMins_since_last_used() {
		return mins_since_last_used;
	}

	public void setMins_since_last_used(int mins_since_last_used) {
		this.mins_since_last_used = mins_since_last_used;
	}

	public String getLast_app_used() {
		return last_app_used;
	}

	public void setLast_app_used(String last_app_used) {
		this.last_app_used = last_app_used;
	}

	public int getMins_since_last_app_used() {
		return mins_since_last_app_used;
	}

	public void setMins_since_last_app_used(int mins_since_last_app_used) {
		this.mins_since_last_app_used = mins_since_last_app_used;
	}

	public String getPenultimate_app_used() {
		return penultimate_app_used;
	}

	public void setPenultimate_app_used(String penultimate_app_used) {
		this.penultimate_app_used = penultimate_app_used;
	}

	public int getMins_since_penultimate_app_used() {
		return mins_since_penultimate_app_used;
	}

	public void setMins_since_penultimate_app_used(
			int mins_since_penultimate_app_used) {
		this.mins_since_penultimate_app_used = mins_since_penultimate_app_used;
	}

	public int getNum_previous_app_in_current_session() {
		return num_previous_app_in_current_session;
	}

	public void setNum_previous_app_in_current_session(
			int num_previous_app_in_current_session) {
		this.num_previous_app_in_current_session = num_previous_app_in_current_session;
	}

	@Override
	public String toString() {
		// Lists only the raw fields. battery_level appears as the stored int rather than its band,
		// and neither the time-derived columns nor use are included.
		return "FeatureFile [startTime=" + startTime + ", endTime=" + endTime
				+ ", place_id=" + place_id
				+ ", grid_id=" + grid_id + ", cell_id=" + cell_id
				+ ", place_wifi=" + place_wifi + ", wifi_connected="
				+ wifi_connected + ", mins_in_place=" + mins_in_place
				+ ", num_grids_in_prior_5_mins=" + num_grids_in_prior_5_mins
				+ ", battery_percent=" + battery_percent + ", battery_level="
				+ battery_level + ", battery_charging=" + battery_charging
				+ ", mins_since_last_used=" + mins_since_last_used
				+ ", last_app_used=" + last_app_used
				+ ", mins_since_last_app_used=" + mins_since_last_app_used
				+ ", penultimate_app_used=" + penultimate_app_used
				+ ", mins_since_penultimate_app_used="
				+ mins_since_penultimate_app_used
				+ ", num_previous_app_in_current_session="
				+ num_previous_app_in_current_session + "]";
	}


	public String writeFeatures(){
		// Builds one comma-separated row ending in a newline, with use rendered as yes or no.
		// Strings are inserted unquoted, so grid_id, cell_id and the app names must not contain
		// commas or newlines, or the columns shift.
		String result = getStartTime() + ","
				+ getEndTime() + ","
	            + getHourOfDay() + ","
	            + getMinuteOfDay() + ","
	            + getHalfHourOfDay() + ","
	            + getDayOfWeek() + ","
	            + getWeekendOrWeekday() + ","
				+ place_id + ","
				+ grid_id + ","
				+ cell_id + ","
				+ place_wifi + ","
				+ wifi_connected + ","
				+ mins_in_place + ","
				+ num_grids_in_prior_5_mins + ","
				+ battery_percent + ","
				+ getBattery_level() + ","
				+ battery_charging + ","
				+ mins_since_last_used + ","
				+ last_app_used + ","
				+ mins_since_last_app_used + ","
				+ penultimate_app_used + ","
				+ mins_since_penultimate_app_used + ","
				+ num_previous_app_in_current_session + ","
				+ (isUse() ? "yes" : "no") + "\n";
        
		return result;
	}
	
	public String writeHeader(){
		return header;
	}
	
	/**
	 * Appends one row to appFile/.consia/<modelName>.arff. Returns false when appFile cannot be
	 * read or when any step throws; the exception is logged, not rethrown.
	 */
	public boolean writeToFile(File appFile, String modelName) {
		boolean successful = true;
	    String appFilename = modelName + ".arff";
		File dataRecordsFile = new File("/system/consia", appFilename);
		boolean isNewFile = false;

		try {
            if (appFile.canRead()) {
            	
            	//create the file if it does not exist
            	File f = new File(appFile.getPath()+"/.consia",appFilename);
            	// Only the readability of appFile is checked, and the .consia directory is not
            	// created here. If that directory is absent, createNewFile throws and the method
            	// returns false.
            	if ( ! f.exists()) {
            		logger.d("MLPredictionImpl: Creating Feature File: " + f.getAbsolutePath());
            		f.createNewFile();
            		// The header is written only when the file was created in this same call. A
            		// file that already exists, even an empty one, gets just the data row.
            		isNewFile = true;
            		logger.d("MLPredictionImpl: Created Feature File: " + f.getAbsolutePath());
            	}
            	logger.d("MLPredictionImpl: Writing to Feature File: " + f.getAbsolutePath());
            	//open in append mode
            	FileOutputStream featureFileOutputStream = new FileOutputStream(f, true);
                // write the feature list to the file
    			if (isNewFile) {
    				//write the header if new file
    				featureFileOutputStream.write(writeHeader().getBytes());
    			}
            	// Because the stream was opened in append mode, earlier rows are kept and each
            	// call adds exactly one line.
            	featureFileOutputStream.write(writeFeatures().getBytes());
            	
            	featureFileOutputStream.flush();
            	featureFileOutputStream.close();
            	
		    } else {
                // indicate permission denial on the sd card
                logger.d("MLPredictionImpl: Can not read SD card to write feature file.");
                successful = false;
		    }
		} catch (Exception e1) {
            logger.e("MLPredictionImpl: Error in flushQueue. " + e1.getMessage(), e1, new Object[0]);
            successful = false;
		}
		return successful;
	}


	private static String getCalendarString(Calendar cal){
		// Calendar months are zero-based, hence the +1. The result has the form yyyy-MM-dd
		// HH:mm:ss, with each field after the year zero-padded to two digits.
		String calStr = cal.get(Calendar.YEAR)+"-"+String.format("%02d",cal.get(Calendar.MONTH)+1)+"-"+String.format("%02d",cal.get(Calendar.DAY_OF_MONTH))+" "+String.format("%02d",cal.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d",cal.get(Calendar.MINUTE))+":"+String.format("%02d",cal.get(Calendar.SECOND));
		return calStr;
				
	}

	/**
	 * Returns the live calendar object itself, so changing it changes every time-derived column.
	 */
	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar calendar) {
		// Replaces the calendar without touching startTime, so the time columns and the starttime
		// column can then describe different instants.
		this.startDate = calendar;
	}

	public boolean isUse() {
		return use;
	}

	public void setUse(boolean use) {
		this.use = use;
	}
	

}
