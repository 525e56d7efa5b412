/*
 * Queries the TelephonyManager for the current radio network type and the serving cell ID.
 * getNetworkType maps the type constant to a short name and logs both the raw and the mapped
 * value; any exception is logged and yields an empty string. getCellID reads the cell location and
 * takes the GSM cell ID or the CDMA base station ID, and returns -1 for any other or null
 * location.
 */
package com.solmero.consia.app.common;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.solmero.consia.logging.Logger;

public class NetworkUtils {
    public static String getNetworkType(final Logger logger,            
            final Context context) {
        // Stays empty if an exception is thrown before the switch assigns a value.
        String result = "";
        try {
            final TelephonyManager telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            final int netType = telManager.getNetworkType();
            switch (netType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                result = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                result = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                result = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                result = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                result = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                result = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                result = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                result = "UNKNOWN";
                break;
            // Any type constant not listed above maps to an empty string, the same result a
            // failure gives.
            default:
                result = "";
            }
            // getNetworkType is called a second time here, so the logged raw value can differ from
            // the one switched on if the network changed in between.
            logger.d("AndroidSystemUtils getNetworkType got: " + telManager.getNetworkType());
            logger.d("AndroidSystemUtils getNetworkType got: " + result);
        } catch (final Exception e) {
            logger.d("AndroidSystemUtils getNetworkType "
                    + "problem getting network type");
        }
        return result;
    }
    
    public static int getCellID(Context context) {
        int cellId   = -1;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // getCellLocation can return null; instanceof is false for null, so the method then
        // returns -1.
        CellLocation cellLocation = telephonyManager.getCellLocation();
        
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            cellId = gsmCellLocation != null ? gsmCellLocation.getCid() : -1;
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
            // For CDMA, the base station ID is returned in place of a cell ID.
            cellId = cdmaCellLocation != null ? cdmaCellLocation.getBaseStationId() : -1;
        }
        
        return cellId;
    }
}
