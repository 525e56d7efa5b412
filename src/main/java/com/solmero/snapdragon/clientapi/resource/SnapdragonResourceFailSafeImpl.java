/*
 * Wraps two REST snapdragon resources, one per base URL, behind the same interface so that callers
 * get an automatic second try. Both upload methods call the main instance first and reach the
 * backup only when the main call throws. A normal return from the main instance is passed straight
 * back, whatever it holds.
 */
package com.solmero.snapdragon.clientapi.resource;

import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.network.SnapdragonResource;
import com.solmero.snapdragon.network.messagebeans.DataUploadBean;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class SnapdragonResourceFailSafeImpl implements SnapdragonResource {

  private static final Logger logger = LoggerFactory.getLogger();

  private final SnapdragonResourceRESTfulImpl mainInstance;
  private final SnapdragonResourceRESTfulImpl backupInstance;

  public SnapdragonResourceFailSafeImpl(final RESTfulServerConnection serverConnection, final String baseUrl,
      final String backupUrl, final ClientApiResourceMarshaller marshaller) {
    this.mainInstance = new SnapdragonResourceRESTfulImpl(serverConnection, baseUrl, marshaller);
    this.backupInstance = new SnapdragonResourceRESTfulImpl(serverConnection, backupUrl, marshaller);
  }

  @Override
  public DataUploadResultBean uploadData(final DataUploadBean bean, final Set<Map.Entry<String, String>> queryParams)
      throws Exception {
    DataUploadResultBean result;
    try {
      result = this.mainInstance.uploadData(bean, queryParams);
    } catch (final Exception e) {
      logger.e("Failed to upload data to main url, try backup now\n" + e.getMessage());
      result = this.backupInstance.uploadData(bean, queryParams);
    }
    return result;
  }

  @Override
  public HttpResponse upload(final File file, final String fileName, final String id) throws Exception {
    HttpResponse response;
    try {
      response = this.mainInstance.upload(file, fileName, id);
    } catch (final Exception e) {
      response = this.backupInstance.upload(file, fileName, id);
    }
    return response;
  }

}
