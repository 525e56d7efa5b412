package com.solmero.snapdragon.app.system.api;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
