/*
 * Column names for the EventType table: id, type and detail.
 */
package com.solmero.consia.data.constants;

public interface EventTypeConstants {
    String ID = "id";
    String TYPE = "type";
    String DETAIL = "detail";

    String TABLE_NAME = "EventType";
}
