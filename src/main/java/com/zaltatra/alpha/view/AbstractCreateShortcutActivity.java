/*
 * Subclasses supply the action, label, icon resource and analytics event. onCreate puts them into
 * the launcher shortcut extras, returns them as RESULT_OK, tracks the creation and finishes at
 * once, so no screen is shown.
 */
package com.zaltatra.alpha.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zaltatra.alpha.util.AnalyticsUtils;

/**
 * Answers the launcher's CREATE_SHORTCUT with a shortcut to getAction, then finishes.
 */
public abstract class AbstractCreateShortcutActivity extends Activity
{
	protected abstract String getAction();

	protected abstract int getIconId();

	protected abstract String getName();

	protected abstract String getEvent();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The shortcut intent carries only the action, so whichever activity resolves that action
		// is opened.
		Intent shortcutIntent = new Intent(getAction());
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getName());
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, getIconId()));
		setResult(RESULT_OK, intent);
		AnalyticsUtils.trackEvent(this, "shortcut", getEvent(), "create");
		finish();
	}
}
