/*
 * Drives a first launch end to end in Robolectric. InitActivity starts the tour, and the test
 * clicks through it and hands its result back. It then accepts the EULA dialog, types a name and
 * submits. The login then stores a user id and session that mark the app registered, and the
 * splash leads on to the start page. Other tests cover a blank name, a relay that cannot be
 * reached, a cancelled tour and a phone without a network, all reading the same preferences the
 * app writes.
 */
package com.zaltatra.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatra.alpha.util.KeyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * The app's preferences file, read back to check what registration stored.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		AppHost.relay();
		prefs = AppHost.app().getSharedPreferences("prefernces_file", 0);
	}

	/** From the launcher through the tour, the EULA and the name form to the form's submit. */
	private InitActivity enterName(String name) throws Exception {
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		Intent tour = shadowOf(init).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tour.getComponent().getClassName());
		TutorialActivity tutorial = AppHost.start(tour);
		// Clicks Next until the tour finishes itself; a tour that never finished would keep this
		// loop running.
		while (!tutorial.isFinishing()) {
			tutorial.findViewById(R.id.button_next).performClick();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
		// Robolectric does not pass one activity's result to another, so the tour's OK result is
		// delivered to InitActivity by hand, which then shows the EULA.
		shadowOf(init).receiveResult(tour, Activity.RESULT_OK, null);

		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) init.findViewById(R.id.edit_text_name)).setText(name);
		init.findViewById(R.id.button_start_using_zikk).performClick();
		return init;
	}

	@Test
	public void firstRunRegistersAndOpensTheStartPage() throws Exception {
		InitActivity init = enterName("Ada");
		// Runs the service started by the submit, which logs in at the relay and stores the
		// credentials.
		AppHost.runServices();

		long userId = prefs.getLong("myUserId", -1);
		assertTrue(userId > 0);
		assertFalse(prefs.getString("mySessionId", "").isEmpty());
		assertEquals(ZikkApplication.State.REGISTERED, init.getMyState());

		SplashScreenActivity splash = AppHost.next(init);
		assertTrue(init.isFinishing());
		// Moves the clock on by two seconds so the splash starts the start page it schedules.
		AppHost.idleFor(2);
		Intent startPage = shadowOf(splash).getNextStartedActivity();
		assertTrue(startPage.getBooleanExtra("firstTimeUser", false));
		StartPageActivity start = AppHost.start(startPage);
		String details = ((TextView) start.findViewById(R.id.btn_details)).getText().toString();
		// The details button is expected to show both the entered name and the display key derived
		// from the stored user id.
		assertTrue(details, details.contains("Ada") && details.contains(String.valueOf(KeyUtils.getDisplayKey(userId))));

		// A later launch goes straight to the splash.
		InitActivity again = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertEquals(SplashScreenActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void blankNameDoesNothing() throws Exception {
		enterName("   ");
		// A name of only spaces counts as empty: submitting starts no service.
		assertEquals(null, shadowOf(AppHost.app()).getNextStartedService());
	}

	@Test
	public void failedLoginShowsRegistrationFailed() throws Exception {
		// A local address where no relay answers, so the login fails and the app stays
		// unregistered.
		AppHost.pointAt("http://127.0.0.1:9/main/");
		InitActivity init = enterName("Ada");
		AppHost.runServices();
		String shown = AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains(init.getString(R.string.registration_failed)));
		assertEquals(ZikkApplication.State.NULL, init.getMyState());
	}

	@Test
	public void leavingTheTourOrHavingNoNetworkClosesTheApp() throws Exception {
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		// Cancelling the tour closes InitActivity.
		shadowOf(init).receiveResult(shadowOf(init).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(init.isFinishing());

		// Clearing the active network makes the phone look offline to the app.
		shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		init = Robolectric.buildActivity(InitActivity.class).setup().get();
		shadowOf(init).receiveResult(shadowOf(init).getNextStartedActivity(), Activity.RESULT_OK, null);
		Dialog message = ShadowDialog.getLatestDialog();
		String shown = AppHost.texts(message.getWindow().getDecorView());
		assertTrue(shown, shown.contains(init.getString(R.string.no_network_connection)));
		// The message's button closes InitActivity too.
		message.findViewById(R.id.button).performClick();
		assertTrue(init.isFinishing());
	}
}
