package com.zaltatra.alpha.settings;

import java.io.File;

/**
 * A wallpaper or ringtone in a setup: the local file (null when none is picked or on the target
 * side), the server's file id (0 before upload) and its title.
 */
public class MediaFileInfo {

	private File file;
	private long fileId;
	private String title;

	public MediaFileInfo() {
	}

	public MediaFileInfo(File file, long fileId, String title) {
		this.file = file;
		this.fileId = fileId;
		this.title = title;
	}

	public File getFile() {
		return file;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public String getTitle() {
		return title;
	}
}
