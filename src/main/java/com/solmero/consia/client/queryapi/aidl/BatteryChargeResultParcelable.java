/*
 * Adds Parcelable marshalling to BatteryChargeResult so a charge prediction (a will-charge flag
 * with start and end times as longs) can cross a Parcel. The writer, CREATOR and readFromParcel
 * must agree on one order: a one-element boolean array, then chargeStart, then chargeEnd.
 * Reordering any one side would misread the two longs.
 */
package com.solmero.consia.client.queryapi.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmero.consia.client.queryapi.BatteryChargeResult;

public class BatteryChargeResultParcelable extends BatteryChargeResult implements Parcelable {

  public static final Creator<BatteryChargeResultParcelable> CREATOR =
      new Parcelable.Creator<BatteryChargeResultParcelable>() {
        public BatteryChargeResultParcelable createFromParcel(Parcel in) {
          boolean[] booleans = new boolean[1];
          in.readBooleanArray(booleans);
          boolean willCharge = booleans[0];
          long chargeStart = in.readLong();
          long chargeEnd = in.readLong();
          return new BatteryChargeResultParcelable(willCharge, chargeStart, chargeEnd);
        }

        public BatteryChargeResultParcelable[] newArray(int size) {
          return new BatteryChargeResultParcelable[size];
        }
      };

  public BatteryChargeResultParcelable() {
    // No charge expected and both times zero; FAILURE_GET_SIGNIFICANT_CHARGE carries this value.
    this(false, 0, 0);
  }

  public BatteryChargeResultParcelable(boolean willCharge, long chargeStart, long chargeEnd) {
    super(willCharge, chargeStart, chargeEnd);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBooleanArray(new boolean[] {willCharge});
    dest.writeLong(chargeStart);
    dest.writeLong(chargeEnd);
  }

  /**
   * Refills this object in place, in the same order as createFromParcel.
   */
  public void readFromParcel(Parcel in) {
    boolean[] booleans = new boolean[1];
    in.readBooleanArray(booleans);
    willCharge = booleans[0];
    chargeStart = in.readLong();
    chargeEnd = in.readLong();
  }

}
