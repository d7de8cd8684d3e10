/*
 * Full-screen alarm for the current reminder: shows its title, plays the alarm ringtone with
 * vibration, and closes itself after PLAY_MINUTES, posting a notification if the sound was still
 * playing. Dismiss clears the stored reminder and its notification. Snooze schedules a new
 * reminder SNOOZE_MINUTES from now with the same title.
 */
package com.zaltatra.alpha;

import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.zaltatra.alpha.settings.ReminderInformation;
import com.zaltatra.alpha.util.SoundUtils;
import com.zaltatra.alpha.view.Notifier;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class RemindActivity extends AbstractActivity {
	private static int PLAY_MINUTES = 10;
	private static int SNOOZE_MINUTES = 10;
	/**
	 * Computed once from PLAY_MINUTES: 10 minutes gives 600 seconds, the delay before the timeout
	 * runnable runs.
	 */
	private static int PLAY_SECONDS = PLAY_MINUTES * 60;

	private String title;
	private Ringtone alarmRingtone;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_remind);

		appear();

		ReminderInformation current = getCurrentReminderInformation();
		title = current.getTitle();

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);

		// start playing the ringtone
		playAlarm();

		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// stopAlarm returns true only if the ringtone was still playing, so the
				// notification appears only when the alarm ran out its time; the placeholder
				// becomes "10".
				if (stopAlarm()) {
					String contentText = getString(R.string.silenced_notification);
					contentText = contentText.replace("PLAY_MINUTES",
							String.valueOf(PLAY_MINUTES));
					displayNotification(contentText);
				}
				finish();
			}
		}, TimeUnit.SECONDS.toMillis(PLAY_SECONDS));
	}

	private void playAlarm() {
		alarmRingtone = SoundUtils.playAlarmRingtone(this);
		vibrator = SoundUtils.vibrate(this, true);
	}

	private boolean stopAlarm() {
		boolean alarmStopped = false;

		// playAlarmRingtone returns null when the phone has no playable alarm sound.
		synchronized (this) {
			// After the first stop, isPlaying is false, so the later call from onDestroy does
			// nothing.
			if (alarmRingtone != null && alarmRingtone.isPlaying()) {
				alarmRingtone.stop();
				vibrator.cancel();
				alarmStopped = true;
			}
		}

		return alarmStopped;
	}

	private void displayNotification(String contentText) {
		Intent resultIntent = new Intent(this, ReminderConsoleActivity.class);
		resultIntent.putExtra("title", title);
		resultIntent.putExtra("message", contentText);
		Notifier.displayNotification(getApplicationContext(),
				2, title, contentText,
				resultIntent, RemindActivity.class, true);
	}

	@Override
	protected void onDestroy() {
		// Removing pending callbacks first keeps the timeout from notifying and calling finish
		// after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		stopAlarm();

		super.onDestroy();
	}

	public void dismiss(View v) {
		// Notification id 2 is the one displayNotification posts, so clearing the reminder and
		// cancelling it removes both traces of this alarm.
		setCurrentReminderInformation(null);

		Notifier.cancelNotification(getApplicationContext(),
				2);

		finish();
	}

	public void snooze(View v) {
		Calendar calender = Calendar.getInstance();
		// Trace: snoozing at 08:55 schedules the new reminder for 09:05. finish then leads to
		// onDestroy, which stops the sound.
		calender.add(Calendar.MINUTE, SNOOZE_MINUTES);

		ReminderInformation reminderInfo = new ReminderInformation();
		reminderInfo.setDate(calender.getTime());
		reminderInfo.setTitle(title);

		setReminder(reminderInfo, true);

		finish();
	}
}
