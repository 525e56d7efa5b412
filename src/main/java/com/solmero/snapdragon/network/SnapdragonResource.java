/*
 * Declares a bean upload with optional query pairs that returns a result bean, and a file upload
 * that returns the raw HTTP response.
 */
package com.solmero.snapdragon.network;

import com.solmero.snapdragon.network.messagebeans.DataUploadBean;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public interface SnapdragonResource {

  public DataUploadResultBean uploadData(final DataUploadBean bean, final Set<Map.Entry<String, String>> queryParams)
      throws Exception;

  public HttpResponse upload(final File file, final String fileName, final String id) throws Exception;

  /**
   * Interface fields are implicitly public static final, so this compile-time constant is inlined
   * into any caller that reads it.
   */
  public static final String DATA_UPLOAD_PARAM_VALUE_VERSION = "1";
}
