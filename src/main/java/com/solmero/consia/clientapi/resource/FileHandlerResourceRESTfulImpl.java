/*
 * Uploads a file to the main server as a multipart POST to "/upload" under the "file" URL prefix.
 * One part holds the raw file; the other holds the device info, serialized by the marshaller. An
 * Upload-Id header is added only when an upload id is given. Before the request is built, the
 * sender info is written into the properties of the server connection, which is shared with the
 * other resources ConnectionFactory wires. Any ClientApiException from sending is rethrown,
 * wrapped with the file path and request URL.
 */
package com.solmero.consia.clientapi.resource;

import com.solmero.common.clientapi.connection.rest.ClientApiUrlBuilder;
import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.exception.ClientApiException;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.consia.network.file.DeviceInfo;
import com.solmero.consia.network.file.FileHandler;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class FileHandlerResourceRESTfulImpl implements FileHandler {
    /**
     * Built once in the constructor from the server URL and the "file" prefix; each upload appends
     * "/upload".
     */
    private final ClientApiUrlBuilder urlBuilder;
    private final RESTfulServerConnection serverConnection;
    private final ClientApiResourceMarshaller marshaller;

    public FileHandlerResourceRESTfulImpl(RESTfulServerConnection serverConnection, String serverUrl, ClientApiResourceMarshaller marshaller) {
        super();
        this.urlBuilder = new ClientApiUrlBuilder(serverUrl, "file");
        this.serverConnection = serverConnection;
        this.marshaller = marshaller;
    }

    @Override
    public HttpResponse upload(File file, String reportId, DeviceInfo deviceInfo, String uploadId, String senderInfo) throws ClientApiException {
        return uploadFileToServer(file, deviceInfo, urlBuilder.buildRequestUrl("/upload"), reportId, uploadId, senderInfo);
    }

    private HttpResponse uploadFileToServer(File file, DeviceInfo deviceInfo, String requestUrl, String reportId, String uploadId, String senderInfo) throws ClientApiException {
        // The value goes into the connection's properties, not into this request, so it applies to
        // the connection object shared with the other resources.
        serverConnection.getProperties().put("SENDER_ID", senderInfo); // Side Effect
        HttpPost postMethod = new HttpPost(requestUrl);
        MultipartEntity multiPartEntity = new MultipartEntity();
        // reportId serves as the part's file name; the content type is fixed as generic binary,
        // whatever the file holds.
        multiPartEntity.addPart("filePart", new FileBody(file, reportId, "application/octet-stream", "US-ASCII"));
        String xml = marshaller.convertResourceToString(deviceInfo);
        // The part uses the marshaller's own content type, so with the JSON marshaller this part
        // carries JSON, encoded as US-ASCII.
        multiPartEntity.addPart("deviceInfoPart", StringBody.create(xml, marshaller.getContentType(), Charset.forName("US-ASCII")));
        serverConnection.setHttpRequestEntity(postMethod, multiPartEntity);
        // The header is skipped only for null; an empty string is still sent as an empty
        // Upload-Id.
        if (uploadId != null) {
            postMethod.setHeader("Upload-Id", uploadId);
        }

        try {
            return serverConnection.sendRequestToServer(postMethod);
        } catch (ClientApiException e) {
            // The original exception is kept as the cause; the file path and URL are added so the
            // failing upload can be identified.
            throw new ClientApiException("Problem uploading file: " + file.getAbsolutePath() + " to URL: " + requestUrl, e);
        }
    }
}
