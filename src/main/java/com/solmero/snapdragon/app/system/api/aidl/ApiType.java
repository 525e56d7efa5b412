/*
 * Parcelable holder for a Class and a name. writeToParcel writes the class with writeValue and
 * then the name, and createFromParcel reads them in that same order using ResponseParcel's class
 * loader. If reading the class throws, the result still carries the name but has a null type.
 */
package com.solmero.snapdragon.app.system.api.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public final class ApiType implements Parcelable {

  private Class type;
  private String name;

  public static final Parcelable.Creator<ApiType> CREATOR = new Parcelable.Creator<ApiType>() {
    @Override
    public ApiType createFromParcel(Parcel source) {
      ApiType obj = null;

      try {
        final Class<?> clazz = (Class) source.readValue(ResponseParcel.class.getClassLoader());
        obj = new ApiType(clazz, source.readString());
      } catch (final Exception e) {
        obj = new ApiType(null, source.readString());
      }

      return obj;
    }

    @Override
    public ApiType[] newArray(int size) {
      return new ApiType[size];
    }
  };

  public ApiType(final Class type, final String name) {
    this.type = type;
    this.name = name;
  }

  public Class get() {
    return this.type;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order must match the read order in createFromParcel.
    dest.writeValue(type);
    dest.writeString(name);
  }

}
