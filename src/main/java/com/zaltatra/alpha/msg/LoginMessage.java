package com.zaltatra.alpha.msg;

/**
 * Sent to log in: the user's chosen name and a description of the device.
 */
public class LoginMessage {

	private String name;
	private String device;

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
		return "LoginMessage [name=" + name + ", device=" + device + "]";
	}
}
