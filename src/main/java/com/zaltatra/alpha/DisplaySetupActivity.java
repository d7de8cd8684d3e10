/*
 * Shows a received setup as a bulleted list of the ways it differs from this phone and, on
 * approval, carries those changes out. changes builds the list by comparing each setting with the
 * phone's current value, and it applies the immediate settings when asked. nextStep then walks the
 * deferred work in a fixed order: wallpaper, ringtone, removals, installs and font size. It is
 * re-entered from mediaReadyReceiver after each download and from onActivityResult after each
 * removal. A relaunch that carries nextPackageName or restartAfterFontSizeChange performs only
 * that one action and then closes.
 */
package com.zaltatra.alpha;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.settings.BatterySaveModeConfiguration;
import com.zaltatra.alpha.settings.ContactInformation;
import com.zaltatra.alpha.settings.DisplaySettings;
import com.zaltatra.alpha.settings.MediaFileInfo;
import com.zaltatra.alpha.settings.ReminderInformation;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.settings.SoundSettings;
import com.zaltatra.alpha.settings.WifiConnection;
import com.zaltatra.alpha.util.ApplicationUtils;
import com.zaltatra.alpha.util.BluetoothUtils;
import com.zaltatra.alpha.util.ContactsUtils;
import com.zaltatra.alpha.util.FontUtils;
import com.zaltatra.alpha.util.SoundUtils;
import com.zaltatra.alpha.util.WallpaperUtils;
import com.zaltatra.alpha.util.WifiUtils;

import java.io.File;
import java.util.List;

/**
 * Shows what the received setup changes on this phone. Approval applies the settings at once and
 * answers AcceptSetup; then, one at a time: wallpaper and ringtone downloads, app removals, app
 * installs through the store (continued by PackageAddedReceiver with "nextPackageName") and last
 * the font size ("restartAfterFontSizeChange" when it waits for the installs).
 */
public class DisplaySetupActivity extends AbstractDisplayMessageActivity {

	/**
	 * Used both as an extra and as a preference key: true means the font size must still change
	 * once the install queue is done.
	 */
	private static final String RESTART_AFTER_FONT_SIZE_CHANGE = "restartAfterFontSizeChange";

	/**
	 * Handles both WALLPAPER_READY and RINGTONE_READY; only the wallpaper is set here. In either
	 * case the dialog closes and the sequence moves on, and the downloaded file is deleted only
	 * after it was set.
	 */
	private final BroadcastReceiver mediaReadyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelProgressDialog();
			if (MediaFilesService.WALLPAPER_READY.equals(intent.getAction())) {
				String path = intent.getStringExtra(MediaFilesService.WALLPAPER_FILE_PATH);
				boolean set = false;
				try {
					WallpaperUtils.setImageAsWallpaper(DisplaySetupActivity.this, path);
					new File(path).delete();
					set = true;
				} catch (Exception e) {
					logError("setImageAsWallpaper " + path, e);
				}
				Toast.makeText(DisplaySetupActivity.this, set ? R.string.toast_wallpaper_changed : R.string.error,
						Toast.LENGTH_SHORT).show();
			}
			nextStep();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(MediaFilesService.WALLPAPER_READY);
		filter.addAction(MediaFilesService.RINGTONE_READY);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on every path, including the relaunches that finish at once, because
		// onDestroy always unregisters it.
		registerReceiver(mediaReadyReceiver, filter);

		// Only one of the two relaunch extras is acted on; with neither, the screen shows the
		// setup as usual.
		String nextPackageName = getIntent().getStringExtra("nextPackageName");
		if (nextPackageName != null) {
			install(nextPackageName);
			finish();
		} else if (getIntent().getBooleanExtra(RESTART_AFTER_FONT_SIZE_CHANGE, false)) {
			changeFontScale();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mediaReadyReceiver);
		super.onDestroy();
	}

	@Override
	protected String getMessage() {
		// Without a setup the message is empty; otherwise changes(false) lists the differences
		// without touching anything.
		return getSetup() == null ? "" : getString(R.string.setup_message, changes(false));
	}

	@Override
	protected void onApproval() {
		// First the immediate changes are applied, then acceptance is reported to the other user,
		// and then the deferred steps begin.
		changes(true);
		Intent intent = new Intent(this, SenderService.class);
		intent.setAction(SenderService.ACCEPT_SETUP);
		intent.putExtra("dstId", getDst().getId());
		intent.putExtra("dstName", getDst().getName());
		startService(intent);
		nextStep();
	}

	@Override
	protected Contact getDst() {
		return getRemoteContact();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from an app removal continues with the next step, whatever its result.
		if (requestCode == ApplicationUtils.UNISTALL_REQUEST_CODE) {
			nextStep();
		}
	}

	/**
	 * Lists the setup's changes to this phone, one line each; with apply set, also applies those
	 * that take effect at once.
	 */
	private String changes(boolean apply) {
		Setup setup = getSetup();
		StringBuilder lines = new StringBuilder();
		ContentResolver resolver = getContentResolver();

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Each block adds a line only when the setup differs from the phone's current value, so an
		// unchanged setting is neither listed nor applied again.
		if (setup.isWifiEnabled() != wifiManager.isWifiEnabled()) {
			line(lines, setup.isWifiEnabled() ? R.string.wifi_state_enabled : R.string.wifi_state_disabled, null);
			if (apply) {
				WifiUtils.changeState(setup.isWifiEnabled(), wifiManager);
			}
		}
		WifiConnection wifiConnection = setup.getWifiConnection();
		// A valid connection is listed and joined without being compared with the current network.
		if (WifiConnection.isValid(wifiConnection)) {
			line(lines, R.string.wifi_connect_title, wifiConnection.getNetworkSSID());
			if (apply) {
				WifiUtils.connect(wifiConnection, wifiManager);
			}
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (!setup.getSoundSettings().equals(SoundSettings.getLocalSoundSettings(audioManager))) {
			line(lines, R.string.adjust_sound_volumes_title, null);
			if (apply) {
				SoundUtils.applyChanges(audioManager, setup.getSoundSettings());
			}
		}

		DisplaySettings display = setup.getDisplaySettings();
		// The comparison is against the current values read from the system settings.
		if (!display.equals(new DisplaySettings(resolver))) {
			line(lines, R.string.display_settings_title, null);
			if (apply) {
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, display.isAutoBrightness()
						? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, display.getScreenBrightness());
				// Brightness mode and level are always written together; a null timeout leaves the
				// current one in place.
				if (display.getScreenOffTimeout() != null) {
					Settings.System.putString(resolver, Settings.System.SCREEN_OFF_TIMEOUT, display.getScreenOffTimeout());
				}
			}
		}

		if (setup.isBluetoothEnabled() != BluetoothUtils.isBluetoothEnabled()) {
			line(lines, setup.isBluetoothEnabled() ? R.string.bluetooth_on_state : R.string.bluetooth_off_state, null);
			if (apply) {
				BluetoothUtils.changeState(setup.isBluetoothEnabled());
			}
		}

		// Every contact in the setup is listed and added, with no check for one that is already
		// present.
		for (ContactInformation contactInfo : setup.getContactInfoList()) {
			line(lines, R.string.add_contacts_title, contactInfo.getName());
			if (apply) {
				ContactsUtils.addContact(contactInfo, resolver);
			}
		}

		StringBuilder favorites = new StringBuilder();
		for (ApplicationInformation appInfo : setup.getFavorites()) {
			favorites.append(appInfo.encode());
		}
		// Favorites are compared as the concatenation of their encodings against the stored
		// string, so an empty list counts as unchanged when nothing was stored.
		if (!favorites.toString().equals(getMyPrefernces().getString("favorites", ""))) {
			line(lines, R.string.favorites_title, null);
			if (apply) {
				getMyPrefernces().edit().putString("favorites", favorites.toString()).commit();
				// The widget is refreshed after the commit so that it reads the new list.
				FavoritesWidgetProvider.pushWidgetUpdate(this);
			}
		}

		ReminderInformation reminderInfo = setup.getReminderInfo();
		// A null reminder means no change.
		if (reminderInfo != null && !reminderInfo.encode().equals(getMyPrefernces().getString("currentReminderInformation", ""))) {
			line(lines, R.string.set_reminder_title, reminderInfo.toString());
			if (apply) {
				setReminder(reminderInfo, false);
			}
		}

		BatterySaveModeConfiguration bsmConfig = setup.getBsmConfig();
		// A null configuration leaves battery save mode as it is.
		if (bsmConfig != null && !bsmConfig.equals(BatterySaveModeConfiguration.getConfiguration(this))) {
			line(lines, bsmConfig.isBsmEnabled() ? R.string.battery_save_mode_state_enabled
					: R.string.battery_save_mode_state_disabled, null);
			if (apply) {
				BatterySaveModeConfiguration.applyConfiguration(bsmConfig, getApplicationContext());
			}
		}

		// These are applied later, one at a time, by nextStep().
		if (setup.getWallpaperInfo().getFileId() > 0) {
			line(lines, R.string.set_wallpaper_title, setup.getWallpaperInfo().getTitle());
		}
		if (setup.getRingtoneInfo().getFileId() > 0) {
			line(lines, R.string.set_ringtone_title, setup.getRingtoneInfo().getTitle());
		}
		for (ApplicationInformation appInfo : setup.getAppsToUninstallList()) {
			line(lines, R.string.uninstall_apps_title, appInfo.getApplicationName());
		}
		for (ApplicationInformation appInfo : setup.getAppsToInstallList()) {
			line(lines, R.string.download_apps_title, appInfo.getApplicationName());
		}
		// This goes through isFontScaleChanged, so a scale of zero or the current scale adds no
		// line.
		if (isFontScaleChanged()) {
			line(lines, R.string.font_size_title, FontUtils.findNameByFontScale(setup.getFontScale(), this));
		}
		return lines.toString();
	}

	private void line(StringBuilder lines, int titleId, String content) {
		// Example: the Wi-Fi connection title with content home appends a new line holding a
		// bullet, the title, a colon and home; null content leaves only the title.
		lines.append("\n• ").append(getString(titleId));
		if (content != null) {
			lines.append(": ").append(content);
		}
	}

	/**
	 * Starts the next step that leaves this screen, or finishes when none is left. Each step is
	 * dropped from the setup when it starts.
	 */
	private void nextStep() {
		Setup setup = getSetup();
		// The || stops at the first download that starts, so the ringtone is requested only after
		// the wallpaper's broadcast calls back into this method.
		if (download(setup.getWallpaperInfo(), MediaFilesService.DOWNLOAD_WALLPAPER, R.string.progress_changing_wallpaper)
				|| download(setup.getRingtoneInfo(), MediaFilesService.DOWNLOAD_RINGTONE, R.string.progress_changing_ringtone)) {
			return;
		}
		List<ApplicationInformation> appsToUninstall = setup.getAppsToUninstallList();
		if (!appsToUninstall.isEmpty()) {
			// remove(0) takes the app off the list before the removal screen opens, so the
			// nextStep called from onActivityResult moves on to the next app, one app per round
			// trip.
			ApplicationUtils.uninstall(this, appsToUninstall.remove(0).getPackageName());
			return;
		}
		List<ApplicationInformation> appsToInstall = setup.getAppsToInstallList();
		// With no installs, the font size changes now; for a setup with nothing deferred,
		// changeFontScale finds no change and does nothing.
		if (appsToInstall.isEmpty()) {
			changeFontScale();
		} else {
			// The rest of the queue, "a;b;", is handed out by PackageAddedReceiver as each app
			// arrives; the font size waits for its end.
			StringBuilder queue = new StringBuilder();
			// Example: installs a, b and c start a now and store b;c; under packages_to_install; a
			// single install stores the empty string.
			for (ApplicationInformation appInfo : appsToInstall.subList(1, appsToInstall.size())) {
				queue.append(appInfo.getPackageName()).append(';');
			}
			getMyPrefernces().edit().putString(getString(R.string.packages_to_install), queue.toString())
					.putBoolean(RESTART_AFTER_FONT_SIZE_CHANGE, isFontScaleChanged()).commit();
			install(appsToInstall.get(0).getPackageName());
			// Cleared so that a later call to nextStep does not start the same installs again.
			appsToInstall.clear();
		}
		finish();
	}

	private boolean download(MediaFileInfo mediaFileInfo, String action, int progressMessageId) {
		if (mediaFileInfo.getFileId() <= 0) {
			return false;
		}
		Intent intent = new Intent(this, MediaFilesService.class);
		intent.setAction(action);
		intent.putExtra(MediaFilesService.FILE_ID, mediaFileInfo.getFileId());
		intent.putExtra(MediaFilesService.TITLE, mediaFileInfo.getTitle());
		// The file id is zeroed before the service starts, so the next call to nextStep skips this
		// download.
		mediaFileInfo.setFileId(0);
		// The dialog stays up until mediaReadyReceiver cancels it.
		showProgressDialog(ProgressDialog.show(this, null, getString(progressMessageId)));
		startService(intent);
		return true;
	}

	private void install(String packageName) {
		// The package being installed is recorded before the store opens.
		getMyPrefernces().edit().putString(getString(R.string.current_package), packageName).commit();
		ApplicationUtils.install(this, packageName);
	}

	private boolean isFontScaleChanged() {
		Setup setup = getSetup();
		// A scale of 0 or less means the setup sets no font size, and a scale equal to the current
		// configuration means there is nothing to do.
		return setup != null && setup.getFontScale() > 0
				&& setup.getFontScale() != getResources().getConfiguration().fontScale;
	}

	/**
	 * The system applies a new font scale to every running screen, which restarts them.
	 */
	private void changeFontScale() {
		if (isFontScaleChanged()) {
			try {
				// Any exception from writing the system setting is logged and ignored, so the
				// screen still closes.
				Settings.System.putFloat(getContentResolver(), Settings.System.FONT_SCALE, getSetup().getFontScale());
			} catch (Exception e) {
				logError("changeFontScale", e);
			}
		}
	}
}
