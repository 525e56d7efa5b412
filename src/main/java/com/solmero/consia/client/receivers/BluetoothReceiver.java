/*
 * Keeps the name of the Bluetooth device from the latest ACL connection in the key-value store
 * under ML_BLUETOOTH_DEVICE_NAME, and blanks it when a connection closes. Nothing is written
 * unless ML is allowed to run and the APP_ON property is true. The shared database is taken from
 * the factory and released again on every path.
 */
package com.solmero.consia.client.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.client.util.MLUtils;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class BluetoothReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            if (!MLUtils.isMLAllowedToRun() || !db.getPropertyDao().getBooleanValue("APP_ON")) {
                return;
            }

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                logger.d("BluetoothReceiver: new connection with " + device.getName());
                db.getKeyValueDao().setValue("ML_BLUETOOTH_DEVICE_NAME", device.getName());
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                logger.d("BluetoothReceiver: connection closed");
                // Writes an empty string rather than removing the key, so readers always find a
                // value; any disconnect clears it.
                db.getKeyValueDao().setValue("ML_BLUETOOTH_DEVICE_NAME", "");
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so the broadcast never propagates an exception.
            logger.e("BluetoothReceiver: error writing bluetooth connection details to stats.", e);
        } finally {
            // Runs on the early return too, so each getDb here is matched by exactly one release.
            ConsiaDatabaseFactory.getInstance().release();
        }
    }

}
