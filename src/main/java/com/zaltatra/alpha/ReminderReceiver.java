/*
 * Schedules, cancels and handles a device-waking alarm that opens RemindActivity. setReminder and
 * cancelReminder build identical PendingIntents (same component, action, request code 0 and flags
 * 0), so cancelReminder matches what setReminder registered, and a second setReminder replaces the
 * first alarm. When the alarm fires, onReceive starts RemindActivity.
 */
package com.zaltatra.alpha;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class ReminderReceiver extends BroadcastReceiver {
	private static final String ACTION = "com.zaltatra.alpha.START_REMINDER";
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	PowerManager pm = (PowerManager) context.getSystemService(
    			Context.POWER_SERVICE);
    	PowerManager.WakeLock wl =
    			pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
    	wl.acquire();
    	wl.release();
    	
        Intent remindIntent = new Intent(context,RemindActivity.class);
        // A receiver's Context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        remindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        context.startActivity(remindIntent);
    }
    
    public void setReminder(final Context context, long triggerAtMillis) {
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, ReminderReceiver.class);
		i.setAction(ACTION);
		PendingIntent pi=PendingIntent.getBroadcast(context, 0, i, 0);
		// triggerAtMillis is wall-clock milliseconds, and the alarm wakes the device.
		am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
    }
    
    public void cancelReminder(final Context context){
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
