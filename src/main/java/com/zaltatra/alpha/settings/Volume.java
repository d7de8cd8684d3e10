/*
 * Pairs a stream's current level, which can change, with its fixed maximum.
 */
package com.zaltatra.alpha.settings;

public class Volume {

	private int currentValue;

	private final int maxValue;

	public Volume(final int currentValue, final int maxValue) {
		this.currentValue = currentValue;
		this.maxValue = maxValue;
	}

	public void setCurrentValue(final int currentValue) {
		this.currentValue = currentValue;
	}

	public int getCurrentValue() {
		return currentValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	@Override
	public boolean equals(final Object o) {

		// Equal only when both the current and maximum values match, unlike SoundSettings, which
		// compares current levels alone.
		boolean result = false;
		if (o != null && o instanceof Volume) {
			Volume v = (Volume) o;
			if ((v.getCurrentValue() == currentValue)
					&& (v.getMaxValue() == maxValue)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
}
