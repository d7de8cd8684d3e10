/*
 * Plain bean holding a user's id and session together with the name and device. Each field has a
 * getter and setter. toString prints all four, the session id included.
 */
package com.zaltatra.alpha.msg;

/**
 * User credentials with the user's name and device.
 */
public class ExtendedUserCredentials {

	/**
	 * A long, so it is 0 until setUserId is called.
	 */
	private long userId;
	private String sessionId;
	private String name;
	private String device;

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
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}

	@Override
	public String toString() {
		return "ExtendedUserCredentials [userId=" + userId + ", sessionId=" + sessionId + ", name=" + name + ", device=" + device + "]";
	}
}
