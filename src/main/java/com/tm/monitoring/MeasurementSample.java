package com.tm.monitoring;

/**
 * A stored incident: when it was taken, where, on which cell type, its status (0 open, 1 resolved)
 * and the session (ticket) id.
 */
public final class MeasurementSample {
	private final long timestamp;
	private final double latitude;
	private final double longitude;
	private final int cellType;
	private int status;
	private final String sessionId;

	public MeasurementSample(long timestamp, double latitude, double longitude, int cellType, int status,
			String sessionId) {
		this.timestamp = timestamp;
		this.latitude = latitude;
		this.longitude = longitude;
		this.cellType = cellType;
		this.status = status;
		this.sessionId = sessionId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getCellType() {
		return cellType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSessionId() {
		return sessionId;
	}
}
