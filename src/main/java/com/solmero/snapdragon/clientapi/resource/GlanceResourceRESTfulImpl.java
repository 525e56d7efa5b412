/*
 * Sends a glance upload bean to the server as a single POST and turns the reply into a result
 * bean. The request URL combines the base URL, a fixed glance segment and a data upload path. The
 * body is the marshaller's string form, sent with the marshaller's own content type, and the same
 * marshaller decodes the response.
 */
package com.solmero.snapdragon.clientapi.resource;

import com.solmero.common.clientapi.connection.rest.ClientApiUrlBuilder;
import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.network.GlanceResource;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;
import com.solmero.snapdragon.network.messagebeans.GlanceDataUploadBean;

public class GlanceResourceRESTfulImpl implements GlanceResource {

  private static final Logger logger = LoggerFactory.getLogger();

  private final RESTfulServerConnection serverConnection;
  private final ClientApiResourceMarshaller marshaller;
  private final ClientApiUrlBuilder urlBuilder;

  public GlanceResourceRESTfulImpl(final RESTfulServerConnection serverConnection, final String baseUrl,
      final ClientApiResourceMarshaller marshaller) {
    this.serverConnection = serverConnection;
    this.marshaller = marshaller;
    this.urlBuilder = new ClientApiUrlBuilder(baseUrl, "glance");
  }

  @Override
  public DataUploadResultBean uploadData(final GlanceDataUploadBean bean) throws Exception {

    final String path = this.urlBuilder.buildRequestUrl("/dataupload");
    final String marshalledBean = this.marshaller.convertResourceToString(bean);
    // The whole marshalled body goes to the debug log before sending, so it is logged even when
    // the post then fails.
    logger.d("Resource - \r\n" + marshalledBean);

    final String responseBean = this.serverConnection.postDataToServer(path, marshalledBean, this.marshaller
        .getContentType());

    return this.marshaller.convertStringToResource(DataUploadResultBean.class, responseBean);
  }

}
