/*
 * Forwards every progress change of any seek bar, whether it comes from the user or from code, to
 * one SeekBarProgressUpdater keyed by the bar's view id. Touch start and stop are ignored.
 */
package com.zaltatra.alpha.view;

import android.widget.SeekBar;

/**
 * Passes each progress change on as updateProgress(seekBar id, progress).
 */
public class SimpleOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
{
	private final SeekBarProgressUpdater updater;

	public SimpleOnSeekBarChangeListener(SeekBarProgressUpdater updater)
	{
		this.updater = updater;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		updater.updateProgress(seekBar.getId(), progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
