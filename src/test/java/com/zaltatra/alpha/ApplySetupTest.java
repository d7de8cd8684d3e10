/*
 * Drives the setup flow end to end under Robolectric against the in-process relay. An admin user
 * sends a setup, the target's phone polls for pushes, shows DisplaySetupActivity and approves or
 * declines, and then the admin's phone receives the answer. Both users share this one simulated
 * phone, so be() rewrites the stored user id, session and state before each side acts. Services
 * run synchronously through AppHost.runServices, and shadows replace the wallpaper manager and
 * MediaStore so their effects can be checked. Other tests cover failed media downloads, apps
 * installed one by one before a font change, and the Wi-Fi text form.
 */
package com.zaltatra.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.zaltatra.alpha.ZikkApplication.State;
import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.msg.PushNotification;
import com.zaltatra.alpha.msg.UserCredentials;
import com.zaltatra.alpha.net.PostForCredentialsSender;
import com.zaltatra.alpha.net.PostForPushSender;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.settings.ContactInformation;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.MediaFileInfo;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.settings.WifiConnection;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.StringUtils;
import com.zaltatra.alpha.util.WifiUtils;
import com.zaltatra.alpha.util.WifiUtils.EncryptionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Native graphics make BitmapFactory really decode the sent PNG, so the wallpaper's width can be
 * checked. Config registers the Wallpapers shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ApplySetupTest.Wallpapers.class)
public class ApplySetupTest {

	/** Robolectric's own wallpaper shadow needs an SDK 36 class; this one keeps what is set. */
	@Implements(WallpaperManager.class)
	public static class Wallpapers {
		/**
		 * Static, so tests can read what the app set. setUp clears it because it persists from one
		 * test to the next.
		 */
		static Bitmap wallpaper;

		@Implementation
		protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
			// Decoding the stream shows that the bytes the app passed form a real image. The
			// returned 1 is the id handed back to the caller.
			wallpaper = BitmapFactory.decodeStream(data);
			return 1;
		}
	}

	/** MediaStore as a phone with the app's old target has it: it takes a file's path. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * The inserted row's uri is the table uri with id 1 appended, so a ringtone insert gets a
		 * usable content uri back. Queries find nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private Application app;
	private SharedPreferences prefs;
	private String url;
	private UserCredentials admin;
	private UserCredentials target;
	private AudioManager audio;

	@Before
	public void setUp() throws Exception {
		// relay() starts the relay only once per run and writes its URL into the server setting,
		// so every sender below talks to it.
		url = AppHost.relay().getUrl();
		app = AppHost.app();
		prefs = app.getSharedPreferences("prefernces_file", 0);
		prefs.edit().putLong("eulaVersionNumber", 1).commit();
		// Both users log in afresh for each test. Their credentials supply the user ids and
		// session ids used by be() and deliver().
		admin = login("Ada");
		target = login("Tom");
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		Wallpapers.wallpaper = null;
		// Sticky, so a later read of ACTION_BATTERY_CHANGED finds an intent with level 80 instead
		// of none.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
	}

	private UserCredentials login(String name) {
		// Posts a login message to the relay's login endpoint. The response body is the issued
		// user id and session.
		return new PostForCredentialsSender(url + "login").execute(MessageUtils.createLoginMessage(name)).getBody();
	}

	/** This phone becomes the given user's. */
	private void be(UserCredentials user, State state) {
		// These are the keys the app reads as its own identity. Rewriting them lets one simulated
		// phone act as either side. The state is stored by its ordinal.
		prefs.edit().putLong("myUserId", user.getUserId()).putString("mySessionId", user.getSessionId())
				.putInt("myState", state.ordinal()).commit();
	}

	/** A setup as the admin's console starts it (from this phone's info), with the ringtone volume changed. */
	private Setup newSetup() {
		Setup setup = Setup.fromSystemInformation(Info.getLocalInfo(app));
		// Sets volume index 2 to differ from the current ring volume (4 when the ring volume is 3,
		// else 3), so applying the setup visibly changes STREAM_RING. The approve test compares
		// exactly this entry with STREAM_RING.
		setup.getSoundSettings().getVolumes()[2].setCurrentValue(audio.getStreamVolume(AudioManager.STREAM_RING) == 3 ? 4 : 3);
		return setup;
	}

	/** The admin sends the setup; the target's phone fetches its pushes and runs PushMessageHandler on them. */
	private DisplaySetupActivity sendToTarget(Setup setup) throws Exception {
		// The admin's side: sent state, the target as remote id, and the setup held on the
		// application object so that SenderService, run next, can find it.
		be(admin, State.ADMIN_ACTIONS_SENT);
		prefs.edit().putLong("remoteId", target.getUserId()).commit();
		((ZikkApplication) app).setSetup(setup);
		app.startService(new Intent(app, SenderService.class).setAction(SenderService.SEND_SETUP)
				.putExtra("dstId", target.getUserId()).putExtra("dstName", "Tom"));
		// SEND_SETUP runs here. Afterwards the setup is cleared, so the target side only sees what
		// came through the relay.
		AppHost.runServices();
		((ZikkApplication) app).setSetup(null);
		be(target, State.TARGET_REQUEST_APPROVED);
		// The activity that push handling started is expected to be DisplaySetupActivity.
		return AppHost.start(deliver(target));
	}

	private Intent deliver(UserCredentials user) throws Exception {
		ResponseEntity<PushNotification> response;
		// Polls the check endpoint until it answers something other than 200 OK. Each push becomes
		// a PushMessageHandler intent with the notification's fields as extras.
		while ((response = new PostForPushSender(url + "check").execute(MessageUtils.createCheckMessage(user.getSessionId())))
				.getStatusCode() == HttpStatus.OK) {
			PushNotification push = response.getBody();
			app.startService(new Intent(app, PushMessageHandler.class).putExtra("srcId", push.getSrcId())
					.putExtra("sequenceNumber", push.getSequenceNumber()).putExtra("messageType", push.getMessageType())
					.putExtra("data", push.getData()).putExtra("messageId", push.getMessageId())
					.putExtra("srcName", push.getSrcName()).putExtra("srcDevice", push.getSrcDevice()));
		}
		// The handlers run only after every pending push is queued. The result is the started
		// activity that Robolectric reports next, or null.
		AppHost.runServices();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The admin's phone gets the answer: the start page's share-or-rate prompt with the given text. */
	private void adminSees(String message) throws Exception {
		// Switches back to the admin and fetches the answer push. The test checks the message
		// extra, that the start page's dialog shows that text, and that handling the answer resets
		// the state to REGISTERED.
		be(admin, State.ADMIN_ACTIONS_SENT);
		Intent answer = deliver(admin);
		assertEquals(message, answer.getStringExtra("message"));
		AppHost.start(answer);
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
		assertEquals(State.REGISTERED.ordinal(), prefs.getInt("myState", -1));
	}

	private File file(String name, byte[] bytes) throws Exception {
		// Files go in the cache directory, so they can be attached as local media for the sender
		// to upload.
		File file = new File(app.getCacheDir(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	public void approvedSetupIsAppliedAndAnswered() throws Exception {
		Setup setup = newSetup();
		// Read after newSetup changed it, so this is the volume the target must end up with.
		int ringVolume = setup.getSoundSettings().getVolumes()[2].getCurrentValue();
		setup.setWifiConnection(new WifiConnection("Home", "secret", EncryptionType.PSK));
		ContactInformation bob = new ContactInformation();
		bob.setName("Bob");
		bob.setMobileNumber("555 0100");
		setup.getContactInfoList().add(bob);
		setup.getAppsToUninstallList().add(new ApplicationInformation("Old game", "com.example.game", null));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 image, so the final check can compare the set wallpaper's width with 8.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Id 0 means not yet uploaded. The send step uploads both files, and after approval the
		// target downloads them by their new ids.
		setup.setWallpaperInfo(new MediaFileInfo(file("sunset.png", png.toByteArray()), 0, "sunset"));
		setup.setRingtoneInfo(new MediaFileInfo(file("bell.mp3", new byte[] { 1, 2, 3 }), 0, "bell"));
		// The ringtone is saved under the public ringtones directory, which must already exist,
		// and is registered through the Media provider under MediaStore.AUTHORITY.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).mkdirs();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

		DisplaySetupActivity screen = sendToTarget(setup);
		String shown = AppHost.texts(screen.getWindow().getDecorView());
		// One label for each part of the setup, plus the sender's name, must appear on the
		// target's screen.
		for (String expected : new String[] { "Ada sent you", "Sound volumes", "Wi-Fi: Home", "Add contacts: Bob",
				"Remove apps: Old game", "Wallpaper: sunset", "Ringtone: bell" }) {
			assertTrue(shown, shown.contains(expected));
		}

		screen.findViewById(R.id.button_approve).performClick();
		// Approval only queues services. Nothing is applied until they run here.
		AppHost.runServices(); // AcceptSetup, then the wallpaper and the ringtone downloads in turn
		assertEquals(ringVolume, audio.getStreamVolume(AudioManager.STREAM_RING));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		boolean configured = false;
		for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
			// Configured SSIDs are compared with quotes around them, as WifiConfiguration stores
			// plain network names.
			configured |= "\"Home\"".equals(network.SSID);
		}
		assertTrue(configured);
		// Counts every operation in the batch sent to the contacts authority for Bob's one entry
		// with name and mobile number.
		assertEquals(7, shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
		// Width 8 shows that the downloaded bytes were decoded as the sent image.
		assertEquals(8, Wallpapers.wallpaper.getWidth());
		assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

		// Uninstalling comes last, through an activity started for result. Reporting RESULT_OK for
		// it finishes the screen and returns the state to REGISTERED.
		Intent uninstall = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Uri.parse("package:com.example.game"), uninstall.getData());
		shadowOf(screen).receiveResult(uninstall, android.app.Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
		assertEquals(State.REGISTERED.ordinal(), prefs.getInt("myState", -1));

		// The admin must see the approval text with the target's name filled in.
		adminSees(app.getString(R.string.status_actions_approved, "Tom"));
	}

	/** A Wi-Fi connection in its text form: an open network's empty password is left out, and read back. */
	@Test
	public void openNetworkSurvivesItsTextForm() {
		// Encodes an open network with an empty password and decodes it again. The expected text
		// ends in a space because the password comes back as an empty string.
		WifiConnection cafe = WifiUtils.decodeWifiConnection(WifiUtils.encodeWifiConnection(new WifiConnection("Cafe", "", EncryptionType.Open)));
		assertEquals("Cafe Open ", cafe.getNetworkSSID() + " " + cafe.getEncryptionType() + " " + cafe.getNetworkPasword());
		// As asserted, joining an array whose first element is null gives an empty string.
		assertEquals("", StringUtils.join(new String[] { null, "Open" }, ";"));
	}

	@Test
	public void declinedSetupIsNotApplied() throws Exception {
		Setup setup = newSetup();
		// Read before sending, because declining must leave the ring volume as it was.
		int ringVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
		DisplaySetupActivity screen = sendToTarget(setup);
		screen.findViewById(R.id.button_decline).performClick();
		// Declining asks for confirmation first, and only the dialog's positive button finishes
		// the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		assertTrue(screen.isFinishing());
		// Runs whatever the decline queued before checking that nothing was applied.
		AppHost.runServices();
		assertEquals(ringVolume, audio.getStreamVolume(AudioManager.STREAM_RING));
		adminSees(app.getString(R.string.status_actions_rejected, "Tom"));
	}

	/** The target approves a setup that is already on the phone, as PushMessageHandler leaves it. */
	private DisplaySetupActivity approved(Setup setup) throws Exception {
		((ZikkApplication) app).setSetup(setup);
		((ZikkApplication) app).setRemoteContact(new Contact(admin.getUserId(), "Ada", "phone"));
		// With the setup and the remote contact already on the application object, the relay round
		// trip is skipped and the screen is started directly.
		be(target, State.TARGET_ACTIONS_RECEIVED);
		DisplaySetupActivity screen = AppHost.start(new Intent(app, DisplaySetupActivity.class));
		screen.findViewById(R.id.button_approve).performClick();
		AppHost.runServices();
		return screen;
	}

	@Test
	public void failedDownloadsChangeNothing() throws Exception {
		Setup setup = newSetup();
		// Ids 999 and 998 were never uploaded to the relay, so both downloads fail.
		setup.setWallpaperInfo(new MediaFileInfo(null, 999, "lost"));
		setup.setRingtoneInfo(new MediaFileInfo(null, 998, "gone"));
		File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		ringtones.mkdirs();
		DisplaySetupActivity screen = approved(setup);
		assertNull(Wallpapers.wallpaper);
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(ringtones, "gone.mp3").exists());
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		assertTrue(screen.isFinishing());
	}

	/** The store installed the package: the system hands its broadcast to PackageAddedReceiver. */
	private Intent installed(String packageName, int uid) {
		// Maps the uid to the package, so the receiver can look the package up from EXTRA_UID.
		shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
		new PackageAddedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED,
				Uri.parse("package:" + packageName)).putExtra(Intent.EXTRA_UID, uid));
		// The activity the receiver starts for this install, or null when it starts none.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void appsAreInstalledOneByOneThenTheFontSizeChanges() throws Exception {
		Setup setup = newSetup();
		setup.getAppsToInstallList().add(new ApplicationInformation("Maps", "com.example.maps", null));
		setup.getAppsToInstallList().add(new ApplicationInformation("Chat", "com.example.chat", null));
		// The font scale is applied only after every app has been installed.
		setup.setFontScale(1.3f);
		DisplaySetupActivity screen = approved(setup);
		assertTrue(screen.isFinishing());
		// Approval opens the store page for the first app only, and the font scale stays at the
		// default 1 for now.
		assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("market://details?id=com.example.maps"));
		assertEquals(1f, Settings.System.getFloat(app.getContentResolver(), Settings.System.FONT_SCALE, 1f), 0f);

		// The first install reopens DisplaySetupActivity. It opens the next store page and
		// finishes.
		DisplaySetupActivity next = AppHost.start(installed("com.example.maps", 10001));
		assertTrue(next.isFinishing());
		assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("market://details?id=com.example.chat"));

		// After the last install, the receiver asks for a restart flagged
		// restartAfterFontSizeChange. Starting that intent applies the 1.3 scale.
		Intent restart = installed("com.example.chat", 10002);
		assertTrue(restart.getBooleanExtra("restartAfterFontSizeChange", false));
		AppHost.start(restart);
		assertEquals(1.3f, Settings.System.getFloat(app.getContentResolver(), Settings.System.FONT_SCALE, 1f), 0f);
		assertNull(installed("com.example.chat", 10002)); // the queue has ended
	}
}
