/*
 * Lets a contact prediction (a phone number, a communication type and a probability of use) cross
 * a Parcel by adding Parcelable marshalling to ContactResult. Writing, CREATOR and readFromParcel
 * all follow one order: two strings, then a double. Swapping the two strings on one side would
 * silently swap the number and the type.
 */
package com.solmero.consia.client.queryapi.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmero.consia.client.queryapi.ContactResult;

public class ContactResultParcelable extends ContactResult implements Parcelable {

  public static final Creator<ContactResultParcelable> CREATOR =
      new Parcelable.Creator<ContactResultParcelable>() {
        public ContactResultParcelable createFromParcel(Parcel in) {
          String phoneNumber = in.readString();
          String communicationType = in.readString();
          double probabilityOfUse = in.readDouble();
          return new ContactResultParcelable(phoneNumber, communicationType, probabilityOfUse);
        }

        public ContactResultParcelable[] newArray(int size) {
          return new ContactResultParcelable[size];
        }
      };

  public ContactResultParcelable() {
    // Empty number and type with zero probability.
    this("", "", 0);
  }

  public ContactResultParcelable(String phoneNumber, String communicationType, double probabilityOfUse) {
    super(phoneNumber, communicationType, probabilityOfUse);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getPhoneNumber());
    dest.writeString(getCommunicationType());
    dest.writeDouble(getProbabilityOfUse());
  }

  /**
   * Refills this instance in place, reading in the same order that writeToParcel wrote.
   */
  public void readFromParcel(Parcel in) {
    phoneNumber = in.readString();
    communicationType = in.readString();
    probabilityOfUse = in.readDouble();
  }

}
