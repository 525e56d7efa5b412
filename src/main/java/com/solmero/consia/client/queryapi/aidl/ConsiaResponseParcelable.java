/*
 * Wraps a ConsiaResponse, a response code paired with a typed payload, so it can cross a Parcel,
 * and predefines shared response instances for each query kind. On the wire it is two strings: the
 * code's constant name and the payload's toString text. On the way back, the CREATOR rebuilds the
 * payload only as a Long or a Boolean, so the static type parameter is not carried across.
 */
package com.solmero.consia.client.queryapi.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.primitives.Longs;
import com.solmero.consia.client.queryapi.ConsiaResponse;

import java.util.Collections;
import java.util.List;

public class ConsiaResponseParcelable<T> extends ConsiaResponse<T> implements Parcelable {

  /**
   * Wrapper for failure responses
   */
  public static final ConsiaResponseParcelable<Boolean> FAILURE =
      new ConsiaResponseParcelable<Boolean>(ConsiaResponseCode.FAILURE, Boolean.FALSE);
  /**
   * Fixed Boolean answers: UNKNOWN and the two SUCCESS values each exist once, so callers can
   * return them without allocating.
   */
  public static final ConsiaResponseParcelable<Boolean> UNKNOWN =
      new ConsiaResponseParcelable<Boolean>(ConsiaResponseCode.UNKNOWN, Boolean.FALSE);
  public static final ConsiaResponseParcelable<Boolean> TRUE =
      new ConsiaResponseParcelable<Boolean>(ConsiaResponseCode.SUCCESS, Boolean.TRUE);
  public static final ConsiaResponseParcelable<Boolean> FALSE =
      new ConsiaResponseParcelable<Boolean>(ConsiaResponseCode.SUCCESS, Boolean.FALSE);
  /**
   * Per-query failure replies pair the FAILURE code with a default-constructed result, an empty
   * list or zero, so none of these constants holds a null payload.
   */
  public static final ConsiaResponseParcelable<AppResultParcelable> FAILURE_USE_APP_IN_NEXT =
      new ConsiaResponseParcelable<AppResultParcelable>(ConsiaResponseCode.FAILURE,
          new AppResultParcelable());
  public static final ConsiaResponseParcelable<PhoneResultParcelable> FAILURE_USE_PHONE_IN_NEXT =
      new ConsiaResponseParcelable<PhoneResultParcelable>(ConsiaResponseCode.FAILURE,
          new PhoneResultParcelable());
  public static final ConsiaResponseParcelable<List<AppResultParcelable>> FAILURE_USE_APPS_IN_NEXT =
      new ConsiaResponseParcelable<List<AppResultParcelable>>(ConsiaResponseCode.FAILURE,
          Collections.<AppResultParcelable>emptyList());
  public static final ConsiaResponseParcelable<LocationDetailsParcelable>
      FAILURE_GET_CURRENT_LOCATION_DETAILS =
      new ConsiaResponseParcelable<LocationDetailsParcelable>(ConsiaResponseCode.FAILURE,
          new LocationDetailsParcelable());
  public static final ConsiaResponseParcelable<LocationDetailsParcelable>
      FAILURE_GET_NEXT_LOCATION_DETAILS =
      new ConsiaResponseParcelable<LocationDetailsParcelable>(ConsiaResponseCode.FAILURE,
          new LocationDetailsParcelable());
  public static final ConsiaResponseParcelable<List<AppResultParcelable>> FAILURE_GET_MOST_LIKELY_APPS =
      new ConsiaResponseParcelable<List<AppResultParcelable>>(ConsiaResponseCode.FAILURE,
          Collections.<AppResultParcelable>emptyList());
  public static final ConsiaResponseParcelable<List<ContactResultParcelable>>
      FAILURE_GET_MOST_LIKELY_CONTACTS =
      new ConsiaResponseParcelable<List<ContactResultParcelable>>(ConsiaResponseCode.FAILURE,
          Collections.<ContactResultParcelable>emptyList());
  public static final ConsiaResponseParcelable<BatteryChargeResultParcelable>
      FAILURE_GET_SIGNIFICANT_CHARGE =
      new ConsiaResponseParcelable<BatteryChargeResultParcelable>(ConsiaResponseCode.FAILURE,
          new BatteryChargeResultParcelable());
  public static final ConsiaResponseParcelable<Long> FAILURE_TIME_UNTIL_BATTERY_AT_PERCENT =
      new ConsiaResponseParcelable<Long>(ConsiaResponseCode.FAILURE, 0L);

  /**
   * The wildcard type lets one creator serve every payload type; building the object raw below is
   * why the unchecked warnings are suppressed.
   */
  public static final Creator<ConsiaResponseParcelable<?>> CREATOR =
      new Parcelable.Creator<ConsiaResponseParcelable<?>>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public ConsiaResponseParcelable<?> createFromParcel(Parcel in) {
          // valueOf needs the exact constant name that writeToParcel wrote and throws
          // IllegalArgumentException for any other text.
          ConsiaResponseCode responseCode = ConsiaResponseCode.valueOf(in.readString());
          String responseStr = in.readString();
          // try for long and then boolean
          Object response = Longs.tryParse(responseStr);
          if (response == null) {
            // Boolean.valueOf gives TRUE only for "true" in any letter case and FALSE for every
            // other string, so after this step the response is always a Long or a Boolean.
            response = Boolean.valueOf(responseStr);
          }
          return new ConsiaResponseParcelable(responseCode, response);
        }

        public ConsiaResponseParcelable<?>[] newArray(int size) {
          return new ConsiaResponseParcelable[size];
        }
      };

  public ConsiaResponseParcelable(ConsiaResponseCode responseCode, T response) {
    super(responseCode, response);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(responseCode.name());
    // response must be non-null because toString is called on it; this text is what the creator
    // later parses.
    dest.writeString(response.toString());
  }

}
