/*
 * Plain bean for a message to one user: the sender's session, the recipient's id and name, and the
 * content string, each with a getter and setter.
 */
package com.zaltatra.alpha.msg;

/**
 * A short message to another user: content is a SimpleMessageType name or an encoded quick action.
 */
public class SimpleMessage {

	private String sessionId;
	/**
	 * The recipient's user id, a long that is 0 until set, unlike the string srcId of
	 * PushNotification.
	 */
	private long dstId;
	private String dstName;
	/**
	 * Either a SimpleMessageType name or an encoded quick action, so the receiver must tell the
	 * two apart.
	 */
	private String content;

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public long getDstId() {
		return dstId;
	}
	public void setDstId(long dstId) {
		this.dstId = dstId;
	}
	public String getDstName() {
		return dstName;
	}
	public void setDstName(String dstName) {
		this.dstName = dstName;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "SimpleMessage [sessionId=" + sessionId + ", dstId=" + dstId + ", dstName=" + dstName + ", content=" + content + "]";
	}
}
