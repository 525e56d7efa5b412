package com.solmero.consia.data.jpa.entities;

import com.solmero.consia.data.constants.LogApiConstants;
import com.solmero.consia.data.housekeep.HouseKeepingDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * One call of the Consia query API: when, its status, the method called, up to three parameters
 * and up to three response values (toString of each, or null).
 */
@Entity(name = LogApiConstants.TABLE_NAME)
public class LogApiEntity {

	@Id
	@GeneratedValue
	private long id;

	@Column
	@HouseKeepingDate
	private long callDate;

	@Column
	private int statusCode;

	@Column
	private String statusDescription;

	@Column
	private String apiCalled;

	@Column
	private String param1;

	@Column
	private String param2;

	@Column
	private String param3;

	@Column
	private String response1;

	@Column
	private String response2;

	@Column
	private String response3;

	public LogApiEntity() {

	}

	public LogApiEntity(long callDate, int statusCode, String statusDescription, String apiCalled, String param1,
			String param2, String param3, String response1, String response2, String response3) {
		this.callDate = callDate;
		this.statusCode = statusCode;
		this.statusDescription = statusDescription;
		this.apiCalled = apiCalled;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.response1 = response1;
		this.response2 = response2;
		this.response3 = response3;
	}
}
