/*
 * Plain holder for one lozenge's chart values (pie slices, legend labels, two series, summary
 * text), filled and returned by lozenge fragments such as the Wi-Fi one. Its fields are
 * package-private, so classes in this package set them directly.
 */
package com.solmero.snapdragon.app.fragments.activity;

import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;

import java.util.List;

public class TimeCapsuleValues {
  int pieValueRed; 
  int pieValueWhite;
  String label1;
  String label2;
  int maxValue;
  boolean percent;
  List<Integer> data1;
  List<Integer> data2;
  String packageName;
  CharSequence summary;
  List<AppRefreshStateEntity> items; 
  boolean enabled;
  
  /**
   * Dumps the scalar fields, then each series as its size followed by its elements. Items and
   * enabled are left out.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("pieValueRed=" + pieValueRed).append("\n");
    sb.append("pieValueWhite=" + pieValueWhite).append("\n");
    sb.append("label1=" + label1).append("\n");
    sb.append("label2=" + label2).append("\n");
    sb.append("maxValue=" + maxValue).append("\n");
    sb.append("percent=" + percent).append("\n");
    sb.append("packageName=" + packageName).append("\n");
    sb.append("summary=" + summary).append("\n");
    // A missing series prints as null instead of throwing. A list of 3 prints as "data1 = 3[a b c
    // ]", with a trailing space before the bracket.
    if (data1 == null) {
      sb.append("data1 = null").append("\n");
    } else {
      sb.append("data1 = " + data1.size() + "[");
      for (int d : data1) {
        sb.append(d + " ");
      }
      sb.append("]").append("\n");
    }
    
    if (data2 == null) {
      sb.append("data2 = null").append("\n");
    } else {
      sb.append("data2 = " + data2.size() + "[");
      for (int d : data2) {
        sb.append(d + " ");
      }
      sb.append("]").append("\n");
    }
    return sb.toString();
  }
}
