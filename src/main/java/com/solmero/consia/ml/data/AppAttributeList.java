/*
 * Describes the feature set for app prediction by extending the phone-on attribute list with three
 * extra attributes: the second-last app used, the minutes since it was used, and the count of
 * previous apps in the current session. Both constructors register these three after the parent
 * constructor has run. copy() builds a duplicate whose collections are new but whose Attribute
 * objects are the same instances.
 */
package com.solmero.consia.ml.data;

import java.util.ArrayList;
import java.util.HashMap;

public class AppAttributeList extends PhoneOnAttributeList{

	public AppAttributeList() {
		super();
		setRelationName("AppPrediction");

		// add any new attributes to this list
		addAttribute(AttributeConstants.SECOND_LAST_APP_USED, true);
		addAttribute(AttributeConstants.MINS_SINCE_SECOND_LAST_APP_USED, false);
		addAttribute(AttributeConstants.NUM_PREVIOUS_APPS_IN_CURRENT_SESSION, false);


	}

	public AppAttributeList(long starttime, long endtime, String place_wifi, String grid_id, boolean wifi_connected, boolean network_type, int tz_offset, int cell_id, int time_hour_of_day, boolean time_weekday_weekend, int time_day_of_week, String time_half_hour_of_day, String time_minute_of_day, boolean time_period_of_day, String place_id, String second_last_place_id, int mins_in_place, String secondLastAppUsed, int minsSinceSecondLastAppUsed, int numPrevAppsInSession) {
		super(starttime, endtime, place_wifi, grid_id, wifi_connected, network_type, tz_offset, cell_id, time_hour_of_day, time_weekday_weekend, time_day_of_week, time_half_hour_of_day, time_minute_of_day, time_period_of_day, place_id, second_last_place_id, mins_in_place);
		setRelationName("AppPrediction");

		// add any new attributes to this list
		addAttribute(AttributeConstants.SECOND_LAST_APP_USED, true);
		addAttribute(AttributeConstants.MINS_SINCE_SECOND_LAST_APP_USED, false);
		addAttribute(AttributeConstants.NUM_PREVIOUS_APPS_IN_CURRENT_SESSION, false);

		// Values are stored only after the three attributes have been registered above.
		setSecondLastAppUsed(secondLastAppUsed);
		setMinsSinceSecondLastAppUsed(minsSinceSecondLastAppUsed);
		setNumPrevAppsInSession(numPrevAppsInSession);
	}

	@Override
	public AppAttributeList copy(){
		// The no-arg constructor registers its own attributes, but both collections are replaced
		// next, so the copy ends up with exactly this instance's attributes and values.
		AppAttributeList newList = new AppAttributeList();
		newList.attributes = new ArrayList<Attribute>();
		newList.attributes.addAll(attributes);
		newList.attributeValues = new HashMap<String, String>();
		newList.attributeValues.putAll(attributeValues);
		newList.classLabel = this.classLabel;
		return newList;
	}
}
