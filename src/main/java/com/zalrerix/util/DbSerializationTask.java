/*
 * Queues changed objects and writes them to the database on one background thread, which all
 * instances share through a static field. The worker serializes the queue under this task's lock,
 * then reports timing and success to the stats sink and the phone usage counter.
 */
package com.zalrerix.util;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.PhoneUsageCounter;
import com.tm.traffic.StatsSink;
import java.util.ArrayList;
import java.util.List;

public final class DbSerializationTask implements Runnable {
	private static Thread worker = null;
	private final DataHelper dataHelper;
	private final List<IDBSerialization> pending;
	private final StatsSink statsSink;
	
	public DbSerializationTask(DataHelper dataHelper, StatsSink statsSink) {
		this.dataHelper = dataHelper;
		this.statsSink = statsSink;
		this.pending = new ArrayList<IDBSerialization>();
	}
	
	/**
	 * Only objects with changes are queued. Returns false for null or for an unchanged object.
	 * The queue is guarded by this task's lock, which the worker holds while it writes.
	 */
	public final synchronized boolean enqueue(IDBSerialization serialization) {
		if ((serialization != null) && serialization.hasChanges()) {
			pending.add(serialization);
			return true;
		}
		return false;
	}
	
	public final synchronized boolean flush() {
		// If an earlier worker is still running, the queued objects drop their changes and are
		// removed rather than waiting.
		if ((worker != null) && worker.isAlive()) {
			// clean previous changes
			for (int i = pending.size() - 1; i >= 0; i--) {
				pending.get(i).discardChanges();
				pending.remove(i);
			}
			return false;
		} else {
			worker = new Thread(this);
			worker.start();
			return true;
		}
	}

	@Override
	public final void run() {
		final long wallStart = System.currentTimeMillis();
		final long nanoStart = System.nanoTime();
		boolean dbSuccess = false;
		if ((dataHelper != null) && dataHelper.isReady()) {
			try {
				// Holding the lock stops enqueue and flush from changing the list during
				// iteration. If a serialize call throws, the list is not cleared.
				synchronized (this) {
					for (IDBSerialization serialization : pending) {
						serialization.serialize(dataHelper);
					}
					pending.clear();
				}
				dbSuccess = true;
			} catch(Exception e) {
				Monitor.handleException(e);
				dbSuccess = false;
			}
		} else {
			dbSuccess = false;
			Monitor.handleException(new Exception("DataHelper null or not ready!"));
		}
		// A failed or skipped write also counts as an outage event.
		statsSink.recordDbAccess((int)((System.nanoTime() - nanoStart)/1e6),dbSuccess);
		final int dbTime = (int)(System.currentTimeMillis() - wallStart);
		final PhoneUsageCounter phoneUsageCounter = Monitor.getPhoneUsageCounter();
		phoneUsageCounter.setLastEventTime(wallStart);
		phoneUsageCounter.setDataState(dbTime);
		if (!dbSuccess)
			phoneUsageCounter.incrementOutageEvents();
	}
}
