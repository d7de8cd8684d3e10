/*
 * Describes a configuration to apply to a device: apps to install and uninstall, a Wi-Fi network
 * to join, display, sound, location and Bluetooth settings, wallpaper and ringtone files,
 * contacts, a reminder, font scale, favourite apps and battery-save configuration. It is built
 * either from an Info snapshot, which starts from the device's current state with nothing to
 * install, join or copy, or from a received NewSetupMessage; setters then let callers change each
 * part. Unlike Info, favourites are held as app objects rather than indexes.
 */
package com.zaltatra.alpha.settings;

import android.util.Log;

import com.zaltatra.alpha.msg.NewSetupMessage;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Setup {

	private static final String TAG = Setup.class.toString();

	private List<ApplicationInformation> appsToInstallList;
	private List<ApplicationInformation> appsToUninstallList;

	private WifiConnection wifiConnection;
	private boolean wifiEnabled;

	private DisplaySettings displaySettings;
	private SoundSettings soundSettings;
	private LocationServicesSettings locationServicesSettings;
	private boolean bluetoothEnabled;

	private MediaFileInfo wallpaperInfo;
	private MediaFileInfo ringtoneInfo;

	private List<ContactInformation> contactInfoList;

	private ReminderInformation reminderInfo;

	private float fontScale;
	private List<ApplicationInformation> favorites;
	
	private BatterySaveModeConfiguration bsmConfig;
	
	/**
	 * Sound settings are rebuilt as new Volume objects, so editing them leaves the Info's volumes
	 * untouched; the location settings and reminder are the same objects the Info holds, so the
	 * reminder's setters change both.
	 */
	protected Setup(final Info info) {

		appsToInstallList = new LinkedList<ApplicationInformation>();
		appsToUninstallList = new LinkedList<ApplicationInformation>();

		// An empty connection and empty media infos mean no new network, wallpaper or ringtone is
		// chosen yet.
		wifiConnection = new WifiConnection();
		wifiEnabled = info.isWifiEnabled();

		displaySettings = new DisplaySettings(info.getDisplaySettings());
		soundSettings = new SoundSettings(info.getSoundSettings());
		locationServicesSettings = info.getLocationServicesSettings();

		bluetoothEnabled = info.isBluetoothEnabled();

		wallpaperInfo = new MediaFileInfo();
		ringtoneInfo = new MediaFileInfo();

		contactInfoList = new LinkedList<ContactInformation>();

		reminderInfo = info.getReminderInformation();

		fontScale = info.getFontScale();
		favorites = new LinkedList<ApplicationInformation>();
		List<Integer> currentFavorites = info.getFavorites();
		List<ApplicationInformation> installedApps = info.getAppInfoList();
		// Each stored index is resolved against the Info's app list; for example favourites [2, 0]
		// yield entries built from the third and first installed apps, in that order.
		for (Integer index : currentFavorites) {
			favorites.add(new ApplicationInformation(installedApps.get(index)));
		}
		
		bsmConfig = new BatterySaveModeConfiguration(info.getBsmConfig());
	}

	protected Setup(final NewSetupMessage msg) {
		// Extras are read as "01" auto-brightness, "03" font scale, "04" favourites and "05"
		// battery-save configuration.
		Map<String, String> extras = MessageUtils.decodeOptionalFields(msg
				.getExtras());

		appsToInstallList = ApplicationInformation
				.decode(msg.getAppsToInstall());
		appsToUninstallList = ApplicationInformation.decode(msg
				.getAppsToUninstall());

		wifiConnection = WifiConnection.decode(msg.getWifiNewtwork());
		wifiEnabled = msg.isWifiEnabled();

		boolean autoBrightness = false;
		try {
			String autoBrightnessString = extras
					.get("01");
			autoBrightness = Boolean.parseBoolean(autoBrightnessString);
		} catch (Exception e) {
			Log.d(TAG, "Exception caught parsing autoBrightness", e);
		}

		displaySettings = new DisplaySettings(autoBrightness,
				msg.getScreenBrightness(), msg.getScreenOffTimeout());

		soundSettings = new SoundSettings(msg);

		locationServicesSettings = new LocationServicesSettings(
				msg.isGpsEnabled(), msg.isNetworkServiceEnabled());

		bluetoothEnabled = msg.isBluetoothEnabled();

		// Only the file id and title come from the message; the first argument is left null.
		wallpaperInfo = new MediaFileInfo(null, msg.getWallpaperFileId(), msg
				.getWallpaperTitle());

		ringtoneInfo = new MediaFileInfo(null, msg.getRingtoneFileId(), msg
				.getRingtoneTitle());

		contactInfoList = new LinkedList<ContactInformation>();
		String contactInfoString = msg.getContactsInformation();
		if (StringUtils.isNotEmpty(contactInfoString)) {
			// Contacts are separated by ';' and each is decoded on its own; missing or empty text
			// leaves the list empty.
			for (String encodedContact : contactInfoString.split(";")) {
				contactInfoList.add(ContactInformation.decode(encodedContact));
			}
		}

		reminderInfo = ReminderInformation.decode(msg
				.getReminderInformation());

		String fontScaleString = extras.get("03");
		// Defaults to 1 here, while Info's remote constructor defaults to 0; a non-float value
		// throws NumberFormatException.
		fontScale = (fontScaleString != null ? Float
				.valueOf(fontScaleString) : 1);

		String favoritesString = extras.get("04");
		// Decoded as a list of encoded apps, unlike the length-prefixed index format Info reads
		// under the same key of a SysInfoMessage.
		favorites = (StringUtils.isNotEmpty(favoritesString) ? ApplicationInformation.decode(favoritesString)
					: new LinkedList<ApplicationInformation>());
		
		String bsmConfigString = extras.get("05");
		// Null when the entry is missing or empty.
		bsmConfig = (StringUtils.isNotEmpty(bsmConfigString) ? BatterySaveModeConfiguration.decode(bsmConfigString) : null);
	}

	public static Setup fromSystemInformation(final Info systemInformation) {
		return new Setup(systemInformation);

	}

	public static Setup fromMessage(final NewSetupMessage msg) {
		return new Setup(msg);
	}

	public List<ApplicationInformation> getAppsToInstallList() {
		return appsToInstallList;
	}

	public void setAppsToInstallList(
			final List<ApplicationInformation> appsToInstallList) {
		// Stores the given list itself, so later changes the caller makes to it show up in this
		// setup.
		this.appsToInstallList = appsToInstallList;
	}

	public List<ApplicationInformation> getAppsToUninstallList() {
		return appsToUninstallList;
	}

	public void setAppsToUninstallList(
			final List<ApplicationInformation> appsToUninstallList) {
		this.appsToUninstallList = appsToUninstallList;
	}

	public WifiConnection getWifiConnection() {
		return wifiConnection;
	}

	public void setWifiConnection(final WifiConnection wifiConnection) {
		this.wifiConnection = wifiConnection;
	}

	public boolean isWifiEnabled() {
		return wifiEnabled;
	}

	public void setWifiEnabled(final boolean wifiEnabled) {
		this.wifiEnabled = wifiEnabled;
	}

	public DisplaySettings getDisplaySettings() {
		return displaySettings;
	}

	public void setDisplaySettings(final DisplaySettings displaySettings) {
		this.displaySettings = displaySettings;
	}

	public SoundSettings getSoundSettings() {
		return soundSettings;
	}

	public void setSoundSettings(final SoundSettings soundSettings) {
		this.soundSettings = soundSettings;
	}

	public LocationServicesSettings getLocationServicesSettings() {
		return locationServicesSettings;
	}

	public void setLocationServicesSettings(
			final LocationServicesSettings locationServicesSettings) {
		this.locationServicesSettings = locationServicesSettings;
	}

	public boolean isBluetoothEnabled() {
		return bluetoothEnabled;
	}

	public void setBluetoothEnabled(final boolean bluetoothEnabled) {
		this.bluetoothEnabled = bluetoothEnabled;
	}

	public MediaFileInfo getWallpaperInfo() {
		return wallpaperInfo;
	}

	public void setWallpaperInfo(final MediaFileInfo wallpaperInfo) {
		this.wallpaperInfo = wallpaperInfo;
	}

	public MediaFileInfo getRingtoneInfo() {
		return ringtoneInfo;
	}

	public void setRingtoneInfo(final MediaFileInfo ringtoneInfo) {
		this.ringtoneInfo = ringtoneInfo;
	}

	public List<ContactInformation> getContactInfoList() {
		return contactInfoList;
	}

	public void setContactInfoList(
			final List<ContactInformation> contactInfoList) {
		this.contactInfoList = contactInfoList;
	}

	public ReminderInformation getReminderInfo() {
		return reminderInfo;
	}

	public void setReminderInfo(final ReminderInformation reminderInfo) {
		this.reminderInfo = reminderInfo;
	}

	public float getFontScale() {
		return fontScale;
	}

	public void setFontScale(final float fontScale) {
		this.fontScale = fontScale;
	}

	public List<ApplicationInformation> getFavorites() {
		return favorites;
	}

	public void setFavorites(final List<ApplicationInformation> favorites) {
		this.favorites = favorites;
	}

	public BatterySaveModeConfiguration getBsmConfig() {
		return bsmConfig;
	}

	public void setBsmConfig(final BatterySaveModeConfiguration bsmConfig) {
		this.bsmConfig = bsmConfig;
	}

}
