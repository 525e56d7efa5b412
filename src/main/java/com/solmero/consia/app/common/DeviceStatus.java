/*
 * Reads the current device state from Android services: screen brightness, Bluetooth, GPS and
 * network location providers, wifi connection and radio, traffic byte counters and battery
 * figures. The content resolver, location manager and connectivity manager are fetched once in the
 * constructor, while the wifi manager and Bluetooth adapter are looked up on each call. Battery
 * data comes from the sticky battery-changed broadcast and is copied into a new BatteryStats
 * object.
 */
package com.solmero.consia.app.common;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

public class DeviceStatus {
	private Context context;
	private ContentResolver contentResolver;
	private LocationManager locationManager;
	private ConnectivityManager connectivityManager;

	/**
	 * Battery snapshot. Level defaults to -1 and scale to 100, so an unfilled snapshot reports -1
	 * percent.
	 */
	public class BatteryStats {
		private int level = -1;
		private int scale = 100;
		private int temperature;
		private int voltage;

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public int getScale() {
			return scale;
		}

		public void setScale(int scale) {
			this.scale = scale;
		}

		public int getTemperature() {
			return temperature;
		}

		public void setTemperature(int temperature) {
			this.temperature = temperature;
		}

		public int getVoltage() {
			return voltage;
		}

		public void setVoltage(int voltage) {
			this.voltage = voltage;
		}

		public int getPercentageLevel() {
			// Integer division truncates: level 37 of scale 50 gives 3700 / 50 = 74, and level 2
			// of scale 3 gives 66. A scale of 0 throws ArithmeticException.
			return level * 100 / scale;
		}
	}

	public DeviceStatus(Context context) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		this.connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public int getSystemScreenBrightness() {
		// Stays 0 when the brightness setting is not found.
		int nbrightness = 0;
		try {
			nbrightness = Settings.System.getInt(contentResolver,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException snfe) {
		}
		return nbrightness;
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Without a default Bluetooth adapter, Bluetooth is reported as disabled.
		return bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled();
	}

	public boolean isGPSEnabled() {
		return this.locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public BatteryStats getBatteryStats() {
		return loadBatteryStats(context);
	}

	public long getWifiLevel() {
		// Computed as total bytes minus mobile bytes counted by TrafficStats, so the result is a
		// cumulative byte count, not a signal level.
		return TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
				- getMobileLevel();
	}

	public long getMobileLevel() {
		return TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
	}

	public boolean isWifiConnected() {
		NetworkInfo netInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return netInfo != null
				&& NetworkInfo.State.CONNECTED == netInfo.getState();
	}

	public boolean isWifiRadioOn() {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		return wifiManager.isWifiEnabled();
	}

	public boolean isLocationUnavailabe() {
		return !locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private BatteryStats loadBatteryStats(Context context) {
		final BatteryStats stats = new BatteryStats();
		Intent batteryStatus = context.getApplicationContext()
				.registerReceiver(null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus != null) {
			stats.setLevel(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,
					-1));
			// A missing extra is stored as -1, and that includes -1 as the scale.
			stats.setScale(batteryStatus.getIntExtra(
					BatteryManager.EXTRA_SCALE, -1));
			stats.setTemperature(batteryStatus.getIntExtra(
					BatteryManager.EXTRA_TEMPERATURE, -1));
			stats.setVoltage(batteryStatus
					.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
		}

		return stats;
	}
}
