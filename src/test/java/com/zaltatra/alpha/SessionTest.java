/*
 * Robolectric tests of help sessions between phones that each log in to the relay that AppHost
 * provides. One application instance plays every phone in turn. use() saves the in-hand phone's
 * shared preferences, remote contact and remote info into its Phone, then loads another phone's,
 * so a phone's state persists while others act. A test drives one phone's dialogs, calls
 * AppHost.runServices() so what was sent can arrive, then open()s the receiving phone, whose
 * start-page check starts the screens those messages call for. The order matters: a phone must be
 * in hand before its screens are driven, and the sender's services must run before the receiver
 * opens.
 */
package com.zaltatra.alpha;

import static com.zaltatra.alpha.ZikkApplication.State.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.db.ContactsDatabaseHelper;
import com.zaltatra.alpha.msg.UserCredentials;
import com.zaltatra.alpha.net.PostForCredentialsSender;
import com.zaltatra.alpha.remote.RemoteManagementListActivity;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.util.KeyUtils;
import com.zaltatra.alpha.util.MessageUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Help sessions between two (or three) registered users. One JVM holds one app, so each phone's
 * preferences and session objects are swapped in when that phone is "in hand".
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * Saved state of one registered phone. contact and info stay null until use() first puts the
	 * phone down, so a fresh phone has no session partner.
	 */
	private static class Phone {
		long id;
		String name;
		/**
		 * Snapshot of the app preferences while this phone was in hand; use() can restore only
		 * Long, Integer and Boolean values, and casts anything else to String.
		 */
		Map<String, ?> prefs;
		Contact contact;
		Info info;
	}

	private ZikkApplication app;
	private SharedPreferences prefs;
	private String url;
	/**
	 * The phone whose state sits in prefs and the app right now; it is null before the first
	 * use(), when there is nothing to save.
	 */
	private Phone inHand;

	@Before
	public void setUp() throws Exception {
		// Each phone logs in at this URL plus "login" and stores it as its serverUrl, so every
		// phone talks to the same relay.
		url = AppHost.relay().getUrl();
		app = (ZikkApplication) AppHost.app();
		// This is the preferences file the tests read and rewrite for whichever phone is in hand.
		prefs = app.getSharedPreferences("prefernces_file", 0);
		// The receiver's check runs its AsyncTask at once, so a test needs no waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A phone always has this sticky broadcast; the phone's info reads it.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/**
	 * Performs a real login POST for the name and builds the preferences of a freshly registered
	 * phone: the URL, the name, the id and session id from the reply, the REGISTERED state as an
	 * ordinal, and EULA version 1. The phone is not put in hand; use() or open() does that.
	 */
	private Phone phone(String name) {
		UserCredentials credentials = new PostForCredentialsSender(url + "login")
				.execute(MessageUtils.createLoginMessage(name)).getBody();
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("serverUrl", url);
		p.put("myName", name);
		p.put("myUserId", credentials.getUserId());
		p.put("mySessionId", credentials.getSessionId());
		// The state is kept as the enum's ordinal; the screens' getMyState() is compared against
		// the enum constants.
		p.put("myState", REGISTERED.ordinal());
		p.put("eulaVersionNumber", 1L);
		Phone phone = new Phone();
		phone.id = credentials.getUserId();
		phone.name = name;
		phone.prefs = p;
		return phone;
	}

	/** Puts the phone in hand: its preferences and session objects replace the other's. */
	private void use(Phone phone) {
		// Saves the outgoing phone first, so state changes its screens made (a new myState,
		// remoteId) and its session partner survive while another phone acts.
		if (inHand != null) {
			inHand.prefs = new HashMap<String, Object>(prefs.getAll());
			inHand.contact = app.getRemoteContact();
			inHand.info = app.getRemoteInfo();
		}
		// Clearing first stops keys that only the other phone set, such as remoteId, from leaking
		// into this phone.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, ?> e : phone.prefs.entrySet()) {
			Object v = e.getValue();
			// Typed puts keep each value's type, so the app's getLong and getInt find it; a Long
			// written with putString would make getLong throw ClassCastException.
			if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
			else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
			else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
			else editor.putString(e.getKey(), (String) v);
		}
		// commit() writes synchronously, so the app sees the new phone's values on the very next
		// read.
		editor.commit();
		app.setRemoteContact(phone.contact);
		app.setRemoteInfo(phone.info);
		inHand = phone;
	}

	/** Opens the phone's start page, which checks for messages, and handles what arrives. */
	private StartPageActivity open(Phone phone) throws Exception {
		use(phone);
		// Drops starts left over from earlier phones, so the next-started checks see only what
		// this phone's check starts.
		shadowOf(app).clearNextStartedActivities();
		StartPageActivity start = AppHost.start(new Intent(app, StartPageActivity.class));
		// Runs the work the start page's check queued, so the screens for arrived messages are
		// recorded as started activities.
		AppHost.runServices();
		return start;
	}

	/** Opens the start page and the screen that the arrived message opened. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T opened(Phone phone) throws Exception {
		// The cast is unchecked; a wrong expected type fails with ClassCastException at the
		// caller's assignment.
		return (T) AppHost.next(open(phone));
	}

	/** Help someone / request help with a typed name and key. */
	private void pick(StartPageActivity start, int button, String name, String key) {
		// The button opens a name-and-key dialog, which becomes the latest dialog.
		start.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_enter_name)).setText(name);
		((EditText) dialog.findViewById(R.id.et_enter_key)).setText(key);
		// A refused entry shows a newer dialog, which shown() then reads.
		dialog.findViewById(R.id.button_ok).performClick();
	}

	private static String key(Phone phone) {
		// The number a user would type for this phone, derived from its user id.
		return String.valueOf(KeyUtils.getDisplayKey(phone.id));
	}

	private static String shown() {
		return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static String shown(Activity activity) {
		return AppHost.texts(activity.getWindow().getDecorView());
	}

	private static void assertShows(String shown, String text) {
		// The failure message is the full shown text, so a failing run prints what the screen
		// actually showed.
		assertTrue(shown, shown.contains(text));
	}

	@Test
	public void oneCheckHandlesEveryWaitingPushInOrder() throws Exception {
		// Two phones offer help to the same target before the target checks once.
		Phone ada = phone("Ada"), bob = phone("Bob"), carl = phone("Carl");
		pick(open(ada), R.id.button_help_someone, "Bob", key(bob));
		AppHost.runServices();
		pick(open(carl), R.id.button_help_someone, "Bob", key(bob));
		AppHost.runServices();
		// A single check on the target handles both pushes in arrival order.
		StartPageActivity start = open(bob);
		// Ada's offer opened the offer screen; Carl's, arriving in that session, the interrupt.
		assertEquals(SessionInterruptActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity pops the most recent start, so the later push's interrupt screen
		// comes out before the offer screen.
		assertEquals(SimpleDisplayMessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// The first offer set the partner, and the interrupt has not replaced it.
		assertEquals(ada.id, start.getRemoteContact().getId());
	}

	/** The admin offers help, the target approves, the admin's console opens. */
	private RemoteManagementListActivity offerAccepted(Phone admin, Phone target) throws Exception {
		// The admin picks the target by name and key, the target's check opens the offer, the
		// target approves, and the admin's check opens the console; both phones must start
		// REGISTERED.
		pick(open(admin), R.id.button_help_someone, target.name, key(target));
		AppHost.runServices();
		SimpleDisplayMessageActivity offer = opened(target);
		offer.findViewById(R.id.button_approve).performClick();
		AppHost.runServices();
		return opened(admin);
	}

	@Test
	public void offerApprovedOpensTheConsole() throws Exception {
		Phone ada = phone("Ada"), bob = phone("Bob");
		StartPageActivity start = open(ada);
		pick(start, R.id.button_help_someone, "Bob", key(bob));
		AppHost.runServices();
		// The admin waits with a dialog until the target answers.
		assertEquals(ADMIN_OFFER_SENT, start.getMyState());
		assertShows(shown(), app.getString(R.string.wait_for_response));

		SimpleDisplayMessageActivity offer = opened(bob);
		assertShows(shown(offer), "Ada offers to help you");
		offer.findViewById(R.id.button_approve).performClick();
		AppHost.runServices();
		// Approving sends the target's system information, which moves the target's state on.
		assertEquals(TARGET_SYSTEM_INFORMATION_SENT, offer.getMyState());

		RemoteManagementListActivity console = opened(ada);
		assertEquals(ADMIN_SYSTEM_INFORMATION_RECEIVED, console.getMyState());
		assertEquals(bob.id, console.getRemoteContact().getId());
		// prefs now belong to the admin, because opened() put the admin in hand.
		assertEquals(bob.id, prefs.getLong("remoteId", 0));
	}

	@Test
	public void offerDeclinedTellsTheAdmin() throws Exception {
		Phone ada = phone("Ada"), bob = phone("Bob");
		use(ada);
		// Setting a contact and then clearing it leaves no current session, while the recent list
		// checked below still shows the target.
		app.setRemoteContact(new Contact(bob.id, "Bob", "Pixel")); // an earlier session with Bob
		app.setRemoteContact(null);
		StartPageActivity start = open(ada);
		start.findViewById(R.id.button_help_someone).performClick();
		ListView recent = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_recent);
		// The list's items only become views once populated; performItemClick then picks the first
		// recent contact without typing a key.
		shadowOf(recent).populateItems();
		assertShows(AppHost.texts(recent), "Bob (Pixel)");
		shadowOf(recent).performItemClick(0);
		AppHost.runServices();

		SimpleDisplayMessageActivity offer = opened(bob);
		offer.findViewById(R.id.button_decline).performClick();
		// Declining first asks for confirmation, and the positive button confirms it.
		assertShows(shown(), app.getString(R.string.verify_decline));
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AppHost.runServices();
		assertEquals(REGISTERED, offer.getMyState());

		StatusActivity status = opened(ada);
		assertShows(shown(status), "Bob declined your offer.");
		assertEquals(REGISTERED, status.getMyState());
		status.findViewById(R.id.button_ok).performClick();
		// OK on the status screen closes it.
		assertTrue(status.isFinishing());
	}

	/** The target asks the admin for help with a description; returns the admin's screen. */
	private <T extends Activity> T requestSent(Phone target, Phone admin) throws Exception {
		// The target picks the admin with the request button, and a description dialog follows
		// before anything is sent.
		StartPageActivity start = open(target);
		pick(start, R.id.button_request_help, admin.name, key(admin));
		Dialog describe = ShadowDialog.getLatestDialog();
		((EditText) describe.findViewById(R.id.edittext_description)).setText("the wifi");
		describe.findViewById(R.id.button_send).performClick();
		AppHost.runServices();
		// A request sends the target's system information at once.
		assertEquals(TARGET_SYSTEM_INFORMATION_SENT, start.getMyState());
		// The caller's type decides the screen: SimpleDisplayMessageActivity when the admin is
		// free, SessionInterruptActivity when the admin is already in a session.
		return opened(admin);
	}

	@Test
	public void requestApprovedOpensTheConsole() throws Exception {
		Phone ada = phone("Ada"), bob = phone("Bob");
		SimpleDisplayMessageActivity request = requestSent(bob, ada);
		assertShows(shown(request), "Bob asks for your help");
		assertShows(shown(request), "Specific requests: the wifi");
		request.findViewById(R.id.button_approve).performClick();
		AppHost.runServices();
		// The admin's console is started by the request screen itself, not by a later check.
		RemoteManagementListActivity console = AppHost.next(request);
		assertEquals(bob.id, console.getRemoteContact().getId());

		StatusActivity status = opened(bob);
		assertShows(shown(status), "Ada accepted your request");
		// The target learns of the approval only through its own check.
		assertEquals(TARGET_REQUEST_APPROVED, status.getMyState());
	}

	@Test
	public void requestDeclinedTellsTheTarget() throws Exception {
		Phone ada = phone("Ada"), bob = phone("Bob");
		SimpleDisplayMessageActivity request = requestSent(bob, ada);
		request.findViewById(R.id.button_decline).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AppHost.runServices();

		// The decline reaches the target as a status screen, and the target goes back to
		// REGISTERED.
		StatusActivity status = opened(bob);
		assertShows(shown(status), "Ada declined your request.");
		assertEquals(REGISTERED, status.getMyState());
	}

	@Test
	public void interruptApprovedAbortsTheOldSession() throws Exception {
		Phone ada = phone("Ada"), bob = phone("Bob"), carl = phone("Carl");
		// The admin is already in a session with one target when a second phone asks for help.
		offerAccepted(ada, bob);
		SessionInterruptActivity interrupt = requestSent(carl, ada);
		assertShows(shown(interrupt), "Carl asks for your help. This ends your session with Bob.");
		assertShows(shown(interrupt), "Specific requests: the wifi");
		interrupt.findViewById(R.id.button_approve).performClick();
		AppHost.runServices();
		// Approving the interrupt moves the admin's console over to the newcomer.
		RemoteManagementListActivity console = AppHost.next(interrupt);
		assertEquals(carl.id, console.getRemoteContact().getId());
		assertEquals(ADMIN_SYSTEM_INFORMATION_RECEIVED, console.getMyState());

		// Both the old partner and the newcomer are told, each on their own check.
		assertShows(shown(this.<StatusActivity>opened(bob)), "Ada ended the session.");
		assertShows(shown(this.<StatusActivity>opened(carl)), "Ada accepted your request");
	}

	@Test
	public void interruptDeclinedRejectsTheNewcomer() throws Exception {
		Phone ada = phone("Ada"), bob = phone("Bob"), carl = phone("Carl");
		// Here the roles are swapped: the second phone is the admin, so the first sits in
		// TARGET_SYSTEM_INFORMATION_SENT.
		offerAccepted(bob, ada);
		pick(open(carl), R.id.button_help_someone, "Ada", key(ada));
		AppHost.runServices();

		SessionInterruptActivity interrupt = opened(ada);
		interrupt.findViewById(R.id.button_decline).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AppHost.runServices();
		// Ada's session with Bob goes on.
		assertEquals(TARGET_SYSTEM_INFORMATION_SENT, interrupt.getMyState());
		assertEquals(bob.id, interrupt.getRemoteContact().getId());
		assertShows(shown(this.<StatusActivity>opened(carl)), "Ada declined your offer.");
	}

	@Test
	public void cancelledRequestLeavesNoRecentContact() throws Exception {
		Phone ada = phone("Ada");
		// The requesting phone is created inline, and open() puts it in hand, so the prefs checked
		// below are its own.
		pick(open(phone("Bob")), R.id.button_request_help, "Ada", key(ada));
		// Cancelling the description dialog sends nothing.
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(new ContactsDatabaseHelper(app).getAllContacts().isEmpty());
		// remoteId was already set when the name and key were accepted, though no recent contact
		// was stored.
		assertEquals(ada.id, prefs.getLong("remoteId", 0));
	}

	@Test
	public void exitFromTheConsoleAbortsTheSession() throws Exception {
		Phone ada = phone("Ada"), bob = phone("Bob");
		RemoteManagementListActivity console = offerAccepted(ada, bob);
		// Back on the console asks whether to end the session, and the positive button confirms.
		console.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AppHost.runServices();
		assertTrue(console.isFinishing());
		assertEquals(REGISTERED, console.getMyState());

		StatusActivity status = opened(bob);
		assertShows(shown(status), "Ada ended the session.");
		assertEquals(REGISTERED, status.getMyState());
	}

	@Test
	public void plainPushOfNoKnownKindIsIgnored() throws Exception {
		use(phone("Ada"));
		// The same unknown message type is sent once in each state.
		ZikkApplication.State[] states = { REGISTERED, TARGET_OFFER_RECEIVED };
		for (int i = 0; i < states.length; i++) {
			prefs.edit().putInt("myState", states[i].ordinal()).commit();
			app.startService(new Intent(app, PushMessageHandler.class).putExtra("srcId", "7").putExtra("srcName", "Eve")
					.putExtra("sequenceNumber", String.valueOf(i + 1)).putExtra("messageType", "PLAIN"));
			AppHost.runServices();
		}
		// Neither push, in either state, started a screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// The interrupt screen, opened with no message type, closes.
		assertTrue(AppHost.start(new Intent(app, SessionInterruptActivity.class).putExtra("srcId", "7")).isFinishing());
	}

	@Test
	public void recreatedScreenDoesNotRingAgain() throws Exception {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		ActivityController<StatusActivity> status = Robolectric.buildActivity(StatusActivity.class,
				new Intent(app, StatusActivity.class).putExtra("message", "Hi").putExtra("playLongSound", true)).setup();
		assertTrue(shadowOf(vibrator).isVibrating());
		// recreate() destroys the activity and builds a new one from the same intent, with
		// playLongSound still true.
		status.recreate();
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void startPageWarningAbortsTheSession() throws Exception {
		Phone ada = phone("Ada"), bob = phone("Bob");
		offerAccepted(ada, bob);
		StartPageActivity start = open(ada);
		// Asking for help while in a session warns first and names the current partner.
		start.findViewById(R.id.button_request_help).performClick();
		assertShows(shown(), "This ends your session with Bob.");
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AppHost.runServices();
		assertShows(shown(this.<StatusActivity>opened(bob)), "Ada ended the session.");
	}

	@Test
	public void ownKeyAndNoNumberAreRefused() throws Exception {
		Phone ada = phone("Ada");
		StartPageActivity start = open(ada);
		// The phone's own key is refused before anything is sent.
		pick(start, R.id.button_help_someone, "Me", key(ada));
		assertShows(shown(), app.getString(R.string.user_entered_his_own_key));
		// An empty key gets the invalid-destination message.
		pick(start, R.id.button_help_someone, "Bob", "");
		assertShows(shown(), app.getString(R.string.invalid_dst));
		// No service started, so no message went out for either entry.
		assertEquals(null, shadowOf(app).getNextStartedService());
		assertEquals(REGISTERED, start.getMyState());
	}

	@Test
	public void unknownUserIsDeletedFromTheRecentContacts() throws Exception {
		StartPageActivity start = open(phone("Ada"));
		// A display key derived from id 9999, which the test expects the relay to reject.
		pick(start, R.id.button_help_someone, "Nobody", String.valueOf(KeyUtils.getDisplayKey(9999)));
		AppHost.runServices();
		assertShows(shown(), app.getString(R.string.invalid_dst));
		// The contact stored for this pick is gone after the rejection, and the session partner
		// stays null.
		assertTrue(new ContactsDatabaseHelper(app).getAllContacts().isEmpty());
		assertEquals(REGISTERED, start.getMyState());
		assertEquals(null, start.getRemoteContact());
	}
}
