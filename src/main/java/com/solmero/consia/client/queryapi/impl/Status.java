package com.solmero.consia.client.queryapi.impl;

/**
 * Status of a call to the ConsiaService. A call that sets no code succeeded (OK, 200).
 */
public class Status {

	public static final int OK = 200;

	protected int code = OK;
	protected String description;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isOk() {
		return code == OK;
	}
}
