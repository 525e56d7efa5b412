package com.solmero.consia.client.queryapi.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmero.consia.client.queryapi.impl.Status;

public class StatusParcelable extends Status implements Parcelable {

  public static final Creator<StatusParcelable> CREATOR =
      new Parcelable.Creator<StatusParcelable>() {
        public StatusParcelable createFromParcel(Parcel in) {
          StatusParcelable status = new StatusParcelable();
          status.readFromParcel(in);
          return status;
        }

        public StatusParcelable[] newArray(int size) {
          return new StatusParcelable[size];
        }
      };

  public StatusParcelable() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(code);
    dest.writeString(description);
  }

  public void readFromParcel(Parcel in) {
    code = in.readInt();
    description = in.readString();
  }

}
