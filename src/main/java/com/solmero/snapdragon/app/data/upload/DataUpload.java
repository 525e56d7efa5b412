/*
 * Contract for building and sending device usage data and ML files to the remote resource; Guice
 * binds it to DataUploadImpl by default.
 */
package com.solmero.snapdragon.app.data.upload;

import android.content.Context;

import com.google.inject.ImplementedBy;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.snapdragon.app.data.upload.impl.DataUploadImpl;
import com.solmero.snapdragon.network.messagebeans.DataUploadBean;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;

@ImplementedBy(DataUploadImpl.class)
public interface DataUpload {
	/**
	 * DataUploadImpl sends this name as a query-string parameter with the value "1".
	 */
	String DATA_UPLOAD_PARAM_NAME_VERSION = "dataUploadVers";
	DataUploadBean getDataUploadBean(BatteryAppDatabase appDb, Context context, boolean getEvents) throws Exception;
	DataUploadResultBean uploadData(BatteryAppDatabase db, Context context) throws Exception;
	boolean uploadMlData(BatteryAppDatabase db, Context context) throws Exception;
}
