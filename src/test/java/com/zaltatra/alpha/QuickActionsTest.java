/*
 * Tests quick actions between two phones in one JVM. Before each test two users, Al and Bo, log in
 * at the relay, and become() switches the preferences to whichever phone is acting. Al picks
 * something on the quick actions screen (a contact, an installed app, or a shared-in or picked
 * file), enters Bo's name and display key, and the send service posts it. The test then becomes
 * Bo, and receive() checks the relay and feeds the push to PushMessageHandler, which opens
 * PerformQuickActionActivity. The Store provider serves contacts and the media store, and later
 * tests cover the inbox, ringtones and refusals of bad keys, oversized files and the app's own
 * files.
 */
package com.zaltatra.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zaltatra.alpha.db.QuickActionsDatabaseHelper;
import com.zaltatra.alpha.msg.PushNotification;
import com.zaltatra.alpha.msg.UserCredentials;
import com.zaltatra.alpha.net.PostForCredentialsSender;
import com.zaltatra.alpha.net.PostForPushSender;
import com.zaltatra.alpha.remote.QuickActionsActivity;
import com.zaltatra.alpha.remote.QuickActionsInboxListActivity;
import com.zaltatra.alpha.remote.QuickAddContactsListActivity;
import com.zaltatra.alpha.remote.QuickDownloadAppsListActivity;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.util.KeyUtils;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.SoundUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class QuickActionsTest {

	/**
	 * Base64 text decoded into the bytes of sky.png in the wallpaper test.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	/**
	 * This phone's address book (one contact to pick, Ann) and media store, which keep what the app
	 * adds. Robolectric's own media store refuses the _data column, as only apps targeting Android 10
	 * or later see.
	 */
	public static class Store extends ContentProvider {
		/**
		 * Static and never cleared here, so checks search it with contains rather than count it.
		 */
		static final List<ContentValues> added = new ArrayList<ContentValues>();
		public boolean onCreate() { return true; }
		/**
		 * Ignores selection and order and answers one row: the email row for the email URI and
		 * Ann's row for any other. The row is built to the caller's columns, so a projection of a
		 * different width makes MatrixCursor.addRow throw.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(uri.equals(Email.CONTENT_URI) ? new Object[] { "ann@home.example", Email.TYPE_HOME }
					: new Object[] { "Ann", "7", "555 0100", Phone.TYPE_MOBILE });
			return cursor;
		}
		/**
		 * Keeps the values and returns an id equal to the count so far, so the first insert gets
		 * id 1 and the second id 2.
		 */
		public Uri insert(Uri uri, ContentValues values) { added.add(values); return ContentUris.withAppendedId(uri, added.size()); }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		/**
		 * Nothing is deleted or updated; both report zero rows.
		 */
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private Context app;
	private SharedPreferences prefs;
	/**
	 * Credentials the relay issued for the two users; user ids give each display key and session
	 * ids let become() switch phones.
	 */
	private UserCredentials al, bo;

	@Before
	public void setUp() throws Exception {
		app = AppHost.app();
		String url = AppHost.relay().getUrl();
		prefs = app.getSharedPreferences("prefernces_file", 0);
		// Both users log in first, so each exists at the relay when the other addresses them.
		al = new PostForCredentialsSender(url + "login").execute(MessageUtils.createLoginMessage("Al")).getBody();
		bo = new PostForCredentialsSender(url + "login").execute(MessageUtils.createLoginMessage("Bo")).getBody();
		become(al, "Al");
	}

	/** This JVM is the phone of the given user. */
	private void become(UserCredentials user, String name) {
		// Writes what the app reads as a registered user; the state is stored as the enum's
		// ordinal, and commit writes it before the next screen starts.
		prefs.edit().putLong("myUserId", user.getUserId()).putString("mySessionId", user.getSessionId())
				.putString("myName", name).putInt("myState", ZikkApplication.State.REGISTERED.ordinal())
				.putLong("eulaVersionNumber", 1).commit();
	}

	/** As the receiving phone does on a push: checks the relay and hands the push to PushMessageHandler. */
	private PerformQuickActionActivity receive() throws Exception {
		// Asks the relay, with the current phone's session id, for its waiting push; the inbox
		// test calls this twice to take both of Al's sends.
		PushNotification push = new PostForPushSender(AppHost.relay().getUrl() + "check")
				.execute(MessageUtils.createCheckMessage(prefs.getString("mySessionId", ""))).getBody();
		app.startService(new Intent(app, PushMessageHandler.class).putExtra("srcId", push.getSrcId())
				.putExtra("sequenceNumber", push.getSequenceNumber()).putExtra("messageType", push.getMessageType())
				.putExtra("data", push.getData()).putExtra("srcName", push.getSrcName())
				.putExtra("srcDevice", push.getSrcDevice()));
		// Running the handler starts PerformQuickActionActivity from the application context, so
		// the started intent is taken from the application's shadow.
		AppHost.runServices();
		return AppHost.start(shadowOf((android.app.Application) app).getNextStartedActivity());
	}

	private QuickActionsActivity quickActions() throws Exception {
		return AppHost.start(new Intent(app, QuickActionsActivity.class));
	}

	/** A file shared in from another app. */
	private QuickActionsActivity shareIn(File file, String type) throws Exception {
		// An ACTION_SEND with the file in EXTRA_STREAM, as another app's share would send it.
		return AppHost.start(new Intent(Intent.ACTION_SEND).setClass(app, QuickActionsActivity.class).setType(type)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
	}

	private File file(String name, byte[] bytes) throws Exception {
		// Each file gets its own new temporary directory, so the exact name is kept and names like
		// a.txt can repeat.
		File file = new File(Files.createTempDirectory("picked").toFile(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** On the quick actions screen, picks the app with this label to recommend. */
	private void recommend(String label) throws Exception {
		QuickActionsActivity quickActions = quickActions();
		quickActions.findViewById(R.id.btn_download_apps).performClick();
		Intent started = shadowOf(quickActions).getNextStartedActivity();
		QuickDownloadAppsListActivity apps = AppHost.start(started);
		ListView list = apps.getListView();
		// Every row with a matching label is clicked; the loop does not stop at the first.
		for (int i = 0; i < list.getCount(); i++) {
			if (((ApplicationInformation) list.getItemAtPosition(i)).getApplicationName().equals(label)) {
				list.performItemClick(null, i, 0);
			}
		}
		// The app list's result is handed back by hand, which opens the contact dialog that sendTo
		// fills.
		shadowOf(quickActions).receiveResult(started, shadowOf(apps).getResultCode(), shadowOf(apps).getResultIntent());
	}

	/** Types a name and display key in the open contact dialog, sends, and returns what the screen then shows. */
	private String sendTo(String name, long displayKey) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_enter_name)).setText(name);
		((EditText) dialog.findViewById(R.id.et_enter_key)).setText(String.valueOf(displayKey));
		dialog.findViewById(R.id.button_ok).performClick();
		// Runs the send service so the relay's answer is shown before the dialog is read.
		AppHost.runServices();
		return dialogText();
	}

	private String dialogText() {
		return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private String sendToBo() throws Exception {
		return sendTo("Bo", KeyUtils.getDisplayKey(bo.getUserId()));
	}

	private String shown(Activity activity) {
		return AppHost.texts(activity.getWindow().getDecorView());
	}

	private void awaitFinish(Activity activity) throws Exception {
		// Polls for at most about two seconds of real time (100 rounds of 20 ms), idling the main
		// looper each round so work done on other threads can finish the activity; then fails if
		// it has not.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			AppHost.idle();
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void contactsArePickedSentAndAddedOnTheOtherPhone() throws Exception {
		// Serves the contacts from Store for this test.
		Robolectric.setupContentProvider(Store.class, ContactsContract.AUTHORITY);
		QuickActionsActivity quickActions = quickActions();
		quickActions.findViewById(R.id.btn_add_contacts).performClick();
		Intent started = shadowOf(quickActions).getNextStartedActivity();
		QuickAddContactsListActivity contacts = AppHost.start(started);
		// The picker's answer is faked as data row 1; Store answers Ann for it whatever the id.
		contacts.pickContact(null);
		shadowOf(contacts).receiveResult(shadowOf(contacts).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 1)));
		assertEquals("Ann", contacts.getListView().getItemAtPosition(0));
		contacts.send(null);
		shadowOf(quickActions).receiveResult(started, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
		assertTrue(sendToBo().contains("Sent to Bo."));

		become(bo, "Bo");
		PerformQuickActionActivity perform = receive();
		assertTrue(shown(perform).contains("Al sent you a contact."));
		perform.findViewById(R.id.btn_center).performClick();
		// Accepting on Bo's phone inserted Ann's name and email through Store.
		assertTrue(Store.added.toString().contains(StructuredName.DISPLAY_NAME + "=Ann"));
		assertTrue(Store.added.toString().contains("ann@home.example"));
		// Once performed, the action is no longer stored.
		assertEquals(0, new QuickActionsDatabaseHelper(app).getQuickActionsCount());
	}

	@Test
	public void appIsRecommendedAndOpensItsStorePage() throws Exception {
		PackageInfo notes = new PackageInfo();
		notes.packageName = "org.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		// Installs an app labelled Notes so it appears in the list to recommend.
		shadowOf(app.getPackageManager()).installPackage(notes);
		recommend("Notes");
		assertTrue(sendToBo().contains("Sent to Bo."));

		become(bo, "Bo");
		PerformQuickActionActivity perform = receive();
		assertTrue(shown(perform).contains("Al recommends the app Notes."));
		perform.findViewById(R.id.btn_center).performClick();
		// Store page of the recommended package, with this app's package as referrer.
		assertEquals("market://details?id=org.example.notes&referrer=com.zaltatra.alpha",
				shadowOf(perform).getNextStartedActivity().getDataString());
	}

	@Test
	public void wallpaperSharedInIsPreviewedAndSet() throws Exception {
		shareIn(file("sky.png", Base64.getDecoder().decode(PNG)), "image/png");
		assertTrue(sendToBo().contains("Sent to Bo."));

		become(bo, "Bo");
		PerformQuickActionActivity perform = receive();
		assertTrue(shown(perform).contains("Al sent you the file sky.png."));
		assertTrue(perform.findViewById(R.id.iv_wallpaper).isShown());
		perform.findViewById(R.id.button_set_as).performClick();
		awaitFinish(perform);
		// Setting it gave the wallpaper manager a bitmap.
		assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void ringtoneIsPreviewedAndSet() throws Exception {
		Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
		// Store also serves the media store here, and external storage is reported mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shareIn(file("bell.ogg", new byte[] { 1, 2, 3 }), "audio/ogg");
		assertTrue(sendToBo().contains("Sent to Bo."));

		become(bo, "Bo");
		PerformQuickActionActivity perform = receive();
		// Robolectric's media player prepares only sources with registered info; the 3000 ms
		// duration becomes the seek bar's maximum. It is registered after receive(), which sets
		// the shared file whose path it needs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(
				((ZikkApplication) app).getSharedFile().getFile())), new ShadowMediaPlayer.MediaInfo(3000, 0));
		perform.findViewById(R.id.ib_ringtone).performClick();
		assertEquals(3000, ((SeekBar) perform.findViewById(R.id.sb_ringtone)).getMax());
		perform.findViewById(R.id.button_set_as).performClick();
		awaitFinish(perform);
		assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
	}

	/** A sound already among the ringtones is set as it is: not emptied, not deleted. */
	@Test
	public void ringtoneAlreadyAmongTheRingtonesIsKept() throws Exception {
		Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file already lies in the public ringtones folder; setting it must keep its 3 bytes
		// in place.
		File bell = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.ogg");
		Files.write(bell.toPath(), new byte[] { 1, 2, 3 });
		assertTrue(SoundUtils.setRingtone(app, bell, "bell", RingtoneManager.TYPE_RINGTONE));
		assertEquals(3, bell.length());
	}

	@Test
	public void anyFileIsSentThenOpenedAndSaved() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the file-picking intent an activity to resolve to, so the share button can start
		// it.
		ResolveInfo files = new ResolveInfo();
		files.activityInfo = new android.content.pm.ActivityInfo();
		files.activityInfo.packageName = "org.example.files";
		files.activityInfo.name = "Pick";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
				.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), files);
		QuickActionsActivity quickActions = quickActions();
		quickActions.findViewById(R.id.btn_share_files).performClick();
		shadowOf(quickActions).receiveResult(shadowOf(quickActions).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file("notes.txt", "hello".getBytes()))));
		assertTrue(sendToBo().contains("Sent to Bo."));

		become(bo, "Bo");
		PerformQuickActionActivity perform = receive();
		perform.findViewById(R.id.btn_center).performClick();
		// The started intent carries the ACTION_VIEW intent in EXTRA_INTENT, wrapping it as a
		// chooser does.
		Intent open = shadowOf(perform).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		perform.findViewById(R.id.button_save).performClick();
		// Save writes the file under its own name in the public Downloads folder.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		assertEquals("hello", new String(Files.readAllBytes(saved.toPath())));
	}

	/** Shares in a text file of this name, sends it to Bo, receives it on Bo's phone and returns what it shows. */
	private String sharedToBoAndOpened(String name) throws Exception {
		shareIn(file(name, "hi".getBytes()), "text/plain");
		assertTrue(sendToBo().contains("Sent to Bo."));
		become(bo, "Bo");
		PerformQuickActionActivity perform = receive();
		perform.findViewById(R.id.btn_center).performClick();
		Intent open = shadowOf(perform).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The file to open holds the bytes that were sent.
		assertEquals("hi", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
		return shown(perform);
	}

	@Test
	public void accentedFileNameArrivesAsSent() throws Exception {
		assertTrue(sharedToBoAndOpened("Grüße aus Wien.txt").contains("Al sent you the file Grüße aus Wien.txt."));
		// The shared file's title is its name without the extension.
		assertEquals("Grüße aus Wien", ((ZikkApplication) app).getSharedFile().getTitle());
	}

	@Test
	public void longFileNameArrivesCutTo99Characters() throws Exception {
		// "Minutes of the meeting " is 23 characters, so the name is 5 × 23 + 5 = 120 characters;
		// the screen shows only its first 99, ending the sentence right after them.
		String name = "Minutes of the meeting ".repeat(5) + "x.txt";
		assertTrue(sharedToBoAndOpened(name).contains("Al sent you the file " + name.substring(0, 99) + ".\n"));
	}

	@Test
	public void twoWaitingGoToTheInboxWhereOneIsCancelled() throws Exception {
		// Recommends the app labelled Zikk from the installed list.
		recommend("Zikk");
		assertTrue(sendToBo().contains("Sent to Bo."));
		shareIn(file("b.txt", "b".getBytes()), "text/plain");
		// Bo is now among the recent contacts.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.lv_recent)).performItemClick(null, 0, 0);
		AppHost.runServices();
		assertTrue(dialogText().contains("Sent to Bo."));

		become(bo, "Bo");
		receive();
		receive();
		// Both waiting actions are stored on Bo's phone.
		assertEquals(2, new QuickActionsDatabaseHelper(app).getQuickActionsCount());
		android.app.Notification notification = shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(4);
		// One notification counts both actions and opens the inbox.
		assertEquals("2 new quick actions", shadowOf(notification).getContentText());
		assertEquals(QuickActionsInboxListActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());

		StartPageActivity start = AppHost.start(new Intent(app, StartPageActivity.class));
		// The start page asks about the waiting actions; its positive button opens the inbox.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		QuickActionsInboxListActivity inbox = AppHost.next(start);
		String alKey = String.valueOf(KeyUtils.getDisplayKey(al.getUserId()));
		// The later file is listed before the earlier recommendation, each with Al shown by
		// display key.
		assertTrue(shown(inbox).startsWith(alKey + " sent you the file b.txt.\n" + alKey + " recommends the app Zikk.\n"));
		inbox.getListView().performItemClick(null, 0, 0);
		PerformQuickActionActivity perform = AppHost.next(inbox);
		File b = ((ZikkApplication) app).getSharedFile().getFile();
		assertTrue(b.exists());
		// Cancelling the opened action deletes its received file and drops it from the inbox,
		// leaving the recommendation first.
		perform.onCancel(null);
		assertFalse(b.exists());
		assertTrue(shown(AppHost.start(new Intent(app, QuickActionsInboxListActivity.class))).startsWith(alKey + " recommends"));
		// Reaching the sender's screen from the start page needs premium, which billing never grants.
		start.findViewById(R.id.button_quick_actions).performClick();
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void ownKeyAndBadKeyAreRefused() throws Exception {
		shareIn(file("a.txt", "a".getBytes()), "text/plain");
		// Al's own key is refused, and so is a key of 12, with no send service started for either.
		assertTrue(sendTo("Me", KeyUtils.getDisplayKey(al.getUserId())).contains(app.getString(R.string.user_entered_his_own_key)));
		shareIn(file("a.txt", "a".getBytes()), "text/plain");
		assertTrue(sendTo("Bo", 12).contains(app.getString(R.string.invalid_dst)));
		assertNull(shadowOf((android.app.Application) app).getNextStartedService());
	}

	@Test
	public void unknownUserIsInvalidDst() throws Exception {
		recommend("Zikk");
		// A user id unknown to the relay is reported as an invalid destination, for a
		// recommendation and for a file alike.
		assertTrue(sendTo("Nobody", KeyUtils.getDisplayKey(99999)).contains(app.getString(R.string.invalid_dst)));
		shareIn(file("a.txt", "a".getBytes()), "text/plain");
		assertTrue(sendTo("Nobody", KeyUtils.getDisplayKey(99999)).contains(app.getString(R.string.invalid_dst)));
	}

	@Test
	public void fileOverTheSizeLimitOrInsideTheAppIsRefused() throws Exception {
		// A 10 MiB file is refused with a toast before any contact dialog opens.
		shareIn(file("big.bin", new byte[10 * 1024 * 1024]), "application/octet-stream");
		assertEquals(app.getString(R.string.file_too_big), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		// A file inside the app's own files folder is refused as a failed pick.
		File own = new File(app.getFilesDir(), "own.txt");
		Files.write(own.toPath(), "own".getBytes());
		shareIn(own, "text/plain");
		assertEquals(app.getString(R.string.file_pick_failed), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
