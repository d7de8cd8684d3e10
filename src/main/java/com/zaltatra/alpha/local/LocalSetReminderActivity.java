package com.zaltatra.alpha.local;

import com.zaltatra.alpha.settings.ReminderInformation;
import com.zaltatra.alpha.setup.AbstractSetReminderActivity;

/**
 * Sets the reminder on this phone: the alarm, the stored reminder and notification 2.
 */
public class LocalSetReminderActivity extends AbstractSetReminderActivity {

	@Override
	protected void setReminder(ReminderInformation reminderInfo) {
		setReminder(reminderInfo, false);
	}
}
