/*
 * Uploads a glance data bean through a main endpoint and, when that call throws, repeats the same
 * upload against a backup endpoint. Both endpoints are separate REST resources that share one
 * server connection and marshaller and differ only in their base URL.
 */
package com.solmero.snapdragon.clientapi.resource;

import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.network.GlanceResource;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;
import com.solmero.snapdragon.network.messagebeans.GlanceDataUploadBean;

public class GlanceResourceFailSafeImpl implements GlanceResource {

  private static final Logger logger = LoggerFactory.getLogger();

  private final GlanceResourceRESTfulImpl mainInstance;
  private final GlanceResourceRESTfulImpl backupInstance;

  public GlanceResourceFailSafeImpl(final RESTfulServerConnection serverConnection, final String baseUrl,
      final String backupUrl, final ClientApiResourceMarshaller marshaller) {
    this.mainInstance = new GlanceResourceRESTfulImpl(serverConnection, baseUrl, marshaller);
    this.backupInstance = new GlanceResourceRESTfulImpl(serverConnection, backupUrl, marshaller);
  }

  @Override
  public DataUploadResultBean uploadData(final GlanceDataUploadBean bean) throws Exception {
    DataUploadResultBean result;
    try {
      result = this.mainInstance.uploadData(bean);
    } catch (final Exception e) {
      logger.e("Failed to upload data to main url, try backup now\n" + e.getMessage());
      result = this.backupInstance.uploadData(bean);
    }
    return result;
  }
}
