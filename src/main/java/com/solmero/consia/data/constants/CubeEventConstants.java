package com.solmero.consia.data.constants;

/**
 * Constants for the CubeEvent table, linking events to cubes.
 */
public interface CubeEventConstants {
    String ID = "id";
    String CUBE_ID = "cubeId";
    /**
     * The column is spelled eventID with a capital ID, unlike cubeId above.
     */
    String EVENT_ID = "eventID";

    String TABLE_NAME = "CubeEvent";

}
