/*
 * Column names for RawEvent rows: type, detail, capture date and place id.
 */
package com.solmero.consia.data.constants;

/**
 * Constants for the RawEvent table.
 *
 */
public interface RawEventConstants {
    String ID = "id";
    String TYPE = "type";
    String DETAIL = "detail";
    String CAPTURE_DATE = "captureDate";
    String PLACE_ID = "placeId";

    String TABLE_NAME = "RawEvent";
}
