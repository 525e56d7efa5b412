package com.solmero.common.clientapi.connection.rest;

import com.solmero.common.clientapi.exception.ClientApiException;
import com.solmero.common.clientapi.exception.ClientApiNetworkException;
import com.solmero.common.clientapi.exception.UnsupportedContentTypeException;
import com.solmero.consia.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * 
 * Methods for connecting to a web server, posting and getting
 * text or binary data.
 * 
 */
public class RESTfulServerConnectionImpl implements RESTfulServerConnection {

    /**
     * The context identifier header goes on every HttpClient request; the sender id header is
     * added only in debug mode.
     */
    private static final String CONTEXT_IDENTIFIER_HEADER = "CONTEXT_IDENTIFIER";
    private static final String SENDER_IDENTIFIER_HEADER = "SENDER_ID";

    private final Logger logger;
    private final Properties properties;
    private final ConnectionErrorHandler connectionErrorHandler;
    private final String contextIdentifier;
    private boolean disableAutoRetries = false;
    private boolean useGzipCompression;

    /**
     * Create RESTfulServerConnection object to connect to the server
     * @param properties
     * @param logger
     * @param connectionErrorHandler
     * @param contextIdentifier
     */
    public RESTfulServerConnectionImpl(final Properties properties, final Logger logger,
            final ConnectionErrorHandler connectionErrorHandler, final String contextIdentifier)
        {
        this.properties = properties;
        this.logger = logger;
        this.contextIdentifier = contextIdentifier;
        this.connectionErrorHandler = connectionErrorHandler;
        // This must run after properties is assigned, since it reads GZIP_COMPRESSION_ENABLED.
        // Compression is on when that property is absent.
        checkIfHttpCompressionEnabled();
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    /**
     * Connect to a web server with http GET action.
     * 
     * @param uri
     *            The destination of the request.
     * @return If the server responds with data they will be returned in the
     *         String, if the server responds with no data the String will be
     *         null.
     * @throws ClientApiException
     */
    @Override
    public String getDataFromServer(final String uri,
            final String acceptContentType)
            throws ClientApiException {
        HttpGet httpGet = new HttpGet(uri);
        // The builder stays empty when the response has no entity, so an empty string is returned.
        StringBuilder sb = new StringBuilder();
        sendRequestToServer(httpGet, acceptContentType, sb);
        return sb.toString();
    }

    /**
     * Connect to a web server with http DELETE action.
     * 
     * Deletes specified entities.
     * 
     * @param uri
     *            The destination of the request.
     * @return If the server responds with data they will be returned in the
     *         String, if the server responds with no data the String will be
     *         null.
     * @throws ClientApiException
     */
    @Override
    public String deleteDataFromServer(final String uri,
            final String acceptContentType)
            throws ClientApiException {
        HttpDelete httpDelete = new HttpDelete(uri);
        StringBuilder sb = new StringBuilder();
        sendRequestToServer(httpDelete, acceptContentType, sb);
        return sb.toString();
    }

    /**
     * Connect to a web server and post data.
     * 
     * Posts a new object to the server.
     * 
     * @param uri
     *            The destination of the request.
     * @param postBody
     *            The parameters to send to the server
     * @return If the server responds with data they will be returned in the
     *         String, if the server responds with no data the String will be
     *         null.
     * @throws ClientApiException
     */
    @Override
    public String postDataToServer(final String uri, final String postBody,
            final String acceptContentType)
            throws ClientApiException {
        HttpPost httpPost = new HttpPost(uri);
        // The body is set before sending so that, encoded as UTF-8, it is gzip-wrapped when
        // compression is on.
        setHttpRequestEntity(httpPost, postBody);
        StringBuilder sb = new StringBuilder();
        sendRequestToServer(httpPost, acceptContentType, sb);
        return sb.toString();
    }

    /**
     * Connect to a web server with http PUT action.
     * 
     * @param uri
     *            The destination of the request.
     * @param postBody
     *            The parameters to send to the server
     * @return If the server responds with data they will be returned in the
     *         String, if the server responds with no data the String will be
     *         null.
     * @throws ClientApiException
     */
    @Override
    public String putDataToServer(final String uri, final String postBody,
            final String acceptContentType)
            throws ClientApiException {
        HttpPut httpPut = new HttpPut(uri);
        setHttpRequestEntity(httpPut, postBody);
        StringBuilder sb = new StringBuilder();
        sendRequestToServer(httpPut, acceptContentType, sb);
        return sb.toString();
    }

    /**
     * Send request to server, and return the server response.
     * 
     * @param httpRequest  Request to be sent to server
     * @return             Server response
     * @throws ClientApiException
     */
    @Override
    public HttpResponse sendRequestToServer(HttpRequestBase httpRequest) throws ClientApiException {
        // No Accept or Content-Type header is set and no content-type check is made. The body has
        // already been read here to map error statuses, so the caller gets a response whose entity
        // content was consumed.
        HttpResponse response = sendRequestToServerForResponse(httpRequest, null, null);
        return response;
    }

    private int sendRequestToServer(HttpRequestBase httpRequest,
            final String acceptContentType, StringBuilder sb)
            throws ClientApiException {
        HttpResponse response = sendRequestToServerForResponse(httpRequest, acceptContentType, sb);
        return response.getStatusLine().getStatusCode();
    }

    private HttpResponse sendRequestToServerForResponse(HttpRequestBase httpRequest,
            final String acceptContentType, StringBuilder sb)
            throws ClientApiException {

        String httpResponseContent = null;
        HttpResponse response = null;

        try {
            // A new client is built for each request, so the timeout and retry settings are read
            // from the properties on every call.
            HttpClient c = buildHttpClient();
            setCommonHttpRequestHeaders(httpRequest, acceptContentType);
            response = c.execute(httpRequest);
            // The body is read in full before the status is checked, so error bodies reach the
            // custom error code mapping.
            httpResponseContent = readServerResponse(response);

            if (null != sb && null != httpResponseContent) {
                sb.append(httpResponseContent);
            }

        } catch(Exception e) {
            // handleException always throws, so the mapping below runs only when execute returned
            // a response.
            handleException("Problem sending data to server: " + e.getMessage(), e);
        }

        // Non-2xx statuses throw here before the content type is checked.
        mapServerResponseToException(response, httpResponseContent, acceptContentType);

        return response;
    }

    /**
     * This always throws. A ClientApiException from inside the try passes through unchanged.
     * Anything else becomes ClientApiNetworkException, including the RuntimeException from debug
     * mode without SENDER_ID and a NumberFormatException from bad timeout properties.
     */
    private void handleException(String msg, Exception e) throws ClientApiException {
        logger.e(msg, e);

        // If exception is already a ClientApiException just throw it, otherwise we need to wrap it
        if (e instanceof ClientApiException) {
            throw (ClientApiException)e;
        }
        else {
            throw new ClientApiNetworkException(msg, e);
        }
    }
 
    private void validateContentType(HttpResponse response, final String acceptContentType) throws UnsupportedContentTypeException {
        HttpEntity entity = response.getEntity();
        if (null != acceptContentType && null != entity) {
            String responseContentType = entity.getContentType().getValue();

            // This is a prefix match: accepting "application/json" lets "application/json;
            // charset=UTF-8" through.
            if (responseContentType == null || !responseContentType.startsWith(acceptContentType)) {
                throw new UnsupportedContentTypeException(acceptContentType, responseContentType);
            }
        }
    }

    private void setCommonHttpRequestHeaders(HttpRequestBase httpRequest,
            final String acceptContentType) {
        // Add content-type and accept headers 
        if (null != acceptContentType) {
            httpRequest.setHeader("Accept", acceptContentType);
            // Content-Type mirrors Accept and is set even on GET and DELETE, which carry no body.
            httpRequest.setHeader("Content-Type", acceptContentType);

        }
        httpRequest.setHeader("User-Agent", getUserAgentString());
        httpRequest.setHeader(CONTEXT_IDENTIFIER_HEADER, contextIdentifier);

        if (useGzipCompression) {
            // readServerResponse decodes gzip bodies according to the response Content-Encoding
            // header.
            httpRequest.setHeader("Accept-Encoding", "gzip");
        }

        // Add debug mode headers to connection if enabled
        String senderId = getDebugModeSenderId();
        if (senderId != null) {
            httpRequest.setHeader(SENDER_IDENTIFIER_HEADER, senderId);
        }
    }

    @Override
    public InputStream getInputStream(String location) throws ClientApiException {

        String httpResponseContent = "";
        int httpResponseStatusCode = -1;
        String httpResponseReasonPhrase = "";
        InputStream inputStream;
        HttpURLConnection urlConnection;

        try {
            // Setup HttpURLConnection
            URL url = new URL(location);
            urlConnection = (HttpURLConnection) url.openConnection();
            setImageConnectionHeaders(urlConnection);

            httpResponseStatusCode = urlConnection.getResponseCode();
            httpResponseReasonPhrase = urlConnection.getResponseMessage();

            // A 404 returns null instead of throwing, while the HttpClient path maps 404 to
            // ClientApiRequestException.
            switch (httpResponseStatusCode) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    logger.i("No data found at " + url);
                    return null;
                default:
            }

            // HttpURLConnection.getInputStream throws for status 400 and above, so the error body
            // is taken from getErrorStream, which may be null.
            if (httpResponseStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = urlConnection.getErrorStream();
            } else {
                inputStream = urlConnection.getInputStream();
            }

            // If response code was OK (200), we will have a valid inputStream to return
            if (HttpURLConnection.HTTP_OK == httpResponseStatusCode) {
                String contentEncoding = urlConnection.getHeaderField("Content-Encoding");

                if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                    return new GZIPInputStream(inputStream);
                }

                return inputStream;
            }

            // We have an error Http response, so lets process it
            if (null != inputStream) {
                httpResponseContent = readServerResponse(inputStream);
            }

        } catch (Exception e) {
            handleException("Error (" + e.getMessage() + ") downloading data from URL: " + location, e);
        }

        // Reached only for non-200 statuses; 1xx, 3xx, and 4xx/5xx other than 404 throw here.
        mapServerResponseToException(httpResponseStatusCode, httpResponseReasonPhrase, httpResponseContent);

        // Reached for a 2xx status other than 200, such as 204.
        return null;
    }

    private void setImageConnectionHeaders(HttpURLConnection urlConnection) {
        urlConnection.setRequestProperty("User-Agent", properties.getProperty("USER_AGENT"));
        urlConnection.setRequestProperty("Accept", "image/*");
        // This asks the server not to compress the image data.
        urlConnection.setRequestProperty("Accept-Encoding", "identity");

        String senderId = getDebugModeSenderId();
        if (senderId != null) {
            // On this path the sender id is sent under a header name of its own, not
            // SENDER_IDENTIFIER_HEADER.
            urlConnection.setRequestProperty("CLIENT_API_DEBUG_MODE_MSISDN_HEADER", senderId);
        }

        // Set timeouts in milliseconds
        int httpConnectionTimeout = Integer.valueOf(properties.getProperty("HTTP_CONNECTION_TIMEOUT", "8000"));
        // The defaults are 8000 ms to connect and 15000 ms between reads. A non-numeric value
        // throws NumberFormatException, which the caller's catch turns into
        // ClientApiNetworkException.
        int httpReadTimeout = Integer.valueOf(properties.getProperty("HTTP_SOCKET_READ_TIMEOUT", "15000"));
        urlConnection.setConnectTimeout(httpConnectionTimeout);
        urlConnection.setReadTimeout(httpReadTimeout);
    }

    private String getUserAgentString() {
        String userAgent = properties.getProperty("USER_AGENT");
        return userAgent;
    }

    private HttpClient buildHttpClient() {
        // Set timeouts in milliseconds
        int httpConnectionTimeout = Integer.valueOf(properties.getProperty("HTTP_CONNECTION_TIMEOUT", "8000"));
        // These are the same defaults as on the HttpURLConnection path, parsed again on every
        // request.
        int httpReadTimeout = Integer.valueOf(properties.getProperty("HTTP_SOCKET_READ_TIMEOUT", "15000"));

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, httpConnectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, httpReadTimeout);

        return getHttpClient(httpParams);
    }

    /**
     * This overridable hook receives the timeout parameters; overriding it also replaces the retry
     * handler.
     */
    protected HttpClient getHttpClient(HttpParams httpParams) {
        // Retry up to 3 times unless disableAutoRetries set to true
        final int retryCount = disableAutoRetries ? 0 : 3;

        // Add custom retry handler to log a message when retrying
        DefaultHttpRequestRetryHandler retryHandler = new XiamClientHttpRequestRetryHandler(retryCount, false);
        // 3 retries allow up to 4 executions. With requestSentRetryEnabled false, a request that
        // was already fully sent is not retried.
        final DefaultHttpClient client = new DefaultHttpClient(httpParams);
        client.setHttpRequestRetryHandler(retryHandler);
        return client;
    }

    private void mapServerResponseToException(HttpResponse httpResponse, String httpResponseContent, final String acceptContentType)
            throws ClientApiException {
        // The status is checked before the content type, so an error response is never reported as
        // UnsupportedContentTypeException.
        mapServerResponseToException(httpResponse.getStatusLine().getStatusCode(),
                httpResponse.getStatusLine().getReasonPhrase(), httpResponseContent);
        validateContentType(httpResponse, acceptContentType);
    }

    private void mapServerResponseToException(int httpResponseStatusCode, String httpResponseReasonPhrase, String httpResponseContent)
            throws ClientApiException {
        // Only 200-299 passes; 1xx and 3xx are treated as errors too.
        if (httpResponseStatusCode < HttpStatus.SC_OK || httpResponseStatusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
            logger.i("Server returned status: " + httpResponseStatusCode + ":" + httpResponseReasonPhrase);

            // Throws exception if error code available from server in content response
            connectionErrorHandler.checkResponseForCustomErrorCode(
                    httpResponseStatusCode, httpResponseReasonPhrase, httpResponseContent);

            // Reached only when the body holds no parsable code or holds code 0, so the HTTP
            // status then picks the exception.
            String errorMessage = "HttpStatus: " + httpResponseStatusCode + "-"
                + httpResponseReasonPhrase + "\n" + httpResponseContent;

            // Throws exception based on the HTTP status code
            connectionErrorHandler.throwAppropriateExceptionForHttpResponseStatusCode(httpResponseStatusCode, errorMessage);
        }
    }

    private void setHttpRequestEntity(HttpEntityEnclosingRequestBase httpRequest, String postParams)
            throws ClientApiException {

        try {
            setHttpRequestEntity(httpRequest, new StringEntity(postParams, "UTF-8"));
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            throw new ClientApiException("Problem setting Http Request Entity", e);
        }
    }

    @Override
    public void setHttpRequestEntity(HttpEntityEnclosingRequestBase httpRequest, HttpEntity entity) {

        if (useGzipCompression) {
            // The wrapper adds a gzip Content-Encoding header, so the server must accept gzip
            // request bodies whenever compression is on.
            entity = new GzipCompressingEntity(entity);
        }
        httpRequest.setEntity(entity);
    }

    /**
     * Read the response content from the server
     * @param response
     * @return    a String representation of the HTTP response content
     * @throws IllegalStateException
     * @throws IOException
     */
    private String readServerResponse(HttpResponse response) throws IllegalStateException, IOException {

        String responseContent = null;
        HttpEntity entity = response.getEntity();

        if (null != entity) {
            InputStream inputStream = entity.getContent();

            Header contentEncoding = response.getFirstHeader("Content-Encoding");

            // Only gzip is decoded; any other encoding is read as is.
            if (null != contentEncoding && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            responseContent = readServerResponse(inputStream);
        }

        return responseContent;
    }

    /**
     * Read the response content from the server
     * @param inputStream
     * @return    a String representation of the HTTP response content
     * @throws IllegalStateException
     * @throws IOException
     */
    private String readServerResponse(InputStream inputStream) throws IllegalStateException, IOException {

        String responseContent;
        StringBuilder stringBuffer;
        BufferedReader bufferedReader;
        char[] CB = new char[1024];
        int len = 0;
        stringBuffer = new StringBuilder();
        // No charset is given, so the bytes are decoded with the JVM default charset, not the one
        // the response declares.
        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        while (len != -1) {
            len = bufferedReader.read(CB, 0, 1024);
            if (len == -1)
                break;
            stringBuffer.append(CB, 0, len);
        }

        responseContent = stringBuffer.toString();
        return responseContent;
    }

    private String getDebugModeSenderId() {
        String senderId = null;

        // Check enabled
        boolean isDebugEnabled = "true".equals(properties.getProperty("DEBUG_MODE"));

        if (isDebugEnabled) {
            // Check senderId is supplied
            senderId = properties.getProperty("SENDER_ID");

            if (senderId == null) {
                throw new RuntimeException("Debug mode enabled, but SenderId not set.");
            }

            logger.i("Connecting to server in DEBUG mode, using SenderId: " + senderId);
        }

        return senderId;
    }

    private void checkIfHttpCompressionEnabled() {
        // The default is "true", so compression is on unless the property holds some other value.
        String gzipCompression = properties.getProperty("GZIP_COMPRESSION_ENABLED", "true");

        if (gzipCompression != null && gzipCompression.equals("true")) {
            logger.d("GZip compression is enabled for HTTP connection.");
            useGzipCompression = true;
        }
    }

    /**
     * GZip compression for HttpEntity
     *
     */
    private static class GzipCompressingEntity extends HttpEntityWrapper {
        private static final String GZIP_CODEC = "gzip";

        public GzipCompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public Header getContentEncoding() {

            return new BasicHeader(HTTP.CONTENT_ENCODING, GZIP_CODEC);
        }

        /**
         * The compressed size is unknown until it is written, so the body goes out chunked.
         */
        @Override
        public long getContentLength() {
            // length of ungziped content is not known
            return -1;
        }

        @Override
        public boolean isChunked() {
            // force content chunking
            return true;
        }

        @Override
        public void writeTo(final OutputStream outstream) throws IOException {
            if (outstream == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            // finish writes the gzip trailer without closing the underlying stream, which stays
            // with HttpClient.
            GZIPOutputStream gzip = new GZIPOutputStream(outstream);
            wrappedEntity.writeTo(gzip);
            gzip.finish();
            outstream.flush();
        }
    }

    /**
     * This is a non-static inner class so it can log through the outer logger.
     */
    private class XiamClientHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

        XiamClientHttpRequestRetryHandler(int retryCount, boolean requestSentRetryEnabled) {
            super(retryCount, requestSentRetryEnabled);
        }
        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            // The base handler decides from the retry count and the exception type; this override
            // only adds the pause and the log line.
            if (super.retryRequest(exception, executionCount, context)) {
                try {
                    // Attempts are spaced one second apart. An interrupt only cuts the pause
                    // short, and the retry still happens.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    logger.e("Interupted while waiting to retry request", e);
                }
                logger.d("Request failed(" + exception.getMessage() + "), retrying(executionCount:" + executionCount + ").");
                return true;
            } else {
                return false;
            }
        }
    }
}
