/*
 * Collects one training instance as named attribute values and appends it as a row to an ARFF
 * feature file. The ordered attributes list fixes the column order of both the header and every
 * data row, while attributeValues maps each column name to its text value. The constructor
 * registers the start, end, time-zone and time-of-day columns first, so subclasses add their own
 * columns after them. Setters fill the map, and setStartTime derives every time_ value from one
 * timestamp. writeToFile emits the header only when it creates the file, then appends a row built
 * by looking each column name up in the map.
 */
package com.solmero.consia.ml.data.attribute.lists;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.data.attribute.Attribute;
import com.solmero.consia.ml.data.attribute.AttributeConstants;
import com.solmero.consia.utils.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Class to store all attributes for a instance and write it to arff file
 */
public class AttributeList {

    private static final Logger logger = LoggerFactory.getLogger();

    // relation inside the arff file
    private String relation;

    /**
     * Order matters: getHeader, getData, toString, getAttributeValues and setAttributeValues all
     * walk this list. A column's position is therefore the order in which addAttribute was called.
     */
    protected List<Attribute> attributes; //name, type
    /**
     * Keys need not match registered columns. Setters may store names this instance never
     * registered, and such values are never written, because output only looks up names found in
     * attributes.
     */
    protected Map<String, String> attributeValues; //Attribute_name:value
    /**
     * Nominal classes listed in braces for the label column, yes and no by default. A subclass
     * that replaces this with an empty list gets the label column typed discrete instead.
     */
    protected List<String> allClassLabels;
    /**
     * Written as the last field of each data row. It stays null until the three-argument
     * constructor or setClassLabel assigns it.
     */
    protected String classLabel;

    /**
     * Registers nine base columns before any subclass column: three raw time fields and six
     * derived time_ fields. Every relation therefore starts with these nine in this order.
     */
    public AttributeList() {
        setRelationName("CommonPrediction");
        attributes = new ArrayList<Attribute>();
        attributeValues = new HashMap<String, String>();
        allClassLabels = new ArrayList<String>();
        allClassLabels.add("yes");
        allClassLabels.add("no");

        addAttribute("starttime", false);
        addAttribute("endtime", false);
        addAttribute("tz_offset", false);

        //automatically add time_ attributes to any instance
        addAttribute("time_hour_of_day", false);
        addAttribute("time_minute_of_day", false);
        addAttribute("time_half_hour_of_day", false);
        addAttribute("time_period_of_day", true);
        addAttribute("time_day_of_week", true);
        addAttribute("time_weekday_weekend", true);
    }

    /**
     * Chains to the no-argument constructor so the base columns exist before values are stored.
     * setStartTime also fills tz_offset and all time_ values, so only endtime needs its own
     * setter.
     */
    AttributeList(long startTime, long endTime, String label) {
        this();
        this.classLabel = label;

        setStartTime(startTime);
        setEndTime(endTime);
    }

    /**
     * Appends to the end of the column order without checking for an existing name. Adding a name
     * twice creates two columns that both read the same map entry.
     */
    public void addAttribute(String name, boolean isDiscrete) {
        Attribute attribute = new Attribute(name);
        attribute.setDiscrete(isDiscrete);
        attributes.add(attribute);
    }

    /**
     * Removes entries from allAttrib in place and returns the same list. Positions in toRemove
     * refer to the original list and must be ascending, because each removal shifts later entries
     * left by one; -1 entries are skipped. Example: [a,b,c,d] with [1,3] first removes index 1,
     * giving [a,c,d], then index 3-1=2, giving [a,c].
     */
    public static List<String> removeAttributes(List<String> allAttrib, List<Integer> toRemove) {
        int removed = 0;
        for (int i = 0; i < toRemove.size(); i++) {
            Integer str = toRemove.get(i);
            // str - removed unboxes to an int, so List.remove(int) removes by position rather than
            // by matching an Integer value.
            if (str != -1) {
                //Removing attribute on a smaller list as more attributes removed.
                allAttrib.remove(str - removed++);
            }
        }
        return allAttrib;
    }

    /**
     * Linear search for the first column with exactly this name, returning its position, or -1
     * when none matches.
     */
    public int getAttributeIndex(String attributeName) {
        int index = -1;
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).getName().equals(attributeName)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Package-private. Subclass constructors call it after the base constructor has already set
     * CommonPrediction, so theirs wins.
     */
    void setRelationName(String relation) {
        this.relation = relation;
    }

    public List<Attribute> getAttributeList() {
        return attributes;
    }

    private String getHeader() {
        StringBuilder builder = new StringBuilder();

        builder.append("@relation ").append(relation).append("\n");

        for (Attribute attr : attributes) {
            builder.append("@attribute ").append(attr.getName()).append("\t");
            if (attr.isDiscrete()) {
                builder.append("discrete\n");
            } else {
                builder.append("numeric\n");
            }
        }
        builder.append("@attribute ").append("label").append("\t");
        if (allClassLabels.size() > 0) {
            builder.append("{");
            // Stops one short of the end so the last label is appended without a trailing comma
            // before the closing brace.
            for (int i = 0; i < allClassLabels.size() - 1; i++) {
                builder.append(allClassLabels.get(i) + ",");
            }
            builder.append(allClassLabels.get(allClassLabels.size() - 1)).append("}");
        } else {
            builder.append("discrete");
        }
        builder.append("\n@data\n");
        return builder.toString();
    }

    /**
     * Builds one CSV row in column order, with each value followed by a comma and the class label
     * ending the line; nine columns give nine commas before the label. An unset column is appended
     * by StringBuilder as the text null.
     */
    private String getData() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attr = attributes.get(i);
            builder.append(attributeValues.get(attr.getName())).append(",");
        }
        builder.append(classLabel).append("\n");

        return builder.toString();
    }

    /**
     * Appends this instance's row to fileName inside path and returns true only when the write
     * completes. It returns false without writing if path is not readable. Any exception while
     * waiting, creating or writing is logged and also yields false.
     */
    public boolean writeToFile(File path, String fileName) {
        boolean fileWritten = false;
        logger.d("AttributeList: writing features to " + fileName + " : " + getData());
        try {
            if (path.canRead()) {
                // Get latch so that this capture thread can get the latch and wait
                CountDownLatch featureFilesAvailableSignal = AttributeConstants.featureUpgradeSignals.getFeatureFilesAvailableSignal();
                // Blocks until the shared signal counts down to zero; a null latch, or one already
                // at zero, lets the write go ahead at once. An interrupt during await is caught
                // below and the method returns false.
                if ((featureFilesAvailableSignal != null) && (featureFilesAvailableSignal.getCount() > 0)) {
                    logger.i("AttributeList: Waiting for feature file available signal");
                    featureFilesAvailableSignal.await();
                    logger.i("AttributeList: Received signal to start feature capturing");
                }
                boolean writeHeader = false;
                File file = new File(path.getPath(), fileName);
                // The header is written only when this call creates the file, so an existing file
                // is assumed to start with a matching header. Rows are appended under whatever
                // header the file already has.
                if (!file.exists()) {
                    logger.d("MLFeatureCapture: Creating Feature File: " + file.getAbsolutePath());
                    file.createNewFile();
                    writeHeader = true;
                    logger.d("MLFeatureCapture: Created Feature File: " + file.getAbsolutePath());
                }

                logger.d("MLFeatureCapture: Writing to Feature File: " + file.getAbsolutePath());
                // Opened in append mode so rows from earlier calls are kept.
                FileOutputStream fos = new FileOutputStream(file, true);
                if (writeHeader) {
                    fos.write(getHeader().getBytes());
                }
                fos.write(getData().getBytes());
                fos.flush();
                fos.close();
                fileWritten = true;
            } else {
                logger.d("MLFeatureCapture: Can not read SD card to write feature file.");
                return fileWritten;
            }
        } catch (Exception e) {
            logger.e("MLFeatureCapture: Error in flushQueue. " + e.getMessage(), e);
        }
        return fileWritten;
    }

    /**
     * Returns the values in column order, one per column, with null for any unset column. A new
     * list is built on each call.
     */
    public List<String> getAttributeValues() {
        List<String> uniqNeighbours = new ArrayList<String>();
        for (Attribute attr : attributes) {
            String val = attributeValues.get(attr.getName());
            uniqNeighbours.add(val);
        }
        return uniqNeighbours;
    }

    /**
     * Assigns values by position to the columns in order. The list needs at least as many entries
     * as there are columns, and extra entries are ignored. A shorter list throws
     * IndexOutOfBoundsException partway through, leaving the earlier columns already updated.
     */
    public void setAttributeValues(List<String> attributeValues) {
        int index = 0;
        for (Attribute attr : attributes) {
            String val = attr.getName();
            this.attributeValues.put(val, attributeValues.get(index));
            index++;
        }
    }

    //----------------------------------Time Attributes--------------------------------------------------//

    public void setStartTime(long startTime) {
        // Every time_ value is derived from this one timestamp using the default time zone of
        // GregorianCalendar, so the same instant can yield different hours on devices in different
        // zones. tz_offset is taken from DateUtil.offsetFromUTC for that same calendar.
        attributeValues.put("starttime", Long.toString(startTime));

        // create a 'time_' attribute for this time.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(startTime);

        int tz = DateUtil.offsetFromUTC(cal);
        attributeValues.put("tz_offset", Integer.toString(tz));

        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY); // 0-23
        attributeValues.put("time_hour_of_day", Integer.toString(hourOfDay));

        // Example: 14:45 gives 14*60+45 = 885.
        int minOfDay = hourOfDay * 60 + cal.get(Calendar.MINUTE);
        attributeValues.put("time_minute_of_day", Integer.toString(minOfDay));

        // Gives a 30-minute slot from 0 to 47; 885/30.0 = 29.5 floors to 29.
        int halfHourOfDay = (int) Math.floor(minOfDay / 30.0);
        attributeValues.put("time_half_hour_of_day", Integer.toString(halfHourOfDay));

        // Buckets: hour 0 and 21-23 give 4, 1-5 give 5, 6-8 give 0, 9-12 give 1, 13-17 give 2, and
        // 18-20 give 3. For example, hour 14 gives 2. Because HOUR_OF_DAY runs 0-23, every hour
        // reaches one branch.
        int periodOfDay = 0;
        //Late night
        if (hourOfDay > 0 && hourOfDay <= 5) {
            periodOfDay = 5;
        } //Early morning.
        else if (hourOfDay > 5 && hourOfDay <= 8) {
            periodOfDay = 0;
        } //morning.
        else if (hourOfDay > 8 && hourOfDay <= 12) {
            periodOfDay = 1;
        } //noon
        else if (hourOfDay > 12 && hourOfDay <= 17) {
            periodOfDay = 2;
        } //eve
        else if (hourOfDay > 17 && hourOfDay <= 20) {
            periodOfDay = 3;
        } //night
        else if ((hourOfDay > 20 && hourOfDay <= 24) || hourOfDay == 0) {
            periodOfDay = 4;
        }
        attributeValues.put("time_period_of_day", Integer.toString(periodOfDay));

        int dayOfweek = cal.get(Calendar.DAY_OF_WEEK); //1-7 SUNDAY-SATURDAY
        attributeValues.put("time_day_of_week", Integer.toString(dayOfweek));

        if (weekday(cal)) {
            attributeValues.put("time_weekday_weekend", "weekday");
        } else {
            attributeValues.put("time_weekday_weekend", "weekend");
        }

    }

    /**
     * Long.parseLong throws NumberFormatException when starttime was never set, because the map
     * then returns null. The other numeric getters below behave the same way for their keys.
     */
    public long getStartTime() {
        return Long.parseLong(attributeValues.get("starttime"));
    }

    public void setEndTime(long endTime) {
        attributeValues.put("endtime", Long.toString(endTime));
    }

    public long getEndTime() {
        return Long.parseLong(attributeValues.get("endtime"));
    }

    //----------------------------------Place Attributes--------------------------------------------------//

    public void setPlaceId(String placeId) {
        attributeValues.put("place_id", placeId);
    }

    public String getPlaceId() {
        return attributeValues.get("place_id");
    }

    void setPlaceWifi(boolean placeWifi) {
        attributeValues.put("place_wifi", Boolean.toString(placeWifi));
    }

    void setWifiConnected(boolean wifiConnected) {
        attributeValues.put("wifi_connected", Boolean.toString(wifiConnected));

    }

    void setWifiRadioOn(boolean wifiRadioOn) {
        attributeValues.put("wifi_radio_on", Boolean.toString(wifiRadioOn));
    }

    public void setMinsInPlace(int minsInPlace) {
        attributeValues.put("mins_in_place", Integer.toString(minsInPlace));
    }

    public int getMinsInPlace() {
        return Integer.parseInt(attributeValues.get("mins_in_place"));
    }

    void setNumGridsInPrior5Mins(int numGrids) {
        attributeValues.put("num_grids_in_prior_5_mins", Integer.toString(numGrids));
    }

    //----------------------------------Battery Attributes--------------------------------------------------//

    void setBattery(int batteryPercent, boolean batteryCharging) {
        // Stores the raw percent as an integer string, then buckets it: up to 20 is vlow, 21-40
        // low, 41-60 medium, 61-80 high, and above 80 vhigh. For example, 20 gives vlow and 81
        // gives vhigh.
        attributeValues.put("battery_percent", Integer.toString(batteryPercent));

        if (batteryPercent <= 20) {
            attributeValues.put("battery_level", "vlow");
        } else if (batteryPercent <= 40) {
            attributeValues.put("battery_level", "low");
        } else if (batteryPercent <= 60) {
            attributeValues.put("battery_level", "medium");
        } else if (batteryPercent <= 80) {
            attributeValues.put("battery_level", "high");
        } else {
            attributeValues.put("battery_level", "vhigh");
        }
        attributeValues.put("battery_charging", Boolean.toString(batteryCharging));
    }

    public void setBatteryPercent(double batteryPercent) {
        // Unlike setBattery, this stores Double.toString, so passing 55 writes 55.0. Both methods
        // use the battery_percent key, and the later call wins.
        attributeValues.put("battery_percent", Double.toString(batteryPercent));
    }

    public double getBatteryPercent() {
        return Double.parseDouble(attributeValues.get("battery_percent"));
    }

    public void setBatteryLevel(double batteryPercent) {
        // Uses the same buckets as setBattery but on a double, so 20.5 falls in low. It leaves
        // battery_percent untouched.
        if (batteryPercent <= 20) {
            attributeValues.put("battery_level", "vlow");
        } else if (batteryPercent <= 40) {
            attributeValues.put("battery_level", "low");
        } else if (batteryPercent <= 60) {
            attributeValues.put("battery_level", "medium");
        } else if (batteryPercent <= 80) {
            attributeValues.put("battery_level", "high");
        } else {
            attributeValues.put("battery_level", "vhigh");
        }
    }

    public void setBatteryChargeType(String batteryChargeType) {
        attributeValues.put("battery_charge_type", batteryChargeType);
    }

    public String getBatteryChargeType() {
        return attributeValues.get("battery_charge_type");
    }

    public void setPreviousBatteryDischarge(double previousBatteryDischarge) {
        attributeValues.put("previous_battery_discharge", Double.toString(previousBatteryDischarge));
    }

    public void setBatteryDischargeEstimate(double batteryDischargeEstimate) {
        attributeValues.put("battery_discharge_estimate", Double.toString(batteryDischargeEstimate));
    }

    public void setBatteryDischargeRate(double batteryDischargeRate) {
        attributeValues.put("battery_discharge_rate", Double.toString(batteryDischargeRate));
    }

    public double getBatteryDischargeRate() {
        return Double.parseDouble(attributeValues.get("battery_discharge_rate"));
    }

    public void setMinsSinceBatteryCharge(int minsSinceBatteryCharge) {
        attributeValues.put("mins_since_battery_charge", Integer.toString(minsSinceBatteryCharge));
    }

    //----------------------------------Phone Attributes--------------------------------------------------//

    public void setMinsSincePhoneLastUsed(int minsSincePhoneLastUsed) {
        attributeValues.put("mins_since_phone_last_used", Integer.toString(minsSincePhoneLastUsed));
    }

    public int getMinsSincePhoneLastUsed() {
        return Integer.parseInt(attributeValues.get("mins_since_phone_last_used"));
    }

    void setLastAppUsed(String lastAppUsed) {
        attributeValues.put("last_app_used", lastAppUsed);
    }

    public void setMinsSinceLastAppUsed(int minsSinceLastAppUsed) {
        attributeValues.put("mins_since_last_app_used", Integer.toString(minsSinceLastAppUsed));
    }

    public int getMinsSinceLastAppUsed() {
        return Integer.parseInt(attributeValues.get("mins_since_last_app_used"));
    }

    void setSecondLastAppUsed(String secondLastAppUsed) {
        attributeValues.put("second_last_app_used", secondLastAppUsed);
    }

    void setMinsSinceSecondLastAppUsed(int minsSinceSecondLastAppUsed) {
        attributeValues.put("mins_since_second_last_app_used", Integer.toString(minsSinceSecondLastAppUsed));
    }

    void setNumPrevAppsInSession(int numPrevAppsInSession) {
        attributeValues.put("num_previous_app_in_current_session", Integer.toString(numPrevAppsInSession));
    }

    void setNetworkType(String networkType) {
        attributeValues.put("network_type", networkType);
    }

    void setBluetoothConnectedDevice(String bluetoothConnectedDevice) {
        attributeValues.put("bluetooth_connected_device_name", bluetoothConnectedDevice);
    }

    void setRingerMode(String ringerMode) {
        attributeValues.put("ringer_mode", ringerMode);
    }

    void setHeadsetConnected(boolean headsetConnected) {
        attributeValues.put("headset_connected", Boolean.toString(headsetConnected));
    }

    //----------------------------------Place Move Attributes--------------------------------------------------//

    public void setLastPlaceId(String lastPlaceId) {
        attributeValues.put("last_place_id", lastPlaceId);
    }

    public String getLastPlaceId() {
        return attributeValues.get("last_place_id");
    }

    public void setMinsSpentInLastPlace(int minsSpentInLastPlace) {
        attributeValues.put("mins_spent_in_last_place", Integer.toString(minsSpentInLastPlace));
    }

    public int getMinsSpentInLastPlace() {
        return Integer.parseInt(attributeValues.get("mins_spent_in_last_place"));
    }

    public void setSecondLastPlaceId(String secondLastPlaceId) {
        attributeValues.put("second_last_place_id", secondLastPlaceId);
    }

    public void setMinsSpentInSecondLastPlace(int minsSpentInSecondLastPlace) {
        attributeValues.put("mins_spent_in_second_last_place", Integer.toString(minsSpentInSecondLastPlace));
    }

    public void setMinsSinceLastPositive(int minsSinceLastPositive) {
        attributeValues.put("mins_since_last_positive", Integer.toString(minsSinceLastPositive));
    }

    public int getMinsSinceLastPositive() {
        return Integer.parseInt(attributeValues.get("mins_since_last_positive"));
    }
    //-------------------------------------------------------------------------------------------------------//

    public void setClassLabel(String label) {
        // Replaces any label given to the constructor; the value is written as the last field by
        // getData.
        this.classLabel = label;
    }

    /**
     * Treats DAY_OF_WEEK 1 (Sunday) and 7 (Saturday) as weekend and Monday to Friday as weekday.
     */
    private static boolean weekday(Calendar calendar) {
        return !(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ||
                calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
    }

    @Override
    public String toString() {
        // Gives the same column values as getData but without the class label, trailing comma or
        // newline, e.g. 1,2,3 for three columns.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < attributes.size(); i++) {
            builder.append(attributeValues.get(attributes.get(i).getName()));

            if (i < (attributes.size() - 1)) {
                builder.append(",");
            }
        }
        return builder.toString();
    }
}
