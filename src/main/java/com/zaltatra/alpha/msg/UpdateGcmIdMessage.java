/*
 * Request bean pairing the session id with this device's push registration id; both stay null
 * until set.
 */
package com.zaltatra.alpha.msg;

/**
 * Tells the server the push registration id of this device.
 */
public class UpdateGcmIdMessage {

	private String sessionId;
	private String gcmId;

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getGcmId() {
		return gcmId;
	}
	public void setGcmId(String gcmId) {
		this.gcmId = gcmId;
	}

	@Override
	public String toString() {
		return "UpdateGcmIdMessage [sessionId=" + sessionId + ", gcmId=" + gcmId + "]";
	}
}
