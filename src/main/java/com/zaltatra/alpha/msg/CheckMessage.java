package com.zaltatra.alpha.msg;

/**
 * Asks the server for the oldest push waiting for this session's user.
 */
public class CheckMessage {

	private String sessionId;

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String toString() {
		return "CheckMessage [sessionId=" + sessionId + "]";
	}
}
