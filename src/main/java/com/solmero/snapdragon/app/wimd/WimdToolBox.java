/*
 * Works out which SOC the device uses from lists in the property store, then builds string
 * resource names from that SOC to fetch description texts. get() tries the WIMD_DEBUG_FAKE_SOC
 * property first, then Build.DEVICE, then Build.MODEL. getSOCType() reads the comma-separated
 * WIMD_COMPATIBLE_SOC list and, for each SOC, its WIMD_SOC_TO_BOARD_ list, and stores the
 * lowercased SOC on the first case-insensitive board match. Every text getter returns null when no
 * SOC was found or the named resource does not exist.
 */
package com.solmero.snapdragon.app.wimd;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;

import java.util.Collections;
import java.util.Set;

/**
 * SOC utility class for WIMD screen
 */
public class WimdToolBox {

    private static final Logger logger = LoggerFactory.getLogger();

    private final PropertyInterface propertyDao;
    private final Resources resources;
    /**
     * Name parts read from string resources; each one becomes the last part of a looked-up
     * resource name.
     */
    private final String moduleTechInfo, moduleDescription, generalTechInfo, generalDescription;
    /**
     * Lowercased SOC key, or null until a board matches; the text getters and isCompatible()
     * depend on it.
     */
    private String socType;
    private Context context;
    private static final String ID_PREFIX = "wimd_";


    private WimdToolBox(final Context context, PropertyInterface propertyInterface) {
        this.context = context;
        this.resources = context.getResources();
        this.propertyDao = propertyInterface;
        this.moduleTechInfo = (String) context.getText(R.string.id_wimd_module_tech_info);
        this.moduleDescription = (String) context.getText(R.string.id_wimd_module_description);
        this.generalTechInfo = (String) context.getText(R.string.id_wimd_general_soc_tech_info);
        this.generalDescription = (String) context.getText(R.string.id_wimd_general_soc_description);
    }

    public static WimdToolBox get(final Context context, PropertyInterface propertyInterface) {
        WimdToolBox WimdToolBox = new WimdToolBox(context, propertyInterface);

        String soc = null;
        try {
            // If reading the property throws, soc stays null and detection falls through to the
            // build values.
            soc = propertyInterface.getStringValue("WIMD_DEBUG_FAKE_SOC");
        } catch (PersistenceException e) {
        }

        if (!TextUtils.isEmpty(soc)) {
            // The override value is still matched against the configured board lists, so it must
            // be a board that some SOC lists, not a SOC name.
            WimdToolBox.getSOCType(soc);
        } else {
            if (null == WimdToolBox.socType) {
                logger.d("WimdUtil: looking up SOC from board/device: %s ", Build.DEVICE);
                WimdToolBox.getSOCType(Build.DEVICE);
            }
            // The model is tried only when the device name did not match any SOC's board list.
            if (null == WimdToolBox.socType) {
                logger.d("WimdUtil: SOC not found for %s Will try model %s", Build.DEVICE, Build.MODEL);
                WimdToolBox.getSOCType(Build.MODEL);
            }
        }

        return WimdToolBox;
    }

    public boolean isCompatible() {
        // Requires API level 16 or later and a resolved SOC.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && null != this.socType;
    }

    public String getSocGeneralTechInfo() {
        // Index 0 means no module part in the resource name.
        return this.socType != null ? getString(0, generalTechInfo) : null;
    }

    public String getSocGeneralDescription() {
        return this.socType != null ? getString(0, generalDescription) : null;
    }

    public String getSocModuleTechInfo(int moduleIndex) {
        return this.socType != null ? getString(moduleIndex, moduleTechInfo) : null;
    }

    public String getSocModuleDescription(int moduleIndex) {
        return this.socType != null ? getString(moduleIndex, moduleDescription) : null;
    }

    /**
     * moduleIndex is the id of a string resource whose text becomes the module part of the name,
     * and 0 leaves that part out. For example, SOC "s1", module text "m" and name "n" give
     * wimd_s1_m_n. An unknown name makes getIdentifier return 0, and the method then returns null.
     */
    private String getString(int moduleIndex, String name) {
        String suffix = (0 == moduleIndex) ? "" : "_" + resources.getString(moduleIndex);
        int resourceId = resources.getIdentifier(ID_PREFIX + socType + suffix + "_" + name, "string", context.getPackageName());
        return resourceId == 0 ? null : (String) resources.getText(resourceId);
    }

    /**
     * Returns null when the property is missing, empty or fails to parse. Entries are kept exactly
     * as written, including any spaces, and duplicates collapse, so "A,B,A" gives {A, B}.
     */
    private Set<String> getCompatibleSOCs() {
        Set<String> compatibleSOCs = null;
        String compatibleSOCProp = null;
        try {
            compatibleSOCProp = propertyDao.getStringValue("WIMD_COMPATIBLE_SOC");
        } catch (PersistenceException e) {
        }
        if (!TextUtils.isEmpty(compatibleSOCProp)) {
            try {
                Set<String> parsedSOCs = Sets.newHashSet();
                Collections.addAll(parsedSOCs, compatibleSOCProp.split(","));
                compatibleSOCs = parsedSOCs;
            } catch (Exception e) {
                logger.e("WimdUtil.getCompatibleSOCs(): error parsing prop %s = [%s]", e, "WIMD_COMPATIBLE_SOC", compatibleSOCProp);
            }
        } else {
            logger.e("WimdUtil.getCompatibleSOCs(): prop %s not found or not set", "WIMD_COMPATIBLE_SOC");
        }
        return compatibleSOCs;
    }

    /**
     * Sets socType on a match and leaves it unchanged when no SOC lists the board. The set comes
     * from a HashSet, so if a board appears under two SOCs, which one wins is not fixed.
     */
    public void getSOCType(String deviceBoard) {
        Set<String> socs = getCompatibleSOCs();
        if (null == socs || socs.isEmpty()) {
            logger.d("WimdUtil.getSOCType(): no compatible SOCs defined");
            return;
        }
        for (String soc : socs) {

            try {
                String compatibleBoardsProp = propertyDao.getStringValue("WIMD_SOC_TO_BOARD_" + soc);
                if (!TextUtils.isEmpty(compatibleBoardsProp)) {
                    Set<String> compatibleBoards = Sets.newHashSet();
                    for (String b : compatibleBoardsProp.split(",")) {
                        // Board names and the input are both lowercased, so matching ignores case.
                        compatibleBoards.add(b.toLowerCase());
                    }
                    if (compatibleBoards.contains(deviceBoard.toLowerCase())) {
                        this.socType = soc.toLowerCase();
                        return;
                    }
                } else {
                    logger.d("WimdUtil.getSOCType(): no boards configured for SOC: %s", soc);
                }
            } catch (Exception e) {
                // An error for one SOC is logged and the loop goes on with the next one.
                logger.e("WimdUtil.getSOCType(): error parsing prop %s = [%s]", e, "WIMD_SOC_TO_BOARD_", "WIMD_SOC_TO_BOARD_" + soc);
            }
        }
    }
}
