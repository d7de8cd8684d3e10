/*
 * Implements the abstract setReminder hook of AbstractSetReminderActivity by storing the given
 * ReminderInformation on the Setup returned by getSetup.
 */
package com.zaltatra.alpha.remote;

import com.zaltatra.alpha.settings.ReminderInformation;
import com.zaltatra.alpha.setup.AbstractSetReminderActivity;

public class RemoteSetReminderActivity extends AbstractSetReminderActivity {
    /* (non-Javadoc)
     * @see com.zaltatra.alpha.setup.AbstractSetReminderActivity#setReminder(com.zaltatra.alpha.settings.ReminderInformation)
     */
    @Override
    protected void setReminder(ReminderInformation reminderInfo) {
      
        getSetup().setReminderInfo(reminderInfo);
    }
}
