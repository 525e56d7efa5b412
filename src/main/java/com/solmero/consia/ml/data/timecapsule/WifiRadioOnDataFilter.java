/*
 * Keeps only the records whose wifi_radio_on attribute holds exactly "true". The column index is
 * looked up once from the record set's attribute names, and the data is reported as sequential to
 * the DataFilter base.
 */
package com.solmero.consia.ml.data.timecapsule;

import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

class WifiRadioOnDataFilter extends DataFilter {
	
	private final int wifiRadioOnAttrIndex;	
	
	WifiRadioOnDataFilter(DataRecords reader, long timelineEndTime, int startHrOfDay) {
		super(reader, timelineEndTime, startHrOfDay);
		wifiRadioOnAttrIndex = reader.getAttributeIndexFromName("wifi_radio_on");	
	}

	@Override
	protected boolean include(DataRecord dataRecord) {
		String connected = dataRecord.getAttributeValue(wifiRadioOnAttrIndex);
		// Comparing from the literal means a null value is excluded, and so is any other spelling
		// such as "TRUE".
		return "true".equals(connected);
	}

	@Override
	protected boolean isSequential() {
		return true;
	}

}
