/*
 * Downloads a media file by id for the current session in the background, hands the bytes to
 * wallpaper or sound helpers, and reports back with a broadcast. Callers send DOWNLOAD_WALLPAPER
 * or DOWNLOAD_RINGTONE with FILE_ID and TITLE extras. They then listen for WALLPAPER_READY, which
 * carries the saved file path, or for RINGTONE_READY.
 */
package com.zaltatra.alpha;

import android.content.Intent;

import com.zaltatra.alpha.msg.DownloadMessage;
import com.zaltatra.alpha.net.Downloader;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.SoundUtils;
import com.zaltatra.alpha.util.WallpaperUtils;

public class MediaFilesService extends AbstractIntentService {
	public static final String DOWNLOAD_WALLPAPER = "com.zaltatra.alpha.DownloadWallpaper";
	public static final String DOWNLOAD_RINGTONE = "com.zaltatra.alpha.DownloadRingtone";
	
	public static final String WALLPAPER_READY = "com.zaltatra.alpha.WallpaperReady";
	public static final String RINGTONE_READY = "com.zaltatra.alpha.RingtoneReady";
	
	public static final String FILE_ID = "fileId";
	public static final String TITLE = "title";
	public static final String WALLPAPER_FILE_PATH = "wallpaperFilePath";

	public MediaFilesService() {
		super(MediaFilesService.class.toString());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Intent resultIntent = new Intent();
		
		// Both actions share the download step. The action is checked again below only to choose
		// how the bytes are handled and which reply action is sent.
		if (DOWNLOAD_WALLPAPER.equals(action) || DOWNLOAD_RINGTONE.equals(action)) {
			long fileId = intent.getExtras().getLong(FILE_ID);
			String title = intent.getExtras().getString(TITLE);

			DownloadMessage message = MessageUtils.createDownloadMessage(getMySessionId(), fileId);
			
			Downloader downloader = new Downloader(getUrlForMessage(MessageUtils.MessageType.DOWNLOAD));
			byte[] bytes = downloader.start(message);
			
			if (DOWNLOAD_WALLPAPER.equals(action)) {
				String wallpaperFilePath = WallpaperUtils.handleBytes(this, bytes, title);
				
				resultIntent.setAction(WALLPAPER_READY);
				resultIntent.putExtra(WALLPAPER_FILE_PATH, wallpaperFilePath);
			} else {
				SoundUtils.handleBytes(this, bytes, title);
				
				resultIntent.setAction(RINGTONE_READY);
			}
		}
		
		// A broadcast goes out for every intent. For an unknown action it has no action set, only
		// the default category.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		sendBroadcast(resultIntent);
	}

}
