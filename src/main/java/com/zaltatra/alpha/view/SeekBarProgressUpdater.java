package com.zaltatra.alpha.view;

/**
 * Receives the new progress of the seek bar with the given id.
 */
public interface SeekBarProgressUpdater
{
	void updateProgress(int seekBarId, int progress);
}
