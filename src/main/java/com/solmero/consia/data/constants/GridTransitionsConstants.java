package com.solmero.consia.data.constants;

/**
 * Constants for the GridTransitions table.
 */
public interface GridTransitionsConstants {
    String ID = "id";
    /**
     * Only the id column and table name are named here.
     */
    String TABLE_NAME = "GridTransitions";
}
