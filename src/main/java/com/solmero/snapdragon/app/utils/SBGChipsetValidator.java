/*
 * Decides whether the device has a Qualcomm chipset. It first reads the CPU implementer line from
 * /proc/cpuinfo, and only if that does not match does it compare the GL vendor and renderer
 * strings. The result is written as VALID_CHIPSET to both stats tables and then returned.
 * getCPUInfo feeds getCPUManufacturer, which feeds doArea51Check; all members are static and keep
 * no state between calls.
 */
package com.solmero.snapdragon.app.utils;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * SBGChipsetValidator validates the chipsets
 * <ol ><b>Validation Methods:</b>
 * <li>check if the GPU is Qualcomm specific</li> 
 * <li> parses CPU info and checks the identifier code to verify Qualcomm chip</li> 
 * </ol>
 */
public class SBGChipsetValidator {

  private static final Logger logger = LoggerFactory.getLogger();
  private static final String CPU_INFO_FILE = "/proc/cpuinfo";
  private static final String CPU_MANUFACTURER = "CPU implementer";
  private static final String QUALCOMM = "Qualcomm";
  private static final String QUALCOMM_GPU = "Adreno";
  private static final String QUALCOMM_MANUFACTURER_CODE = "0x51";

  /**
   * Validates chipset set using external params glVendor and glRenderer
   * 
   * @param glVendor having GL_VENDOR value
   * @param glRenderer having GL_RENDER value
   * @return true if chipset is from Qualcomm, else returns false
   */
  public static boolean validate(String glVendor, String glRenderer,
      BatteryAppDatabase batteryDatabase, ConsiaDatabase consiaDatabase) {
    logger.v("SBGChipsetValidator.validate(): glVendor = " + glVendor);
    logger.v("SBGChipsetValidator.validate(): glRenderer = " + glRenderer);

    // Starts as true, so if the CPU check throws before assigning, the caller still gets true.
    boolean isValidChipset = true;

    try {
      isValidChipset = doArea51Check();

      if (!isValidChipset)
        isValidChipset = doGPUCheck(glVendor, glRenderer);

      // The writes happen only after both checks finish; if the first write throws, the second is
      // skipped, but the computed result is still returned.
      batteryDatabase.getStatsDao().update("VALID_CHIPSET",
          String.valueOf(isValidChipset));
      consiaDatabase.getStatsDao().update("VALID_CHIPSET",
          String.valueOf(isValidChipset));
    } catch (Exception e) {
      logger.e(
          "SBGChipsetValidator: Error validating chipset. Returning (default value) valid chipset = "
              + isValidChipset, e);
    }

    return isValidChipset;

  }

  private static boolean doArea51Check() {
    // An empty manufacturer, as when /proc/cpuinfo cannot be read, never matches, which sends
    // validate on to the GPU check.
    boolean isQualcomm = QUALCOMM_MANUFACTURER_CODE.equals(getCPUManufacturer());
    logger.d("SBGChipsetValidator.doArea51Check:() Qualcomm SoC" + isQualcomm);
    return isQualcomm;
  }

  /**
   * check if the GPU is Qualcomm
   */
  private static boolean doGPUCheck(String glVendor, String glRenderer) {
    boolean isQualcommGPU = false;

    // If either string is null the result is false. Otherwise the trimmed vendor must equal
    // Qualcomm ignoring case, and the trimmed renderer must begin with Adreno in any letter case,
    // as in " Adreno (TM) 330 ".
    if (glVendor != null && glRenderer != null) {
      glVendor = glVendor.trim();
      glRenderer = glRenderer.trim();
      isQualcommGPU =
          QUALCOMM.equalsIgnoreCase(glVendor)
              && glRenderer.toLowerCase().startsWith(QUALCOMM_GPU.toLowerCase());

    }
    logger.d("SBGChipsetValidator.doGPUCheck(): Qualcomm GPU: " + isQualcommGPU);
    return isQualcommGPU;
  }

  private static String getCPUManufacturer() {
    List<String> cpuInfoList = getCPUInfo();
    String manufacturer = "";

    for (String cpuInfo : cpuInfoList) {

      // Only the first matching line is used, so any later implementer lines for other cores are
      // ignored.
      if (cpuInfo.startsWith(CPU_MANUFACTURER)) {
        // skip the key and the "\t: " separator
        manufacturer =  cpuInfo.substring(18);
        break;
      }
    }

    return manufacturer;
  }

  /**
   * Reads the file line by line into a list; if the file is missing or a read fails, it logs and
   * returns the lines read so far, possibly none.
   */
  private static List<String> getCPUInfo() {

    List<String> cpuInfo = new ArrayList<>();

    try {
      FileInputStream fstream = new FileInputStream(CPU_INFO_FILE);
      InputStreamReader in = new InputStreamReader(fstream);
      BufferedReader br = new BufferedReader(in, 1000);

      String line = null;
      while ((line = br.readLine()) != null) {
        cpuInfo.add(line);
      }

      fstream.close();
      in.close();
      br.close();
    } catch (FileNotFoundException e) {
      logger.d("Failed parse file, " + CPU_INFO_FILE + e.getMessage());
    } catch (IOException e) {
      logger.d("Failed read from file, " + CPU_INFO_FILE + e.getMessage());
    }

    return cpuInfo;
  }
}
