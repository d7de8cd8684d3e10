package com.zaltatra.alpha.view;

/**
 * Receives a progress value out of max.
 */
public interface SeekBarProgressUpdater
{
	void updateProgress(int value, int max);
}
