package com.zaltatra.alpha.msg;

/**
 * Asks the server for the bytes of an uploaded file.
 */
public class DownloadMessage {

	private String sessionId;
	private long fileId;

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public long getFileId() {
		return fileId;
	}
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	@Override
	public String toString() {
		return "DownloadMessage [sessionId=" + sessionId + ", fileId=" + fileId + "]";
	}
}
