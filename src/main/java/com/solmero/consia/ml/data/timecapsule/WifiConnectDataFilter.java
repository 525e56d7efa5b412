/*
 * Keeps only the records whose wifi_connected attribute holds exactly "true". The column index is
 * looked up once from the record set's attribute names, and the data is reported as sequential to
 * the DataFilter base.
 */
package com.solmero.consia.ml.data.timecapsule;

import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

class WifiConnectDataFilter extends DataFilter {
	
	private final int wifiConnectedAttrIndex;	
	
	WifiConnectDataFilter(DataRecords reader, long timelineEndTime, int startHrOfDay) {
		super(reader, timelineEndTime, startHrOfDay);
		wifiConnectedAttrIndex = reader.getAttributeIndexFromName("wifi_connected");	
	}

	@Override
	protected boolean include(DataRecord dataRecord) {
		String connected = dataRecord.getAttributeValue(wifiConnectedAttrIndex);
		// Comparing from the literal means a null value counts as not connected, and so does any
		// other text such as "TRUE".
		return "true".equals(connected);
	}

	@Override
	protected boolean isSequential() {
		return true;
	}

}
