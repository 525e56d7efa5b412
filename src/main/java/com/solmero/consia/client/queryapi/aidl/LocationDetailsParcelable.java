/*
 * Adds Parcelable marshalling to LocationDetails, which holds a visit start time, three flags, a
 * grid id, coordinates, a name and a probability. The three flags travel together as one boolean
 * array, placed between the two longs. Writer, CREATOR and readFromParcel must keep exactly the
 * same order and array length, because a Parcel has no field tags and any mismatch shifts every
 * later read.
 */
package com.solmero.consia.client.queryapi.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmero.consia.client.queryapi.LocationDetails;

public class LocationDetailsParcelable extends LocationDetails implements Parcelable {

  public static final Creator<LocationDetailsParcelable> CREATOR =
      new Parcelable.Creator<LocationDetailsParcelable>() {
        public LocationDetailsParcelable createFromParcel(Parcel in) {
          long visitStartTime = in.readLong();
          // The length of three must match the array written by writeToParcel, because
          // readBooleanArray fills the given array rather than sizing its own.
          boolean[] booleans = new boolean[3];
          in.readBooleanArray(booleans);
          boolean hasWifi = booleans[0];
          boolean newPlace = booleans[1];
          boolean noVisit = booleans[2];
          long gridId = in.readLong();
          double latitude = in.readDouble();
          double longitude = in.readDouble();
          String name = in.readString();
          double probability = in.readDouble();

          return new LocationDetailsParcelable(visitStartTime, hasWifi, newPlace, noVisit, gridId, latitude,
              longitude, name, probability);
        }

        public LocationDetailsParcelable[] newArray(int size) {
          return new LocationDetailsParcelable[size];
        }
      };

  public LocationDetailsParcelable() {
    // Placeholder for no location: start time and grid id are -1, new place and no visit are true,
    // coordinates and probability are zero, and the name is empty. Both location failure replies
    // carry it.
    this(-1, false, true, true, -1, 0, 0, "", 0);
  }

  public LocationDetailsParcelable(long visitStartTime, boolean hasWifi, boolean newPlace, boolean noVisit,
      long gridId, double latitude, double longitude, String name, double probability) {
    super(visitStartTime, hasWifi, newPlace, noVisit, gridId, latitude, longitude, name, probability);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(visitStartTime);
    dest.writeBooleanArray(new boolean[] {hasWifi, newPlace, noVisit});
    dest.writeLong(gridId);
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
    dest.writeString(name);
    dest.writeDouble(probability);
  }

  /**
   * Refills this object in place, in the writer's order.
   */
  public void readFromParcel(Parcel in) {
    visitStartTime = in.readLong();
    boolean[] booleans = new boolean[3];
    in.readBooleanArray(booleans);
    hasWifi = booleans[0];
    newPlace = booleans[1];
    noVisit = booleans[2];
    gridId = in.readLong();
    latitude = in.readDouble();
    longitude = in.readDouble();
    name = in.readString();
    probability = in.readDouble();
  }

}
