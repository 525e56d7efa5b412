/*
 * Implements ConsiaAPI by forwarding each query to the bound ConsiaService proxy and turning the
 * replies into client-side result types. Calls with structured results hand the service a freshly
 * built parcelable or an empty list, then return that local object, or copies of the list's
 * entries, paired with only the code from the service's response. Boolean and Long answers are
 * passed back as the service built them. A single StatusParcelable is reused across calls, each
 * RemoteException becomes a logged ConsiaException, and close delegates to the ConsiaBinder that
 * made the connection.
 */
package com.solmero.consia.client.queryapi.impl;

import android.os.RemoteException;

import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.BatteryChargeResult;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.ConsiaResponse;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.consia.client.queryapi.LocationDetails;
import com.solmero.consia.client.queryapi.PhoneResult;
import com.solmero.consia.client.queryapi.aidl.AppResultParcelable;
import com.solmero.consia.client.queryapi.aidl.BatteryChargeResultParcelable;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.aidl.ContactResultParcelable;
import com.solmero.consia.client.queryapi.aidl.LocationDetailsParcelable;
import com.solmero.consia.client.queryapi.aidl.PhoneResultParcelable;
import com.solmero.consia.client.queryapi.aidl.StatusParcelable;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PredictManagerMessagingImpl implements ConsiaAPI {

	private final static Logger logger = LoggerFactory.getLogger();

	private final ConsiaService consiaService;
	/**
	 * One status object is created here and passed to every remote call except
	 * getSupportedClientVersions, rather than a new one per call, and getCallStatus hands out this
	 * same instance.
	 */
	private final StatusParcelable status;
	private final String apiKey;
	private final ConsiaBinder consiaBinder;

	/**
	 * The binder is kept only so close can unbind; the service proxy must already be connected,
	 * since every method calls straight into it.
	 */
	public PredictManagerMessagingImpl(ConsiaService consiaService, ConsiaBinder consiaBinder, String apiKey) {

		this.consiaService = consiaService;
		this.consiaBinder = consiaBinder;
		this.status = new StatusParcelable();
		this.apiKey = apiKey;
	}

	@Override
	public ConsiaResponse<PhoneResult> usePhoneInNext(long time) throws ConsiaException {
		try {
			// The service receives this default-initialised parcelable as an argument, and the
			// method returns this same local object rather than the response's payload, so the
			// result holds whatever the call wrote into it, or these defaults otherwise.
			PhoneResultParcelable inParcelable = new PhoneResultParcelable(false, 0.0);

			ConsiaResponse<PhoneResultParcelable> response = consiaService.usePhoneInNext(time, inParcelable, status);

			return new ConsiaResponse<PhoneResult>(response.code(), inParcelable);

		} catch (RemoteException e) {
			// Each remote failure is logged and rethrown as ConsiaException with the
			// RemoteException as its cause, so callers handle one checked type.
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<Boolean> wifiAvailableInNext(long time) throws ConsiaException {
		try {
			// Boolean answers pass through unchanged, code and payload alike, with no copying into
			// local types.
			ConsiaResponse<Boolean> response = consiaService.wifiAvailableInNext(time, status);

			return response;

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<Boolean> wifiUnavailableInNext(long time) throws ConsiaException {
		try {
			ConsiaResponse<Boolean> response = consiaService.wifiUnavailableInNext(time, status);

			return response;

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<Boolean> queryEvent(String event, long time) throws ConsiaException {
		try {
			ConsiaResponse<Boolean> response = consiaService.queryEvent(event, time, status);

			return response;

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<LocationDetails> getCurrentLocationDetails() throws ConsiaException {
		try {
			// Same fill-in pattern as usePhoneInNext: the -1L, false, true, empty-string and zero
			// fields stay as given unless the call writes over them.
			final LocationDetailsParcelable inParcelable = new LocationDetailsParcelable(-1L, false, true, true, -1L, 0.0d, 0.0d, "", 0.0d);

			ConsiaResponse<LocationDetailsParcelable> response = consiaService.getCurrentLocationDetails(inParcelable, status);

			ConsiaResponse<LocationDetails> out = new ConsiaResponse<LocationDetails>(response.code(), inParcelable);

			// The logged value wraps the local parcelable, not the response's own payload.
			logger.d("Server returned current location: " + out);

			return out;

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<LocationDetails> getNextLocation(long time, double minConfidence, double minLatDistance) throws ConsiaException {
		try {
			// Built anew on each call, so values left in one query's parcelable never carry into
			// the next.
			final LocationDetailsParcelable inParcelable = new LocationDetailsParcelable(-1L, false, true, true, -1L, 0.0d, 0.0d, "", 0.0d);

			final ConsiaResponse<LocationDetailsParcelable> response = consiaService.getNextLocation(time, minConfidence, minLatDistance,
					inParcelable, status);

			return new ConsiaResponse<LocationDetails>(response.code(), inParcelable);

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<List<AppResult>> useAppsInNext(List<String> packageFilterList, long time) throws ConsiaException {
		try {
			// The list goes to the service empty and is read back after the call; each entry found
			// is copied into an AppResult with package name, use and probability, keeping list
			// order. If nothing was added, the result is an empty list with the service's code.
			final List<AppResultParcelable> outResults = new ArrayList<AppResultParcelable>();

			final ConsiaResponse<List<AppResultParcelable>> response = consiaService.useAppsInNext(packageFilterList, time, outResults,
					status);

			List<AppResult> rval = new ArrayList<AppResult>();

			for (AppResultParcelable p : outResults) {
				rval.add(new AppResult(p.getPackageName(), p.getUse(), p.getProbabilityOfUse()));
			}

			return new ConsiaResponse<List<AppResult>>(response.code(), rval);

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<List<AppResult>> getMostLikelyApps(int max, List<String> packageFilterList) throws ConsiaException {
		try {
			// max and the package filter reach the service unchanged; the copy loop below works as
			// in useAppsInNext.
			final List<AppResultParcelable> outResults = new ArrayList<AppResultParcelable>();

			final ConsiaResponse<List<AppResultParcelable>> response = consiaService.getMostLikelyApps(max, packageFilterList, outResults,
					status);

			List<AppResult> rval = new ArrayList<AppResult>();

			for (AppResultParcelable p : outResults) {
				rval.add(new AppResult(p.getPackageName(), p.getUse(), p.getProbabilityOfUse()));
			}

			return new ConsiaResponse<List<AppResult>>(response.code(), rval);

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<List<ContactResult>> getMostLikelyContacts(int max, List<String> phoneList, String communicationType)
			throws ConsiaException {
		try {
			// Contact entries are copied into ContactResult with phone number, communication type
			// and probability, in list order.
			final List<ContactResultParcelable> outResults = new ArrayList<ContactResultParcelable>();

			final ConsiaResponse<List<ContactResultParcelable>> response = consiaService.getMostLikelyContacts(max, phoneList,
					communicationType, outResults, status);

			final List<ContactResult> rval = new ArrayList<ContactResult>();

			for (ContactResultParcelable p : outResults) {
				rval.add(new ContactResult(p.getPhoneNumber(), p.getCommunicationType(), p.getProbabilityOfUse()));
			}

			return new ConsiaResponse<List<ContactResult>>(response.code(), rval);

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<Boolean> registerApps(List<String> appList) throws ConsiaException {
		try {
			final ConsiaResponse<Boolean> response = consiaService.registerApps(appList, status);

			// Only the response code is kept; the payload is always true, whatever value the
			// service's response carried.
			return new ConsiaResponse<Boolean>(response.code(), true);

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public boolean ping() throws ConsiaException {
		try {
			// ping returns the service's boolean directly instead of wrapping it in a
			// ConsiaResponse.
			return consiaService.ping(status);
		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	/**
	 * Not part of ConsiaAPI; sends the key given at construction together with the shared status
	 * and returns the service's answer unchanged.
	 */
	public boolean authenticate() throws ConsiaException {
		try {
			final boolean authenticationStatus = consiaService.authenticate(apiKey, status);

			return authenticationStatus;

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public void close() throws ConsiaException {
		// Closing only unbinds through the binder given at construction, and the result of
		// doUnbindService is discarded.
		consiaBinder.doUnbindService();
	}

	/**
	 * Returns the shared status object itself, typed as Status, not a copy.
	 */
	public Status getCallStatus() {
		return status;
	}

	@Override
	public ConsiaResponse<BatteryChargeResult> significantCharge(long fromStartTime, long toStartTime, long onOrAfterTargetTime)
			throws ConsiaException {
		try {
			// Same fill-in pattern: the parcelable built with false and zeros is what gets
			// returned, with the response supplying only its code.
			final BatteryChargeResultParcelable inParcelable = new BatteryChargeResultParcelable(false, 0, 0);

			ConsiaResponse<BatteryChargeResultParcelable> response = consiaService.significantCharge(fromStartTime, toStartTime,
					onOrAfterTargetTime, inParcelable, status);

			return new ConsiaResponse<BatteryChargeResult>(response.code(), inParcelable);

		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<Long> timeUntilBatteryAtPercent(int percent) throws ConsiaException {
		try {
			// Long and Boolean battery answers are returned exactly as the service built them.
			final ConsiaResponse<Long> response = consiaService.timeUntilBatteryAtPercent(percent, status);

			return response;
		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public ConsiaResponse<Boolean> batteryLifeWarning(long withinMillis) throws ConsiaException {
		try {
			final ConsiaResponse<Boolean> response = consiaService.batteryLifeWarning(withinMillis, status);
			return response;
		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

	@Override
	public int[] getSupportedClientVersions() throws ConsiaException {
		try {
			// The only remote call made without the status object; the version array is returned
			// as received.
			return consiaService.getSupportedClientVersions();
		} catch (RemoteException e) {
			String message = "Problem encountered making remote call to Consia: " + e.getMessage();
			logger.e(message, e);
			throw new ConsiaException(message, e);
		}
	}

}
