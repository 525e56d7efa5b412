/*
 * Declares a timestamped log write and a delete, both throwing plain Exception.
 */
package com.solmero.consia.data.dao;

public interface LogDao {

	public int log(long timestamp, String calling_class, String log_message) 
			throws Exception;
	
	public int delete() throws Exception;

}
