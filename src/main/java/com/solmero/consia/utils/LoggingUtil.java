package com.solmero.consia.utils;

import java.util.List;

public final class LoggingUtil {
  
  public static String getAppListLog(List<String> list) {
    String appListAsString = null;
    
    // A null list yields null, not the string "null".
    if (list == null) {
      return appListAsString;
    }
    
    appListAsString = list.toString();
    
    // If the full list gets too big then just replace it with a count
    if (appListAsString.length() > 2000) {
      // Example: a 57-element list whose text exceeds 2000 characters is logged as "57".
      appListAsString = String.valueOf(list.size());
    }
    
    return appListAsString;
  }
}
