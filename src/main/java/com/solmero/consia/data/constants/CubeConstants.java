package com.solmero.consia.data.constants;

/**
 * Constants for the Cube table.
 */
public interface CubeConstants {
    String ID = "id";
    /**
     * The column name is all caps PODID, unlike the camelCase columns beside it.
     */
    String POD_ID = "PODID";
    String DOW = "DOW";
    String PLACE_ID = "placeId";
    String TABLE_NAME = "Cube";
}
