package com.zaltatra.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zaltatra.alpha.local.LocalManagementListActivity;
import com.zaltatra.alpha.remote.RemoteManagementListActivity;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.util.AnalyticsUtils;
import com.zaltatra.alpha.util.KeyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start page's options menu, the share-or-rate prompt, premium and the ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Premium.class)
public class StartPageMenuTest {

	@Before
	public void setUp() throws Exception {
		// The relay is brought up before the app is used, as in the session tests; the returned
		// relay is not kept.
		AppHost.relay();
		AppHost.app().getSharedPreferences("prefernces_file", 0).edit().putString("myName", "Ada")
				.putLong("myUserId", 7).putInt("myState", 1).putLong("eulaVersionNumber", 1).commit();
	}

	@After
	public void unpaid() {
		// paid is static, so without this reset a test that buys premium would unlock the next
		// test too.
		Premium.paid = false;
	}

	/** Installs an app whose activity handles the action (and type). */
	static void install(String pkg, String action, String type) throws Exception {
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		// Implicit startActivity and resolveActivity only match filters that carry the default
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// With a null type the filter matches intents that have no MIME type, as the VIEW filter
		// does.
		if (type != null) {
			filter.addDataType(type);
		}
		shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private StartPageActivity startPage(Intent intent) throws Exception {
		// setClass keeps the passed intent's extras, such as displayAds and message.
		return AppHost.start(intent.setClass(AppHost.app(), StartPageActivity.class));
	}

	/** The chooser the activity started last, and the text of its main target. */
	private static String chooserText(Activity activity) {
		// Pops the most recent start and asserts it is a chooser before reading the wrapped
		// intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// A target with no package prints "null" here, so startsWith checks which app the share
		// names.
		return target.getPackage() + " " + target.getStringExtra(Intent.EXTRA_SUBJECT) + " " + target.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String dialogText() {
		return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void shareAndSendNameAndKeyOpenChoosers() throws Exception {
		// Two apps accept plain-text sends; the share target must name the package installed
		// first.
		install("com.whatsapp", Intent.ACTION_SEND, "text/plain");
		install("com.example.notes", Intent.ACTION_SEND, "text/plain");
		StartPageActivity start = startPage(new Intent());
		shadowOf(start).clickMenuItem(R.id.option_share);
		String shared = chooserText(start);
		assertTrue(shared, shared.startsWith("com.whatsapp") && shared.contains(start.getString(R.string.share_message))
				&& shared.contains(AnalyticsUtils.getShareUrl(start)));

		// The details button shares this user's name and the display key for id 7 from setUp.
		start.findViewById(R.id.btn_details).performClick();
		String details = chooserText(start);
		assertTrue(details, details.contains("Ada") && details.contains(String.valueOf(KeyUtils.getDisplayKey(7))));
	}

	@Test
	public void feedbackGoesToTheMailApp() throws Exception {
		install("com.example.mail", Intent.ACTION_SEND, "text/plain");
		StartPageActivity start = startPage(new Intent());
		shadowOf(start).clickMenuItem(R.id.option_feedback);
		Intent mail = shadowOf(start).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("com.example.mail.Main", start.getPackageManager().resolveActivity(mail, 0).activityInfo.name);
	}

	@Test
	public void feedbackWithoutMailAppShowsHowToContact() throws Exception {
		install("com.whatsapp", Intent.ACTION_SEND, "text/plain");
		StartPageActivity start = startPage(new Intent());
		shadowOf(start).clickMenuItem(R.id.option_feedback);
		assertNull(shadowOf(start).getNextStartedActivity());
		assertTrue(dialogText().contains(start.getString(R.string.please_contact)));
	}

	@Test
	public void demoWalksThroughTheJobsAndCloses() throws Exception {
		StartPageActivity start = startPage(new Intent());
		shadowOf(start).clickMenuItem(R.id.option_demo);
		// Peeking keeps the demo's intent in the queue for AppHost.next and saves it for the
		// result sent back below.
		Intent demoIntent = shadowOf(start).peekNextStartedActivityForResult().intent;
		AppDemoActivity demo = AppHost.next(start);
		int pages = 0;
		// Each tap on Next moves one page; the demo finishes after the fifth tap.
		while (!demo.isFinishing()) {
			pages++;
			demo.findViewById(R.id.button_next).performClick();
		}
		assertEquals(5, pages);
		// A cancelled demo result leaves the start page open.
		shadowOf(start).receiveResult(demoIntent, Activity.RESULT_CANCELED, null);
		assertFalse(start.isFinishing());
	}

	@Test
	public void shareOrRatePromptRatesOnTheWebWithoutStoreAppAndAdsOnLeaving() throws Exception {
		install("com.example.browser", Intent.ACTION_VIEW, null);
		// A second filter on the same browser component accepts https links, so the web page of
		// the store can open.
		shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(
				new ComponentName("com.example.browser", "com.example.browser.Main"), filterFor("https"));
		// With activity checks on, a start that no installed app resolves throws instead of being
		// recorded, so only a resolvable intent can appear here.
		shadowOf(AppHost.app()).checkActivities(true);
		Intent ended = new Intent().putExtra("displayAds", true).putExtra("message", "The session has ended.");
		StartPageActivity start = startPage(ended);
		assertTrue(dialogText().contains("The session has ended."));
		// The negative button of the prompt rates the app, and the web URL is what gets started.
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.zaltatra.alpha",
				shadowOf(start).getNextStartedActivity().getDataString());

		StartPageActivity again = startPage(ended);
		again.onBackPressed();
		assertTrue(again.isFinishing());
		// One log entry under this tag stands for the interstitial shown on leaving.
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	private static IntentFilter filterFor(String scheme) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		return filter;
	}

	/** Opens the remote console as the admin of a session with this phone's own settings. */
	private RemoteManagementListActivity remoteConsole() throws Exception {
		ZikkApplication app = (ZikkApplication) AppHost.app();
		// Info.getLocalInfo reads the sticky battery broadcast, so it must exist before that call.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // a phone always has it
		// The console shows this phone's own settings as if they were the partner's.
		app.setRemoteInfo(Info.getLocalInfo(app));
		app.setRemoteContact(new Contact(8, "Bob", "phone"));
		return AppHost.start(new Intent(app, RemoteManagementListActivity.class));
	}

	/** The billing service's own screen shows that the purchase failed. */
	private static void assertPurchaseFailed() {
		// Idling the main looper lets the failed purchase post its toast; the reset makes the next
		// check see only a new toast.
		AppHost.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase failed"));
		ShadowToast.reset();
	}

	@Test
	public void purchaseRefusedKeepsPremiumPartsLocked() throws Exception {
		StartPageActivity start = startPage(new Intent());
		// Unpaid, the quick actions button is labelled as a premium feature.
		assertTrue(((TextView) start.findViewById(R.id.button_quick_actions)).getText().toString().contains("Premium"));
		start.findViewById(R.id.button_quick_actions).performClick();
		assertPurchaseFailed();
		assertNull(shadowOf(start).getNextStartedActivity());
		shadowOf(start).clickMenuItem(R.id.option_premium);
		assertPurchaseFailed();

		start.findViewById(R.id.button_setup_my_phone).performClick();
		// The local settings screen's own premium menu item fails the same way.
		shadowOf(AppHost.<Activity>next(start)).clickMenuItem(R.id.option_premium);
		assertPurchaseFailed();

		RemoteManagementListActivity remote = remoteConsole();
		shadowOf(remote.getListView()).performItemClick(0); // Wi-Fi, a premium row
		assertPurchaseFailed();
		assertNull(shadowOf(remote).getNextStartedActivity());
	}

	@Test
	public void premiumUnlocksQuickActionsAndTheConsoleAndDropsAds() throws Exception {
		Premium.paid = true;
		StartPageActivity start = startPage(new Intent());
		// Once paid, the label drops its premium marking.
		assertEquals(start.getString(R.string.quick_actions), ((TextView) start.findViewById(R.id.button_quick_actions)).getText());
		start.findViewById(R.id.button_quick_actions).performClick();
		assertEquals("com.zaltatra.alpha.remote.QuickActionsActivity",
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		start.findViewById(R.id.button_setup_my_phone).performClick();
		LocalManagementListActivity local = AppHost.next(start);
		// Paid users get exactly one row per Item, with no ad row.
		assertEquals(LocalManagementListActivity.Item.values().length, local.getListView().getAdapter().getCount());

		RemoteManagementListActivity remote = remoteConsole();
		shadowOf(remote.getListView()).performItemClick(0);
		assertEquals("com.zaltatra.alpha.remote.WifiListActivity",
				shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adsShowThePlaceholderAndEveryThirdResultAnInterstitial() throws Exception {
		StartPageActivity start = startPage(new Intent());
		start.findViewById(R.id.button_setup_my_phone).performClick();
		LocalManagementListActivity local = AppHost.next(start);
		ListView list = local.getListView();
		int items = LocalManagementListActivity.Item.values().length;
		// Unpaid, position items, one past the last setting, is the ad.
		assertTrue(list.getAdapter().getView(items, null, list) instanceof AdView);

		shadowOf(list).performItemClick(0); // Wi-Fi
		Intent wifiIntent = shadowOf(local).peekNextStartedActivityForResult().intent;
		com.zaltatra.alpha.local.WifiListActivity wifi = AppHost.next(local);
		ListView networks = wifi.getListView();
		assertTrue(networks.getAdapter().getView(networks.getAdapter().getCount() - 1, null, networks) instanceof AdView);

		// Integer division gives the expected count per result: 1/3 = 0, 2/3 = 0, 3/3 = 1, so only
		// the third returned result shows an interstitial.
		for (int result = 1; result <= 3; result++) {
			shadowOf(local).receiveResult(wifiIntent, Activity.RESULT_OK, null);
			assertEquals(result / 3, ShadowLog.getLogsForTag("InterstitialAd").size());
		}
	}
}
