/*
 * Declares one file upload that returns the raw HTTP response. It also holds shared names for the
 * upload id extra, its header and two request parts.
 */
package com.solmero.consia.network.file;

import java.io.File;

import org.apache.http.HttpResponse;

public interface FileHandler {
    
    String INTENT_UPLOAD_ID = "UPLOAD_ID";
    String HEADER_UPLOAD_ID = "Upload-Id";
    
    String DEVICE_INFO_PART_ID = "deviceInfoPart";
    String FILE_PART_ID = "filePart";
    
    HttpResponse upload(File file, String uploadId, DeviceInfo info, String url, String postfix) throws Exception;
}
