/*
 * Static wrappers over the default BluetoothAdapter that treat a device without one as off:
 * isBluetoothEnabled gives false, getCurrentBluetoothState gives 0, and changeState does nothing.
 */
package com.zaltatra.alpha.util;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

public class BluetoothUtils {

	private static final String TAG = BluetoothUtils.class.toString();
	
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}
	
	public static int getCurrentBluetoothState() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// 0 stands for "no adapter" and is distinct from the STATE_ values the adapter reports.
		return bluetoothAdapter == null ? 0 : bluetoothAdapter.getState();
	}
	
	public static void changeState(boolean enable) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Acts only when the current state differs from the requested one, so a repeated call does
		// nothing.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() != enable) {
			if (enable) {
				Log.d(TAG, "Turning bluetooth on");
				bluetoothAdapter.enable();
			} else {
				Log.d(TAG, "Turning bluetooth off");
				bluetoothAdapter.disable();
			}
		}
	}
}
