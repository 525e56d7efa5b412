/*
 * Decides whether the device runs on a Qualcomm chipset. It checks the CPU implementer and
 * hardware lines of /proc/cpuinfo first, and only if those do not match, the OpenGL vendor and
 * renderer strings the caller passes in. getCPUInfo feeds doArea51Check, and validate combines
 * that result with doGPUCheck. Any exception during the checks is logged and yields false.
 */
package com.solmero.consia.app.common.chipset.validator.impl;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The Qualcomm (aka QCom) chipset validator. Check both the CPU info, and the GPU info, for
 * Qualcomm manufacturer codes and prefixes.
 */
public class QComChipsetValidator {

  private static final Logger logger = LoggerFactory.getLogger();

  private static final String QUALCOMM_MANUFACTURER_CODE = "0x51";
  private static final String QUALCOMM              = "Qualcomm";
  private static final String QUALCOMM_GPU          = "Adreno";
  private static final String CPU_INFO_FILE         = "/proc/cpuinfo";
  private static final String CPU_MANUFACTURER      = "CPU implementer";
  private static final String HARDWARE_MODEL        = "Hardware";

  public static boolean validate(String gpuName, String glRenderer) {
    
    logger.v("QComChipsetValidator.validate(): glVendor = " + gpuName);
    logger.v("QComChipsetValidator.validate(): glRenderer = " + glRenderer);
    
    boolean result = false;
    try {
      // The cpuinfo check runs first; the GPU strings are consulted only when it returns false.
      result = doArea51Check();
      if (!result) {
        result = doGPUCheck(gpuName, glRenderer);
      }
    } catch (Exception e) {
      logger.e("QComChipsetValidator: Error validating chipset. Returning (default value) valid chipset = " + result, e);
    }
    
    return result;
  }

  private static boolean doArea51Check() {
    String cpuImplementer = "";
    String hardwareModel = "";
    // When several lines carry the same label, the last one wins because each match overwrites the
    // earlier value.
    for (String cpuProp : getCPUInfo()) {
      if (cpuProp.startsWith(CPU_MANUFACTURER)) {
        // Drops the 15-character label and its 3-character separator (tab, colon, space), leaving
        // the value; the same layout gives 11 for the 8-character Hardware label.
        cpuImplementer = cpuProp.substring(18);
      }
      if (cpuProp.startsWith(HARDWARE_MODEL)) {
        hardwareModel = cpuProp.substring(11);
      }
    }

    // Either the implementer equals the code constant exactly or the hardware name starts with
    // "qualcomm" ignoring case; an empty or unreadable cpuinfo leaves both strings empty and gives
    // false.
    boolean is51Chipset = 
        (QUALCOMM_MANUFACTURER_CODE.equals(cpuImplementer) || 
         hardwareModel.toLowerCase().startsWith(QUALCOMM.toLowerCase()));
    logger.d("QComChipsetValidator.doArea51Check:() Qualcomm SoC: " + is51Chipset);
    return is51Chipset;
  }

  /**
   * gpuName = Qualcomm
   * glRenderer starts with Adreno
   */
  private static boolean doGPUCheck(String gpuName, String glRenderer) {
    boolean isQcomGPU = false;
    if (gpuName != null && glRenderer != null) {
      gpuName = gpuName.trim();
      glRenderer = glRenderer.trim();
      // Vendor " qualcomm " and renderer "Adreno (TM) 640" pass after trimming and case folding; a
      // null in either argument gives false.
      if (QUALCOMM.equalsIgnoreCase(gpuName) && glRenderer.toLowerCase().startsWith(QUALCOMM_GPU.toLowerCase())) {
        isQcomGPU = true;
      }
    }
    logger.d("QComChipsetValidator.doGPUCheck(): Qualcomm GPU: " + isQcomGPU);
    return isQcomGPU;
  }

  private static List<String> getCPUInfo() {
    List<String> infoList = new ArrayList<String>();
    InputStream is = null;

    try {

      is = new FileInputStream(CPU_INFO_FILE);
      InputStreamReader fstream = new InputStreamReader(is);
      BufferedReader reader = new BufferedReader(fstream, 1000);
      String line;

      // Each raw line is kept as is; a missing or unreadable file results in an empty or partial
      // list rather than an exception.
      while ((line = reader.readLine()) != null) {
        infoList.add(line);
      }

      is.close();
      fstream.close();
      reader.close();
    } catch (FileNotFoundException e) {
      logger.d("Failed parse file, " + "/proc/cpuinfo" + e.getMessage());
    } catch (IOException e) {
      logger.d("Failed read from file, " + "/proc/cpuinfo" + e.getMessage());
    }

    return infoList;
  }
}
