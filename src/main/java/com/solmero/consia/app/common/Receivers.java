/*
 * Finds BroadcastReceiver subclasses packaged in the app and enables any whose enabled state is
 * still the default. enableReceivers scans every class name in the app's dex file and keeps those
 * that start with the package prefix, contain the receivers marker and load as BroadcastReceiver
 * subclasses. It then asks the PackageManager to enable each one without killing the app.
 */
package com.solmero.consia.app.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A utility class to locate and enable Broadcast Receivers. We use the 
 * specified package root in order to perform scanning of the jar.
 */
public class Receivers {
	private static final String PACKAGE_NAME_START_DEFAULT = "com.solmero";
	private static final String RECEIVERS = "receivers";
	
	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Enables the Broadcast receivers in the jar
	 * @param context
	 * @throws IOException
	 */
	public static void enableReceivers(final Context context) throws IOException {
		final List<Class<?>> receivers = getReceiverClasses(context);
		enableComponents(context, receivers);

	}
	
	private static List<Class<?>> getReceiverClasses(final Context context) throws IOException {
		
		final List<Class<?>> receivers = new ArrayList<Class<?>>();
		
		final String packageResourcePath = context.getPackageCodePath();
		final DexFile dexFile = new DexFile(packageResourcePath);
		final Enumeration<?> classNames = dexFile.entries();
		while (classNames.hasMoreElements()) {
			final String className = (String) classNames.nextElement();
			// Both tests are plain substring checks on the full class name, so any class under the
			// prefix with "receivers" anywhere in its name, such as in a package segment, becomes
			// a candidate.
			if (className.startsWith(PACKAGE_NAME_START_DEFAULT)
					&& className.contains(RECEIVERS)) {
				Class<?> discoveredClass = null;
				try {
					final Class<?> assignableClass = BroadcastReceiver.class;
					// Class.forName initializes the class, so the static initializers of every
					// candidate run during the scan.
					discoveredClass = Class.forName(className);
					if (assignableClass.isAssignableFrom(discoveredClass)) {
						receivers.add(discoveredClass);
					}
				} catch (ClassNotFoundException e) {
					logger.v("ClassNotFoundException for class: %s", e, className);
				} catch (LinkageError e) {
					// Classes whose dependencies can't be linked are skipped.
					logger.v("LinkageError for class: %s", e, className);
				}
			}
			
			
		}
		return receivers;
		
	}
	
	private static void enableComponents(final Context context,
			final List<Class<?>> receivers) {
		final PackageManager packageManager = context.getPackageManager();
		for (final Class<?> c : receivers) {
			final ComponentName component = new ComponentName(context, c);
			// Only components still in the default state are changed, so a component that was
			// explicitly enabled or disabled elsewhere keeps that setting.
			if (packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
				try {
					packageManager.setComponentEnabledSetting(
							component,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
				} catch (Exception e) {
					logger.d("enableComponents error: "+e.getMessage());
				}
			}
		}
	}

		
	
}
