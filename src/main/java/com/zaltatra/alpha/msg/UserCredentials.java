package com.zaltatra.alpha.msg;

/**
 * Server reply to a login: the new user id and the session id that later requests carry.
 */
public class UserCredentials {

	private long userId;
	private String sessionId;

	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String toString() {
		return "UserCredentials [userId=" + userId + ", sessionId=" + sessionId + "]";
	}
}
