/*
 * Plain bean for one waiting push. Ids, sequence number and type are all text, so any reader that
 * needs a number parses it, and a field never set stays null. toString prints every field, data
 * included.
 */
package com.zaltatra.alpha.msg;

/**
 * A push waiting on the server; every field is a string, as PushMessageHandler reads them.
 */
public class PushNotification {

	private String srcId;
	/**
	 * Text, not a number: ordering by it needs parsing first.
	 */
	private String sequenceNumber;
	/**
	 * The type as text; it decides how data is read.
	 */
	private String messageType;
	/**
	 * The push payload as text, interpreted according to messageType.
	 */
	private String data;
	/**
	 * Text, unlike the long messageId in GetMessage.
	 */
	private String messageId;
	private String srcName;
	private String srcDevice;

	public String getSrcId() {
		return srcId;
	}
	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}
	public String getSequenceNumber() {
		return sequenceNumber;
	}
	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getSrcName() {
		return srcName;
	}
	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}
	public String getSrcDevice() {
		return srcDevice;
	}
	public void setSrcDevice(String srcDevice) {
		this.srcDevice = srcDevice;
	}

	@Override
	public String toString() {
		return "PushNotification [srcId=" + srcId + ", sequenceNumber=" + sequenceNumber + ", messageType=" + messageType + ", data=" + data + ", messageId=" + messageId + ", srcName=" + srcName + ", srcDevice=" + srcDevice + "]";
	}
}
