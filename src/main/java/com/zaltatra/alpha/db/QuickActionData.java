package com.zaltatra.alpha.db;

/**
 * A received quick action: its row id, the sender's id and the encoded action.
 */
public class QuickActionData {

	private final int id;
	private final long srcId;
	private final String data;

	public QuickActionData(int id, long srcId, String data) {
		this.id = id;
		this.srcId = srcId;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public long getSrcId() {
		return srcId;
	}

	public String getData() {
		return data;
	}
}
