/*
 * Maps one Log row: a level string and a message, keyed by a long logDate, with getters, setters
 * and a debugging toString.
 */
package com.solmero.consia.data.jpa.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name="Log")
public class LogEntity {

	/**
	 * logDate is also the primary key, so each stored entry needs a distinct value; two messages
	 * written with the same logDate map to one row.
	 */
	@Column(nullable=false)
	@Id
	private long logDate;
	
	@Column
	private String logLevel;

	@Column
	private String logMsg;

	public LogEntity() {

	}

	/**
	 * Used for new log rows; nothing here checks level or message for null.
	 */
	public LogEntity(long logDate, String logLevel, String logMsg) {
		this.logDate = logDate;
		this.logLevel = logLevel;
		this.logMsg = logMsg;
	}

	public long getLogDate() {
		return logDate;
	}

	public void setLogDate(long logDate) {
		this.logDate = logDate;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getLogMsg() {
		return logMsg;
	}

	public void setLogMsg(String logMsg) {
		this.logMsg = logMsg;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		
		builder.append("LogEntity");
		builder.append("{logDate=").append(logDate);
		builder.append(", logLevel='").append(logLevel).append('\'');
		builder.append(", logMsg='").append(logMsg).append('\'');
		builder.append('}');
		
		return builder.toString();
	}

}
