/*
 * Tests the reminder flow. A reminder is set through the reminder screen's pickers, stored in
 * preferences, shown in notification 2 and scheduled with the alarm manager. Auto-scheduled alarms
 * and a moving clock let ring() wait for the alarm and open RemindActivity, where dismiss, snooze
 * and the ten-minute silence are checked. The console opened from the notification and the list
 * screen keep, edit or cancel a stored reminder. Each cancel is checked against the stored value,
 * the notification and the scheduled alarms.
 */
package com.zaltatra.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatra.alpha.local.LocalManagementListActivity;
import com.zaltatra.alpha.local.LocalSetReminderActivity;
import com.zaltatra.alpha.settings.ReminderInformation;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	private AlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		// Alarms fire when the host's clock reaches them; the clock starts at the wall-clock time
		// that Calendar (and so the reminder screen) reads.
		ShadowAlarmManager.setAutoSchedule(true);
		SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
		alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Clicks the first view whose text matches the string (findViewsWithText matches by
	 * containment, ignoring case); it throws if none is found.
	 */
	static void click(Activity activity, int textId) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Fills the reminder screen (opened by the intent, or else directly): title, and through the pickers a date and time minutes from now; then OK. */
	static LocalSetReminderActivity setReminder(Intent intent, String title, int minutes) throws Exception {
		LocalSetReminderActivity screen = AppHost.start(intent != null ? intent : new Intent(AppHost.app(), LocalSetReminderActivity.class));
		((EditText) screen.findViewById(R.id.et_title)).setText(title);
		Calendar at = Calendar.getInstance();
		// A negative count moves the time into the past.
		at.add(Calendar.MINUTE, minutes);
		screen.findViewById(R.id.tv_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar's zero-based month is what DatePickerDialog takes, so it passes unchanged.
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.findViewById(R.id.tv_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK is expected to store, schedule and notify, and to close the screen unless the time
		// has passed.
		screen.findViewById(R.id.button_ok).performClick();
		return screen;
	}

	private String notificationText() {
		// Notification 2 shows the reminder's state; null once it is cancelled.
		Notification notification = shadowOf(notifications).getNotification(2);
		return notification == null ? null : shadowOf(notification).getContentText().toString();
	}

	private ReminderInformation stored() {
		// Reads the reminder the app stores; the tests expect null once it is dismissed or
		// cancelled.
		return ReminderInformation.decode(AppHost.app().getSharedPreferences("prefernces_file", 0).getString("currentReminderInformation", ""));
	}

	/** Lets the clock run until the alarm fires and starts the ring screen. */
	private RemindActivity ring() throws Exception {
		// Milliseconds until the next alarm, turned into whole seconds plus one so the clock
		// passes the trigger: 61500 ms gives 62 seconds.
		long wait = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
		AppHost.idleFor((int) (wait / 1000) + 1);
		return AppHost.start(shadowOf(AppHost.app()).getNextStartedActivity());
	}

	@Test
	public void reminderIsSetFromTheListRingsAndIsDismissed() throws Exception {
		LocalManagementListActivity list = Robolectric.buildActivity(LocalManagementListActivity.class).setup().get();
		// Clicks the row by the enum's ordinal, so the list order must follow Item.
		list.getListView().performItemClick(null, LocalManagementListActivity.Item.SET_REMINDER.ordinal(), 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		LocalSetReminderActivity screen = setReminder(intent, "Dentist", 5);
		assertTrue(screen.isFinishing());
		assertEquals("Dentist", stored().getTitle());
		assertTrue(notificationText().startsWith("Reminder set for"));
		// Hands the screen's OK result to the list, which shows the reminder-set toast.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(list.getString(R.string.toast_reminder_set), ShadowToast.getTextOfLatestToast());

		RemindActivity ringing = ring();
		assertEquals("Dentist", ((TextView) ringing.findViewById(R.id.tv_title)).getText().toString());
		click(ringing, R.string.dismiss);
		assertTrue(ringing.isFinishing());
		// Dismissing clears the stored reminder and its notification.
		assertNull(stored());
		assertNull(notificationText());
	}

	@Test
	public void reminderInThePastIsRefused() throws Exception {
		LocalSetReminderActivity screen = setReminder(null, "Late", -5);
		// The screen stays open with its time-passed message, nothing is stored and no alarm is
		// scheduled.
		assertFalse(screen.isFinishing());
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(screen.getString(R.string.reminder_time_passed)));
		assertNull(stored());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void snoozeRingsAgainTenMinutesOn() throws Exception {
		setReminder(null, "Pills", 1);
		RemindActivity ringing = ring();
		click(ringing, R.string.snooze);
		assertTrue(ringing.isFinishing());
		// Integer division truncates, and time passes between the snooze and this line, so a
		// ten-minute snooze gives 10 or 9: 9 min 59 s left counts as 9.
		long minutes = (stored().getDate().getTime() - Calendar.getInstance().getTimeInMillis()) / 60000;
		assertTrue(minutes + " min", minutes == 9 || minutes == 10);
		assertTrue(notificationText().startsWith("Snoozed until"));
		// The snoozed alarm fires again with the same title.
		assertEquals("Pills", ((TextView) ring().findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void ringingIsSilencedAfterTenMinutes() throws Exception {
		// An alarm sound that plays for 20 minutes.
		Uri sound = Uri.parse("android.resource://com.zaltatra.alpha/raw/notification");
		RingtoneManager.setActualDefaultRingtoneUri(AppHost.app(), RingtoneManager.TYPE_ALARM, sound);
		// Media info of 20 minutes keeps the sound from ending before the ten-minute limit.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), sound), new MediaInfo(20 * 60000, 0));
		setReminder(null, "Call Mum", 1);
		RemindActivity ringing = ring();
		// Ten minutes on the clock end the ringing, and the notification says how long it played,
		// with PLAY_MINUTES replaced by 10.
		AppHost.idleFor(10 * 60);
		assertTrue(ringing.isFinishing());
		assertEquals(ringing.getString(R.string.silenced_notification).replace("PLAY_MINUTES", "10"), notificationText());
	}

	@Test
	public void consoleKeepsOrCancelsTheReminder() throws Exception {
		setReminder(null, "Gym", 30);
		// getSavedIntents gives the notification's whole intent stack.
		Intent[] opened = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntents();
		Intent consoleIntent = opened[opened.length - 1]; // the notification opens the console
		ReminderConsoleActivity console = AppHost.start(consoleIntent);
		String shown = AppHost.texts(console.getWindow().getDecorView());
		// The console shows the title first, then the reminder's status.
		assertTrue(shown, shown.startsWith("Gym\nReminder set for"));
		click(console, R.string.keep_reminder);
		// Keeping leaves the stored reminder and its notification.
		assertTrue(console.isFinishing() && stored() != null && notificationText() != null);

		console = AppHost.start(consoleIntent);
		// Cancelling removes the stored reminder, its notification and its alarm.
		click(console, R.string.cancel_reminder);
		assertTrue(console.isFinishing());
		assertNull(stored());
		assertNull(notificationText());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void existingReminderIsEditedOrRemovedFromTheList() throws Exception {
		setReminder(null, "Vet", 30);
		LocalManagementListActivity list = Robolectric.buildActivity(LocalManagementListActivity.class).setup().get();
		int row = LocalManagementListActivity.Item.SET_REMINDER.ordinal();
		list.getListView().performItemClick(null, row, 0);
		// With a reminder already set, the row asks first; the positive button opens the screen
		// filled with it.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		LocalSetReminderActivity edit = AppHost.next(list);
		assertEquals("Vet", ((EditText) edit.findViewById(R.id.et_title)).getText().toString());

		list.getListView().performItemClick(null, row, 0);
		// The negative button removes the reminder outright.
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		assertNull(stored());
		assertNull(notificationText());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}
}
