package com.zalrerix.util;

import com.tm.android.AndroidClock;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Utility functions to support the calculation of week-month statistics based 
 * on user configured start dates.
 *
 */
public final class CalendarUtils {
	/**
	 * 24*60*60*1000 = 86,400,000. This is a fixed day length, so days with a DST change of 23 or
	 * 25 hours are not matched.
	 */
	public static long MILLIS_PER_DAY = 24 /* hrs */ * 60 /*min*/ * 60 /*sec*/ * 1000 /*ms*/;

	/**
	 * Midnight of the most recent period start on day-of-month startDay. For example, today the
	 * 10th with startDay 15 gives the 15th of last month. Calendar is lenient, so a startDay past
	 * the month's end rolls into the next month.
	 */
	public static long getMonthStartMillis(IClock clock, int startDay) {
		Calendar calendar =  Calendar.getInstance();
		calendar.setTimeInMillis(clock.now());
		int day = calendar.get(Calendar.DAY_OF_MONTH);  
		if (day  >= startDay) {
			// the start date is in this month if it is in the past
			calendar.set(Calendar.DATE, startDay);
		} else {
			// the start day is in the last month, either if the day 
			// has not occurred yet or if the day has already passed
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DATE, startDay);
		}
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();		
	}

	/**
	 * The start day counts as day 1: today the 20th with startDay 15 gives 6.
	 */
	public static int getDaysIntoMonth(IClock clock, int startDay) {
		Calendar cToday =  Calendar.getInstance();
		cToday.setTimeInMillis(clock.now());
		int iDay = cToday.get(Calendar.DAY_OF_MONTH);
		int iElapsed = iDay-startDay+1; 
		// Before the start day, the method counts forward from startDay of the previous month
		// until the day-of-month matches today. For example, March 15 to April 3 gives 20. Only
		// DATE is compared, so the year roll() keeps in January does not change the count.
		if (iElapsed <= 0) {
			final Calendar cIterator =  Calendar.getInstance();
			cIterator.setTimeInMillis(clock.now());
			cIterator.roll(Calendar.MONTH, -1);
			cIterator.set(Calendar.DATE, startDay);
			int steps = 1;
			while (cIterator.get(Calendar.DATE) != cToday.get(Calendar.DATE)) {
				steps++;
				cIterator.add(Calendar.DATE, 1);
			}
			return steps;
		} else {
			return iElapsed;
		}
	}

	/**
	 * Same rule as getMonthStartMillis, applied to the date one month back. For example, March 10
	 * with startDay 15 gives Feb 10, which is before 15, so the result is January 15.
	 */
	public static long getPreviousMonthStartMillis(IClock clock, int startDay) {
		final Calendar calendar =  Calendar.getInstance();
		calendar.setTimeInMillis(clock.now());
		calendar.add(Calendar.MONTH, -1);
		int day = calendar.get(Calendar.DAY_OF_MONTH);  
		if (day  >= startDay) {
			// the start date is in this month if it is in the past
			calendar.set(Calendar.DATE, startDay);
		} else {
			// the start day is in the last month, either if the day 
			// has not occurred yet or if the day has already passed
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DATE, startDay);
		}
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * The length of the month holding the previous period start, minus one. A start in January
	 * gives 31 - 1 = 30.
	 */
	public static int getDaysInPeriod(IClock clock, int startDay) {
		long previousStartMillis = CalendarUtils.getPreviousMonthStartMillis(clock, startDay);
		Calendar cPreviousStart =  Calendar.getInstance();
		cPreviousStart.setTimeInMillis(previousStartMillis);
		return cPreviousStart.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
	}

	/**
	 * startDay is a Calendar.DAY_OF_WEEK value from 1 (Sunday) to 7. Wednesday (4) with a Monday
	 * (2) start moves back 2 days. Sunday (1) moves back by 2-1-7 = -6.
	 */
	public static long getWeekStartMillis(IClock clock, int startDay) {
		Calendar calendar =  Calendar.getInstance();
		calendar.setTimeInMillis(clock.now());
		int day = calendar.get(Calendar.DAY_OF_WEEK);

		if (day >= startDay)
			calendar.add(Calendar.DAY_OF_YEAR, -(day - startDay));
		else
			calendar.add(Calendar.DAY_OF_YEAR, startDay-day - 7);		

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis();
	}

	/**
	 * Result is 1 to 7, with 1 on the start day. Sunday (1) with a Monday (2) start gives 0, which
	 * becomes 7.
	 */
	public static int getDayOfWeekIndex(IClock clock, int startDay) {
		Calendar cToday =  Calendar.getInstance();
		cToday.setTimeInMillis(clock.now());
		int iDay = cToday.get(Calendar.DAY_OF_WEEK);
		iDay = iDay - startDay + 1;
		if (iDay <= 0)
			iDay += 7;
		return iDay;
	}
	
	/**
	 * Same as getWeekStartMillis, computed from the date one week earlier.
	 */
	public static long getPreviousWeekStartMillis(IClock clock, int startDay) {
		Calendar calendar =  Calendar.getInstance();
		calendar.setTimeInMillis(clock.now());
		calendar.add(Calendar.WEEK_OF_YEAR, -1);
		int day = calendar.get(Calendar.DAY_OF_WEEK);

		if (day >= startDay)
			calendar.add(Calendar.DAY_OF_YEAR, -(day - startDay));			
		else
			calendar.add(Calendar.DAY_OF_YEAR, startDay-day - 7);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis();
	}
	
	public static long getYesterdayStartMillis(IClock clock) {
		final Calendar calendar =  Calendar.getInstance();
		calendar.setTimeInMillis(clock.now());
		calendar.add(Calendar.DATE, -1); 
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	public static long getDayStartMillis(IClock clock) {
		final Calendar calendar =  Calendar.getInstance();
		calendar.setTimeInMillis(clock.now());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);	
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Returns {periodStart, periodEnd} in millis. Both keep the current time of day, since no
	 * field is reset to midnight. When today is before startDay, the end is startDay of last month
	 * plus days. Otherwise it is now.
	 */
	public static long[] getKeyRangeMillis(IClock clock, int startDay, int days) {
		Calendar calendar =  Calendar.getInstance(); 
		long[] result = {0,0};
		calendar.setTimeInMillis(clock.now());
		final int today = calendar.get(Calendar.DAY_OF_MONTH);
		long endMillis = calendar.getTimeInMillis();
		final boolean prevMonth = (today < startDay);
		
		// initial key: day of month
		if (prevMonth) {
			// move back one month
			if (calendar.get(Calendar.MONTH) == Calendar.JANUARY){
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
				calendar.set(Calendar.MONTH, Calendar.DECEMBER);
			}else{
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
			}
		}
		// set day of month to given startDay
		calendar.set(Calendar.DATE, startDay);
		final int startKey = calendar.get(Calendar.DAY_OF_YEAR);
		final long startMillis = calendar.getTimeInMillis();
		// Lenient Calendar moves past December 31 into the next year when startKey + days exceeds
		// the year's length.
		calendar.set(Calendar.DAY_OF_YEAR, startKey + days);
		long expectedEndMillis = calendar.getTimeInMillis();
		// final key: day of month, either today or of the last month
		if (prevMonth) {
			// treat today like next month's start day
			endMillis = expectedEndMillis; 
		}
		result[0] = startMillis;
		result[1] = endMillis;
		return result;
	}

	/**
	 * Going back 29 days, today included, covers 30 calendar days, starting at midnight.
	 */
	public static long get30DaysAgoMillis(IClock clock) {
		final Calendar calendar =  Calendar.getInstance();
		calendar.setTimeInMillis(clock.now());
		calendar.add(Calendar.DATE, -29);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Keys are day-of-year values. The start is inclusive and the end (today) exclusive, so 30
	 * keys are covered. On January 10 of a non-leap year, the window is keys 345 and above plus
	 * keys below 10. The non-wrapping result is a live view of treeMap.
	 */
	public static Set<Integer> getKeysInWindow(TreeMap<Integer, ?> treeMap) {
		int[] range = getLast30DaysRange();
		int startDayIsFirst = range[0];
		int startDayIsLast = range[1];
		Set<Integer> keys = null;
		if (startDayIsFirst <= startDayIsLast) {
			keys = treeMap.subMap(startDayIsFirst, startDayIsLast).keySet();
		} else {
			// the range wraps around the turn of the year
			Set<Integer> tail = treeMap.headMap(startDayIsLast).keySet();
			Set<Integer> head = treeMap.tailMap(startDayIsFirst).keySet();
			keys = new HashSet<Integer>();
			keys.addAll(tail);
			keys.addAll(head);
		}
		return keys;
	}
	
	public static long addDays(long milliSecondsUTC, int days) {
		final Calendar calendar =  Calendar.getInstance();
		calendar.setTimeInMillis(milliSecondsUTC);
		calendar.add(Calendar.DATE, days);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Return the day-of-year keys between the day of the month specified with
	 * startDay and the current day, subtracting a month if the month day has
	 * not yet been reached for the current month.
	 *
	 * @param startDay
	 * @param calendar
	 * @return the first and last day-of-year key
	 */
	public static int[] getMonthRangeDays(int startDay, Calendar calendar) {
		// The caller's calendar is reset to now and left at the start date. Returns {startKey,
		// todayKey}, where startKey is larger when the range crosses the year.
		calendar.setTimeInMillis(System.currentTimeMillis());
		final int today = calendar.get(Calendar.DAY_OF_MONTH);
		final int todayKey = calendar.get(Calendar.DAY_OF_YEAR);
		final boolean prevMonth = (today < startDay);
		
		// initial key: day of month
		if (prevMonth) {
			// move back one month
			if (calendar.get(Calendar.MONTH) == Calendar.JANUARY){
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
				calendar.set(Calendar.MONTH, Calendar.DECEMBER);
			}else{
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
			}
		}
		// set day of month to given startDay
		calendar.set(Calendar.DATE, startDay);
		int startKey = calendar.get(Calendar.DAY_OF_YEAR);
		
		// final key: the current day
		return new int[]{startKey, todayKey};
	}
	
	
	/**
	 * Return the day-of-year keys of the previous month's range, starting at
	 * the day of the month specified with startDay and spanning the length of
	 * that month.
	 * 
	 * @param startDay
	 * @param calendar
	 * @return the first and last day-of-year key
	 */
	public static int[] getPreviousMonthRangeDays(int startDay, Calendar calendar) {
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MONTH, -1);
		final int today = calendar.get(Calendar.DAY_OF_MONTH);
		final boolean prevMonth = (today < startDay);
		
		// initial key: day of month
		if (prevMonth) {
			// move back one month
			if (calendar.get(Calendar.MONTH) == Calendar.JANUARY){
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
				calendar.set(Calendar.MONTH, Calendar.DECEMBER);
			}else{
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
			}
		}
		// set day of month to given startDay
		calendar.set(Calendar.DATE, startDay);
		final int firstKey = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.add(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
		final int lastKey = calendar.get(Calendar.DAY_OF_YEAR);
		return new int[]{firstKey, lastKey};
	}
	
	
	/**
	 * Return the day-of-year keys between the first day of the week, specified
	 * by a numeric starting day of the week constant (e.g. Calendar.MONDAY),
	 * and the current day.
	 * 
	 * @param startDay
	 * @param calendar
	 * @return the first and last day-of-year key
	 */
	public static int[] getWeekRangeDays(int startDay, Calendar calendar) {
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		final int today = calendar.get(Calendar.DAY_OF_WEEK);
		final int todayKey = calendar.get(Calendar.DAY_OF_YEAR);
		// The offset is always 0 to 6 days back to the most recent start day.
		int dayOffset = 0;
		// Find the offset back to the start day
		if (today >= startDay) {
			// start day is in this week (already occurred)
			dayOffset = today - startDay;
		} else {
			// start day is in the last week in time
			dayOffset = 7 - (startDay - today);
		}
		// Roll day of year back to the calculated index
		calendar.add(Calendar.DATE, -1 * dayOffset);
		final int firstKey = calendar.get(Calendar.DAY_OF_YEAR);
		return new int[]{firstKey, todayKey};
	}
	

	/**
	 * Return the day-of-year keys of the previous week's range, from its first
	 * day to the first day of the following week.
	 * 
	 * @param startDay
	 * @param calendar
	 * @return the first and last day-of-year key
	 */
	public static int[] getPreviousWeekRangeDays(int startDay, Calendar calendar) {
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.WEEK_OF_YEAR, -1);
		int dayOffset = 0;
		final int today = calendar.get(Calendar.DAY_OF_WEEK);
		// Find the offset back to the start day
		if (today >= startDay) {
			// start day is in this week (already occurred)
			dayOffset = today - startDay;
		} else {
			// start day is in the last week in time
			dayOffset = 7 - (startDay - today);
		}
		// Roll day of year back to the calculated index
		calendar.add(Calendar.DATE, -1 * dayOffset);
		final int firstKey = calendar.get(Calendar.DAY_OF_YEAR);
		// Add 7 days to get the ending index
		calendar.add(Calendar.DATE, 7);
		final int lastKey = calendar.get(Calendar.DAY_OF_YEAR);
		return new int[]{firstKey, lastKey};
	}
	
	
	/**
	 * Find the bounds of key values between days of month specified by integer
	 * start and offset values.  If today is past the start day,  return the 
	 * range between the current month starting day and the current day.  If 
	 * today is before the start day, return the range between the previous
	 * month starting day and that day moved by offset days.
	 * 
	 * @param startDay
	 * @param offset
	 * @param calendar
	 * @return the first and last day-of-year key
	 */
	public static int[] getKeyRangeDays(int startDay, int offset, Calendar calendar) {
		// This uses the device clock, not an IClock, and converts both millis to keys in the
		// caller's calendar's time zone.
		long[] range = CalendarUtils.getKeyRangeMillis(AndroidClock.getInstance(), startDay, offset);
		calendar.setTimeInMillis(range[0]);
		final int firstKey = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTimeInMillis(range[1]);
		final int lastKey = calendar.get(Calendar.DAY_OF_YEAR);
		return new int[]{firstKey, lastKey};
	}
	
	
	/**
	 * Return the range between 30 days prior to the current date and the current date.
	 * @return the first and last day-of-year key
	 */
	public static int[] getLast30DaysRange(){
		final Calendar calendar =  Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final int lastKey = calendar.get(Calendar.DAY_OF_YEAR);
		// This is 30 days back, unlike the 29 in get30DaysAgoMillis, because getKeysInWindow
		// excludes today's key.
		calendar.add(Calendar.DAY_OF_YEAR, -30);
		final int firstKey = calendar.get(Calendar.DAY_OF_YEAR);
		return new int[]{firstKey, lastKey};
	}
}
