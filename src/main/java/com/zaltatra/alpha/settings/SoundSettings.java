/*
 * Holds one Volume per audio stream listed in SoundUtils.streams, read from an AudioManager,
 * decoded from either message type, or copied from another instance. Equality looks only at
 * current levels.
 */
package com.zaltatra.alpha.settings;

import android.media.AudioManager;

import com.zaltatra.alpha.msg.NewSetupMessage;
import com.zaltatra.alpha.msg.SysInfoMessage;
import com.zaltatra.alpha.util.SoundUtils;

/**
 * The class represents the current volume settings on the device.
 */
public class SoundSettings {

	/**
	 * Sized to the number of streams; every constructor fills it by index in that stream order.
	 */
	private Volume[] volumes = new Volume[SoundUtils.streams.length];

	protected SoundSettings(final AudioManager audioManager) {
		for (int i = 0; i < volumes.length; i++) {
			volumes[i] = new Volume(audioManager
					.getStreamVolume(SoundUtils.streams[i]), audioManager
					.getStreamMaxVolume(SoundUtils.streams[i]));
		}
	}

	public SoundSettings(final SysInfoMessage msg) {
		String[] currentVolumes = msg.getCurrentVolumes().split(";");
		String[] maximumVolumes = msg.getMaximumVolumes().split(";");

		// Current and maximum lists are ';'-separated and paired by position, e.g. "5;7" with
		// "15;7" gives 5 of 15 and 7 of 7; the count comes from the current list.
		for (int i = 0; i < currentVolumes.length; i++) {
			volumes[i] = new Volume(Integer.valueOf(currentVolumes[i]),
					Integer.valueOf(maximumVolumes[i]));
		}
	}

	public SoundSettings(final NewSetupMessage msg) {
		String[] currentVolumes = msg.getVolumes().split(";");
		for (int i = 0; i < SoundUtils.VolumeType.NUMBER_OF_VOLUMES.ordinal(); i++) {
			// Setup messages carry only levels, so each level is also used as its maximum.
			volumes[i] = new Volume(Integer.valueOf(currentVolumes[i]), Integer
					.valueOf(currentVolumes[i]));
		}
	}

	protected SoundSettings(final SoundSettings soundSettings) {
		Volume[] srcVolumes = soundSettings.getVolumes();
		// Builds fresh Volume objects so later changes to one settings object do not reach the
		// other.
		for (int i = 0; i < SoundUtils.VolumeType.NUMBER_OF_VOLUMES.ordinal(); i++) {
			volumes[i] = new Volume(srcVolumes[i].getCurrentValue(),
					srcVolumes[i].getMaxValue());
		}
	}

	public static SoundSettings getLocalSoundSettings(
			final AudioManager audioManager) {
		return new SoundSettings(audioManager);
	}

	public Volume[] getVolumes() {
		return volumes;
	}

	public void setVolumes(final Volume[] volumes) {
		this.volumes = volumes;
	}

	@Override
	public boolean equals(final Object o) {
		boolean result = false;
		if (o != null && o instanceof SoundSettings) {
			SoundSettings s = (SoundSettings) o;
			if ((volumes == null) && (s.getVolumes() == null)) {
				result = true;
			} else if ((volumes != null) && (s.getVolumes() != null)) {
				result = true;

				Volume[] sVolumes = s.getVolumes();
				// Walks this object's array and compares current values only, so 5 of 15 equals 5
				// of 7.
				for (int i = 0; i < volumes.length; i++) {
					if (volumes[i].getCurrentValue() != sVolumes[i]
							.getCurrentValue()) {
						return false;
					}
				}
			}
		}
		return result;
	}
}
