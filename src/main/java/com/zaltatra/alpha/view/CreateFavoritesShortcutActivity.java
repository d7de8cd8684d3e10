/*
 * Supplies the favorites action, icon, label and event name to the shortcut-creating base
 * activity. It also offers a static path that asks the launcher directly to add the same shortcut.
 */
package com.zaltatra.alpha.view;

import android.content.Context;
import android.content.Intent;

import com.zaltatra.alpha.R;
import com.zaltatra.alpha.local.FavoritesActivity;

public class CreateFavoritesShortcutActivity extends AbstractCreateShortcutActivity
{
	@Override
	protected String getAction()
	{
		return "com.zaltatra.alpha.action.FAVORITES_ACTION";
	}
	
	@Override
	protected int getIconId()
	{
		return R.drawable.favorites_icon;
	}
	
	@Override
	protected String getName()
	{
		return getString(R.string.favorites);
	}
	
	@Override
	protected String getEvent()
	{
		return "favorites";
	}
	
	/**
	 * Broadcasts the launcher's INSTALL_SHORTCUT intent carrying an intent for FavoritesActivity;
	 * its action string and icon repeat getAction and getIconId, so both places must change
	 * together.
	 */
	public static void installShortcut(Context context)
	{
		Intent shortcutIntent = new Intent(context, FavoritesActivity.class);
		shortcutIntent.setAction("com.zaltatra.alpha.action.FAVORITES_ACTION");
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.favorites_icon);
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.favorites));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		context.sendBroadcast(intent);
	}
}
