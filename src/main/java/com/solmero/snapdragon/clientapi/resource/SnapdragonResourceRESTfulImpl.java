/*
 * Implements the snapdragon REST calls: a marshalled bean upload with optional query parameters,
 * and a multipart file upload. Both build URLs through one builder rooted at the base URL plus a
 * snapdragon segment, and both send through the shared server connection. The bean upload appends
 * the query pairs to its path, posts the marshalled text and decodes the reply. The file upload
 * puts the id and the current day into the path and returns the raw HTTP response.
 */
package com.solmero.snapdragon.clientapi.resource;

import com.solmero.common.clientapi.connection.rest.ClientApiUrlBuilder;
import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.exception.ClientApiException;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.network.SnapdragonResource;
import com.solmero.snapdragon.network.messagebeans.DataUploadBean;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class SnapdragonResourceRESTfulImpl implements SnapdragonResource {

  /**
   * Formats the day as a four-digit year, a two-digit month and a two-digit day joined by dashes,
   * in the JVM's default time zone. One instance serves every file upload.
   */
  private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

  private static final Logger logger = LoggerFactory.getLogger();

  private final RESTfulServerConnection serverConnection;
  private final ClientApiResourceMarshaller marshaller;
  private final ClientApiUrlBuilder urlBuilder;

  public SnapdragonResourceRESTfulImpl(final RESTfulServerConnection serverConnection, final String baseUrl,
      final ClientApiResourceMarshaller marshaller) {
    this.serverConnection = serverConnection;
    this.marshaller = marshaller;
    this.urlBuilder = new ClientApiUrlBuilder(baseUrl, "snapdragon");
  }

  @Override
  public DataUploadResultBean uploadData(final DataUploadBean bean, final Set<Map.Entry<String, String>> queryParams)
      throws Exception {

    String path = "/dataupload";
    // An empty result leaves the path without a question mark. With pairs a=1 and b=2 the path
    // becomes /dataupload?a=1&b=2.
    final String appendStr = this.getAppendQueryString(queryParams);
    if (appendStr.length() > 0) {
      path = path + "?" + appendStr;
    }

    final String url = this.urlBuilder.buildRequestUrl(path);
    final String marshalledBean = this.marshaller.convertResourceToString(bean);
    logger.d("Resource - \r\n" + marshalledBean);

    final String responseBean = this.serverConnection.postDataToServer(url, marshalledBean, this.marshaller
        .getContentType());

    return this.marshaller.convertStringToResource(DataUploadResultBean.class, responseBean);
  }

  /**
   * Writes each entry as key=value in the set's iteration order, with an ampersand after every
   * entry, then cuts at the last ampersand to drop the trailing one. A null or empty set yields an
   * empty string, and a null key or value is written as the text null through string
   * concatenation.
   */
  private String getAppendQueryString(final Set<Map.Entry<String, String>> queryParams) {
    final StringBuilder queryString = new StringBuilder();
    if (queryParams != null) {
      for (final Map.Entry<String, String> queryParam : queryParams) {
        queryString.append(queryParam.getKey() + "=" + queryParam.getValue());
        queryString.append("&");
      }
    }

    return queryString.lastIndexOf("&") != -1 ? queryString.substring(0, queryString.lastIndexOf("&"))
        : queryString.toString();
  }

  /**
   * Upload the given file under the given name to the URL built from the given id and the current date
   */
  @Override
  public HttpResponse upload(final File f, final String fileName, final String id) throws Exception {
    final String currentTime = df.format(new Date());
    final String url = urlBuilder.buildRequestUrl("/mldataupload/" + id + "/" + currentTime);

    final HttpPost httppost = new HttpPost(url);
    final MultipartEntity entity = new MultipartEntity();
    // The file goes out as a part named filePart, typed application/octet-stream, under the
    // supplied file name rather than the file's own name.
    final FileBody body = new FileBody(f, fileName, "application/octet-stream", "US-ASCII");
    entity.addPart("filePart", body);

    serverConnection.setHttpRequestEntity(httppost, entity);
    // Only ClientApiException is rewrapped, adding the file path and URL as context; any other
    // exception from the connection passes through unchanged.
    try {
      return serverConnection.sendRequestToServer(httppost);
    } catch (final ClientApiException e) {
      throw new ClientApiException("Problem uploading file: " + f.getAbsolutePath() + " to URL: " + url, e);
    }
  }
}
