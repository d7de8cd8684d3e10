/*
 * Holds the battery save mode switch and five feature flags (Wi-Fi, Bluetooth, brightness, sleep,
 * GPS). It moves them between a six-character flag string, the "prefernces_file" shared
 * preferences and the system. getConfiguration reads the stored values. applyConfiguration
 * compares a new configuration with the stored one and acts only when they differ. It then writes
 * the changes, shows a toast when the switch flips, and enables or disables
 * BatterySaveModeReceiver. When the mode is turned on while the battery is already low and not
 * charging, it also broadcasts the activation action.
 */
package com.zaltatra.alpha.settings;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.widget.Toast;

import com.zaltatra.alpha.BatterySaveModeReceiver;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.util.StringUtils;

public class BatterySaveModeConfiguration
{
	/**
	 * Preference keys read by getConfiguration and written by applyConfiguration.
	 */
	public static final String BATTERY_SAVE_MODE_ENABLED_KEY = "bsmEnabled";
	public static final String BATTERY_SAVE_MODE_ACTIVE_KEY = "bsmActive";
	public static final String BATTERY_SAVE_MODE_WIFI_FEATURE_ENABLED = "bsmWifiEnabled";
	public static final String BATTERY_SAVE_MODE_BLUETOOTH_FEATURE_ENABLED = "bsmBluetoothEnabled";
	public static final String BATTERY_SAVE_MODE_BRIGHTNESS_FEATURE_ENABLED = "bsmBrightnessEnabled";
	public static final String BATTERY_SAVE_MODE_SLEEP_FEATURE_ENABLED = "bsmSleepEnabled";
	public static final String BATTERY_SAVE_MODE_GPS_FEATURE_ENABLED = "bsmGpsEnabled";
	/**
	 * Only read here, in applyConfiguration; this class never writes it.
	 */
	public static final String BATTERY_LOW_LEVEL_KEY = "batteryLowLevel";

	private boolean bsmEnabled;
	
	private boolean bsmBluetoothEnabled;
	
	private boolean bsmBrightnessEnabled;
	
	private boolean bsmSleepEnabled;
	
	private boolean bsmGpsEnabled;
	
	private boolean bsmWifiEnabled;

	/**
	 * These defaults match the fallbacks given to getBoolean in getConfiguration: mode off, Wi-Fi
	 * off, the other features on. So an empty preference file reads back as a new instance.
	 */
	public BatterySaveModeConfiguration()
	{
		bsmEnabled = false;
		bsmBluetoothEnabled = true;
		bsmBrightnessEnabled = true;
		bsmSleepEnabled = true;
		bsmGpsEnabled = true;
		bsmWifiEnabled = false;
	}

	public BatterySaveModeConfiguration(BatterySaveModeConfiguration bsmConfig)
	{
		this.bsmEnabled = bsmConfig.isBsmEnabled();
		this.bsmBluetoothEnabled = bsmConfig.isBsmBluetoothEnabled();
		this.bsmBrightnessEnabled = bsmConfig.isBsmBrightnessEnabled();
		this.bsmSleepEnabled = bsmConfig.isBsmSleepEnabled();
		this.bsmGpsEnabled = bsmConfig.isBsmGpsEnabled();
		this.bsmWifiEnabled = bsmConfig.isBsmWifiEnabled();
	}

	public boolean isBsmEnabled()
	{
		return bsmEnabled;
	}

	public void setBsmEnabled(boolean bsmEnabled)
	{
		this.bsmEnabled = bsmEnabled;
	}

	public boolean isBsmBluetoothEnabled()
	{
		return bsmBluetoothEnabled;
	}

	public void setBsmBluetoothEnabled(boolean bsmBluetoothEnabled)
	{
		this.bsmBluetoothEnabled = bsmBluetoothEnabled;
	}

	public boolean isBsmBrightnessEnabled()
	{
		return bsmBrightnessEnabled;
	}

	public void setBsmBrightnessEnabled(boolean bsmBrightnessEnabled)
	{
		this.bsmBrightnessEnabled = bsmBrightnessEnabled;
	}

	public boolean isBsmSleepEnabled()
	{
		return bsmSleepEnabled;
	}

	public void setBsmSleepEnabled(boolean bsmSleepEnabled)
	{
		this.bsmSleepEnabled = bsmSleepEnabled;
	}

	public boolean isBsmGpsEnabled()
	{
		return bsmGpsEnabled;
	}

	public void setBsmGpsEnabled(boolean bsmGpsEnabled)
	{
		this.bsmGpsEnabled = bsmGpsEnabled;
	}

	public boolean isBsmWifiEnabled()
	{
		return bsmWifiEnabled;
	}

	public void setBsmWifiEnabled(boolean bsmWifiEnabled)
	{
		this.bsmWifiEnabled = bsmWifiEnabled;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		// All six flags must match; the instanceof test alone already rejects null.
		boolean result = o != null && o instanceof BatterySaveModeConfiguration;
		
		if(result)
		{
			BatterySaveModeConfiguration bsmConfig = (BatterySaveModeConfiguration)o;
			result = bsmConfig.isBsmEnabled() == bsmEnabled;
			result = result && bsmConfig.isBsmBluetoothEnabled() == bsmBluetoothEnabled;
			result = result && bsmConfig.isBsmBrightnessEnabled() == bsmBrightnessEnabled;
			result = result && bsmConfig.isBsmSleepEnabled() == bsmSleepEnabled;
			result = result && bsmConfig.isBsmGpsEnabled() == bsmGpsEnabled;
			result = result && bsmConfig.isBsmWifiEnabled() == bsmWifiEnabled;
		}
		
		return result;
	}

	public String encode()
	{
		// Character order is enabled, Bluetooth, brightness, sleep, GPS, Wi-Fi, the same positions
		// decode reads. The defaults encode to "011110".
		return new StringBuilder().append(bsmEnabled?"1":"0").append(bsmBluetoothEnabled?"1":"0").append(bsmBrightnessEnabled?"1":"0").append(bsmSleepEnabled?"1":"0").append(bsmGpsEnabled?"1":"0").append(bsmWifiEnabled?"1":"0").toString();
	}
	
	public static BatterySaveModeConfiguration decode(String rawBsmConfig)
	{
		final BatterySaveModeConfiguration bsmConfig = new BatterySaveModeConfiguration();
		
		// An empty value returns the defaults untouched.
		if(StringUtils.isNotEmpty(rawBsmConfig))
		{
			try
			{
				// Any character other than '1' reads as false. For "10", enabled becomes true and
				// Bluetooth false; charAt(2) then throws, so brightness, sleep, GPS and Wi-Fi keep
				// their defaults.
				bsmConfig.setBsmEnabled(rawBsmConfig.charAt(0) == '1');
				bsmConfig.setBsmBluetoothEnabled(rawBsmConfig.charAt(1) == '1');
				bsmConfig.setBsmBrightnessEnabled(rawBsmConfig.charAt(2) == '1');
				bsmConfig.setBsmSleepEnabled(rawBsmConfig.charAt(3) == '1');
				bsmConfig.setBsmGpsEnabled(rawBsmConfig.charAt(4) == '1');
				bsmConfig.setBsmWifiEnabled(rawBsmConfig.charAt(5) == '1');
			}
			catch(Exception e)
			{
				// a too short value keeps the remaining defaults
			}
		}
		
		return bsmConfig;
	}
	
	public static BatterySaveModeConfiguration getConfiguration(Context context)
	{
		final BatterySaveModeConfiguration bsmConfig = new BatterySaveModeConfiguration();
		final SharedPreferences preferences = context.getSharedPreferences("prefernces_file", Context.MODE_PRIVATE);
		 
		bsmConfig.setBsmEnabled(preferences.getBoolean(BATTERY_SAVE_MODE_ENABLED_KEY, false));
		bsmConfig.setBsmWifiEnabled(preferences.getBoolean(BATTERY_SAVE_MODE_WIFI_FEATURE_ENABLED, false));
		bsmConfig.setBsmBluetoothEnabled(preferences.getBoolean(BATTERY_SAVE_MODE_BLUETOOTH_FEATURE_ENABLED, true));
		bsmConfig.setBsmBrightnessEnabled(preferences.getBoolean(BATTERY_SAVE_MODE_BRIGHTNESS_FEATURE_ENABLED, true));
		bsmConfig.setBsmSleepEnabled(preferences.getBoolean(BATTERY_SAVE_MODE_SLEEP_FEATURE_ENABLED, true));
		bsmConfig.setBsmGpsEnabled(preferences.getBoolean(BATTERY_SAVE_MODE_GPS_FEATURE_ENABLED, true));
		
		return bsmConfig;
	}
	
	public static void applyConfiguration(BatterySaveModeConfiguration config, Context context)
	{
		// equals compares all six flags, so an unchanged configuration writes nothing, shows no
		// toast and leaves the receiver alone.
		final BatterySaveModeConfiguration oldConfig = getConfiguration(context);
		
		if(!oldConfig.equals(config))
		{
			final boolean bsmState = config.isBsmEnabled();
			final boolean stateChanged = bsmState != oldConfig.isBsmEnabled();
			final SharedPreferences preferences = context.getSharedPreferences("prefernces_file", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = preferences.edit();

			// Only a real off/on transition writes the switch key and shows the toast.
			if(stateChanged)
			{
				editor.putBoolean(BATTERY_SAVE_MODE_ENABLED_KEY, bsmState);
				
				Toast.makeText(context, bsmState?R.string.battery_save_mode_state_enabled:R.string.battery_save_mode_state_disabled, Toast.LENGTH_SHORT).show();
			}
			
			// Feature flags are stored only while the new configuration is enabled. Turning the
			// mode off leaves the stored feature flags as they were. This branch also re-enables
			// the receiver when only a feature flag changed.
			if(bsmState)
			{
				editor.putBoolean(BATTERY_SAVE_MODE_WIFI_FEATURE_ENABLED, config.isBsmWifiEnabled());
				editor.putBoolean(BATTERY_SAVE_MODE_BLUETOOTH_FEATURE_ENABLED, config.isBsmBluetoothEnabled());
				editor.putBoolean(BATTERY_SAVE_MODE_BRIGHTNESS_FEATURE_ENABLED, config.isBsmBrightnessEnabled());
				editor.putBoolean(BATTERY_SAVE_MODE_SLEEP_FEATURE_ENABLED, config.isBsmSleepEnabled());
				editor.putBoolean(BATTERY_SAVE_MODE_GPS_FEATURE_ENABLED, config.isBsmGpsEnabled());

				final ComponentName componentName = new ComponentName(context, BatterySaveModeReceiver.class);
				final PackageManager pm = context.getPackageManager();
				
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				
				// The battery check runs only on the off-to-on transition, not when features
				// change while already on.
				if(stateChanged)
				{
					final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					// Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
					// without keeping any registration.
					final Intent batteryStatus = context.registerReceiver(null, ifilter);
					
					final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
					// With no stored low level the threshold is -1, and a real level never falls
					// at or below it, so nothing is broadcast. With level 15, threshold 20 and a
					// discharging status, the activation broadcast is sent. Full or not-charging
					// statuses also pass the check.
					final int batteryLowLevel = preferences.getInt(BATTERY_LOW_LEVEL_KEY, -1);
					
					if(level <= batteryLowLevel && status != BatteryManager.BATTERY_STATUS_CHARGING)
					{
						context.sendBroadcast(new Intent("com.zaltatra.alpha.ACTION_BATTERY_SAVE_MODE_ACTIVATED"));
					}
				}
			}
			else 
			{
				if(stateChanged)
				{
					final ComponentName componentName = new ComponentName(context, BatterySaveModeReceiver.class);
					final PackageManager pm = context.getPackageManager();
					
					// Disabling the receiver and cancelling notification 3 happen only on the
					// on-to-off transition.
					pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	
					((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
				}
			}
			
			// Every put above lands in this single synchronous commit.
			editor.commit();
		}
	}
}
