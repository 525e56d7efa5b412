/*
 * Binds to an Android service in the caller's own package and blocks the calling thread until the
 * service's AIDL proxy arrives or a timeout in seconds runs out. Each factory instance owns one
 * ServiceConnection, which also serves as the lock that the waiting binder and the connect
 * callback share. The callback stores the proxy and wakes the waiter. Both transport values lead
 * to the same AIDL binding.
 */
package com.solmero.consia.client.queryapi.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.solmero.consia.client.queryapi.ConsiaException;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class ConsiaBinderFactory  {

	public enum MessageTransport {
		RPC, // remote procedure call. simple transport

		Message // message based transport. extensible
	}

	private final static Logger logger = LoggerFactory.getLogger();
	private final ServiceConnection mConnection = new ClientConsiaConnection();
	private ConsiaService consiaService;
	/**
	 * Set when waiting gives up, so a connect callback that arrives later can say so in its log.
	 */
	private boolean timedOut;

	public static ConsiaBinder create(Context context,
			MessageTransport transport, String serviceName,
			long connectionTimeoutSeconds) {

		switch (transport) {
		case Message:
		case RPC:
		default:
			return new ConsiaBinderFactory().connectToAIDLService(context,
					serviceName, connectionTimeoutSeconds);
		}
	}

	private ConsiaBinder connectToAIDLService(final Context context,
			final String serviceName, final long connectionTimeoutSeconds) {

		final String actualServiceName;
		// A null or blank name falls back to the AIDL interface's class name as the intent action.
		if (serviceName == null || serviceName.trim().length() <= 0) {
			actualServiceName = ConsiaService.class.getName();
		} else {
			actualServiceName = serviceName;
		}
		final Intent service = new Intent(actualServiceName).setPackage(context.getPackageName());
		return new ConsiaBinder() {

			@Override
			public boolean doUnbindService() {
				context.unbindService(mConnection);
				return true;
			}

			@Override
			public ConsiaService doBindService() throws ConsiaException {
				// bindService only starts binding; the proxy is delivered later through
				// onServiceConnected, hence the wait below.
				boolean success = context.bindService(service, mConnection,
						Context.BIND_AUTO_CREATE);
				if (!success) {
					throw new ConsiaException("Could not bind to service: "
							+ service);
				}

				waitForConsiaToConnect();
				return consiaService;
			}

			private void waitForConsiaToConnect() throws ConsiaException {
				timedOut = false;
				long counter = 0;
				synchronized (mConnection) {
					try {
						while (consiaService == null) {
							// Each pass waits up to one second, so counter roughly tracks elapsed
							// seconds: with a timeout of 3, three waits happen and the fourth
							// check throws. A timeout of 0 throws at once unless already
							// connected.
							if (counter == connectionTimeoutSeconds) {
								timedOut = true;
								throw new ConsiaException(
										"Timed out connecting to Consia after: "
												+ connectionTimeoutSeconds
												+ " seconds.");
							}
							counter++;
							logger.v("Waiting for connection from service, attempt: "
									+ counter
									+ " of: "
									+ connectionTimeoutSeconds);
							// wait releases the monitor so the callback can enter its synchronized
							// block and call notifyAll.
							mConnection.wait(1000);
						}
					} catch (InterruptedException e) {
						logger.e("Interrupted while waiting for connection from Consia: "
								+ e.getMessage(), e);
					}
				}
			}

			@Override
			public boolean connected() {
				return consiaService != null;
			}

			@Override
			public boolean isMainThread() {
				// myLooper is null on threads without a looper, so those count as not main.
				return Looper.myLooper() != null
						&& Looper.myLooper() == Looper.getMainLooper();
			}
		};
	}

	private final class ClientConsiaConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (mConnection) {
				consiaService = ConsiaService.Stub.asInterface(service);
				StringBuffer sb = new StringBuffer();
				sb.append("Consia Service : " + consiaService
						+ " has bound to client");
				if (timedOut) {
					sb.append(" but we have already timed out.");
				}
				logger.d(sb.toString());
				mConnection.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			logger.e("Service has unexpectedly disconnected");
			consiaService = null;
		}
	};
}
