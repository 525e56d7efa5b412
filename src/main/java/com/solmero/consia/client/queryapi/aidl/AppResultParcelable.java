/*
 * Carries an app prediction result (a package name, a use flag and a probability) across an
 * Android Parcel by adding Parcelable marshalling to AppResult. Writing, creation through CREATOR
 * and in-place refilling all use the same field order: a string, then a one-element boolean array,
 * then a double.
 */
package com.solmero.consia.client.queryapi.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmero.consia.client.queryapi.AppResult;

public class AppResultParcelable extends AppResult implements Parcelable {

  public static final Creator<AppResultParcelable> CREATOR =
      new Parcelable.Creator<AppResultParcelable>() {
        public AppResultParcelable createFromParcel(Parcel in) {
          String packageName = in.readString();
          boolean[] booleans = new boolean[1];
          // readBooleanArray fills an array the caller sizes, so this length of one must match the
          // single-element array written in writeToParcel.
          in.readBooleanArray(booleans);
          boolean use = booleans[0];
          double probabilityOfUse = in.readDouble();
          return new AppResultParcelable(packageName, use, probabilityOfUse);
        }

        public AppResultParcelable[] newArray(int size) {
          return new AppResultParcelable[size];
        }
      };

  public AppResultParcelable() {
    // Empty package name, false and zero probability; FAILURE_USE_APP_IN_NEXT carries this
    // instance.
    this("", false, 0);
  }

  public AppResultParcelable(String packageName, boolean use, double probabilityOfUse) {
    super(packageName, use, probabilityOfUse);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(packageName);
    dest.writeBooleanArray(new boolean[] {use});
    dest.writeDouble(probabilityOfUse);
  }

  /**
   * Refills this instance in place, reading in the same order as createFromParcel.
   */
  public void readFromParcel(Parcel in) {
    packageName = in.readString();
    boolean[] booleans = new boolean[1];
    in.readBooleanArray(booleans);
    use = booleans[0];
    probabilityOfUse = in.readDouble();
  }

}
