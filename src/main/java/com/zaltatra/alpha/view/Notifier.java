package com.zaltatra.alpha.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.zaltatra.alpha.R;

/**
 * Builds a notification whose tap opens resultIntent over the parent activities declared for
 * sourceActivityClass.
 */
public class Notifier
{
	/**
	 * A call with an id already shown replaces that notification.
	 */
	public static void displayNotification(Context context, int notoficationId, String title, String text, Intent resultIntent, Class<?> sourceActivityClass, boolean makeOngoingNotification)
	{
		NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(text);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// The stack builder object will contain an artificial back stack for the Activity
		// This ensures that navigating backward from the Activity leads out of your app to the Home screen
		stackBuilder.addParentStack(sourceActivityClass);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equal intent replaces
		// the extras of the earlier PendingIntent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.build();
		// Ongoing flags stop the user clearing the notification. setAutoCancel still removes it
		// when it is tapped.
		if (makeOngoingNotification)
		{
			notification.flags |= Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
		}
		mNotificationManager.notify(notoficationId, notification);
	}
	
	public static void cancelNotification(Context context, int notoficationId)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notoficationId);
	}
}
