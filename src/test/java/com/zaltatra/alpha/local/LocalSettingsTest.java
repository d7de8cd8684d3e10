package com.zaltatra.alpha.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltatra.alpha.AppHost;
import com.zaltatra.alpha.BatterySaveModeReceiver;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.local.LocalManagementListActivity.Item;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.util.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {

	private Context app;
	private LocalManagementListActivity list;

	@Before
	public void setUp() {
		app = AppHost.app();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		// setup() takes the list through its creation so its adapter exists before any row is
		// tapped.
		list = Robolectric.buildActivity(LocalManagementListActivity.class).setup().get();
	}

	/** Taps a row of the settings list and returns what it started, or null. */
	private Intent row(Item item) {
		// Clicks by the Item's ordinal, which assumes the list shows the rows in the enum's order;
		// no view is passed.
		list.getListView().performItemClick(null, item.ordinal(), 0);
		// Lets work posted by the click finish before the started activity is read.
		AppHost.idle();
		return shadowOf(list).getNextStartedActivity();
	}

	/** Taps the first row of a list that shows the text, or with a null text returns all rows' texts. */
	private static String tap(ListView listView, String text) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Uses the laid-out child when there is one, its index offset by the first visible
			// position, and otherwise asks the adapter for a fresh view, so rows off screen are
			// read too.
			View row = listView.getChildAt(i - listView.getFirstVisiblePosition());
			row = row != null ? row : listView.getAdapter().getView(i, null, listView);
			rows.append(AppHost.texts(row));
			// A match clicks the row and returns null at once, so rows after it are not read.
			if (text != null && AppHost.texts(row).contains(text)) {
				listView.performItemClick(row, i, i);
				return null;
			}
		}
		// Reached only with no match: when a text was given this fails and names the missing text,
		// and with null every row's text is returned.
		assertEquals(null, text);
		return rows.toString();
	}

	/** The phone's media store as the app (target 25) finds it: it takes a row with a file path. */
	public static class MediaStoreStandIn extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every insert gets row id 7, so the ringtone setting ends with "/7".
		 */
		public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static String shown(Dialog dialog) {
		return AppHost.texts(dialog.getWindow().getDecorView());
	}

	private void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The list shows this label, such as "App 3" or "Notes".
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Data counters of a phone whose apps each used (their uid) KiB since boot. */
	@Implements(TrafficStats.class)
	public static class Traffic extends ShadowTrafficStats {
		@Implementation
		protected static long getTotalRxBytes() { return 1 << 20; }
		@Implementation
		protected static long getUidRxBytes(int uid) { return uid < 100 ? uid * 1024L : 0; }
		@Implementation
		protected static long getUidTxBytes(int uid) { return 0; }
	}

	private static ScanResult network(String ssid, String capabilities, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.capabilities = capabilities;
		// The signal level, in dBm.
		result.level = level;
		return result;
	}

	@Test
	public void wifiListTurnsWifiOnAndOffJoinsAndForgetsNetworks() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// One secured WPA2-PSK network and one open network, at -50 and -75 dBm.
		shadowOf(wifi).setScanResults(Arrays.asList(network("Home", "[WPA2-PSK-CCMP]", -50), network("Cafe", "[ESS]", -75)));
		WifiListActivity screen = AppHost.start(row(Item.WIFI_CONNECT));
		CheckBox onOff = (CheckBox) screen.findViewById(R.id.checkbox);
		onOff.performClick();
		assertFalse(wifi.isWifiEnabled());
		// With Wi-Fi off the list shows no stale network, only the ad.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		AppHost.idle();
		assertEquals("Ad\n", tap(screen.getListView(), null));
		onOff.performClick();
		assertTrue(wifi.isWifiEnabled());
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		AppHost.idle();
		String networks = tap(screen.getListView(), null);
		assertTrue(networks, networks.contains("Cafe\nOpen") && networks.contains("Home\nSecured network (PSK)"));

		tap(screen.getListView(), "Cafe");
		// An open network joins after a single confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		tap(screen.getListView(), "Home");
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.edittext)).setText("secret");
		password.findViewById(R.id.positive_button).performClick();
		// Joining adds a configuration for each network.
		assertEquals(2, wifi.getConfiguredNetworks().size()); // Cafe and Home
		// first of the last enabled network is its id, which is used to fetch the Home
		// configuration.
		WifiConfiguration home = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		// Wi-Fi configurations keep the SSID and passphrase in quotes.
		assertEquals("\"Home\" \"secret\"", home.SSID + " " + home.preSharedKey);

		// Now joined to Home: a tap on it offers to forget it.
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID("Home");
		shadowOf(joined).setNetworkId(home.networkId);
		shadowOf(wifi).setConnectionInfo(joined);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		AppHost.idle();
		// Once the connection info names Home, tapping it offers to forget it instead of joining.
		tap(screen.getListView(), "Home");
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	@Test
	public void displayAndVolumePanelsChangeThePhoneAndPreviewTheSound() throws Exception {
		// Manual brightness at 180, so the dialog's bar must start there.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 180);
		row(Item.DISPLAY_SETTINGS);
		Dialog display = ShadowDialog.getLatestDialog();
		SeekBar brightness = (SeekBar) display.findViewById(R.id.sb_screen_brightness);
		assertEquals(180, brightness.getProgress());
		brightness.setProgress(200);
		((Spinner) display.findViewById(R.id.spinner_screen_off_timeout)).setSelection(3);
		// Checking auto brightness sets the mode to 1.
		display.findViewById(R.id.cb_auto_brightness).performClick();
		AppHost.idle();
		assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals("120000", Settings.System.getString(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		display.findViewById(R.id.button_ok).performClick();

		Uri sound = Uri.parse("android.resource://com.zaltatra.alpha/raw/notification");
		// Registers the raw sound as a 1000 ms media item with no preparation delay, so the
		// preview can start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		row(Item.ADJUST_SOUND_VOLUMES);
		Dialog volumes = ShadowDialog.getLatestDialog();
		((SeekBar) volumes.findViewById(R.id.sb_media_volume)).setProgress(5);
		assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		// The last player created is the preview started by the volume change.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState()); // the preview
	}

	/** Under a large font a reused spinner item keeps its size, and a seek bar takes a start above 100. */
	@Test
	@Config(fontScale = 1.3f)
	public void displayWidgetsKeepTheirTextSizeAndStartValue() throws Exception {
		row(Item.DISPLAY_SETTINGS);
		Spinner timeout = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_screen_off_timeout);
		TextView item = (TextView) timeout.getAdapter().getView(0, null, timeout);
		float size = item.getTextSize();
		// Passing the old view as convertView reuses it; under 1.3 font scale its size must not
		// grow again.
		timeout.getAdapter().getView(1, item, timeout);
		assertEquals(size, item.getTextSize(), 0.01f);

		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		SeekBar bar = new SeekBar(screen);
		bar.setId(R.id.sb_screen_brightness);
		screen.setContentView(bar);
		// A start value of 180 is kept on a bar whose maximum is 255.
		assertEquals(180, ViewUtils.initSeekBar(screen, R.id.sb_screen_brightness, 180, 255, null).getProgress());
	}

	@Test
	public void simpleRowsOpenTheStoreLocationSettingsAboutPhoneAndSwitchBluetooth() throws Exception {
		// No store app on this phone: its web page.
		Intent store = row(Item.DOWNLOAD_APPS);
		// With no store app installed, the row opens the store's web address.
		assertEquals(Intent.ACTION_VIEW + " http://play.google.com/store", store.getAction() + " " + store.getDataString());
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", row(Item.LOCATION_SERVICES).getAction());

		AboutPhoneListActivity about = AppHost.start(row(Item.ABOUT_PHONE));
		String shown = tap(about.getListView(), null);
		// 12% comes from setUp's battery broadcast, level 12 out of scale 100.
		assertTrue(shown, shown.contains("Device: " + android.os.Build.MODEL) && shown.contains("Battery level: 12%"));

		// Each tap toggles Bluetooth: the first turns it on, the second turns it off.
		row(Item.BLUETOOTH);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		row(Item.BLUETOOTH);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	@Config(shadows = Traffic.class)
	public void aboutPhoneShowsTheFiveHeaviestAppsHeaviestFirst() throws Exception {
		for (int kib : new int[] { 10, 15, 12, 3, 4, 30, 20 }) {
			install("org.example.app" + kib, "App " + kib);
			// The uid goes into the package manager's stored info so the app's lookup sees it;
			// through the Traffic shadow, uid n reports n KiB.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("org.example.app" + kib).applicationInfo.uid = kib;
		}
		String shown = tap(((AboutPhoneListActivity) AppHost.start(row(Item.ABOUT_PHONE))).getListView(), null);
		// Of seven apps only the five heaviest are listed, largest first; the apps with 4 and 3
		// KiB are left out.
		assertTrue(shown, shown.endsWith("App 30: 30 KB per day\nApp 20: 20 KB per day\nApp 15: 15 KB per day\n"
				+ "App 12: 12 KB per day\nApp 10: 10 KB per day\n"));
	}

	@Test
	public void pickedWallpaperAndRingtoneAreSet() throws Exception {
		Intent pick = row(Item.SET_WALLPAPER);
		assertEquals("image/*", pick.getType());
		Uri image = Uri.parse("content://pictures/sea.png");
		// The launcher icon's bytes stand in for the picked image.
		shadowOf(app.getContentResolver()).registerInputStream(image, app.getResources().openRawResource(R.drawable.ic_launcher));
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		AppHost.idle();
		assertEquals(app.getString(R.string.toast_wallpaper_changed), ShadowToast.getTextOfLatestToast());

		pick = row(Item.SET_RINGTONE);
		Uri song = Uri.parse("content://music/bell.mp3");
		// The ringtone is saved through the media provider registered under the "media" authority.
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn());
		shadowOf(app.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
		assertEquals(app.getString(R.string.toast_ringtone_changed), ShadowToast.getTextOfLatestToast());
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE).endsWith("/audio/media/7"));
	}

	/** A ringtone whose file cannot be written (its place links to a missing folder) is not set; nothing is left in the way of a later pick. */
	@Test
	public void ringtoneThatCannotBeWrittenIsNotSet() throws Exception {
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn());
		Uri song = Uri.parse("content://music/bell.mp3");
		File bell = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.mp3");
		// The file's place is a link into a folder that does not exist, so writing the ringtone
		// there fails.
		Files.createSymbolicLink(bell.toPath(), new File(bell.getParentFile(), "gone/bell.mp3").toPath());
		// The first pick must fail with the error toast and the second must succeed, so the
		// failure must leave nothing behind that blocks a retry.
		for (int toast : new int[] { R.string.error, R.string.toast_ringtone_changed }) {
			Intent pick = row(Item.SET_RINGTONE);
			// The stream is registered again on each pass, since a pick reads it.
			shadowOf(app.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[] {1, 2, 3}));
			shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
			assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void batterySaveModeAppliesTheSavingsWhenTheBatteryRunsLow() throws Exception {
		row(Item.BATTERY_SAVE_MODE);
		Dialog panel = ShadowDialog.getLatestDialog();
		// Turns battery save mode on and ticks its Wi-Fi feature; OK enables the battery-low
		// receiver component.
		panel.findViewById(R.id.bsm_enabled_layout).performClick();
		panel.findViewById(R.id.ctv_bsm_wifi_feature).performClick();
		panel.findViewById(R.id.button_ok).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, BatterySaveModeReceiver.class)));

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The low-battery broadcast reaches the enabled receiver, and idle() lets it act.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		AppHost.idle();
		assertFalse(wifi.isWifiEnabled());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(30, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		// The savings set brightness to 30 and the screen timeout to 15000 ms.
		assertEquals("15000", Settings.System.getString(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

		// GPS: notification 3 opens the list, which asks, and "yes" opens the location settings.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 3 carries the GPS reminder; its pending intent may hold several intents,
		// and the last one is the list screen.
		Intent[] opened = shadowOf(shadowOf(notifications).getNotification(3).contentIntent).getSavedIntents();
		list = AppHost.start(opened[opened.length - 1]);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(shown(ask), shown(ask).contains(app.getString(R.string.battery_low)));
		ask.findViewById(R.id.positive_button).performClick();
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(list).getNextStartedActivity().getAction());
	}

	@Test
	public void favouritesAreSavedButNoMoreThanSix() throws Exception {
		for (int i = 1; i <= 7; i++) {
			install("org.example.app" + i, "App " + i);
		}
		ManageFavoritesActivity screen = AppHost.start(row(Item.FAVORITES));
		for (int i = 1; i <= 7; i++) {
			// The seventh tap is over the limit and shows the maximum-favourites toast.
			tap(screen.getListView(), "App " + i);
		}
		assertEquals(app.getString(R.string.max_num_favorites_message), ShadowToast.getTextOfLatestToast());
		List<ApplicationInformation> saved = ApplicationInformation.decode(app.getSharedPreferences("prefernces_file", 0).getString("favorites", ""));
		assertEquals(6, saved.size());
		// The first six taps are kept in tap order.
		assertEquals("org.example.app6", saved.get(5).getPackageName());
	}

	@Test
	public void contactIsAddedToThePhoneButNotWithANameOnly() throws Exception {
		Intent form = row(Item.ADD_CONTACTS);
		ContactActivity screen = AppHost.start(form);
		((EditText) screen.findViewById(R.id.et_name)).setText("Ada Lovelace");
		// A name alone is refused, and the form stays open with a dialog.
		screen.findViewById(R.id.btn_add).performClick();
		assertFalse(screen.isFinishing());
		assertTrue(shown(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.contact_info_insufficient)));

		((EditText) screen.findViewById(R.id.et_mobile_phone)).setText("0123456789");
		screen.findViewById(R.id.btn_add).performClick();
		assertTrue(screen.isFinishing());
		// The form's result is passed back to the list by hand, which then shows the toast.
		shadowOf(list).receiveResult(form, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(app.getString(R.string.toast_contact_added), ShadowToast.getTextOfLatestToast());
		// The contacts written through the contacts authority must hold both the name and the
		// mobile number.
		String added = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
		assertTrue(added, added.contains("Ada Lovelace") && added.contains("0123456789"));
	}

	@Test
	public void uninstallStartsTheSystemUninstallButNotForThisApp() throws Exception {
		install("org.example.notes", "Notes");
		UninstallAppsListActivity screen = AppHost.start(row(Item.UNINSTALL_APPS));
		assertTrue(tap(screen.getListView(), null).endsWith("Ad\n")); // an unpaid user sees the ad bar
		tap(screen.getListView(), "Notes");
		Intent uninstall = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE + " package:org.example.notes", uninstall.getAction() + " " + uninstall.getDataString());

		// Tapping this app's own entry only shows a toast and starts no uninstall.
		tap(screen.getListView(), app.getString(R.string.app_name));
		assertEquals(app.getString(R.string.cannot_remove_zikk), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}
}
