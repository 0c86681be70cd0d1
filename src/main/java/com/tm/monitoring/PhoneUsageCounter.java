/*
 * Accumulates phone activity counters and writes them as tagged fields into a report, resetting
 * them after each write. updateActiveTime adds the whole seconds of elapsed realtime since the
 * previous call, and appendStats reports that total plus the time up to the report, then clears
 * the per-report counters and the stored reboot number. Each report therefore covers only the
 * interval since the one before.
 */
package com.tm.monitoring;

import android.os.SystemClock;

import com.tm.e.prefs.AppPrefs;
import com.zalrerix.util.ByteTransformer;

public final class PhoneUsageCounter {
	public long lastActiveTime = 0;
	public int activeSeconds = 0;
	public int reconnectCount = 0;
	int dataConnectionType;
	
	long lastStateTime;
	
	long lastEventTime;
	int eventCount;
	int outageEventCount;
	public int dataStopCount;
	

	long lastOutage;
	int outageCount;
	
	long lastDataTime;
	
	/**
	 * Zero means no time has been recorded yet, so the next updateActiveTime only sets it.
	 */
	public long lastTimestamp = 0;
	
	int resetCount;
	
	public int multipartCount = 0;
	
	long lastChangeTime;
	int changeCount;
	
	int pauseCount;
	
	long lastRestoreTime;
	int restoreCount;
	
	long lastPlayTime;
	int restartCount;
	
	long lastWakeTime;
	int wakeCount;
	
	long lastScreenTime;
	int screenOnCount;
	int screenOffCount;
		
	int retryCount;
	
	long lastLatitude;
	long lastLongitude;
	
	int stateChangeCount;
	
	int roamingState;
		
	public final void updateActiveTime() {
		final long systemTime = SystemClock.elapsedRealtime();
		// Skipped on the first call and when the clock did not advance; e.g. 2500 ms since the
		// last call adds 2 s, and the leftover 500 ms is lost.
		if (this.lastTimestamp > 0 && systemTime > this.lastTimestamp)
			this.activeSeconds += (int) ((systemTime - this.lastTimestamp) / 1000);
		this.lastTimestamp = systemTime;
	}
	
	/**
	 * ptt appears only once a previous report set lastActiveTime. paut adds the seconds between
	 * lastTimestamp and timestamp, e.g. 30 stored seconds with timestamp 5000 ms later gives
	 * paut{35}. After writing, the timestamps move forward and the counters restart at zero.
	 */
	public final  void appendStats(final StringBuilder b, final long currentTime, final long timestamp)
	{
		if(lastActiveTime > 0){
			b.append("ptt{" + (int) ((currentTime-lastActiveTime) / 1000) + "}");
		}
		b.append("paut{" + (activeSeconds+(int) ((timestamp-lastTimestamp) / 1000)) + "}");
		b.append("pars{" + reconnectCount + "}");
		b.append("pdrs{" + dataStopCount + "}");
		b.append("pmp{" + multipartCount + "}");
		b.append("plm{");
		b.append(ByteTransformer.formatTime(lastWakeTime));
		b.append("}");
		b.append("preb{"+AppPrefs.getRebootNumber()+"}");
		lastActiveTime = currentTime;
		lastTimestamp = timestamp;
		activeSeconds = 0;
		reconnectCount = 0;
		dataStopCount = 0;
		multipartCount = 0;
		AppPrefs.setRebootNumber(0);		
	}
	
	
	public final void setDataState( int state)
	{
		this.dataConnectionType = state;
	}
	
	public final void setLastEventTime( long time)
	{
		this.lastEventTime = time;
		this.eventCount++;
	}
	
	public final void incrementOutageEvents()
	{
		this.outageEventCount++;
	}
	
	public final void recordLastOutage( long duration)
	{
		this.lastOutage = duration;
		this.outageCount++;
	}

	public final void setRoamingState( int state)
	{
		this.roamingState = state;
	}
	
	public final void incrementRetries()
	{
		this.retryCount++;
	}
}
