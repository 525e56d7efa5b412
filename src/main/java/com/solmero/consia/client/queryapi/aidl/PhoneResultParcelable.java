/*
 * Adds Parcelable marshalling to PhoneResult (a use flag with a probability of use) so it can
 * cross a Parcel. The flag goes as a one-element boolean array, followed by the probability as a
 * double. Writing, the CREATOR and readFromParcel must all keep that order.
 */
package com.solmero.consia.client.queryapi.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmero.consia.client.queryapi.PhoneResult;

public class PhoneResultParcelable extends PhoneResult implements Parcelable {

  public static final Creator<PhoneResultParcelable> CREATOR =
      new Parcelable.Creator<PhoneResultParcelable>() {
        public PhoneResultParcelable createFromParcel(Parcel in) {
          boolean[] booleans = new boolean[1];
          // The one-slot array must match the length written, since readBooleanArray fills an
          // array the caller sizes.
          in.readBooleanArray(booleans);
          boolean use = booleans[0];
          double probabilityOfUse = in.readDouble();
          return new PhoneResultParcelable(use, probabilityOfUse);
        }

        public PhoneResultParcelable[] newArray(int size) {
          return new PhoneResultParcelable[size];
        }
      };

  public PhoneResultParcelable() {
    // Not used and zero probability; FAILURE_USE_PHONE_IN_NEXT carries this value.
    this(false, 0);
  }

  public PhoneResultParcelable(boolean use, double probabilityOfUse) {
    super(use, probabilityOfUse);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBooleanArray(new boolean[] {use});
    dest.writeDouble(probabilityOfUse);
  }

  public void readFromParcel(Parcel in) {
    boolean[] booleans = new boolean[1];
    in.readBooleanArray(booleans);
    use = booleans[0];
    probabilityOfUse = in.readDouble();
  }

}
