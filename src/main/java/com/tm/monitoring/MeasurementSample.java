package com.tm.monitoring;

/**
 * A stored incident: when it was taken, where (latitude kept as cell signal, longitude as cell
 * quality), on which cell type, its cell count (0 open, 1 resolved) and the session (ticket) id.
 */
public final class MeasurementSample {
	private final long timestamp;
	private final double cellSignal;
	private final double cellQuality;
	private final int cellType;
	private int cellCount;
	private final String sessionId;

	public MeasurementSample(long timestamp, double cellSignal, double cellQuality, int cellType, int cellCount,
			String sessionId) {
		this.timestamp = timestamp;
		this.cellSignal = cellSignal;
		this.cellQuality = cellQuality;
		this.cellType = cellType;
		this.cellCount = cellCount;
		this.sessionId = sessionId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public double getCellSignal() {
		return cellSignal;
	}

	public double getCellQuality() {
		return cellQuality;
	}

	public int getCellType() {
		return cellType;
	}

	public int getCellCount() {
		return cellCount;
	}

	public void setCellCount(int cellCount) {
		this.cellCount = cellCount;
	}

	public String getSessionId() {
		return sessionId;
	}
}
