/*
 * Holds a snapshot of the brightness mode, the brightness level and the screen-off timeout. The
 * values are read from Settings.System through a ContentResolver, copied from another snapshot, or
 * given directly. equals counts two snapshots as the same when their auto mode and timeout match.
 * Brightness levels are also compared, but only in manual mode.
 */
package com.zaltatra.alpha.settings;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

public class DisplaySettings
{
	private static final String TAG = DisplaySettings.class.toString();
	
	/**
	 * Fallback brightness when either brightness setting is missing.
	 */
	private static final int SCREEN_BRIGHTNESS_DEFAULT_VALUE = 30;
		
	private boolean autoBrightness;
	
	private int screenBrightness;
	
	private String screenOffTimeout;

	public DisplaySettings(ContentResolver contentResolver)
	{
		int screenBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
		try
		{
			// If the mode setting is missing, this throws before autoBrightness is set.
			// autoBrightness then stays false and the brightness becomes 30.
			screenBrightnessMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
			this.autoBrightness = (screenBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			// If only this value is missing, the auto mode read above is kept and the brightness
			// falls back to 30.
			this.screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
			
		}
		catch (Settings.SettingNotFoundException e)
		{
			Log.e(TAG, "SettingNotFoundException", e);
			this.screenBrightness = SCREEN_BRIGHTNESS_DEFAULT_VALUE;
		}
		
		// Read outside the try block. getString returns null for an absent setting, and equals
		// treats two null timeouts as equal.
		this.screenOffTimeout = Settings.System.getString(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT);
	}
	
	public DisplaySettings(boolean autoBrightness, int screenBrightness, String screenOffTimeout)
	{
		super();
		this.autoBrightness = autoBrightness;
		this.screenBrightness = screenBrightness;
		this.screenOffTimeout = screenOffTimeout;
	}

	public DisplaySettings(DisplaySettings displaySettings)
	{
		super();
		this.autoBrightness = displaySettings.isAutoBrightness();
		this.screenBrightness = displaySettings.getScreenBrightness();
		this.screenOffTimeout = displaySettings.getScreenOffTimeout();
	}
	
	public boolean isAutoBrightness()
	{
		return autoBrightness;
	}

	public void setAutoBrightness(boolean autoBrightness)
	{
		this.autoBrightness = autoBrightness;
	}

	public int getScreenBrightness()
	{
		return screenBrightness;
	}

	public void setScreenBrightness(int screenBrightness)
	{
		this.screenBrightness = screenBrightness;
	}

	public void setScreenOffTimeout(String screenOffTimeout)
	{
		this.screenOffTimeout = screenOffTimeout;
	}
	
	public String getScreenOffTimeout()
	{
		return screenOffTimeout;
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean result = o != null && o instanceof DisplaySettings;
		
		if(result)
		{
			DisplaySettings ds = (DisplaySettings)o;
			// Two null timeouts match; one null and one set do not.
			boolean sameScreenOffTimeout = (this.screenOffTimeout == null && ds.getScreenOffTimeout() == null);
			sameScreenOffTimeout = sameScreenOffTimeout || (this.screenOffTimeout != null && this.screenOffTimeout.equals(ds.getScreenOffTimeout()));
			// For example, two auto-mode snapshots with brightness 100 and 40 are equal, but in
			// manual mode the same pair is not.
			boolean sameAutoBrightness = ds.isAutoBrightness() == this.autoBrightness;
			// with automatic brightness the manual brightness value is irrelevant
			boolean sameScreenBrightness = sameAutoBrightness && (this.autoBrightness || ds.getScreenBrightness() == this.screenBrightness);
			
			result = sameScreenBrightness && sameScreenOffTimeout;
		}
		
		return result;
	}
}
