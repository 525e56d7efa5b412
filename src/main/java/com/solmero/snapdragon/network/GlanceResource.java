/*
 * Declares the single glance upload call, which takes an upload bean and returns the server's
 * result bean.
 */
package com.solmero.snapdragon.network;

import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;
import com.solmero.snapdragon.network.messagebeans.GlanceDataUploadBean;

public interface GlanceResource {
  public DataUploadResultBean uploadData(final GlanceDataUploadBean bean) throws Exception;
}
