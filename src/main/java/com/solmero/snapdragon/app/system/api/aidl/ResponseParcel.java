package com.solmero.snapdragon.app.system.api.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmero.snapdragon.app.system.api.Status;

/**
 * Response of a system service call: its status and its data.
 */
public final class ResponseParcel implements Parcelable {

  private final Status status;
  private final Object responseData;

  public static final Parcelable.Creator<ResponseParcel> CREATOR = new Parcelable.Creator<ResponseParcel>() {
    @Override
    public ResponseParcel createFromParcel(Parcel source) {
      final Status status = new Status(source.readInt(), source.readString());
      return new ResponseParcel(status, source.readValue(ResponseParcel.class.getClassLoader()));
    }

    @Override
    public ResponseParcel[] newArray(int size) {
      return new ResponseParcel[size];
    }
  };

  public ResponseParcel(final Status status, final Object responseData) {
    this.status = status;
    this.responseData = responseData;
  }

  public Status getStatus() {
    return this.status;
  }

  public Object getResponseData() {
    return this.responseData;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(status.getCode());
    dest.writeString(status.getDescription());
    dest.writeValue(responseData);
  }

}
