/*
 * Helpers that turn arbitrary strings into file names and paths by removing characters, take the
 * last path segment, and classify a name as image, audio or neither by its extension.
 */
package com.zaltatra.alpha.view;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zaltatra.alpha.util.StringUtils;

import java.io.File;

public class FileUtils
{
	private static final String TAG = FileUtils.class.toString();
	private static final String DEFAULT_FILE_NAME = "file";
	private static final String ILLEGAL_CHARACTERS = "[^a-zA-Z0-9.-]";
	private static final String[] IMAGE_EXTENSIONS = new String[]{"jpg", "jpeg", "png", "gif"};
	private static final String[] AUDIO_EXTENSIONS = new String[]{"mp3", "mp4", "m4a", "aac", "3gp", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "ogg", "wav"};
	
	public static enum MediaType
	{
		IMAGE,
		AUDIO,
		NONE;
	}
	
	/**
	 * Keeps only ASCII letters, digits, dots and hyphens, so "My Song (1).mp3" becomes
	 * "MySong1.mp3". Null becomes "file", but an all-illegal input returns the empty string.
	 */
	public static String createLegalFileName(String input)
	{
		if (input == null)
		{
			input = DEFAULT_FILE_NAME;
		}
		return input.replaceAll(ILLEGAL_CHARACTERS, "");
	}
	
	public static String createLegalPath(String input)
	{
		String path = File.separator + DEFAULT_FILE_NAME;
		try
		{
			// Only the last segment is cleaned. On null input, or a path like "/" whose split
			// yields no segments, the exception is logged and "/file" is returned.
			String segments[] = input.split(File.separator);
			int lastIndex = segments.length - 1;
			segments[lastIndex] = createLegalFileName(segments[lastIndex]);
			path = StringUtils.join(segments, File.separator);
		}
		catch (Exception e)
		{
			Log.e(TAG, "createLegalPath", e);
		}
		return path;
	}

	public static String getFileName(String input)
	{
		String fileName = DEFAULT_FILE_NAME;
		try
		{
			// Trailing separators are dropped by split, so "a/b/" gives "b"; null input yields
			// "file".
			String segments[] = input.split(File.separator);
			int lastIndex = segments.length - 1;
			fileName = segments[lastIndex];
		}
		catch (Exception e)
		{
			Log.e(TAG, "getFileName", e);
		}
		return fileName;
	}

	@SuppressLint("DefaultLocale")
	public static MediaType getMediaType(String name)
	{
		// Matching is a case-insensitive suffix test after a dot, with images checked first, so
		// "photo.JPG" is IMAGE; a null name throws.
		for (String extension : IMAGE_EXTENSIONS)
		{
			if (name.toLowerCase().endsWith("." + extension))
			{
				return MediaType.IMAGE;
			}
		}
		for (String extension : AUDIO_EXTENSIONS)
		{
			if (name.toLowerCase().endsWith("." + extension))
			{
				return MediaType.AUDIO;
			}
		}
		return MediaType.NONE;
	}
}
