/*
 * Request bean pairing the caller's session id with the id of the message to fetch. messageId is 0
 * until setMessageId is called.
 */
package com.zaltatra.alpha.msg;

/**
 * Asks the server for a stored message by its id.
 */
public class GetMessage {

	private String sessionId;
	private long messageId;

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public long getMessageId() {
		return messageId;
	}
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	@Override
	public String toString() {
		return "GetMessage [sessionId=" + sessionId + ", messageId=" + messageId + "]";
	}
}
