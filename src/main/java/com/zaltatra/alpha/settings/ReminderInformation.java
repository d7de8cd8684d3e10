/*
 * Holds a reminder's title and date and converts it to and from a compact string: the title with a
 * two-character length prefix, followed by the date as twelve digits of year, month, day, hour and
 * minute.
 */
package com.zaltatra.alpha.settings;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zaltatra.alpha.util.StringUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderInformation implements Serializable {

	private static final String DATE_FORMAT = "yyyyMMddHHmm";
	private static final int TITLE_LENGTH_PART_SIZE = 2;

	private static final long serialVersionUID = -740741216580939049L;

	private Date date;

	private String title;

	public Date getDate() {
		return date;
	}

	public void setDate(final Date date) {
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	@SuppressLint("SimpleDateFormat")
	public String encode() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		String dateAndTime = dateFormat.format(date);
		// decode reads back exactly TITLE_LENGTH_PART_SIZE characters as the length, so a title
		// longer than 99 characters cannot round-trip.
		return StringUtils.encodeWithLength(title, TITLE_LENGTH_PART_SIZE) + dateAndTime;
	}

	@SuppressLint("SimpleDateFormat")
	public static ReminderInformation decode(final String rawRemiderInformation) {
		// Null or empty input returns null.
		if (StringUtils.isNotEmpty(rawRemiderInformation)) {
			int offset, length;

			offset = 0;
			ReminderInformation info = new ReminderInformation();
			// A non-numeric prefix throws NumberFormatException out of decode; only date parse
			// errors are caught.
			length = Integer.valueOf(rawRemiderInformation.substring(offset,
					offset + TITLE_LENGTH_PART_SIZE));
			offset = offset + TITLE_LENGTH_PART_SIZE;
			// True only for a positive length; with length 0 the title stays null.
			if (offset + length > offset) {
				info.setTitle(rawRemiderInformation.substring(offset, offset
						+ length));
			}
			offset = offset + length;

			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			try {
				// For "03Gym" plus twelve digits, length is 3, the title is "Gym" and everything
				// from index 5 is parsed as the date.
				info.setDate(dateFormat.parse(rawRemiderInformation.substring(
						offset, rawRemiderInformation.length())));
			} catch (ParseException e) {
				Log.e(ReminderInformation.class.toString(), "decode", e);
				return null;
			}

			return info;
		}
		return null;
	}

	@Override
	public String toString() {
		DateFormat timeFormat = DateFormat
				.getTimeInstance(DateFormat.SHORT);
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

		return title + " " + timeFormat.format(date) + ", "
				+ dateFormat.format(date);
	}

}
