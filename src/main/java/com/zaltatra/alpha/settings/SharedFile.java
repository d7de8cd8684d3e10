package com.zaltatra.alpha.settings;

import java.io.File;

/**
 * A file shared as a quick action: the local file, its title, its name as sent and the server's
 * file id (0 before upload).
 */
public class SharedFile {

	private final File file;
	private final String title;
	private final String name;
	private final long id;

	public SharedFile(File file, String title, String name, long id) {
		this.file = file;
		this.title = title;
		this.name = name;
		this.id = id;
	}

	public File getFile() {
		return file;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "SharedFile [file=" + file + ", title=" + title + ", name=" + name + ", id=" + id + "]";
	}
}
