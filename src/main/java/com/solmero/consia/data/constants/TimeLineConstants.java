package com.solmero.consia.data.constants;

/**
 * Interface where constants for the TimeLine table are stored.
 */
public interface TimeLineConstants {
	/**
	 * Name of the table for TimeLine in the SQLite database.
	 */
	public static final String TABLE_NAME = "TimeLine";

	/**
	 * ID column name.
	 */
	public static final String ID = "id";

	/**
	 * PlaceID column name.
	 */
	public static final String PLACE_ID = "placeId";

	/**
	 * EntryDate column name.
	 */
	public static final String ENTRY_DATE = "entryDate";

	/**
	 * ExitDate column name.
	 */
	public static final String EXIT_DATE = "exitDate";

	/**
	 * ExitDateTz column name.
	 */
	public static final String EXIT_DATE_TZ = "exitDateTz";

	/**
	 * EntryDateTz column name.
	 */
	public static final String ENTRY_DATE_TZ = "entryDateTz";


}
