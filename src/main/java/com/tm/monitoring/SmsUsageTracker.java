/*
 * Counts sent and received SMS in day slices, sends per-network-type events, logs each slice, and
 * checks monthly, daily, weekly and custom SMS limits kept in preferences. The constructor seeds
 * running records and counts, and reads limits and reached marks from preferences. updateSmsLimits
 * walks from lastCheckTime to now through recordSmsUsage, then for each period reloads settings
 * into the collection's tracker, counts sent SMS in that period, raises prior warnings and reached
 * marks, and stores them back. lastCheckTime is the shared cursor: each recordSmsUsage call counts
 * from it and moves it forward.
 */
package com.tm.monitoring;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.tm.android.AndroidClock;
import com.tm.config.FeatureFlags;
import com.tm.e.prefs.AppPrefs;
import com.tm.usage.UsageStore;
import com.zalrerix.util.ByteTransformer;
import com.zalrerix.util.CalendarUtils;
import com.zalrerix.util.CellLocationKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class SmsUsageTracker implements TMMessage  {

	/**
	 * Day of month on which the monthly period starts; compared with Calendar.DAY_OF_MONTH.
	 */
	private int monthStartDay = 1;
	/**
	 * Compared with Calendar.DAY_OF_WEEK, so it holds the preference value plus one.
	 */
	private int weekStartDay = 0;
	private int customStartDay = 0;

	/**
	 * Resolved from Monitor on first use and kept; networkType is refreshed from it on every
	 * slice.
	 */
	private UsageStore cachedUsageStore;
	/**
	 * Chooses the record bucket in recordSmsUsage: 1 goes to the roaming records, 2 to wifi, 3 to
	 * other, and any other value to cell.
	 */
	private int networkType = 0;
	
	/**
	 * End of the last counted slice; the next count starts here.
	 */
	long lastCheckTime;
	private int customDayCount;


	/**
	 * Running per-day totals sent as events. The second argument is 1 for received and 0 for sent,
	 * matching the per-slice records built in recordSmsUsage.
	 */
	final EventRecord inboundSmsCell = new EventRecord(3, 1);
	final EventRecord outboundSmsCell = new EventRecord(3, 0);
	final EventRecord inboundSmsRoaming = new EventRecord(14, 1);
	final EventRecord outboundSmsRoaming = new EventRecord(14, 0);
	final EventRecord inboundSmsWifi = new EventRecord(15, 1);
	final EventRecord outboundSmsWifi = new EventRecord(15, 0);
	final EventRecord inboundSmsOther = new EventRecord(16, 1);
	final EventRecord outboundSmsOther = new EventRecord(16, 0);

	private long monthLimit;
	private boolean monthLimitEnabled;
	private long weekLimit;
	private boolean weekLimitEnabled;
	private long dayLimit;
	private boolean dayLimitEnabled;
	private long customLimit;
	private boolean customLimitEnabled;
	
	/**
	 * Seeded from CallRecords over the current monthly period, then increased by every slice.
	 */
	int incomingSmsCount;
	int outgoingSmsCount;
	
	/**
	 * -1 means not reached; otherwise it holds the period marker in force when the limit was hit
	 * (a month, day of month or week of year).
	 */
	private int monthLimitReached;
	private int weekLimitReached;
	private int dayLimitReached;
	private int customLimitReached;
	
	/**
	 * Wall-clock time in milliseconds at which the limit was reached, or -1 when unset.
	 */
	private long monthLimitTime;
	private long weekLimitTime;
	private long dayLimitTime;
	private long customLimitTime;
	

	SmsUsageTracker()
	{
		final long time = System.currentTimeMillis();
		this.lastCheckTime = time;
		
		this.inboundSmsCell.timestamp = time;
		this.outboundSmsCell.timestamp = time;
		this.inboundSmsRoaming.timestamp = time;
		this.outboundSmsRoaming.timestamp = time;
		this.inboundSmsWifi.timestamp = time;
		this.outboundSmsWifi.timestamp = time;
		this.inboundSmsOther.timestamp = time;
		this.outboundSmsOther.timestamp = time;
		
		this.inboundSmsCell.value = 0;
		this.outboundSmsCell.value = 0;
		this.inboundSmsRoaming.value = 0;
		this.outboundSmsRoaming.value = 0;
		this.inboundSmsWifi.value = 0;
		this.outboundSmsWifi.value = 0;
		this.inboundSmsOther.value = 0;
		this.outboundSmsOther.value = 0;

		// count[0] is taken as sent and count[1] as received; when CallRecords has no instance,
		// count stays null and both totals stay 0.
		int[] count = null;
		if(CallRecords.getInstance()!=null)
		{
			int startDay = AppPrefs.getStartDayMonth();
			long monthStart = CalendarUtils.getMonthStartMillis(AndroidClock.getInstance(), startDay); 
			count = CallRecords.countInRange(monthStart, AndroidClock.getInstance().now());
		}
		
		if(count!=null)
		{
			this.outgoingSmsCount = count[0];
			this.incomingSmsCount = count[1];
		}
		
		// A limit is only checked when its flag is set and its value is above 0.
		monthLimit = AppPrefs.readLong("PREF_SMSLIMIT_MONTH", 0L);
		monthLimitEnabled = AppPrefs.readBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false);
		monthStartDay = AppPrefs.readInt("PREF_STARTDAY_MONTH_SMS", 1);
		weekLimit = AppPrefs.readLong("PREF_SMSLIMIT_WEEK", 0L);
		weekLimitEnabled = AppPrefs.readBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false);
		// Stored one higher than the preference value, as a Calendar.DAY_OF_WEEK. The refresh in
		// updateSmsLimits does the same.
		weekStartDay = AppPrefs.readInt("PREF_STARTDAY_WEEK_SMS", 1) + 1;
		dayLimit = AppPrefs.readLong("PREF_SMSLIMIT_DAY", 0L);
		dayLimitEnabled = AppPrefs.readBoolean("PREF_SMSLIMIT_DAY_ENABLED", false);
		customLimit = AppPrefs.readLong("PREF_SMSLIMIT_CUSTOM", 0L);
		customLimitEnabled = AppPrefs.readBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false);
		customStartDay = AppPrefs.readInt("PREF_STARTDAY_CUSTOM_SMS", 1);
		customDayCount= AppPrefs.readInt("PREF_NUMBERDAY_CUSTOM_SMS", 1);
		
		// Restoring the marks keeps a limit already hit in this period from being reported again
		// after a restart.
		monthLimitReached = AppPrefs.readInt("PREF_SMSLIMIT_MONTH_REACHED", -1);
		weekLimitReached = AppPrefs.readInt("PREF_SMSLIMIT_WEEK_REACHED", -1);
		dayLimitReached = AppPrefs.readInt("PREF_SMSLIMIT_DAY_REACHED", -1);
		customLimitReached = AppPrefs.readInt("PREF_SMSLIMIT_CUSTOM_REACHED", -1);

		// Times start at -1 on construction even when a reached mark was restored.
		this.monthLimitTime = -1l;
		this.weekLimitTime = -1l;
		this.dayLimitTime = -1L;
		this.customLimitTime = -1L;
		
	}


	/**
	 * Updates the SMS limits.
	 * Also logs the SMS usage with timestamp.
	 */
	final int updateSmsLimits() {

		long time = System.currentTimeMillis();
		
		int smsCount = 0;
		// The first slice runs from lastCheckTime to the end of its day or to now. Example: last
		// check on day D at 22:00, now D+2 at 03:00 gives slices to D+1 00:00, then D+1 to D+2,
		// then D+2 to 03:00. The first slice keeps adding to the running totals; each later slice
		// resets them and stamps them with the day start, so events carry per-day totals.
		long dayStart = ByteTransformer.startOfDay(lastCheckTime);
		long sliceEnd = Math.min(time, dayStart + CalendarUtils.MILLIS_PER_DAY);
		
		smsCount += recordSmsUsage(sliceEnd);

		 dayStart += CalendarUtils.MILLIS_PER_DAY;
 
		 while (dayStart < time) {
							
			this.inboundSmsCell.timestamp = dayStart;
			this.outboundSmsCell.timestamp = dayStart;
			this.inboundSmsRoaming.timestamp = dayStart;
			this.outboundSmsRoaming.timestamp = dayStart;
			this.inboundSmsWifi.timestamp = dayStart;
			this.outboundSmsWifi.timestamp = dayStart;
			this.inboundSmsOther.timestamp = dayStart;
			this.outboundSmsOther.timestamp = dayStart;
			
			this.inboundSmsCell.value = 0;
			this.outboundSmsCell.value = 0;
			this.inboundSmsRoaming.value = 0;
			this.outboundSmsRoaming.value = 0;
			this.inboundSmsWifi.value = 0;
			this.outboundSmsWifi.value = 0;
			this.inboundSmsOther.value = 0;
			this.outboundSmsOther.value = 0;
			
			smsCount += recordSmsUsage( Math.min( time, dayStart + CalendarUtils.MILLIS_PER_DAY));
			
			dayStart += CalendarUtils.MILLIS_PER_DAY;
		}

		// Each block re-fetches the collection and reloads its settings into mc.smsTracker, while
		// the checks read this instance's fields. Any exception ends the remaining checks and
		// smsCount is still returned.
		try {
			MonitorCollection mc = Monitor.getCollection();
			if(mc != null){
				if(mc.smsTracker != null) {
					mc.smsTracker.monthLimit = AppPrefs.readLong("PREF_SMSLIMIT_MONTH", 0L);
					mc.smsTracker.monthLimitEnabled = AppPrefs.readBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false);
					mc.smsTracker.monthStartDay = AppPrefs.readInt("PREF_STARTDAY_MONTH_SMS", 1);
				}

				long c=0;
				int p=0;
				// c counts only sent SMS, since countSmsInRange returns count[0].
				if(this.monthLimitEnabled && this.monthLimit > 0)
				{
					c = countSmsInRange(CalendarUtils.getMonthStartMillis(AndroidClock.getInstance(), this.monthStartDay), AndroidClock.getInstance().now());	
					// p holds the prior-warning code, or 10 once the limit is first crossed.
					p = checkPriorWarning(c, this.monthLimit, monthLimitReached, 10);
					// The mark is the month in which the period began. If today precedes the start
					// day, the period began last month, e.g. start day 15 and today March 3 stores
					// Calendar.FEBRUARY.
					if(c>=monthLimit && this.monthLimitReached==-1){
						p=10;
						Calendar cal = Calendar.getInstance();
						this.monthLimitTime = new Date().getTime();
						if(cal.get(Calendar.DAY_OF_MONTH) < this.monthStartDay){
							cal.add(Calendar.MONTH, -1);
						}
						monthLimitReached = cal.get(Calendar.MONTH);
						mc.onMonthLimitReached();
						AppPrefs.setPriorWarningLimitSmsEnabled(true);
					}
		
					// A mark from a different period month is cleared, which lets the limit fire
					// again, and onMonthLimitReached is called to report the change.
					if(this.monthLimitEnabled ){
						//Reset warning and reached flag
						Calendar cal = Calendar.getInstance();
						if(cal.get(Calendar.DAY_OF_MONTH) < this.monthStartDay){
							cal.add(Calendar.MONTH, -1);
							if(monthLimitReached>=0 && monthLimitReached != cal.get(Calendar.MONTH)){
								monthLimitReached = -1;
								this.monthLimitTime = -1L;
								mc.onMonthLimitReached();
							}
						} else{
							if(this.monthLimitReached>=0 && monthLimitReached != cal.get(Calendar.MONTH)){
								monthLimitReached = -1;
								this.monthLimitTime = -1L;
								AppPrefs.setPriorWarningLimitSmsEnabled(true);
								mc.onMonthLimitReached();
							}
						}
					}
					AppPrefs.setSmsLimitMonthReached(monthLimitReached);
					AppPrefs.setSmsLimitMonthTimestamp(monthLimitTime);
				}
				// The state is refreshed only when SMS were sent and a warning or reached code
				// came up in this block.
				if(c>0 && p>0){
					Monitor.getInstance().refreshSmsState();
				}
			}

			mc = Monitor.getCollection();
			if(mc != null){
				if(mc.smsTracker != null) {
					mc.smsTracker.dayLimit = AppPrefs.readLong("PREF_SMSLIMIT_DAY", 0L);
					mc.smsTracker.dayLimitEnabled = AppPrefs.readBoolean("PREF_SMSLIMIT_DAY_ENABLED", false);
				}
				
				long c=0;
				int p=0;
				if(this.dayLimitEnabled && dayLimit > 0)
				{
					// The daily period runs from the start of today to now.
					c = countSmsInRange( CalendarUtils.getDayStartMillis(AndroidClock.getInstance()), AndroidClock.getInstance().now());
					p = checkPriorWarning(c, dayLimit, dayLimitReached, 9);
					if(c>=dayLimit && this.dayLimitReached == -1){
						p=9;
						// The day mark is the DAY_OF_MONTH when the limit was hit; a check on
						// another day clears it and re-enables the prior warning.
						this.dayLimitReached =  Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
						this.dayLimitTime = new Date().getTime();
					}
					
					if(this.dayLimitReached>=0 && dayLimitReached != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
						this.dayLimitReached =  -1;
						AppPrefs.setPriorWarningLimitSmsEnabled(true);
					}
					
					// Persists the values held by mc.smsTracker.
					if(mc.smsTracker != null){
						AppPrefs.setSmsLimitDayReached(mc.smsTracker.dayLimitReached);
						AppPrefs.setSmsLimitDayTimestamp(mc.smsTracker.dayLimitTime);
					}
				
				}
				if(c>0 && p>0){
					Monitor.getInstance().refreshSmsState();
				}
			}
			
			mc = Monitor.getCollection();
			if(mc != null){
				if(mc.smsTracker != null) {
					mc.smsTracker.weekLimit = AppPrefs.readLong("PREF_SMSLIMIT_WEEK", 0L);
					mc.smsTracker.weekLimitEnabled = AppPrefs.readBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false);
					// Plus one, the same shift as in the constructor.
					mc.smsTracker.weekStartDay = AppPrefs.readInt("PREF_STARTDAY_WEEK_SMS", 1) + 1;
				}
				
				long c=0;
				int p=0;
				if(this.weekLimitEnabled && weekLimit > 0)
				{
					c = countSmsInRange(CalendarUtils.getWeekStartMillis(AndroidClock.getInstance(), this.weekStartDay), AndroidClock.getInstance().now());
					p = checkPriorWarning(c, weekLimit, weekLimitReached, 11);
					if(c>=weekLimit && this.weekLimitReached==-1){
						p=11;
						Calendar cal = Calendar.getInstance();
						this.weekLimitTime = new Date().getTime();
						// If today's DAY_OF_WEEK precedes the start day, the period began in the
						// previous week, e.g. start Monday (2) on a Sunday (1) steps back one
						// week.
						if(cal.get(Calendar.DAY_OF_WEEK) < this.weekStartDay){
							cal.add(Calendar.WEEK_OF_YEAR, -1);
						}
						// The week mark stores the period's WEEK_OF_YEAR and is cleared when a
						// later check sees a different one.
						weekLimitReached = cal.get(Calendar.WEEK_OF_YEAR);
						mc.onWeekLimitReached();
						AppPrefs.setPriorWarningLimitSmsEnabled(true);
					}

					if(this.weekLimitEnabled ){
						//Reset warning and reached flag
						Calendar cal = Calendar.getInstance();
						if(cal.get(Calendar.DAY_OF_WEEK) < this.weekStartDay){
							cal.add(Calendar.WEEK_OF_YEAR, -1);
							if(this.weekLimitReached>=0 && this.weekLimitReached != cal.get(Calendar.WEEK_OF_YEAR)){
								this.weekLimitReached = -1;
								this.weekLimitTime = -1L;
								mc.onWeekLimitReached();
							}
						} else{
							if(this.weekLimitReached>=0 && this.weekLimitReached != cal.get(Calendar.WEEK_OF_YEAR)){
								this.weekLimitReached = -1;
								this.weekLimitTime = -1L;
								AppPrefs.setPriorWarningLimitSmsEnabled(true);
								mc.onWeekLimitReached();
							}
						}
					}
					AppPrefs.setSmsLimitWeekReached(weekLimitReached);
					AppPrefs.setSmsLimitWeekTimestamp(weekLimitTime);
				}


				if(c>0 && p>0){
					Monitor.getInstance().refreshSmsState();
				}
				
			}

			mc = Monitor.getCollection();
			if(mc != null){
				if(mc.smsTracker != null) {
					mc.smsTracker.customLimit = AppPrefs.readLong("PREF_SMSLIMIT_CUSTOM", 0L);		
					mc.smsTracker.customLimitEnabled = AppPrefs.readBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false);
					mc.smsTracker.customStartDay = AppPrefs.readInt("PREF_STARTDAY_CUSTOM_SMS", 1);
					mc.smsTracker.customDayCount = AppPrefs.readInt("PREF_NUMBERDAY_CUSTOM_SMS", 1);
				}

				long c=0;
				int p=0;
				if(this.customLimitEnabled && customLimit > 0)
				{
					// customRange holds the start and end in milliseconds of the custom range built
					// from the start day and day count.
					long[] customRange = CalendarUtils.getKeyRangeMillis(AndroidClock.getInstance(), customStartDay, customDayCount);
					c = countSmsInRange(customRange[0], customRange[1]);
					p = checkPriorWarning(c, customLimit, customLimitReached, 12);
					// Uses the same month marker as the monthly block, with customStartDay
					// deciding whether the period began last month.
					if(c>=customLimit && this.customLimitReached == -1){
						p=12;
						Calendar cal = Calendar.getInstance();
						this.customLimitTime = new Date().getTime();
						if(cal.get(Calendar.DAY_OF_MONTH) < this.customStartDay){
							cal.add(Calendar.MONTH, -1);
						}
						this.customLimitReached =  cal.get(Calendar.MONTH);
						mc.onCustomLimitReached();
					}

					
					if(this.customLimitEnabled ){
						//Reset warning and reached flag
						Calendar cal = Calendar.getInstance();
						if(cal.get(Calendar.DAY_OF_MONTH) < this.customStartDay){
							cal.add(Calendar.MONTH, -1);
							if(customLimitReached>=0 && customLimitReached != cal.get(Calendar.MONTH)){
								this.customLimitReached = -1;
								this.customLimitTime = -1L;
								AppPrefs.setPriorWarningLimitSmsEnabled(true);
								mc.onCustomLimitReached();
								AppPrefs.setPriorWarningLimitSmsEnabled(true);
							}
						} else{
							if(this.customLimitReached>=0 && customLimitReached != cal.get(Calendar.MONTH)){
								this.customLimitReached = -1;
								this.customLimitTime = -1L;
								mc.onCustomLimitReached();
							}
						}
					}
					AppPrefs.setSmsLimitCustomReached(customLimitReached);
					AppPrefs.setSmsLimitCustomTimestamp(customLimitTime);
				
			}
				if(c>0 && p>0){
					Monitor.getInstance().refreshSmsState();
				}
				
			}
		} catch (Exception e) {}

		return smsCount;
	}

	/**
	 * Counts sent, received and failed SMS between lastCheckTime and time, adds them to the
	 * running totals, and sends the bucket event for the current network type. It also builds
	 * per-slice records for the log, then moves lastCheckTime to time. Returns sent plus received.
	 */
	private int recordSmsUsage(final long time) {
		final int outgoingSms = SmsStats.getSentSmsCount(lastCheckTime, time);
		final int incomingSms = SmsStats.getReceivedSmsCount(lastCheckTime, time);
		final int[] smsErrors = SmsStats.getErrorCounts(lastCheckTime, time);
		
		// If neither a cached store nor a Monitor instance exists, networkType keeps its previous
		// value.
		final UsageStore usageStore = (cachedUsageStore!=null) ? cachedUsageStore : Monitor.getInstance() != null ? Monitor.getInstance().getUsageStore() : null;
		this.cachedUsageStore = usageStore; 
		if(this.cachedUsageStore != null)
			networkType = cachedUsageStore.getNetworkType();
					
		final ArrayList<EventRecord> records = new ArrayList<EventRecord>();
		if (outgoingSms > 0) {
			outgoingSmsCount += outgoingSms;
			if(this.networkType == 1){
				outboundSmsRoaming.value += outgoingSms;
				Monitor.getEventEngine().sendEvent(this.outboundSmsRoaming);
			} else if(this.networkType == 2){
				outboundSmsWifi.value += outgoingSms;
				Monitor.getEventEngine().sendEvent(this.outboundSmsWifi);
			} else if(this.networkType == 3){
				outboundSmsOther.value += outgoingSms;
				Monitor.getEventEngine().sendEvent(this.outboundSmsOther);
			} else{
				outboundSmsCell.value += outgoingSms;
				Monitor.getEventEngine().sendEvent(this.outboundSmsCell);
			}
			
			// Per-slice records are stamped with the slice start, because lastCheckTime has not
			// moved yet.
			final EventRecord record = new EventRecord(3, 0);
			record.timestamp = lastCheckTime;
			record.value = outgoingSms;
			records.add(record);
		}
		if (incomingSms > 0) {
			incomingSmsCount += incomingSms;
			if(this.networkType == 1){
				inboundSmsRoaming.value += incomingSms;
				Monitor.getEventEngine().sendEvent(this.inboundSmsRoaming);
			} else if(this.networkType == 2){
				inboundSmsWifi.value += incomingSms;
				Monitor.getEventEngine().sendEvent(this.inboundSmsWifi);
			} else if(this.networkType == 3){
				inboundSmsOther.value += incomingSms;
				Monitor.getEventEngine().sendEvent(this.inboundSmsOther);
			} else{
				inboundSmsCell.value += incomingSms;
				Monitor.getEventEngine().sendEvent(this.inboundSmsCell);
			}
			
			final EventRecord record = new EventRecord(3, 1);
			record.timestamp = lastCheckTime;
			record.value = incomingSms;
			records.add(record);
		}
		if (smsErrors.length > 0) {
			// pairs of error code and count
			for (int i = 0; i < smsErrors.length; i += 2) {
				final int code = smsErrors[i];
				final int count = smsErrors[i + 1];
				if (count > 0) {
					final EventRecord record = new EventRecord(4, code);
					record.timestamp = lastCheckTime;
					record.value = count;
					Monitor.getEventEngine().sendEvent(record);
					records.add(record);
				}
			}
		}
		// Logged before lastCheckTime advances, so a failure here leaves the slice to be counted
		// again.
		logSmsEvents(records);
		lastCheckTime = time;

		return outgoingSms + incomingSms;
	}

	

	/**
	 * Records one "sms" entry built from e{time#type#subtype#value#operator#networkType} per
	 * record, with |cell appended when a cell location was read. Nothing is recorded for an empty
	 * list. The cell location is read only when TelephonyManager is available and cell location is
	 * enabled.
	 */
	private static void logSmsEvents( List<EventRecord> records)
	{
		final int len = records.size();
		if ( len != 0) {
			final CellLocationKey cellLoc = new CellLocationKey();
			final TelephonyManager tm = Monitor.getTelephonyManager();
			
			CellLocation loc = null;

			String oper = "";
			int type = 0;
			if ( tm != null) {
				oper = tm.getNetworkOperator();
				type = tm.getNetworkType();
				Monitor.refreshState();
				if ( FeatureFlags.isLocationCellEnabled() ) {
					loc = Monitor.getCellLocation( tm);
					cellLoc.setLocation( loc);
				}
			}

			final StringBuilder sb = new StringBuilder();
			for ( int i = 0; i < len; i++) {
				final EventRecord rec = records.get( i);
				sb.append( "e{");
				sb.append( ByteTransformer.formatTime( rec.timestamp) );
				sb.append( "#");
				sb.append( rec.type);
				sb.append( "#");
				sb.append( rec.subtype); 
				sb.append( "#");
				sb.append( rec.value);
				sb.append( "#");
				sb.append( oper != null ? oper : "");
				sb.append( "#");
				sb.append( type); 
				if ( loc != null) {
					sb.append( "|");
					sb.append( cellLoc.toString());
				}
				sb.append( "}");
			}
			Monitor.recorder.record( "sms", sb.toString());
		}
	}

	/**
	 * Returns only the sent count; 0 when CallRecords has no instance or gives no result.
	 */
	private static int countSmsInRange(long start, long end){
		int[] count = null;
		if(CallRecords.getInstance()!=null)
			count = CallRecords.countInRange(start,end);
		int countSms = 0;
		if(count!=null)
			countSms = count[0];
		return countSms;
	}

	/**
	 * With year set, aggregation 9 is always used; otherwise a preference of 0 to 3 is passed
	 * through and any other value falls back to 9.
	 */
	public static int[] getSmsCostBuckets(boolean year)
	{
		int[] sms = null;
		if(year){
			sms = UidTraffic.getSmsUsage(9, year);
		} else{
			int smsAggregation = AppPrefs.getSmsAggregationNew();
			switch (smsAggregation) {
			case 0:
			case 1:
			case 2:
			case 3:
				sms = UidTraffic.getSmsUsage(smsAggregation, year);
				break;

			default:
				sms = UidTraffic.getSmsUsage(9, year);
				break;
			}
		}
		return sms;
	}

	

	/**
	 * Returns -1 until the monthly limit is reached in this run.
	 */
	public final long getMonthLimitTime() {
		return this.monthLimitTime;
	}

	public final int getMonthLimitReached() {
		return this.monthLimitReached;
	}

	public final long getWeekLimitTime() {
		return this.weekLimitTime;
	}

	public final int getWeekLimitReached() {
		return this.weekLimitReached;
	}

	public final long getCustomLimitTime() {
		return this.customLimitTime;
	}
	

	public final int getCustomLimitReached() {
		return this.customLimitReached;
	}

	@Override
	public final String getName() {
		return "sms";
	}

	@Override
	public final String getFormatVersion() {
		return "v{4}";
	}

	@Override
	public final CallBack getCallBack() {
		return null;
	}
	
	/**
	 * Returns code once when usage reaches the prior-warning percentage of limit, then disables the
	 * warning until a reached or reset limit re-enables it. Example: p 80 and limit 200 warn at
	 * 160. Returns 0 when the limit is already marked reached or the warning is off.
	 */
	private static int checkPriorWarning(long c,long limit,long limitReached, int code){
		int i = 0;
		int p = AppPrefs.getPriorWarningLimitSms();
		if(p > 0 && AppPrefs.isPriorWarningLimitSmsEnabled()){
			// The threshold is computed in float, so a fractional one is met by the next whole
			// count, e.g. limit 15 and p 50 gives 7.5, which is first met at 8.
			if (c >= limit*((float)p*0.01) && limitReached==-1) {
				i=code;
				AppPrefs.setPriorWarningLimitSmsEnabled(false);
			}
		}
		return i;
	}
}
