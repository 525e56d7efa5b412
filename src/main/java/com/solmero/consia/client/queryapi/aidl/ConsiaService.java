/*
 * Defines a binder IPC contract of sixteen operations that send times, name lists, coordinates,
 * battery figures and a token to another component and get typed results back. A caller gets a
 * ConsiaService from Stub.asInterface. Across processes that is a Proxy, which writes the
 * arguments into a Parcel, calls transact with a numeric code and reads the reply. On the serving
 * side, Stub.onTransact switches on the same code, checks the interface token, reads the
 * arguments, calls the method a subclass implements, and writes the return value followed by the
 * out objects. Both sides must keep the same codes and the same field order.
 */
package com.solmero.consia.client.queryapi.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Most operations return a ConsiaResponseParcelable and also fill caller-supplied out objects,
 * always including a StatusParcelable. A caller therefore passes non-null holders and reads them
 * after the call returns. authenticate and ping return a boolean instead.
 * getSupportedClientVersions takes no status holder.
 */
public interface ConsiaService extends IInterface
{
	/**
	 * A server subclasses Stub and implements the ConsiaService methods. The binder framework then
	 * calls onTransact for each incoming call, and that method turns the Parcel into a direct call
	 * on this object.
	 */
	public static abstract class Stub extends Binder implements ConsiaService
	{
		/**
		 * Written as the interface token by every Proxy call and checked by enforceInterface on
		 * the Stub side. Both ends must use the identical string, or every call except the
		 * descriptor query is rejected.
		 */
		private static final String DESCRIPTOR = "com.solmero.consia.client.queryapi.aidl.ConsiaService";
		/**
		 * Transaction codes shared by Proxy and onTransact. Each value must stay unique and
		 * unchanged, because a client built against other numbers would reach the wrong method or
		 * the default branch.
		 */
		static final int TRANSACTION_authenticate = 15;
		static final int TRANSACTION_batteryLifeWarning = 13;
		static final int TRANSACTION_getCurrentLocationDetails = 6;
		static final int TRANSACTION_getMostLikelyApps = 8;
		static final int TRANSACTION_getMostLikelyContacts = 9;
		static final int TRANSACTION_getNextLocation = 7;
		static final int TRANSACTION_getSupportedClientVersions = 16;
		static final int TRANSACTION_ping = 14;
		static final int TRANSACTION_queryEvent = 4;
		static final int TRANSACTION_registerApps = 10;
		static final int TRANSACTION_significantCharge = 11;
		static final int TRANSACTION_timeUntilBatteryAtPercent = 12;
		static final int TRANSACTION_useAppsInNext = 5;
		static final int TRANSACTION_usePhoneInNext = 1;
		static final int TRANSACTION_wifiAvailableInNext = 2;
		static final int TRANSACTION_wifiUnavailableInNext = 3;

		/**
		 * attachInterface registers this object under DESCRIPTOR. That is what lets
		 * queryLocalInterface in asInterface find it when the caller runs in the same process.
		 */
		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. Returns the object itself when the binder is local, and
		 * otherwise wraps the binder in a new Proxy.
		 */
		public static ConsiaService asInterface(IBinder binder)
		{
			if (binder == null)
				return null;
			else
			{
				// A non-null local interface means the service lives in this process. Its methods
				// are then called directly, with no Parcel, and the out objects are filled in
				// place by the implementation.
				IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
				if (localInterface != null && (localInterface instanceof ConsiaService))
					return (ConsiaService) localInterface;
				else
					return new Proxy(binder);
			}
		}

		/**
		 * The Stub is itself the Binder, so it hands itself out as the IBinder that clients
		 * connect to.
		 */
		@Override
        public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Returns true when the code was recognised and a reply was written. Unknown codes go to
		 * Binder's own handling. For every code, the reply must be written in exactly the order
		 * the matching Proxy method reads it.
		 */
		@Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			boolean handled = false;

			switch (code)
			{
			// Codes this interface does not define are passed to Binder.onTransact, which handles
			// the framework's built-in transactions and otherwise returns false.
			default:
				handled = super.onTransact(code, data, reply, flags);
				break;

			// Reads one long and replies with three nullable parcelables. Worked layout: exception
			// header 0, then 1 and the response, then 1 and the phone result, then 1 and the
			// status. The Proxy's usePhoneInNext reads those six parts in that order.
			case TRANSACTION_usePhoneInNext:
				// enforceInterface reads the token written by writeInterfaceToken and throws
				// SecurityException if it is not DESCRIPTOR. For that reason it must be the first
				// read in each case.
				data.enforceInterface(DESCRIPTOR);
				long phoneTime = data.readLong();
				// The server creates fresh out objects. The implementation fills them, and only
				// their contents travel back; the caller's own instances are never sent.
				PhoneResultParcelable phoneResult = new PhoneResultParcelable();
				StatusParcelable phoneStatus = new StatusParcelable();
				ConsiaResponseParcelable phoneResponse =
				        usePhoneInNext(phoneTime, phoneResult, phoneStatus);
				// Writes the "no exception" header that Proxy's readException consumes before any
				// result data.
				reply.writeNoException();
				// Each nullable parcelable is preceded by an int marker: 1 when an object follows,
				// 0 when it does not. The Proxy reads the marker to decide whether to unparcel
				// anything.
				if (phoneResponse != null)
				{
					reply.writeInt(1);
					// Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return
					// value of the call.
					phoneResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (phoneResult != null)
				{
					reply.writeInt(1);
					phoneResult.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (phoneStatus != null)
				{
					reply.writeInt(1);
					phoneStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// Argument order is the String and then the long, matching Proxy.queryEvent, which
			// writes event and then time.
			case TRANSACTION_queryEvent:
				data.enforceInterface(DESCRIPTOR);
				String eventName = data.readString();
				long eventTime = data.readLong();
				StatusParcelable eventStatus = new StatusParcelable();
				ConsiaResponseParcelable eventResponse = queryEvent(eventName, eventTime, eventStatus);
				reply.writeNoException();
				if (eventResponse != null)
				{
					reply.writeInt(1);
					eventResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (eventStatus != null)
				{
					reply.writeInt(1);
					eventStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// Same shape as the batteryLifeWarning case: one long in, then the response and status
			// each behind a marker.
			case TRANSACTION_wifiAvailableInNext:
				data.enforceInterface(DESCRIPTOR);
				long wifiAvailableTime = data.readLong();
				StatusParcelable wifiAvailableStatus = new StatusParcelable();
				ConsiaResponseParcelable wifiAvailableResponse = wifiAvailableInNext(wifiAvailableTime, wifiAvailableStatus);
				reply.writeNoException();
				if (wifiAvailableResponse != null)
				{
					reply.writeInt(1);
					wifiAvailableResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (wifiAvailableStatus != null)
				{
					reply.writeInt(1);
					wifiAvailableStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// Identical wire layout to the case above, reached through a different code.
			case TRANSACTION_wifiUnavailableInNext:
				data.enforceInterface(DESCRIPTOR);
				long wifiUnavailableTime = data.readLong();
				StatusParcelable wifiUnavailableStatus = new StatusParcelable();
				ConsiaResponseParcelable wifiUnavailableResponse = wifiUnavailableInNext(wifiUnavailableTime, wifiUnavailableStatus);
				reply.writeNoException();
				if (wifiUnavailableResponse != null)
				{
					reply.writeInt(1);
					wifiUnavailableResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (wifiUnavailableStatus != null)
				{
					reply.writeInt(1);
					wifiUnavailableStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// A list out-parameter is written with writeTypedList and has no presence marker. The
			// reply is therefore: header, marker and response, the typed list, then marker and
			// status.
			case TRANSACTION_useAppsInNext:
				data.enforceInterface(DESCRIPTOR);
				// createStringArrayList reads the list written by writeStringList. A null list
				// sent by the caller arrives here as null.
				List<String> appNames = data.createStringArrayList();
				long appsTime = data.readLong();
				ArrayList<AppResultParcelable> appResults = new ArrayList<AppResultParcelable>();
				StatusParcelable appsStatus = new StatusParcelable();
				ConsiaResponseParcelable appsResponse =
				        useAppsInNext(appNames, appsTime, appResults, appsStatus);
				reply.writeNoException();
				if (appsResponse != null)
				{
					reply.writeInt(1);
					appsResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				// writeTypedList writes the element count and then each element.
				// Proxy.useAppsInNext reads this with readTypedList, which makes the caller's list
				// hold exactly these elements.
				reply.writeTypedList(appResults);
				if (appsStatus != null)
				{
					reply.writeInt(1);
					appsStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// No arguments follow the token. The reply carries the response, the location details
			// and the status, each behind its own marker.
			case TRANSACTION_getCurrentLocationDetails:
				data.enforceInterface(DESCRIPTOR);
				LocationDetailsParcelable currentLocation = new LocationDetailsParcelable();
				StatusParcelable currentLocationStatus = new StatusParcelable();
				ConsiaResponseParcelable currentLocationResponse =
				        getCurrentLocationDetails(currentLocation, currentLocationStatus);
				reply.writeNoException();
				if (currentLocationResponse != null)
				{
					reply.writeInt(1);
					currentLocationResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (currentLocation != null)
				{
					reply.writeInt(1);
					currentLocation.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (currentLocationStatus != null)
				{
					reply.writeInt(1);
					currentLocationStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// Reads the time and then latitude and longitude as doubles, in the same order
			// Proxy.getNextLocation writes them. Swapping two reads would silently exchange the
			// coordinates.
			case TRANSACTION_getNextLocation:
				data.enforceInterface(DESCRIPTOR);
				long nextLocationTime = data.readLong();
				double latitude = data.readDouble();
				double longitude = data.readDouble();
				LocationDetailsParcelable nextLocation = new LocationDetailsParcelable();
				StatusParcelable nextLocationStatus = new StatusParcelable();
				ConsiaResponseParcelable nextLocationResponse =
				        getNextLocation(nextLocationTime, latitude, longitude, nextLocation, nextLocationStatus);
				reply.writeNoException();
				if (nextLocationResponse != null)
				{
					reply.writeInt(1);
					nextLocationResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (nextLocation != null)
				{
					reply.writeInt(1);
					nextLocation.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (nextLocationStatus != null)
				{
					reply.writeInt(1);
					nextLocationStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// The count int is read before the name list because Proxy.getMostLikelyApps writes
			// count first.
			case TRANSACTION_getMostLikelyApps:
				data.enforceInterface(DESCRIPTOR);
				int appCount = data.readInt();
				List<String> likelyAppNames = data.createStringArrayList();
				ArrayList<AppResultParcelable> likelyAppResults = new ArrayList<AppResultParcelable>();
				StatusParcelable likelyAppsStatus = new StatusParcelable();
				ConsiaResponseParcelable likelyAppsResponse =
				        getMostLikelyApps(appCount, likelyAppNames, likelyAppResults, likelyAppsStatus);
				reply.writeNoException();
				if (likelyAppsResponse != null)
				{
					reply.writeInt(1);
					likelyAppsResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				reply.writeTypedList(likelyAppResults);
				if (likelyAppsStatus != null)
				{
					reply.writeInt(1);
					likelyAppsStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// Three inputs are read in order: count, name list, then the filter string. The typed
			// contact list comes back between the response and the status.
			case TRANSACTION_getMostLikelyContacts:
				data.enforceInterface(DESCRIPTOR);
				int contactCount = data.readInt();
				List<String> contactNames = data.createStringArrayList();
				String contactFilter = data.readString();
				ArrayList<ContactResultParcelable> contactResults = new ArrayList<ContactResultParcelable>();
				StatusParcelable contactsStatus = new StatusParcelable();
				ConsiaResponseParcelable contactsResponse =
				        getMostLikelyContacts(contactCount, contactNames, contactFilter, contactResults, contactsStatus);
				reply.writeNoException();
				if (contactsResponse != null)
				{
					reply.writeInt(1);
					contactsResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				reply.writeTypedList(contactResults);
				if (contactsStatus != null)
				{
					reply.writeInt(1);
					contactsStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// The only input is a string list, and the reply carries just the response and status.
			case TRANSACTION_registerApps:
				data.enforceInterface(DESCRIPTOR);
				List<String> registeredApps = data.createStringArrayList();
				StatusParcelable registerStatus = new StatusParcelable();
				ConsiaResponseParcelable registerResponse = registerApps(registeredApps, registerStatus);
				reply.writeNoException();
				if (registerResponse != null)
				{
					reply.writeInt(1);
					registerResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (registerStatus != null)
				{
					reply.writeInt(1);
					registerStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// Three longs are read in the order start, end, duration. The charge result is
			// returned between the response and the status.
			case TRANSACTION_significantCharge:
				data.enforceInterface(DESCRIPTOR);
				long chargeStart = data.readLong();
				long chargeEnd = data.readLong();
				long chargeDuration = data.readLong();
				BatteryChargeResultParcelable chargeResult = new BatteryChargeResultParcelable();
				StatusParcelable chargeStatus = new StatusParcelable();
				ConsiaResponseParcelable chargeResponse =
				        significantCharge(chargeStart, chargeEnd, chargeDuration, chargeResult, chargeStatus);
				reply.writeNoException();
				if (chargeResponse != null)
				{
					reply.writeInt(1);
					chargeResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (chargeResult != null)
				{
					reply.writeInt(1);
					chargeResult.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (chargeStatus != null)
				{
					reply.writeInt(1);
					chargeStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// A single int argument is read, then the usual response and status pair is returned.
			case TRANSACTION_timeUntilBatteryAtPercent:
				data.enforceInterface(DESCRIPTOR);
				int batteryPercent = data.readInt();
				StatusParcelable percentStatus = new StatusParcelable();
				ConsiaResponseParcelable percentResponse = timeUntilBatteryAtPercent(batteryPercent, percentStatus);
				reply.writeNoException();
				if (percentResponse != null)
				{
					reply.writeInt(1);
					percentResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (percentStatus != null)
				{
					reply.writeInt(1);
					percentStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// Same layout as the Wi-Fi cases: one long, then the response and status behind
			// markers.
			case TRANSACTION_batteryLifeWarning:
				data.enforceInterface(DESCRIPTOR);
				long warningTime = data.readLong();
				StatusParcelable warningStatus = new StatusParcelable();
				ConsiaResponseParcelable warningResponse = batteryLifeWarning(warningTime, warningStatus);
				reply.writeNoException();
				if (warningResponse != null)
				{
					reply.writeInt(1);
					warningResponse.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				if (warningStatus != null)
				{
					reply.writeInt(1);
					warningStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// Interface descriptor query (IBinder.INTERFACE_TRANSACTION)
			case 1598968902:
				// Answers with the descriptor alone. There is no interface token to check and no
				// exception header, so the reply is just the string.
				reply.writeString(DESCRIPTOR);
				handled = true;
				break;

			// The boolean result is sent as an int. For example, true gives the layout header 0,
			// 1, then 1 and the status. The local flags variable is reused to hold that int.
			case TRANSACTION_ping:
				data.enforceInterface(DESCRIPTOR);
				StatusParcelable pingStatus = new StatusParcelable();
				boolean pingResult = ping(pingStatus);
				reply.writeNoException();
				if (pingResult)
				{
					flags = 1;
				} else
				{
					flags = 0;
				}
				reply.writeInt(flags);
				if (pingStatus != null)
				{
					reply.writeInt(1);
					pingStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// The token string is the only argument. The boolean outcome is written as 1 or 0
			// ahead of the status marker, in the order Proxy.authenticate reads them.
			case TRANSACTION_authenticate:
				data.enforceInterface(DESCRIPTOR);
				String token = data.readString();
				StatusParcelable authStatus = new StatusParcelable();
				boolean authenticated = authenticate(token, authStatus);
				reply.writeNoException();
				int authValue;
				if (authenticated)
					authValue = 1;
				else
					authValue = 0;
				reply.writeInt(authValue);
				if (authStatus != null)
				{
					reply.writeInt(1);
					authStatus.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				handled = true;
				break;

			// Has no status holder. writeIntArray writes the length and the values, or -1 for a
			// null array, which createIntArray on the Proxy side turns back into null.
			case TRANSACTION_getSupportedClientVersions:
				data.enforceInterface(DESCRIPTOR);
				int versions[] = getSupportedClientVersions();
				reply.writeNoException();
				reply.writeIntArray(versions);
				handled = true;
				break;
			}

			// Every case above sets handled to true. Only the default branch can yield false.
			return handled;
		}

		private static class Proxy implements ConsiaService
		{
			/**
			 * The remote binder that every call is sent through. asBinder returns it so the Proxy
			 * can be passed on or compared like the real binder.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
            public IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * Returns false unless the reply's int is non-zero. The status holder is updated only
			 * when the server marked it present.
			 */
			@Override
            public boolean authenticate(String token, StatusParcelable status) throws
			        RemoteException
			{
				boolean authenticated = false;
				// Parcels come from a shared pool. Each pair obtained here is recycled in the
				// finally block, even when transact or a read throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(token);
					// Flags 0 makes the call synchronous: transact blocks until the server has
					// written the reply.
					mRemote.transact(TRANSACTION_authenticate, data, reply, 0);
					// Rethrows any exception the server recorded in the reply header. When that
					// happens the remaining fields are never read and the holders stay unchanged.
					reply.readException();
					if (reply.readInt() != 0)
						authenticated = true;
					// When the marker is 0, the status object keeps whatever it held before the
					// call.
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					// Recycling hands the Parcels back to the pool. Neither may be touched after
					// this point.
					reply.recycle();
					data.recycle();
				}
				return authenticated;
			}

			/**
			 * Returns null when the server sent marker 0 for the response. Otherwise it creates a
			 * new ConsiaResponseParcelable from the reply, then updates status in place.
			 */
			@Override
            public ConsiaResponseParcelable batteryLifeWarning(long time, StatusParcelable status)
			        throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(time);
					mRemote.transact(TRANSACTION_batteryLifeWarning, data, reply, 0);
					reply.readException();
					// The marker read must come before createFromParcel. Skipping it would shift
					// every later read by one int.
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * The caller's locationDetails and status are filled in place with readFromParcel, so
			 * both must be non-null instances.
			 */
			@Override
            public ConsiaResponseParcelable getCurrentLocationDetails(LocationDetailsParcelable locationDetails,
			        StatusParcelable status)
			        throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCurrentLocationDetails, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					// Reading order is response, then location, then status, mirroring the writes
					// in the getCurrentLocationDetails case of onTransact.
					if (reply.readInt() != 0)
						locationDetails.readFromParcel(reply);
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

            /**
             * Not part of ConsiaService. It returns the same token that this Proxy writes at the
             * start of each call.
             */
            public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			/**
			 * The returned array is newly built from the reply. It is null when the server sent a
			 * null array.
			 */
			@Override
            public int[] getSupportedClientVersions() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int[] versions;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getSupportedClientVersions, data, reply, 0);
					reply.readException();
					// createIntArray reads the length written by writeIntArray and then that many
					// ints. A length of -1 yields null.
					versions = reply.createIntArray();
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return versions;
			}

			/**
			 * The results list is an out-parameter. After the call it holds exactly the elements
			 * the server wrote, so it must be a non-null, modifiable list.
			 */
			@Override
            public ConsiaResponseParcelable getMostLikelyApps(int count, List<String> apps,
			        List<AppResultParcelable> results, StatusParcelable status)
			        throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(count);
					data.writeStringList(apps);
					mRemote.transact(TRANSACTION_getMostLikelyApps, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					// readTypedList overwrites existing elements, appends new ones and removes any
					// extras. The caller's earlier contents are therefore lost.
					reply.readTypedList(results, AppResultParcelable.CREATOR);
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * Writes count, contact names and filter in that order. The Stub case reads the same
			 * three fields in the same order.
			 */
			@Override
            public ConsiaResponseParcelable getMostLikelyContacts(int count, List<String> contacts, String filter,
			        List<ContactResultParcelable> results, StatusParcelable status)
			        throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(count);
					data.writeStringList(contacts);
					data.writeString(filter);
					mRemote.transact(TRANSACTION_getMostLikelyContacts, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					// Contact results replace the contents of the caller's list, in the same way
					// as the app results in getMostLikelyApps.
					reply.readTypedList(results, ContactResultParcelable.CREATOR);
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * Sends the time and the two coordinates, then fills locationDetails and status from
			 * the reply if the server marked them present.
			 */
			@Override
            public ConsiaResponseParcelable getNextLocation(long time, double latitude, double longitude,
			        LocationDetailsParcelable locationDetails, StatusParcelable status)
			        throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// The write order time, latitude, longitude must match the reads in
					// onTransact, because Parcel fields carry no names.
					data.writeLong(time);
					data.writeDouble(latitude);
					data.writeDouble(longitude);
					mRemote.transact(TRANSACTION_getNextLocation, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					if (reply.readInt() != 0)
						locationDetails.readFromParcel(reply);
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * Returns true only when the server wrote a non-zero int. A RemoteException or a
			 * server-side exception propagates instead of returning false.
			 */
			@Override
            public boolean ping(StatusParcelable status) throws RemoteException
			{
				boolean alive = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_ping, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						alive = true;
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return alive;
			}

			/**
			 * Sends the event string and then the time. It returns the response, or null, and may
			 * update status.
			 */
			@Override
            public ConsiaResponseParcelable queryEvent(String event, long time,
			        StatusParcelable status) throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(event);
					data.writeLong(time);
					mRemote.transact(TRANSACTION_queryEvent, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * A null apps list is sent as a null list, which the server sees through
			 * createStringArrayList.
			 */
			@Override
            public ConsiaResponseParcelable registerApps(List<String> apps,
			        StatusParcelable status) throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStringList(apps);
					mRemote.transact(TRANSACTION_registerApps, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * Sends three longs. It fills chargeResult and status in place when their markers are
			 * non-zero.
			 */
			@Override
            public ConsiaResponseParcelable significantCharge(long startTime, long endTime, long duration,
			        BatteryChargeResultParcelable chargeResult, StatusParcelable status)
			        throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(startTime);
					data.writeLong(endTime);
					data.writeLong(duration);
					mRemote.transact(TRANSACTION_significantCharge, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					if (reply.readInt() != 0)
						chargeResult.readFromParcel(reply);
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * Sends the percent as a single int and reads back the response and the status.
			 */
			@Override
            public ConsiaResponseParcelable timeUntilBatteryAtPercent(int percent, StatusParcelable status)
			        throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(percent);
					mRemote.transact(TRANSACTION_timeUntilBatteryAtPercent, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * The reply carries three marker-guarded parcelables, read in the order response,
			 * phoneResult, status.
			 */
			@Override
            public ConsiaResponseParcelable usePhoneInNext(long time, PhoneResultParcelable phoneResult,
			        StatusParcelable status) throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(time);
					mRemote.transact(TRANSACTION_usePhoneInNext, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					if (reply.readInt() != 0)
						phoneResult.readFromParcel(reply);
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * Writes the list before the time, which is the reverse of getMostLikelyApps, where
			 * the int precedes the list. Each Stub case reads in its own method's order.
			 */
			@Override
            public ConsiaResponseParcelable useAppsInNext(List<String> apps, long time,
			        List<AppResultParcelable> results, StatusParcelable status)
			        throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStringList(apps);
					data.writeLong(time);
					mRemote.transact(TRANSACTION_useAppsInNext, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					// The typed list sits between the response and the status marker, so it has to
					// be read at exactly this point.
					reply.readTypedList(results, AppResultParcelable.CREATOR);
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * Sends one long and reads back a response, or null, plus the status.
			 */
			@Override
            public ConsiaResponseParcelable wifiAvailableInNext(long time, StatusParcelable status)
			        throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(time);
					mRemote.transact(TRANSACTION_wifiAvailableInNext, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}

			/**
			 * Same wire pattern as wifiAvailableInNext, sent under its own transaction code.
			 */
			@Override
            public ConsiaResponseParcelable wifiUnavailableInNext(long time,
			        StatusParcelable status) throws RemoteException
			{
				ConsiaResponseParcelable response;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(time);
					mRemote.transact(TRANSACTION_wifiUnavailableInNext, data, reply, 0);
					reply.readException();
					if (reply.readInt() != 0)
						response = ConsiaResponseParcelable.CREATOR.createFromParcel(reply);
					else
						response = null;
					if (reply.readInt() != 0)
						status.readFromParcel(reply);
				} finally
				{
					reply.recycle();
					data.recycle();
				}
				return response;
			}
		}
	}

	/**
	 * Passes a token string and returns whether the service accepted it. Details land in status.
	 */
	public boolean authenticate(String token, StatusParcelable status) throws
	        RemoteException;

	public ConsiaResponseParcelable batteryLifeWarning(long time, StatusParcelable status) throws RemoteException;

	public ConsiaResponseParcelable getCurrentLocationDetails(LocationDetailsParcelable locationDetails,
	        StatusParcelable status)
	        throws RemoteException;

	/**
	 * Returns an int array, or null, with no status out-parameter.
	 */
	public int[] getSupportedClientVersions() throws RemoteException;

	public ConsiaResponseParcelable getMostLikelyApps(int count, List<String> apps, List<AppResultParcelable> results,
	        StatusParcelable status)
	        throws RemoteException;

	public ConsiaResponseParcelable getMostLikelyContacts(int count, List<String> contacts, String filter,
	        List<ContactResultParcelable> results, StatusParcelable status)
	        throws RemoteException;

	public ConsiaResponseParcelable getNextLocation(long time, double latitude, double longitude, LocationDetailsParcelable locationDetails,
	        StatusParcelable status)
	        throws RemoteException;

	/**
	 * Returns whether the service answered positively. Details land in status.
	 */
	public boolean ping(StatusParcelable status) throws RemoteException;

	public ConsiaResponseParcelable queryEvent(String event, long time, StatusParcelable status) throws RemoteException;

	public ConsiaResponseParcelable registerApps(List<String> apps, StatusParcelable status) throws RemoteException;

	public ConsiaResponseParcelable significantCharge(long startTime, long endTime, long duration,
	        BatteryChargeResultParcelable chargeResult, StatusParcelable status)
	        throws RemoteException;

	public ConsiaResponseParcelable timeUntilBatteryAtPercent(int percent, StatusParcelable status)
	        throws RemoteException;

	public ConsiaResponseParcelable usePhoneInNext(long time, PhoneResultParcelable phoneResult, StatusParcelable status)
	        throws RemoteException;

	public ConsiaResponseParcelable useAppsInNext(List<String> apps, long time,
	        List<AppResultParcelable> results, StatusParcelable status)
	        throws RemoteException;

	public ConsiaResponseParcelable wifiAvailableInNext(long time, StatusParcelable status) throws RemoteException;

	public ConsiaResponseParcelable wifiUnavailableInNext(long time, StatusParcelable status)
	        throws RemoteException;
}
