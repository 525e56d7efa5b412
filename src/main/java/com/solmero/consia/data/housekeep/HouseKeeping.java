/*
 * Contract for table housekeeping runs that can also return the ids of deleted rows.
 */
package com.solmero.consia.data.housekeep;

import java.util.List;

public interface HouseKeeping {
    void performTableHouseKeeping() throws Exception;
    List<Object> performTableHouseKeepingAndReturnDeletedIds() throws Exception;
}
