package com.zaltatra.alpha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.zaltatra.alpha.local.LocalManagementListActivity;
import com.zaltatra.alpha.settings.BatterySaveModeConfiguration;
import com.zaltatra.alpha.settings.LocationServicesSettings;
import com.zaltatra.alpha.util.BluetoothUtils;
import com.zaltatra.alpha.util.WifiUtils;
import com.zaltatra.alpha.view.Notifier;

/**
 * Enabled only while battery save mode is on (BatterySaveModeConfiguration.applyConfiguration).
 * When the battery runs low, or the mode is switched on with the battery already low, it applies
 * the configured savings. GPS cannot be switched by an app, so notification 3 opens the settings
 * list at its location question instead.
 */
public class BatterySaveModeReceiver extends BroadcastReceiver {
	private static final int LOW_SCREEN_BRIGHTNESS = 30;
	/**
	 * The shortest screen-off timeout the settings list offers.
	 */
	private static final String SHORT_SCREEN_OFF_TIMEOUT = "15000";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
			// The level the system calls low, read by applyConfiguration when the mode is switched on.
			Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryStatus == null ? -1 : batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			context.getSharedPreferences("prefernces_file", Context.MODE_PRIVATE).edit()
					.putInt(BatterySaveModeConfiguration.BATTERY_LOW_LEVEL_KEY, level).commit();
		}
		BatterySaveModeConfiguration bsmConfig = BatterySaveModeConfiguration.getConfiguration(context);
		if (!bsmConfig.isBsmEnabled()) {
			return;
		}
		if (bsmConfig.isBsmWifiEnabled()) {
			WifiUtils.changeState(false, (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
		}
		if (bsmConfig.isBsmBluetoothEnabled()) {
			BluetoothUtils.changeState(false);
		}
		if (bsmConfig.isBsmBrightnessEnabled()) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, LOW_SCREEN_BRIGHTNESS);
		}
		if (bsmConfig.isBsmSleepEnabled()) {
			Settings.System.putString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SHORT_SCREEN_OFF_TIMEOUT);
		}
		if (bsmConfig.isBsmGpsEnabled() && new LocationServicesSettings(
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isGpsEnabled()) {
			Intent listIntent = new Intent(context, LocalManagementListActivity.class);
			listIntent.putExtra(LocalManagementListActivity.ITEM_STRING, LocalManagementListActivity.Item.LOCATION_SERVICES.name());
			Notifier.displayNotification(context, 3, context.getString(R.string.battery_save_mode_title),
					context.getString(R.string.battery_low), listIntent, LocalManagementListActivity.class, false);
		}
	}
}
