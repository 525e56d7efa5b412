package com.solmero.consia.battery.util;

public class TimeUtil {
    
    /**
     * Get the current time in milliseconds since 1970
     * 
     * @return current time in milliseconds
     */
    public static long getTimeNow() {
        // Wall-clock time, so it can jump backwards or forwards when the device clock is changed.
        return System.currentTimeMillis();
    }
}
