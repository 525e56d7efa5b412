package com.solmero.consia.data.constants;

/**
 * Constants for the GridHistory table.
 */
public interface GridHistoryConstants {
    String ID = "id";
    /**
     * Column name gridId matches PlaceGridConstants.GRID_ID.
     */
    String GRID_ID = "gridId";
    String TABLE_NAME = "GridHistory";
}
