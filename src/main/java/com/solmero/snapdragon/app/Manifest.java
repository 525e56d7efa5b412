package com.solmero.snapdragon.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
 
    /**
     * Must equal the permission name declared in AndroidManifest.xml.
     */
    public static final String BATTERYGURU = "com.solmero.snapdragon.app.BATTERYGURU";
  }
}
