/*
 * Locates and reads the files the app depends on. It resolves the storage root from a property or
 * external storage, opens settings files by searching a fixed chain of locations, reads or counts
 * the non-blank lines of text files, and packs matching files from a directory into zip archives
 * capped by a compressed-size limit. All methods are static and independent of each other. Read
 * failures are logged and turned into empty results, except in getStorageDirectory and
 * getSettingsFile, which throw IOException.
 */
package com.solmero.consia.app.common.file;

import android.content.Context;
import android.os.Environment;

import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
  private static final Logger logger = LoggerFactory.getLogger();

  public static File getStorageDirectory(PropertyInterface properties, String directory) throws IOException {
    String overrideDir = null;
    try {
      // A failed property read is treated the same as an unset override.
      overrideDir = properties.getStringValue(directory);
    } catch (Exception e) {
      logger.d("Error reading "+directory+" from db");
    }
    File dirFile = null;
    // UID 1000 is the Android system user; external storage is not used for it, so an explicit
    // path is required.
    if (android.os.Process.myUid() == 1000) {
      if (overrideDir == null || "".equals(overrideDir)) {
        throw new IOException("Running as system user "+directory+" must be set");
      }
      dirFile = new File(overrideDir);
    } else {
      dirFile = Environment.getExternalStorageDirectory();
      // For other users the property, when non-empty, replaces the external storage root.
      if (overrideDir != null && overrideDir.length() > 0) {
        dirFile = new File(overrideDir);
      }
    }
    if (!dirFile.exists()) {
      // Missing directories are created here so callers receive a path that normally exists.
      dirFile.mkdirs();
    }
    return dirFile;
  }

  public static InputStream getSettingsFile(Context ctx, String filename) throws IOException {
    // Defaults the folder under external storage to .consia.
    return getSettingsFile(ctx, filename, ".consia");
  }

  /**
   * Lookup order is /system/consia, then /data/consia, then <external storage>/<sdcardDir>, then
   * the app assets; the first hit wins, and the caller owns and must close the returned stream.
   */
  public static InputStream getSettingsFile(Context ctx, String filename, String sdcardDir) throws IOException {
    InputStream ret = null;

    // check for a settings file in /system/consia
    File settingsFile = new File("/system/consia", filename);
    
    if (!settingsFile.exists()) {
      logger.d("FileUtil.getSettingsFile(): [" + filename + "] settings file not found at: /system/consia Will try: /data/consia");
      // check for a settings file in /data/consia
      settingsFile = new File("/data/consia", filename);
      
      if (!settingsFile.exists()) {
        logger.d("FileUtil.getSettingsFile(): [" + filename + "] settings file not found in: /data/consia Will try sdcard");

        // check for a settings file in sdcard/<sdcardDir>
        File sdcardRoot = Environment.getExternalStorageDirectory();
        settingsFile = new File(sdcardRoot.getPath() + "/" + sdcardDir, filename);

        logger.d("settingsFilePath path:" + settingsFile.getPath());
        // The external copy is also skipped, and assets tried, when the storage root cannot be
        // read, even if the file exists.
        if (!settingsFile.exists() || !sdcardRoot.canRead()) {
          logger.d("FileUtil.getSettingsFile(): [" + filename + "] settings file not found in sdcard: " + sdcardDir + " dir. Will try the assets dir");
          try {
            ret = ctx.getAssets().open(filename);
            logger.d("FileUtil.getSettingsFile(): Using [" + filename + "] settings file found in assets dir");
            return ret;
          } catch (Exception e) {
            // Only when every location misses does the method throw, wrapping the assets error.
            throw new IOException("FileUtil.getSettingsFile(): [" + filename + "] settings file not found", e);
          }
        }
      }
    }
    // Logs just the containing directory by cutting the path at its last separator.
    logger.d("FileUtil.getSettingsFile(): Using [" + filename + "] settings file found in: " + settingsFile.getAbsolutePath().substring(0, settingsFile.getAbsolutePath().lastIndexOf(File.separator)));
    ret = new FileInputStream(settingsFile);
    return ret;
  }

  public static String dump(File f) {
    StringBuilder out = new StringBuilder();
    BufferedReader reader = null;
    int lines = 0;
    try {
      reader = Files.newReader(f, Charset.defaultCharset());
      for (String line : CharStreams.readLines(reader)) {
        // Blank lines are dropped and each kept line ends with CRLF, so a file "a\n\nb" dumps as
        // "a\r\nb\r\n"; on a read error whatever was gathered so far is returned.
        if (line != null && line.length() > 0) {
          out.append(line);
          out.append("\r\n");
          lines++;
        }
      }
    } catch (Exception e) {
      logger.e("Problem reading file: " + f, e);
    } finally {
      Closeables.closeQuietly(reader);
    }
    logger.d("Number of lines: " + lines + " in file: " + f.getAbsolutePath());
    return out.toString();
  }

  public static int lineCount(File f) {
    BufferedReader reader = null;
    int lines = 0;
    try {
      reader = Files.newReader(f, Charset.defaultCharset());
      for (String line : CharStreams.readLines(reader)) {
        if (line != null && line.length() > 0) {
          // Counts only non-empty lines, matching what dump keeps; an unreadable file gives 0.
          lines++;
        }
      }
    } catch (Exception e) {
      logger.e("Problem reading file: " + f, e);
    } finally {
      Closeables.closeQuietly(reader);
    }
    logger.d("Number of lines: " + lines + " in file: " + f.getAbsolutePath());
    return lines;
  }

  public static List<File> zipFilesInDir(File sourceDir, final String fileExt, File targetDir, long limit, final String[] toSkip) {
    List<File> files = new ArrayList<File>();
    if (!sourceDir.exists()) {
      logger.d("Source dir " + sourceDir.getPath() + " does not exist");
      return files;
    }
    File[] sourceFiles = sourceDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        boolean ret = false;
        // The name is lower-cased but fileExt is not, so only a lower-case extension matches;
        // names starting with any non-null toSkip prefix, compared case-sensitively, are excluded.
        if (name.toLowerCase().endsWith("." + fileExt)) {
          ret = true;
          if (toSkip != null && toSkip.length > 0) {
            for (String skip : toSkip) {
              if (skip != null && name.startsWith(skip)) {
                ret = false;
                break;
              }
            }
          }
        }
        return ret;
      }
    });
    if ((sourceFiles == null) || (sourceFiles.length == 0)) {
      logger.d("No ML data file was found in source dir " + sourceDir.getPath());
      return files;
    }
    try {
      // The first archive is <dirname>.zip in targetDir; later ones are <dirname>-1.zip,
      // <dirname>-2.zip and so on.
      File zipFile = new File(targetDir, sourceDir.getName() + ".zip");
      zipFile.createNewFile();
      ZipOutputStream zipFos = new ZipOutputStream(new FileOutputStream(zipFile));
      zipFos.setLevel(Deflater.DEFAULT_COMPRESSION);
      files.add(zipFile);
      byte[] buffer = new byte[1024];
      int len;
      FileInputStream in;
      long idxSize = 0;
      int j = 0;
      for (File file : sourceFiles) {
        // If the current zip file exceeds the limit (in bytes),
        // close it out and start writing to a new one.
        if (idxSize > limit) {
          // The limit is checked before each file, so an archive can exceed it by the last file
          // written: with limit 100 and compressed sizes 60, 60, 30, the first archive holds 60
          // then 120, and the third file opens -1.zip.
          zipFos.close();
          zipFile = new File(targetDir, sourceDir.getName() + "-" + ++j + ".zip");
          zipFos = new ZipOutputStream(new FileOutputStream(zipFile));
          zipFos.setLevel(Deflater.DEFAULT_COMPRESSION);
          files.add(zipFile);
          idxSize = 0;
        }
        in = new FileInputStream(file);
        ZipEntry zipEntry = new ZipEntry(file.getName());
        zipFos.putNextEntry(zipEntry);
        while ((len = in.read(buffer)) > 0) {
          zipFos.write(buffer, 0, len);
        }
        // Closing the entry makes its compressed size known, which feeds the running total for the
        // current archive.
        zipFos.closeEntry();
        in.close();
        // increment the compressed byte size of the current zip file.
        idxSize += zipEntry.getCompressedSize();
      }
      zipFos.close();
    } catch (Exception e) {
      // On failure the returned list still holds the archives created so far, which may be
      // incomplete.
      logger.e("Failed to zip files in dir : " + sourceDir.getPath());
    }
    return files;
  }
}
