package com.solmero.snapdragon.network.messagebeans;

import java.io.Serializable;

/**
 * The server's answer to a data upload: "success" when the upload was stored.
 */
public class DataUploadResultBean implements Serializable{

	private static final long serialVersionUID = 1L;
	private String result;

	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
