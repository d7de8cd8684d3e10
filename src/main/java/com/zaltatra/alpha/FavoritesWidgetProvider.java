/*
 * Fills a six-button home-screen widget with launcher icons for the favourite apps saved in shared
 * preferences, followed by a settings shortcut, and hides any unused buttons. Both onUpdate and
 * onEnabled delegate to the static pushWidgetUpdate. It rebuilds the whole RemoteViews and pushes
 * it to every instance of this provider through its ComponentName.
 */
package com.zaltatra.alpha;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.util.StringUtils;

import java.util.List;

public class FavoritesWidgetProvider extends AppWidgetProvider {
	public static final int WIDGET_ID = 1;

	private static final String TAG = FavoritesWidgetProvider.class.toString();

	/**
	 * Slots are filled in this order, top row first: favourites first, then the settings shortcut,
	 * then hidden slots.
	 */
	private static final int[] SHORTCUT_IDS = { R.id.ib_top_left,
			R.id.ib_top_right, R.id.ib_center_left, R.id.ib_center_right,
			R.id.ib_bottom_left, R.id.ib_bottom_right };

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		pushWidgetUpdate(context);
	}

	@Override
	public void onEnabled(Context context) {
		pushWidgetUpdate(context);
	}

	/**
	 * Rebuilds the entire view on each call rather than patching it, then replaces what all widget
	 * instances of this provider display.
	 */
	public static void pushWidgetUpdate(Context context) {
		RemoteViews remoteViews = new RemoteViews("com.zaltatra.alpha",
				R.layout.favorites);
		ComponentName favoritesWidget = new ComponentName(context,
				FavoritesWidgetProvider.class);
		PackageManager packageManager = context.getPackageManager();
		final SharedPreferences preferences = context.getSharedPreferences(
				"prefernces_file", Context.MODE_PRIVATE);
		// An empty string means no favourites are saved, in which case slot 0 goes to the settings
		// shortcut.
		String favoritesString = preferences.getString("favorites", "");

		int i = 0;
		if (StringUtils.isNotEmpty(favoritesString)) {
			List<ApplicationInformation> favorites = ApplicationInformation
					.decode(favoritesString);
			for (ApplicationInformation favorite : favorites) {
				// Any failure here, such as a package no longer installed or an icon that is not a
				// BitmapDrawable, is logged by the catch below. i still advances, so that
				// favourite's slot is used up rather than given to the next favourite.
				try {
					String packageName = favorite.getPackageName();
					BitmapDrawable icon = (BitmapDrawable) packageManager
							.getApplicationIcon(packageName);
					remoteViews.setImageViewBitmap(SHORTCUT_IDS[i], icon
							.getBitmap());
					Intent launchIntent = packageManager
							.getLaunchIntentForPackage(packageName);
					PendingIntent pendingIntent = PendingIntent
							.getActivity(context, 0, launchIntent, 0);
					remoteViews.setOnClickPendingIntent(SHORTCUT_IDS[i],
							pendingIntent);
					remoteViews.setViewVisibility(SHORTCUT_IDS[i],
							View.VISIBLE);
				} catch (Exception e) {
					Log.e(TAG, "Exception caught while encoding favorites",
							e);
				}

				// Stops after the sixth slot. With six or more favourites, i ends at 6 and the
				// settings shortcut below is left out.
				if (++i >= SHORTCUT_IDS.length) {
					break;
				}
			}
		}
		// The first free slot gets the local settings shortcut.
		if (i < SHORTCUT_IDS.length) {
			BitmapDrawable icon = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.settings_icon);
			remoteViews.setImageViewBitmap(SHORTCUT_IDS[i], icon.getBitmap());
			Intent localSettingsIntent = new Intent(
					"com.zaltatra.alpha.action.LOCAL_SETTINGS");
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					localSettingsIntent, 0);
			remoteViews.setOnClickPendingIntent(SHORTCUT_IDS[i], pendingIntent);
			remoteViews.setViewVisibility(SHORTCUT_IDS[i], View.VISIBLE);
			i++;
		}
		// Trace: two favourites fill slots 0 and 1, settings takes slot 2, and this loop hides
		// slots 3 to 5.
		for (; i < SHORTCUT_IDS.length; i++) {
			remoteViews.setViewVisibility(SHORTCUT_IDS[i],
					View.INVISIBLE);
		}

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		appWidgetManager.updateAppWidget(favoritesWidget, remoteViews);
	}
}
