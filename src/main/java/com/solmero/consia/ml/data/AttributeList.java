package com.solmero.consia.ml.data;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.utils.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Represents the list of attributes and their values and the list of all possible class labels for this instance 
 * Also has the ability of creating files in a given directory and writing in to the files 
 * Creates a header for the file in the directory from the list of attributes and class labels 
 */

/*
 * The lifecycle of this class

 * create an object of the class
 * set the relation if it is a different relation ie different set of features than default
 * set the list of attributes if it is a different set of attributes than default ones
 * set the values of attributes as agent observes environment
 * set the class label at the time of learning or predicting
 * call writeToFile to write this data to a file or writetodb to write to the database
 */

public class AttributeList {

	/**
	 * One logger shared by all instances; the messages below carry their own class prefix.
	 */
	private static final Logger logger = LoggerFactory.getLogger();

	private String relation;

	/**
	 * The order of this list is the column order in both the header and every data row.
	 */
	protected List<Attribute> attributes;

	/**
	 * Values are keyed by attribute name. A value may be stored for a name that is not in the
	 * attribute list; it is then kept but never written by getData or toString.
	 */
	protected Map<String,String> attributeValues;

	// these are the different values for the class attribute for this relation
	protected List<String> allClassLabels;

	// this is the class that automatically comes with the instance. This will be set when learning
	protected String classLabel;

	// initialize with the common time attributes and the yes/no class labels
	public AttributeList() {
		// set the name of the relation
		setRelationName("CommonPrediction");
		// Both collections must exist before the addAttribute calls below, which append to them.
		this.attributes = new ArrayList<Attribute>();
		this.attributeValues = new HashMap<String, String>();

		// Default class labels, used by getHeader unless setAllClassLabels replaces them.
		this.allClassLabels = new ArrayList<String>();
		this.allClassLabels.add("yes");
		this.allClassLabels.add("no");

		// all the common features but either discrete or numeric
		addAttribute("starttime", false);
		addAttribute("endtime", false);
		addAttribute("tz_offset", false);
		addAttribute("time_hour_of_day", false);
		addAttribute("time_minute_of_day", false);
		addAttribute("time_half_hour_of_day", false);

		// The six attributes above are numeric and these three are discrete; together they are
		// always the first nine columns, and subclasses append after them.
		addAttribute("time_period_of_day", true);
		addAttribute("time_day_of_week", true);
		addAttribute("time_weekday_weekend", true);

	}

	/**
	 * Sets the class label from startStr, then fills the time values. This must run after this(),
	 * which creates the value map.
	 */
	public AttributeList(long startTime, long curTime,String startStr) {
		this();
		this.classLabel = startStr;
		setStartTime(startTime);
		setEndTime(curTime);
	}

	/*
	 * adds a new attribute to the list of attributes of given type ie discrete or numeric
	 */
	public void addAttribute(String attName,boolean discrete) {
		// Appends to the end of the list. A name already present is added again, giving two
		// columns that both read the same map entry.
		Attribute a = new Attribute();
		a.setName(attName);
		a.setDiscrete(discrete);
		this.attributes.add(a);
	}

	/**
	 * Drops the matching attribute and its stored value; an unknown name changes nothing.
	 */
	public void removeAttribute(String attName) {
		for (int i=0; i < this.attributes.size(); i++) {
			Attribute a = this.attributes.get(i);
			if( a.getName().equals(attName) ) {
				this.attributeValues.remove(a.getName());
				this.attributes.remove(a);
			}
		}
	}

	/*
	 * set the name of the relation if you want a new one
	 */
	public void setRelationName(String name) {
		this.relation = name;
	}

	public String getRelationName() {
		return relation;
	}

	/*
	 * set the whole list of attributes that you would like to learn on. This might be the case if
	 * you have a completely different set of attributes than what we provide by default
	 */
	public void setAttributeList(List<Attribute> attList) {
		// The given list is kept as is, not copied, so later changes by the caller show up in the
		// header and rows.
		this.attributes = attList;
	}

	public List<Attribute> getAttributeList() {
		return attributes;
	}

	public List<String> getAllClassLabels() {
		return allClassLabels;
	}

	/*
	 * this is just the list ie class labels that you would like to use. But the actual one for each instance
	 * will be set in setClassLabel method
	 */
	public void setAllClassLabels(List<String> classList) {
		this.allClassLabels = classList;
	}

	/*
	 * prints the header of the relation like @relation CommonPrediction
	 * Note: The last line in this method is "\n@data" followed by a newline char
	 * Eg:
	 * 		@relation CommonPrediction
	 * 		@attribute att1	discrete
	 * 		@attribute att2	numeric
	 * 		@attribute label	{yes,no}
	 * 		@data
	 */
	public String getHeader() {
		// Each attribute becomes one line "@attribute name<TAB>discrete" or "@attribute
		// name<TAB>numeric", in list order.
		StringBuilder sb = new StringBuilder();

		sb.append("@relation ")
		.append(this.relation)
		.append("\n");

		for(Attribute a: this.attributes) {
			sb.append("@attribute ")
			.append(a.name)
			.append("\t");
			if( a.isDiscrete() ) {
				sb.append("discrete\n");	
			}
			else {
				sb.append("numeric\n");
			}
		}

		// print the class label
		sb.append("@attribute ")
		.append("label")
		.append("\t");
		// Labels [yes, no] give "{yes,no}"; an empty label list gives "discrete" instead of a set.
		if( allClassLabels.size() > 0 ) {
			sb.append("{");
			for(int i=0; i < allClassLabels.size()-1; i++)
				sb.append( allClassLabels.get(i) + ",");
			sb.append(allClassLabels.get(allClassLabels.size()-1)).append("}");
		}
		else {
			sb.append("discrete");
		}
		sb.append("\n");

		// The header ends with @data, so rows appended later by writeToFile follow it directly.
		sb.append("@data").append("\n");

		return sb.toString();
	}

	/*
	 * returns the data as a string. This String should be in the order of the attributes for the relation
	 * For eg:
	 * 		attributes are att1, att2,..attN. Then for this instance if it looks like
	 * 			att1 = value1
	 * 			att2 = value2
	 * 			...
	 * 			attN = valueN
	 * 		Then this method returns the string as:
	 * 			value1,value2,...,valueN,classLabel
	 * 
	 * Every instance should be on a newline because it is getting written to the file. So \n is appended at the end
	 */
	public String getData() {
		// A value that was never set is appended as the text "null", which keeps the column count
		// intact.
		StringBuilder sb = new StringBuilder();

		for(int i=0; i < this.attributes.size(); i++) {
			Attribute a = this.attributes.get(i);
			sb.append(this.attributeValues.get( a.getName() )).append(",");
		}

		// The class label is always the last column; an unset label is written as "null".
		sb.append(classLabel).append("\n");

		return sb.toString();
	}


	/*
	 * The location where you want to write this instance
	 * If the file already exists ie somebody called this method before to write the same file, then 
	 * we dont write the header again. It just appends the data
	 * 
	 * If this is the first time this file is getting written to, then we prepend the header at the very beginning
	 */
	public boolean writeToFile(File featureDir,String fileName) {
		logger.d("AttributeList: writing features to "+fileName + " : "+getData());
		boolean result = false;
		try
		{
			// An unreadable directory returns false before any file is created.
			if( !featureDir.canRead() ) {
				logger.d("MLFeatureCapture: Can not read SD card to write feature file.");
				return result;
			}

			File f = new File(featureDir.getPath(),fileName);
			boolean fileExists = true;
			// The header is written only when this call creates the file, so an existing file gets
			// rows only.
			if( !f.exists() ) {
				logger.d("MLFeatureCapture: Creating Feature File: "+ f.getAbsolutePath());
				f.createNewFile();
				logger.d("MLFeatureCapture: Created Feature File: "+ f.getAbsolutePath());
				fileExists = false;
			}

			// write everything to the file
			logger.d("MLFeatureCapture: Writing to Feature File: "+ f.getAbsolutePath());
			FileOutputStream out;
			// Append mode keeps the rows already in the file.
			out = new FileOutputStream( f, true );
			if( !fileExists ) {
				// getBytes uses the platform default charset.
				out.write(getHeader().getBytes());
			}
			out.write(getData().getBytes());
			// flush and close the file
			out.flush();
			out.close();
			result = true;
		}
		catch (Exception e)
		{
			// Any exception ends up here and the method returns false.
			logger.e("MLFeatureCapture: Error in flushQueue. " + e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Only APP and ALL are handled; any other type writes nothing.
	 */
	public boolean writeToDb(ClassifierConstants.PredictionType type,String appName) {
		logger.d("AttributeList: writing features to db");
		boolean result = false;
		try
		{           
			
			if(type.equals(ClassifierConstants.PredictionType.APP)){
				writeAppFeaturesToDb(appName);
			}
			else if(type.equals(ClassifierConstants.PredictionType.ALL)){
				writeAllFeaturesToDb();
			}
			
			logger.d("AttributeList: Writing to db Feature tables");
			
		}
		catch (Exception e)
		{
			logger.e("AttributeList: Error writing to db. " + e.getMessage(), e);
		}
		result = true;
		return result;
	}
	
	public boolean writeAppFeaturesToDb(String appName){
		logger.d("AttributeList: writing App features to db");
		// Obtains the shared database and releases it again; a null handle is skipped.
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		
		if(db != null)
			db.release();
		
		return true;
		
	}
	
	public boolean writeAllFeaturesToDb(){
		logger.d("AttributeList: writing all features to db");
		// Same as writeAppFeaturesToDb: a null handle is skipped, otherwise it is released.
		ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
		
		if(db != null)
			db.release();
				
		return true;
	}

	/**
	 * Values come back in attribute order, with null for any attribute that has no value.
	 */
	public List<String> getAttributeValues() {
		List<String> l = new ArrayList<String>();
		for(Attribute a: attributes) {
			l.add( attributeValues.get(a.name) );
		}
		return l;
	}

	/**
	 * attValues must have at least as many entries as there are attributes, or get throws
	 * IndexOutOfBoundsException; extra entries are ignored.
	 */
	public void setAttributeValues(List<String> attValues) {
		// the order of attribute values is the attribute list order
		int i = 0;
		for(Attribute a: attributes) {
			attributeValues.put(a.name, attValues.get(i));
			i++;
		}
	}

	/*  setters and getters for the time features	 */
	public void setStartTime(long startTime) {
		// All the time features come from startTime, read in the device's default time zone. For
		// example, 14:45 gives hour 14, minute 885, half hour 29 and period 2.
		this.attributeValues.put("starttime", Long.toString(startTime));

		// get the Terminal local date/time as the calendar instance
		Calendar currentTime = new GregorianCalendar();
		currentTime.setTimeInMillis(startTime);
		int offsetFromUTC = DateUtil.offsetFromUTC(currentTime);
		this.attributeValues.put("tz_offset", Integer.toString(offsetFromUTC));

		int hourOfTheDay = currentTime.get(Calendar.HOUR_OF_DAY);
		this.attributeValues.put("time_hour_of_day", Integer.toString(hourOfTheDay));

		int minOfTheDay = (hourOfTheDay*60) + currentTime.get(Calendar.MINUTE);
		this.attributeValues.put("time_minute_of_day", Integer.toString(minOfTheDay) );

		// minOfTheDay is never negative, so this is integer division by 30, giving a range of 0 to
		// 47.
		int halfhourOfTheDay = (int)(Math.floor(minOfTheDay/30.0d));
		this.attributeValues.put("time_half_hour_of_day", Integer.toString(halfhourOfTheDay) );

		// Hour buckets: 1-5 give 5, 6-8 give 0, 9-12 give 1, 13-17 give 2, 18-20 give 3, and 21-23
		// and 0 give 4. HOUR_OF_DAY is 0 to 23, so 24 never occurs.
		int time_period_of_day = 0;
		if( hourOfTheDay > 0 && hourOfTheDay <= 5 ) {
			time_period_of_day = 5;
		}
		else if (hourOfTheDay > 5 && hourOfTheDay <= 8 ) {
			time_period_of_day = 0;
		}
		else if (hourOfTheDay > 8 && hourOfTheDay <= 12 ) {
			time_period_of_day = 1;
		}
		else if (hourOfTheDay > 12 && hourOfTheDay <= 17 ) {
			time_period_of_day = 2;
		}
		else if (hourOfTheDay > 17 && hourOfTheDay <= 20 ) {
			time_period_of_day = 3;
		}
		else if (hourOfTheDay > 20 && hourOfTheDay <= 24 || hourOfTheDay == 0) {
			time_period_of_day = 4;
		}
		this.attributeValues.put("time_period_of_day", Integer.toString(time_period_of_day) );

		// Calendar DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
		int dayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK);
		this.attributeValues.put("time_day_of_week", Integer.toString(dayOfWeek) );

		if(weekday(currentTime))
			this.attributeValues.put("time_weekday_weekend", "weekday");
		else
			this.attributeValues.put("time_weekday_weekend", "weekend");
	}

	public long getStartTime() {
		// Integer and long getters throw NumberFormatException if the value was never set.
		return Long.parseLong(attributeValues.get("starttime"));
	}

	public void setEndTime(long endTime) {
		this.attributeValues.put("endtime", Long.toString(endTime));
	}

	public long getEndTime() {
		return Long.parseLong(attributeValues.get("endtime"));
	}

	/* setters and getters for the location features */
	public void setPlaceId(String placeId){
		// Location and app setters store values even when the attribute is not in the list; they
		// only appear in output once a matching attribute is added.
		this.attributeValues.put("place_id", placeId);
	}
	
	public String getPlaceId() {
		return attributeValues.get("place_id");
	}

	public void setGridId(String gridId){
		this.attributeValues.put("grid_id", gridId);
	}
	
	public String getGridId() {
		return attributeValues.get("grid_id");
	}

	public void setCellId(String cellId){
		this.attributeValues.put("cell_id", cellId);
	}

	public String getCellId() {
		return attributeValues.get("cell_id");
	}

	public void setPlaceWifi(boolean placewifi){
		this.attributeValues.put("place_wifi", Boolean.toString(placewifi));
	}
	
	public boolean getPlaceWifi() {
		// Boolean getters return false when the value was never set.
		return Boolean.parseBoolean(attributeValues.get("place_wifi"));
	}

	public void setWifiConnected(boolean wifiConnected){
		this.attributeValues.put("wifi_connected", Boolean.toString(wifiConnected));
	}
	
	public boolean getWifiConnected() {
		return Boolean.parseBoolean(attributeValues.get("wifi_connected"));
	}

	public void setMinsInPlace(int minsInPlace){
		this.attributeValues.put("mins_in_place", Integer.toString(minsInPlace));
	}
	
	public int getMinsInPlace() {
		return Integer.parseInt(attributeValues.get("mins_in_place"));
	}

	public void setNumGridsInPrior5Mins(int numGridsInprior5Mins) {
		this.attributeValues.put("num_grids_in_prior_5_mins", Integer.toString(numGridsInprior5Mins));
	}

	public int getNumGridsInPrior5Mins() {
		return Integer.parseInt(attributeValues.get("num_grids_in_prior_5_mins"));
	}

	/* setters and getters for the battery features */
	public void setBattery(int batteryPercent, boolean batteryCharging) {
		// Buckets include their upper bound: 20 gives vlow, 21 gives low, 80 gives high and 81
		// gives vhigh. Values below 0 fall into vlow.
		this.attributeValues.put("battery_percent", Integer.toString(batteryPercent));
		
		if( batteryPercent <= 20 ) {
			this.attributeValues.put("battery_level", "vlow");
		}
		else if( batteryPercent <= 40 ) {
			this.attributeValues.put("battery_level", "low");
		}
		else if( batteryPercent <= 60 ) {
			this.attributeValues.put("battery_level", "medium");
		}
		else if( batteryPercent <= 80 ) {
			this.attributeValues.put("battery_level", "high");
		}
		else {
			this.attributeValues.put("battery_level", "vhigh");
		}
		
		this.attributeValues.put("battery_charging", Boolean.toString(batteryCharging));
	}

	public void setBatteryPercent(int batteryPercent) {
		// Sets only the percent; battery_level and battery_charging are left unchanged.
		this.attributeValues.put("battery_percent", Integer.toString(batteryPercent));
	}
	
	public int getBatteryPercent() {
		return Integer.parseInt(attributeValues.get("battery_percent"));
	}
	
	public boolean getBatteryCharging() {
		return Boolean.parseBoolean(attributeValues.get("battery_charging"));
	}
	
	public void setPreviousBatteryDischarge( double batteryDischarge ) {
		this.attributeValues.put("previous_battery_discharge", Double.toString(batteryDischarge));
	}
	
	public double getPreviousBatteryDischarge() {
		// Double getters throw when the value was never set.
		return Double.parseDouble(attributeValues.get("previous_battery_discharge"));
	}
	
	public void setBatteryDischargeEstimate( double batteryDischarge ) {
		this.attributeValues.put("battery_discharge_estimate", Double.toString(batteryDischarge));
	}
	
	public double getBatteryDischargeEstimate() {
		return Double.parseDouble(attributeValues.get("battery_discharge_estimate"));
	}

	public void setBatteryDischargeRate( double batteryDischargeRate ) {
		this.attributeValues.put("battery_discharge_rate", Double.toString(batteryDischargeRate));
	}
	
	public double getBatteryDischargeRate() {
		return Double.parseDouble(attributeValues.get("battery_discharge_rate"));
	}
	
	public void setMinsSinceBatteryCharge(int minsSinceLastCharge) {
		this.attributeValues.put("mins_since_battery_charge", Integer.toString(minsSinceLastCharge));
	}
	
	public int getMinsSinceBatteryCharge() {
		return Integer.parseInt(attributeValues.get("mins_since_battery_charge"));
	}

	 /*  setters and getters for the app features	  */
	public void setMinsSincePhoneLastUsed(int minsSincePhoneUsed) {
		this.attributeValues.put("mins_since_phone_last_used", Integer.toString(minsSincePhoneUsed));
	}
	
	public int getMinsSincePhoneLastUsed() {
		return Integer.parseInt(attributeValues.get("mins_since_phone_last_used"));
	}
	
	public void setLastAppUsed(String lastAppName) {
		this.attributeValues.put("last_app_used", lastAppName);
	}
	
	public String getLastAppUsed() {
		return attributeValues.get("last_app_used");
	}

	public void setMinsSinceLastAppUsed(int minsSinceLastAppUsed) {
		this.attributeValues.put("mins_since_last_app_used", Integer.toString(minsSinceLastAppUsed));
	}
	
	public int getMinsSinceLastAppUsed() {
		return Integer.parseInt(attributeValues.get("mins_since_last_app_used"));
	}

	public void setSecondLastAppUsed(String secondLastAppName) {
		this.attributeValues.put("second_last_app_used", secondLastAppName);
	}
	
	public String getSecondLastAppUsed() {
		return attributeValues.get("second_last_app_used");
	}

	public void setMinsSinceSecondLastAppUsed(int minsSinceSecondLastAppUsed) {
		this.attributeValues.put("mins_since_second_last_app_used", Integer.toString(minsSinceSecondLastAppUsed));
	}
	
	public int getMinsSinceSecondLastAppUsed() {
		return Integer.parseInt(attributeValues.get("mins_since_second_last_app_used"));
	}

	public void setNumPrevAppsInSession(int numPreviousApps) {
		this.attributeValues.put("num_previous_app_in_current_session", Integer.toString(numPreviousApps) );
	}
	
	public int getNumPrevAppsInSession() {
		String attValue = attributeValues.get("num_previous_app_in_current_session");
		// Unlike the other numeric getters, this returns 0 when the value was never set.
		return attValue != null? Integer.parseInt(attValue):0;
	}

	public void setNetworkType(String networkType) {
		this.attributeValues.put("network_type", networkType);
	}
	
	public String getNetworkType() {
		return attributeValues.get("network_type");
	}

	/* setters and getters for the bluetooth features*/
	public void setBluetoothConnectedDevice(String bluetoothDeviceName) {
		this.attributeValues.put("bluetooth_connected_device_name", bluetoothDeviceName );
	}
	
	public String getBluetoothConnectedDevice() {
		return attributeValues.get("bluetooth_connected_device_name");
	}

	/* setters and getters for the phone setting features*/
	public void setRingerMode(String ringerMode) {
		this.attributeValues.put("ringer_mode", ringerMode);
	}
	
	public String getRingerMode() {
		return attributeValues.get("ringer_mode");
	}

	public void setHeadsetConnected(boolean headsetConnected) {
		this.attributeValues.put("headset_connected", Boolean.toString(headsetConnected) );
	}
	
	public boolean getHeadsetConnected() {
		return Boolean.parseBoolean(attributeValues.get("headset_connected"));
	}

	/*setters and getters for the user specific features*/
	public void setLastPlaceId(String placeId) {
		this.attributeValues.put("last_place_id", placeId );
	}
	
	public String getLastPlaceId() {
		return attributeValues.get("last_place_id");
	}

	public void setMinsSpentInLastPlace(int minsSpentInLastPlace) {
		this.attributeValues.put("mins_spent_in_last_place", Integer.toString(minsSpentInLastPlace));
	}
	
	public int getMinsSpentInLastPlace() {
		return Integer.parseInt(attributeValues.get("mins_spent_in_last_place"));
	}

	public void setSecondLastPlaceId(String secondLastPlaceId) {
		this.attributeValues.put("second_last_place_id", secondLastPlaceId );
	}
	
	public String getSecondLastPlaceId() {
		return attributeValues.get("second_last_place_id");
	}

	public void setMinsSpentInSecondLastPlace(int minsSpentInSecondLastPlace) {
		this.attributeValues.put("mins_spent_in_second_last_place", Integer.toString(minsSpentInSecondLastPlace));
	}
	
	public int getMinsSpentInSecondLastPlace() {
		return Integer.parseInt(attributeValues.get("mins_spent_in_second_last_place"));
	}
	
	public void setMinsSinceLastPositive(int minsSinceLastPositive) {
		this.attributeValues.put("mins_since_last_positive", Integer.toString(minsSinceLastPositive));
	}
	
	public int getMinsSinceLastPositive() {
		return Integer.parseInt(attributeValues.get("mins_since_last_positive"));
	}

	public void setClassLabel(String classLabel) {
		this.classLabel = classLabel;
	}
	
	public String getClassLabel() {
		return this.classLabel;
	}

	/*
	 * returns true if it is one of these weekdays 
	 * Monday, Tuesday, Wednesday, Thursday and Friday
	 */
	private boolean weekday(Calendar currentTime) {
		// True for Monday through Friday, false for Saturday and Sunday.
		return ( !( currentTime.get(Calendar.DAY_OF_WEEK) == (Calendar.SUNDAY ) 
				|| currentTime.get(Calendar.DAY_OF_WEEK) == (Calendar.SATURDAY) ) 
				? true : false );
	}

	/*
	 * This methods returns a csv version of the attribute values of this instance
	 */
	public String toString() {
		// Same values as getData but without the class label or the trailing newline.
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<attributes.size();i++ ) {
			sb.append(attributeValues.get(attributes.get(i).name));
			if( i < attributes.size()-1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

}
