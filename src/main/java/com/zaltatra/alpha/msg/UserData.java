/*
 * Plain bean of a user's name and device as the server returns them; toString prints both.
 */
package com.zaltatra.alpha.msg;

/**
 * Server reply naming the destination user and device.
 */
public class UserData {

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
		return "UserData [name=" + name + ", device=" + device + "]";
	}
}
