package com.zaltatra.alpha.db;

/**
 * A remote user: id, name and device, as kept in the recent contacts list.
 */
public class Contact {

	private long id;
	private String name;
	private String device;

	public Contact() {
	}

	public Contact(long id, String name, String device) {
		this.id = id;
		this.name = name;
		this.device = device;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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
}
