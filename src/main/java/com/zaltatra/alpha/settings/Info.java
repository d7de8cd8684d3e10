/*
 * Collects a snapshot of device state (installed apps, Wi-Fi state and visible networks, volumes,
 * display, location providers, Bluetooth, the stored reminder, device details, font scale,
 * favourite apps and battery-save configuration) either by reading it from this device or by
 * decoding a received SysInfoMessage. Both protected constructors fill the same final fields and
 * are reached through getLocalInfo and getRemoteInfo; after construction the object only exposes
 * getters. Favourites are kept as indexes into appInfoList, so both constructors fill the app list
 * before resolving favourites.
 */
package com.zaltatra.alpha.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zaltatra.alpha.R;
import com.zaltatra.alpha.msg.SysInfoMessage;
import com.zaltatra.alpha.util.ApplicationUtils;
import com.zaltatra.alpha.util.BluetoothUtils;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.StringUtils;
import com.zaltatra.alpha.util.WifiScanner;
import com.zaltatra.alpha.util.WifiUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The class represents the information that is sent in the
 * SysInfoMessage.
 */
public class Info {

	private static final String TAG = Info.class.toString();

	/**
	 * Installed apps; favorites stores positions in this list, so its order must stay as built.
	 */
	private final List<ApplicationInformation> appInfoList;

	private final boolean wifiEnabled;
	private final List<WifiInformation> wifiInfoList;

	private final SoundSettings soundSettings;

	private final DisplaySettings displaySettings;

	private final LocationServicesSettings locationServicesSettings;

	private final boolean bluetoothEnabled;

	private final ReminderInformation reminderInformation;

	/**
	 * Null when a remote message carries no entry under key "02".
	 */
	private final AboutPhone aboutPhone;

	/**
	 * Defaults to 0 when a remote message carries no entry under key "03".
	 */
	private final float fontScale;

	/**
	 * Indexes into appInfoList rather than app objects; a favourite with no match in appInfoList
	 * is left out.
	 */
	private final List<Integer> favorites;

	private final BatterySaveModeConfiguration bsmConfig;

	protected Info(final Context context) {

		appInfoList = ApplicationUtils.getLocalInfo(context);

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		wifiEnabled = wifiManager.isWifiEnabled();

		// If Wifi is disabled, it is switched on temporarily to scan for
		// networks and switched off again afterwards.
		if (wifiEnabled) {
			wifiInfoList = WifiUtils.getLocalWifiInformation(wifiManager, true);
		} else {
			wifiManager.setWifiEnabled(true);
			WifiScanner wifiScanner = new WifiScanner(wifiManager);
			Thread thread = new Thread(wifiScanner);
			// join blocks the constructing thread until the scanner finishes, so Wi-Fi is switched
			// back off and the list is read only after the scan ends.
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				// An interrupt is only logged; Wi-Fi is still switched off and whatever the
				// scanner holds is used.
				Log.e(TAG, "InterruptedException", e);
			}
			wifiManager.setWifiEnabled(false);
			wifiInfoList = wifiScanner.getInfoList();
		}

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		soundSettings = SoundSettings.getLocalSoundSettings(audioManager);

		displaySettings = new DisplaySettings(context.getContentResolver());

		LocationManager locationManager = ((LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE));
		locationServicesSettings = new LocationServicesSettings(
				locationManager);

		bluetoothEnabled = BluetoothUtils.isBluetoothEnabled();

		// Local reminder and favourites both come from this private preferences file.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"prefernces_file", Context.MODE_PRIVATE);
		String rawRemiderInformation = sharedPreferences.getString(
				"currentReminderInformation", "");
		// An empty stored string makes decode return null, so the reminder may be null.
		reminderInformation = ReminderInformation
				.decode(rawRemiderInformation);

		aboutPhone = new AboutPhone(context);

		fontScale = context.getResources().getConfiguration().fontScale;

		favorites = new LinkedList<Integer>();
		String favoritesString = sharedPreferences.getString(
				"favorites", "");
		if (StringUtils.isNotEmpty(favoritesString)) {
			List<ApplicationInformation> favoritesList = ApplicationInformation
					.decode(favoritesString);

			for (ApplicationInformation favorite : favoritesList) {
				// indexOf gives the first equal entry or -1, so unmatched favourites are dropped;
				// for example stored [A, X] against installed [B, A] yields [1].
				int index = appInfoList.indexOf(favorite);
				if (index > -1) {
					favorites.add(index);
				}
			}
		}

		bsmConfig = BatterySaveModeConfiguration.getConfiguration(context);
	}

	protected Info(final SysInfoMessage msg, final Context context) {
		Map<String, String> extras = MessageUtils.decodeOptionalFields(msg
				.getExtras());

		appInfoList = ApplicationInformation.decode(msg.getInstalledApps());

		PackageManager mPackageManager = context.getPackageManager();

		Drawable icon = null;
		// Icons come from this device's package manager by package name; an app not installed here
		// gets the launcher icon instead.
		for (ApplicationInformation remoteApp : appInfoList) {
			// Reset for each app so one app's icon never carries over to the next.
			icon = null;
			try {
				icon = mPackageManager.getApplicationIcon(remoteApp
						.getPackageName());
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (icon == null) {
				icon = context.getResources().getDrawable(
						R.drawable.ic_launcher);
			}
			remoteApp.setIcon(icon);
		}

		wifiEnabled = msg.isWifiEnabled();
		wifiInfoList = WifiInformation.decode(msg.getWifiNetworks());

		soundSettings = new SoundSettings(msg);

		// Stays false when key "01" is missing, since Boolean.parseBoolean(null) returns false.
		boolean autoBrightness = false;
		try {
			String autoBrightnessString = extras.get("01");
			autoBrightness = Boolean.parseBoolean(autoBrightnessString);
		} catch (Exception e) {
			Log.d(TAG, "Exception caught parsing autoBrightness", e);
		}
		displaySettings = new DisplaySettings(autoBrightness,
				msg.getScreenBrightness(), msg.getScreenOffTimeout());

		locationServicesSettings = new LocationServicesSettings(
				msg.isGpsEnabled(), msg.isNetworkServiceEnabled());

		bluetoothEnabled = msg.isBluetoothEnabled();

		reminderInformation = ReminderInformation.decode(msg
				.getReminderInformation());

		String aboutPhoneString = extras.get("02");
		if (aboutPhoneString != null) {
			aboutPhone = AboutPhone.decode(aboutPhoneString, appInfoList);
		} else {
			aboutPhone = null;

		}

		String fontScaleString = extras.get("03");
		// A value that is not a float makes Float.valueOf throw NumberFormatException, which is
		// not caught here.
		fontScale = (fontScaleString != null ? Float
				.valueOf(fontScaleString) : 0);

		favorites = new LinkedList<Integer>();
		String favoritesString = extras.get("04");
		if (StringUtils.isNotEmpty(favoritesString)) {
			// Each entry is a two digit length followed by the index itself.
			int offset = 0, start, length;
			// Example: "0130212" reads prefix "01" and index "3", then prefix "02" and index "12",
			// ending at offset 7 with favourites [3, 12].
			while (offset < favoritesString.length()) {
				start = offset + 2;
				try {
					length = Integer.valueOf(favoritesString.substring(offset,
							start));
					if (length < 0) {
						break;
					}
					offset = start + length;

					// A zero length adds nothing and moves straight on to the next prefix.
					if (offset > start) {
						favorites.add(Integer.valueOf(favoritesString
								.substring(start, offset)));
					}
				} catch (Exception e) {
					Log.e(TAG, "decode", e);
					// an unreadable length prefix leaves the offset unchanged
					if (offset < start) {
						break;
					}
				}
			}
		}

		// Passed to decode even when the key is absent, in which case decode receives null.
		String bsmConfigString = extras.get("05");
		bsmConfig = BatterySaveModeConfiguration.decode(bsmConfigString);
	}

	public static Info getLocalInfo(final Context context) {
		return new Info(context);
	}

	public static Info getRemoteInfo(final SysInfoMessage msg,
			final Context context) {
		return new Info(msg, context);
	}

	public List<ApplicationInformation> getAppInfoList() {
		return appInfoList;
	}

	public boolean isWifiEnabled() {
		return wifiEnabled;
	}

	public List<WifiInformation> getWifiInfoList() {
		return wifiInfoList;
	}

	public SoundSettings getSoundSettings() {
		return soundSettings;
	}

	public DisplaySettings getDisplaySettings() {
		return displaySettings;
	}

	public LocationServicesSettings getLocationServicesSettings() {
		return locationServicesSettings;
	}

	public boolean isBluetoothEnabled() {
		return bluetoothEnabled;
	}

	public ReminderInformation getReminderInformation() {
		return reminderInformation;
	}

	public AboutPhone getAboutPhone() {
		return aboutPhone;
	}

	public float getFontScale() {
		return fontScale;
	}

	public List<Integer> getFavorites() {
		return favorites;
	}

	public BatterySaveModeConfiguration getBsmConfig() {
		return bsmConfig;
	}

}
