package com.solmero.consia.app.common;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Stands in for the APK's dex listing ({@link DexFile} over {@code getPackageCodePath()}) that
 * {@link Receivers#enableReceivers} scans: the JVM host has no dex file, so the listing is made of the
 * compiled classes under {@code com/solmero} in the class folders on the class path.
 * Use with {@code @Config(shadows = ShadowDexFile.class)}.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

  @Implementation
  protected void __constructor__(String fileName) {
  }

  @Implementation
  protected Enumeration<String> entries() throws Exception {
    List<String> names = new ArrayList<String>();
    Enumeration<URL> roots = ShadowDexFile.class.getClassLoader().getResources("com/solmero");
    while (roots.hasMoreElements()) {
      URL root = roots.nextElement();
      if ("file".equals(root.getProtocol())) {
        File dir = new File(root.toURI()).getParentFile().getParentFile();
        list(dir, new File(dir, "com/solmero"), names);
      }
    }
    return Collections.enumeration(names);
  }

  private static void list(File root, File file, List<String> names) {
    File[] children = file.listFiles();
    if (children == null) {
      String path = root.toURI().relativize(file.toURI()).getPath();
      if (path.endsWith(".class")) {
        names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
      }
      return;
    }
    for (File child : children) {
      list(root, child, names);
    }
  }
}
