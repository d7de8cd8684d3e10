/*
 * Robolectric tests that drive the remote management console as an admin would, and check what
 * each row changes in the pending setup held by the application. setUp logs two users in through
 * the relay, stores the admin's session and console state in shared preferences, and builds the
 * target's reported Info from a hand-made SysInfoMessage. Each test then opens the console through
 * console(paid) and works its rows with the helpers row, tap, open, close and pick, as though the
 * user had tapped them. Checks read a row's text, its gray "changed" background and
 * app.getSetup(). Some tests also poll the relay as the target to read what was sent.
 */
package com.zaltatra.alpha.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zaltatra.alpha.AppHost;
import com.zaltatra.alpha.Premium;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.local.ContactActivity;
import com.zaltatra.alpha.ZikkApplication;
import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.msg.NewSetupMessage;
import com.zaltatra.alpha.msg.PushNotification;
import com.zaltatra.alpha.msg.SysInfoMessage;
import com.zaltatra.alpha.msg.UserCredentials;
import com.zaltatra.alpha.net.PostForCredentialsSender;
import com.zaltatra.alpha.net.PostForPushSender;
import com.zaltatra.alpha.net.PostForSetupSender;
import com.zaltatra.alpha.net.PostForStringAsyncSender;
import com.zaltatra.alpha.net.PostForStringSender;
import com.zaltatra.alpha.remote.RemoteManagementListActivity.Item;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.WifiInformation;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.WifiUtils.EncryptionType;
import com.zaltatra.relay.Relay;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The admin's remote console: two users on the relay stand-in, the target's Info as reported. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Premium.class)
public class RemoteConsoleTest {

	/**
	 * Relay reached over HTTP at getUrl(); both users log in through it and the tests read the
	 * target's pushes back from it.
	 */
	private Relay relay;
	private ZikkApplication app;
	/**
	 * The second user, who receives the setup; its session id is used later to poll the relay on
	 * the target's behalf.
	 */
	private UserCredentials target;
	/**
	 * Set by console(paid) and read by every row helper, so a test must call console before using
	 * row, text, changed, click or pick.
	 */
	private RemoteManagementListActivity console;

	/**
	 * Posts a login message to the relay's "login" path and returns the credentials in the
	 * response body, which give a user id and a session id.
	 */
	private UserCredentials login(String name) {
		return new PostForCredentialsSender(relay.getUrl() + "login").execute(MessageUtils.createLoginMessage(name)).getBody();
	}

	@Before
	public void setUp() throws Exception {
		relay = AppHost.relay();
		app = (ZikkApplication) AppHost.app();
		UserCredentials admin = login("Ada");
		target = login("Tess");
		// The admin's id, session and ADMIN_SYSTEM_INFORMATION_RECEIVED state go in before any
		// console starts, so the console opens as a signed-in admin who already holds the target's
		// info.
		app.getSharedPreferences("prefernces_file", 0).edit().putLong("myUserId", admin.getUserId())
				.putString("mySessionId", admin.getSessionId())
				.putInt("myState", ZikkApplication.State.ADMIN_SYSTEM_INFORMATION_RECEIVED.ordinal()).commit();
		// A phone always holds the sticky battery broadcast that AboutPhone reads.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		// The target reports this phone's info plus a second app and three networks.
		SysInfoMessage msg = MessageUtils.createSysInfoMessage(target.getSessionId(), admin.getUserId(), "Ada",
				MessageUtils.InfoMessageType.RESPONSE, Info.getLocalInfo(app));
		// Appends one more encoded app to the reported list, so the favourites and uninstall
		// screens have an entry other than this app.
		msg.setInstalledApps(msg.getInstalledApps() + new ApplicationInformation("Maps", "com.maps", null).encode());
		msg.setWifiEnabled(true);
		// Three networks in this order put Home at position 0, Cafe at 1 and Office at 2; the
		// Wi-Fi test taps them by those positions.
		msg.setWifiNetworks(new WifiInformation("Home", -50, EncryptionType.PSK).encode()
				+ new WifiInformation("Cafe", -75, EncryptionType.Open).encode()
				+ new WifiInformation("Office", -70, EncryptionType.PSK).encode());
		// The console reads its rows from this remote info and the contact below, so both must be
		// set before console() starts it.
		app.setRemoteInfo(Info.getRemoteInfo(msg, app));
		app.setRemoteContact(new Contact(target.getUserId(), "Tess", "phone"));
	}

	@After
	public void tearDown() {
		// Premium.paid is static and outlives a test, so it is reset here to keep the next test
		// from starting in the paid state.
		Premium.paid = false;
	}

	private void console(boolean paid) throws Exception {
		Premium.paid = paid;
		// The flag is set before the activity starts, so the console builds its rows with the
		// locked or unlocked premium state already in place.
		console = AppHost.start(new Intent(app, RemoteManagementListActivity.class));
	}

	private View row(Item item) {
		ListView list = console.getListView();
		// Assumes the list positions follow the Item enum order, so an item's ordinal is its row
		// index; a fresh view is built each time and shows the adapter's current state.
		return list.getAdapter().getView(item.ordinal(), null, list);
	}

	private String text(Item item) {
		return AppHost.texts(row(item));
	}

	private boolean changed(Item item) {
		// A row counts as changed only when its background is a ColorDrawable of exactly
		// R.color.gray; any other drawable or colour means unchanged.
		return row(item).getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) row(item).getBackground()).getColor() == console.getColor(R.color.gray);
	}

	/** Taps a list row as the user would. */
	private static void tap(ListView list, int position) {
		// The position also stands in as the row id; idling afterwards lets queued work from the
		// click, such as a dialog or a started screen, run before the test checks anything.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.idle();
	}

	private void click(Item item) {
		tap(console.getListView(), item.ordinal());
	}

	private <T extends Activity> T open(Item item) throws Exception {
		click(item);
		// Returns the screen the console started in response to the click, typed to whatever the
		// caller assigns it to.
		return AppHost.next(console);
	}

	/** Hands the screen's result back to the console, as the system does when it closes. */
	private void close(Activity screen) {
		// Sends the finished screen's own result code and data back to the console under the
		// intent that started it, so the console's result handling runs as it would on a real
		// return.
		shadowOf(console).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		AppHost.idle();
	}

	private String dialogTexts() {
		// Reads all text in the most recent dialog's window, including its buttons.
		return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private void press(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		AppHost.idle();
	}

	private PushNotification targetsNextPush() {
		return new PostForPushSender(relay.getUrl() + "check").execute(MessageUtils.createCheckMessage(target.getSessionId())).getBody();
	}

	@Test
	public void lockedPremiumRowOnlyOffersThePurchase() throws Exception {
		console(false);
		assertTrue(text(Item.WIFI_CONNECT).contains(console.getString(R.string.premium)));
		click(Item.WIFI_CONNECT);
		// The tap started no screen: without premium, the row only offers the purchase.
		assertNull(shadowOf(console).getNextStartedActivity());
		assertTrue(text(Item.WIFI_CONNECT).contains(console.getString(R.string.premium)));
		// Only premium rows carry the marker; the display row stays free.
		assertFalse(text(Item.DISPLAY_SETTINGS).contains(console.getString(R.string.premium)));
	}

	/** Opens the Wi-Fi list, taps a network (or the on/off box) and answers the dialog with yes. */
	private void wifi(int network, String password) throws Exception {
		WifiListActivity wifi = open(Item.WIFI_CONNECT);
		// A negative index means "tap the Wi-Fi on/off box" instead of a network row.
		if (network < 0) {
			wifi.findViewById(R.id.checkbox).performClick();
		} else {
			tap(wifi.getListView(), network);
		}
		// A password is typed only for the secured networks; open networks and the off switch pass
		// null and skip the field.
		if (password != null) {
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext)).setText(password);
		}
		press(R.id.positive_button);
		// Saying yes must close the Wi-Fi list by itself before its result is handed back.
		assertTrue(wifi.isFinishing());
		close(wifi);
	}

	@Test
	public void wifiRowPicksNetworksCancelsAndTurnsOff() throws Exception {
		console(true);
		wifi(0, "secret");
		assertTrue(text(Item.WIFI_CONNECT).contains("Home") && changed(Item.WIFI_CONNECT));
		// The password typed into the dialog reaches the pending setup unchanged.
		assertEquals("secret", app.getSetup().getWifiConnection().getNetworkPasword());
		WifiListActivity wifi = open(Item.WIFI_CONNECT);
		tap(wifi.getListView(), 2); // another secured network, declined: it never takes Home's password
		press(R.id.negative_button);
		// The list was left open by the declined dialog, so its changes are applied directly
		// instead of going through close.
		wifi.applyChanges();
		assertEquals("Home", app.getSetup().getWifiConnection().getNetworkSSID());
		wifi(0, null); // the chosen network again: cancel it
		assertFalse(changed(Item.WIFI_CONNECT));
		wifi(1, null); // an open network
		assertTrue(text(Item.WIFI_CONNECT).contains("Cafe"));
		wifi(-1, null); // off
		assertTrue(text(Item.WIFI_CONNECT).contains(console.getString(R.string.wifi_state_disabled)));
		assertFalse(app.getSetup().isWifiEnabled());
	}

	@Test
	public void panelsAndTogglesChangeThePendingSetup() throws Exception {
		console(true);
		click(Item.DISPLAY_SETTINGS);
		ShadowDialog.getLatestDialog().findViewById(R.id.cb_auto_brightness).performClick();
		press(R.id.button_ok);
		click(Item.ADJUST_SOUND_VOLUMES);
		android.widget.SeekBar media = ShadowDialog.getLatestDialog().findViewById(R.id.sb_media_volume);
		// Moves the slider between 0 and 1, so the value always ends up different from the one the
		// target reported, whatever that was.
		media.setProgress(media.getProgress() == 0 ? 1 : 0);
		press(R.id.button_ok);
		click(Item.BATTERY_SAVE_MODE);
		ShadowDialog.getLatestDialog().findViewById(R.id.bsm_enabled_layout).performClick();
		press(R.id.button_ok);
		click(Item.FONT_SIZE);
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_huge).performClick();
		// The font choice takes effect on selection, with no OK button, so only idling is needed.
		AppHost.idle();
		// The Bluetooth toggle sits inline in its row, not in a dialog.
		row(Item.BLUETOOTH).findViewById(R.id.checkbox).performClick();
		for (Item item : new Item[] { Item.DISPLAY_SETTINGS, Item.ADJUST_SOUND_VOLUMES, Item.BATTERY_SAVE_MODE, Item.FONT_SIZE, Item.BLUETOOTH }) {
			assertTrue(item.toString(), changed(item));
		}
		assertTrue(text(Item.FONT_SIZE).contains(console.getString(R.string.font_size_huge)));
		// One click flips the reported Bluetooth state; for example, reported off gives on in the
		// setup.
		assertEquals(!app.getRemoteInfo().isBluetoothEnabled(), app.getSetup().isBluetoothEnabled());
	}

	@Test
	public void batterySaveCancelLeavesTheSetupAsItWas() throws Exception {
		console(true);
		click(Item.BATTERY_SAVE_MODE);
		ShadowDialog.getLatestDialog().findViewById(R.id.bsm_enabled_layout).performClick();
		press(R.id.button_cancel);
		// Cancel throws away the toggle made inside the dialog, so the row keeps its original
		// background.
		assertFalse(changed(Item.BATTERY_SAVE_MODE));
	}

	@Test
	public void reminderRowSetsEditsAndRemoves() throws Exception {
		// Unpaid, which shows the reminder row works without premium.
		console(false);
		RemoteSetReminderActivity reminder = open(Item.SET_REMINDER);
		// Month is zero-based, so this is 1 January 2100, a date safely in the future.
		reminder.onDateSet(null, 2100, 0, 1);
		((EditText) reminder.findViewById(R.id.et_title)).setText("Pills");
		reminder.findViewById(R.id.button_ok).performClick();
		close(reminder);
		assertTrue(text(Item.SET_REMINDER).contains("Pills") && changed(Item.SET_REMINDER));
		click(Item.SET_REMINDER);
		press(R.id.positive_button); // edit
		// Choosing edit starts the reminder screen again with the saved reminder passed in as its
		// extra.
		assertEquals("Pills", ((com.zaltatra.alpha.settings.ReminderInformation) shadowOf(console).getNextStartedActivity()
				.getSerializableExtra("reminderInfo")).getTitle());
		click(Item.SET_REMINDER);
		press(R.id.negative_button); // remove
		// Remove clears the reminder from the setup entirely instead of leaving an empty one.
		assertNull(app.getSetup().getReminderInfo());
		assertFalse(changed(Item.SET_REMINDER));
	}

	@Test
	public void contactsRowAddsAndEditsContacts() throws Exception {
		console(true);
		AddContactsListActivity contacts = open(Item.ADD_CONTACTS);
		tap(contacts.getListView(), 0); // the add row
		// The contact form is started by the contacts list, not by the console, so its result goes
		// back to that list below.
		ContactActivity form = AppHost.next(contacts);
		((EditText) form.findViewById(R.id.et_name)).setText("Bob");
		((EditText) form.findViewById(R.id.et_mobile_phone)).setText("555");
		form.findViewById(R.id.btn_add).performClick();
		// RESULT_OK is handed over explicitly, with the form's result data.
		shadowOf(contacts).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
		tap(contacts.getListView(), 0); // Bob
		press(R.id.positive_button); // edit
		form = AppHost.next(contacts);
		EditText name = form.findViewById(R.id.et_name);
		assertEquals("Bob", name.getText().toString());
		name.setText("Bob Brown");
		form.findViewById(R.id.btn_add).performClick();
		shadowOf(contacts).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// One add row plus Bob: the edit replaced the entry instead of adding a second one.
		assertEquals(2, contacts.getListView().getAdapter().getCount());
		close(contacts);
		assertTrue(text(Item.ADD_CONTACTS).contains("Bob Brown") && changed(Item.ADD_CONTACTS));
		// Only the name was edited; the mobile number typed at first survives the edit.
		assertEquals("555", app.getSetup().getContactInfoList().get(0).getMobileNumber());
	}

	@Test
	public void favoritesRowTicksTheTargetsApps() throws Exception {
		console(false);
		ManageFavoritesActivity favorites = open(Item.FAVORITES);
		ListView list = favorites.getListView();
		int maps = 0;
		// The position of Maps in the list isn't fixed, so it is looked up by name; the search
		// runs past the end if Maps is missing.
		while (!"Maps".equals(((ApplicationInformation) list.getAdapter().getItem(maps)).getApplicationName())) {
			maps++;
		}
		tap(list, maps);
		close(favorites);
		assertTrue(text(Item.FAVORITES).contains("Maps") && changed(Item.FAVORITES));
		// Closing the screen with a choice shows the saved toast.
		assertEquals(console.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAppsRowListsTheFeaturedApps() throws Exception {
		console(false);
		DownloadAppsListActivity download = open(Item.DOWNLOAD_APPS);
		// The featured-apps request and reply only complete once the queued services run.
		AppHost.runServices(); // FeaturedAppsRequest to the relay, FeaturedAppsData back
		ListView list = download.getListView();
		assertEquals(4, list.getAdapter().getCount());
		// Position 2 of the four listed apps is the one checked by name and package below.
		tap(list, 2);
		close(download);
		assertTrue(text(Item.DOWNLOAD_APPS).contains("Skype") && changed(Item.DOWNLOAD_APPS));
		assertEquals("com.skype.raider", app.getSetup().getAppsToInstallList().get(0).getPackageName());
	}

	/** A request declares JSON in UTF-8 under the standard header name, and under no other. */
	@Test
	public void featuredAppsRequestDeclaresItsContentTypeByItsStandardName() throws Exception {
		List<String> types = new ArrayList<String>();
		// Port 0 lets the system pick a free port, read back below when building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records both header names for each request; a name that was not sent comes back as
			// the string "null", so one entry per request shows which of the two headers was
			// present.
			types.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("contentType"));
			// Length -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/featured_apps/1";
		new PostForStringSender<String>(url).execute(target.getSessionId());
		// Running the async sender's work on the calling thread makes its request finish before
		// the server stops, so both requests are recorded.
		new PostForStringAsyncSender<String>(url, null).executeOnExecutor(Runnable::run, target.getSessionId());
		server.stop(0);
		// Two entries, one per sender, each with the standard header set and the other name
		// absent.
		assertEquals("[application/json; charset=UTF-8 null, application/json; charset=UTF-8 null]", types.toString());
	}

	@Test
	public void uninstallRowRefusesTheAppItself() throws Exception {
		console(false);
		UninstallAppsActivity uninstall = open(Item.UNINSTALL_APPS);
		ListView list = uninstall.getListView();
		// Taps every row, this app's own included, so the refusal toast is shown and the other
		// apps are still chosen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			tap(list, i);
		}
		assertEquals(console.getString(R.string.cannot_remove_zikk), ShadowToast.getTextOfLatestToast());
		close(uninstall);
		assertTrue(text(Item.UNINSTALL_APPS), text(Item.UNINSTALL_APPS).contains("Maps") && changed(Item.UNINSTALL_APPS));
		for (ApplicationInformation chosen : app.getSetup().getAppsToUninstallList()) {
			// The app's own package never lands in the list of apps to uninstall.
			assertFalse("com.zaltatra.alpha".equals(chosen.getPackageName()));
		}
	}

	@Test
	public void aboutPhoneRowShowsTheTargetsData() throws Exception {
		console(false);
		AboutPhoneListActivity about = open(Item.ABOUT_PHONE);
		ListView list = about.getListView();
		String shown = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown += AppHost.texts(list.getAdapter().getView(i, null, list));
		}
		// The sticky battery broadcast from setUp gives a level of 45 out of a scale of 50, so the
		// reported charge appears as 90.
		assertTrue(shown, shown.contains(about.getString(R.string.about_phone_subtitle_general)) && shown.contains("90"));
	}

	/** A picked file: a 1x1 PNG, or zeros of the given size. */
	private Uri file(String name, long size) throws Exception {
		File file = new File(app.getCacheDir(), name);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// Size 0 writes the embedded image; any other size writes no content and relies on
			// setLength to fill with zeros.
			if (size == 0) {
				out.write(java.util.Base64.getDecoder().decode(
						"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="));
			}
			// Only ever grows the file: for example, 10485760 gives 10 MiB of zeros, while 0 keeps
			// the length of the image bytes.
			out.setLength(Math.max(size, out.length()));
		}
		return Uri.fromFile(file);
	}

	private void pick(Item item, Uri uri) {
		click(item);
		// Answers the picker the row started with RESULT_OK and the file's URI as the result data,
		// as a real picker would.
		shadowOf(console).receiveResult(shadowOf(console).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		AppHost.idle();
	}

	@Test
	public void wallpaperOverTheSizeLimitIsRefused() throws Exception {
		console(false);
		// 10485760 bytes is 10 MiB, large enough for the size check to refuse it.
		pick(Item.SET_WALLPAPER, file("huge.png", 10485760));
		assertEquals(console.getString(R.string.file_too_big), ShadowToast.getTextOfLatestToast());
		// After the refusal the wallpaper info holds no file and the row stays unchanged.
		assertNull(app.getSetup().getWallpaperInfo().getFile());
		assertFalse(changed(Item.SET_WALLPAPER));
	}

	@Test
	public void removeAndReplaceKeepThePickedPicture() throws Exception {
		console(false);
		Uri beach = file("beach.png", 0);
		pick(Item.SET_WALLPAPER, beach);
		click(Item.SET_WALLPAPER);
		press(R.id.negative_button); // remove
		// Removing the wallpaper from the setup leaves the picked file on disk.
		assertTrue(new File(beach.getPath()).exists());
		pick(Item.SET_WALLPAPER, beach);
		click(Item.SET_WALLPAPER);
		press(R.id.positive_button); // replace
		// Picking the same file again and replacing it still keeps that file on disk.
		assertTrue(new File(beach.getPath()).exists());
	}

	/** A picture app that gives no file path, only a display name with a folder in it. */
	public static class Pictures extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Builds its columns from whatever the caller asks for and fills one row: no path, a
			// title, and a display name that includes a folder.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { null, "Beach", "Holiday/beach.png" });
			return cursor;
		}
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pictureWithoutAPathIsCopiedIntoTheMediaFolder() throws Exception {
		// Registers the provider under the authority used by the picture URI below, so queries on
		// that URI reach it.
		Robolectric.setupContentProvider(Pictures.class, "org.example.pictures");
		Uri picture = Uri.parse("content://org.example.pictures/1");
		// The resolver serves the image bytes for the content URI, so the app can copy the picture
		// without any path on disk.
		shadowOf(app.getContentResolver()).registerInputStream(picture, new FileInputStream(file("p.png", 0).getPath()));
		console(false);
		pick(Item.SET_WALLPAPER, picture);
		// The folder part of the display name is dropped; only beach.png lands in the app's media
		// folder.
		assertEquals(new File(app.getFilesDir(), "media/beach.png"), app.getSetup().getWallpaperInfo().getFile());
	}

	@Test
	public void approvalInstructionsShowOnceThoughTheConsoleIsRecreated() throws Exception {
		// setup() takes the console through create, start and resume with the extra set, which
		// brings up the accepted dialog naming the target contact.
		ActivityController<RemoteManagementListActivity> screen = Robolectric.buildActivity(RemoteManagementListActivity.class,
				new Intent(app, RemoteManagementListActivity.class).putExtra("playShortSound", true)).setup();
		assertTrue(dialogTexts().contains("Tess accepted."));
		int shown = ShadowDialog.getShownDialogs().size();
		screen.recreate();
		// Recreating the console shows no new dialog, so the instructions appear only once.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void sendUploadsTheFilesAndPostsTheSetup() throws Exception {
		console(true);
		pick(Item.SET_WALLPAPER, file("beach.png", 0));
		assertTrue(changed(Item.SET_WALLPAPER));
		// The row shows a bitmap preview of the picked wallpaper.
		assertTrue(((ImageView) row(Item.SET_WALLPAPER).findViewById(R.id.iv_image)).getDrawable() instanceof BitmapDrawable);
		pick(Item.SET_RINGTONE, file("bell.ogg", 2048));
		assertTrue(text(Item.SET_RINGTONE).contains("bell") && changed(Item.SET_RINGTONE));

		// The menu's positive option sends the setup and moves the console to ADMIN_ACTIONS_SENT.
		shadowOf(console).clickMenuItem(R.id.option_positive);
		assertEquals(ZikkApplication.State.ADMIN_ACTIONS_SENT, console.getMyState());
		assertTrue(dialogTexts().contains("Tess"));
		// Uploads and the post happen in queued services, so the relay has nothing for the target
		// until these run.
		AppHost.runServices();
		PushNotification push = targetsNextPush();
		assertEquals("SETUP", push.getMessageType());
		NewSetupMessage setup = new PostForSetupSender(relay.getUrl() + "get")
				.execute(MessageUtils.createGetMessage(target.getSessionId(), Long.parseLong(push.getMessageId()))).getBody();
		// Both uploads got file ids above zero, and the ringtone keeps the file's name without its
		// extension as its title.
		assertTrue(setup.getWallpaperFileId() > 0 && setup.getRingtoneFileId() > 0);
		assertEquals("bell", setup.getRingtoneTitle());
	}

	@Test
	public void backAsksAndAbortsTheSession() throws Exception {
		console(false);
		console.onBackPressed();
		assertTrue(dialogTexts().contains(console.getString(R.string.back_pressed_in_remote_settings)));
		// Confirming the back dialog closes the console and, once services run, sends the target a
		// plain push whose data is ABORT.
		press(R.id.positive_button);
		assertTrue(console.isFinishing());
		AppHost.runServices();
		PushNotification push = targetsNextPush();
		assertEquals("PLAIN", push.getMessageType());
		assertEquals("ABORT", push.getData());
	}
}

