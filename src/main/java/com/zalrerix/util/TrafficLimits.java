/*
 * Picks day keys out of day-keyed traffic maps for calendar spans, and checks current traffic
 * against stored month, week, day and custom data limits. Each key helper gets an inclusive start
 * and end day; when the span wraps past the end of the key range, it joins a head and a tail of
 * the TreeMap. applyTrafficLimits reads one limit's settings from AppPrefs and lets
 * checkPriorWarning flag the early percentage warning. It stores a reached marker so the
 * full-limit notice fires once per period, clears that marker when the period moves on, and calls
 * Monitor when either warning applies.
 */
package com.zalrerix.util;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import com.tm.e.prefs.AppPrefs;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.UidTraffic;
import com.tm.traffic.TrafficSnapshot;

public final class TrafficLimits {

    private static IClock clock = new DefaultClock();

    /**
     * Returns the keys in the month span CalendarUtils computes for startDay and cal. An unwrapped
     * span gives a view backed by traffic, so later map changes show in it and removing from it
     * removes map entries; a wrapped span gives an independent HashSet. The other span helpers
     * below return the same two kinds of result.
     */
    public static Set<Integer> getKeysForMonth(final TreeMap<Integer, TrafficSnapshot> traffic,
                                               final int startDay, final Calendar cal) {
        final int[] span = CalendarUtils.getMonthRangeDays(startDay, cal);
        Set<Integer> keys;
        if (span[0] <= span[1])
            keys = traffic.subMap(span[0], span[1] + 1).keySet();
        else {
            // A start after the end means the span wraps. Example: span [340, 20] selects keys 20
            // and below plus keys 340 and above.
            keys = new HashSet<Integer>();
            // headMap(end + 1) holds keys up to the end day, and tailMap(start) holds keys from
            // the start day up.
            keys.addAll(traffic.headMap(span[1] + 1).keySet());
            keys.addAll(traffic.tailMap(span[0]).keySet());
        }
        return keys;
    }

    /**
     * Same key selection as getKeysForMonth, over the week span for startDay.
     */
    public static Set<Integer> getKeysForWeekStart(final TreeMap<Integer, TrafficSnapshot> traffic,
                                                   final int startDay, final Calendar cal) {
        final int[] span = CalendarUtils.getWeekRangeDays(startDay, cal);
        Set<Integer> keys;
        if (span[0] <= span[1])
            keys = traffic.subMap(span[0], span[1] + 1).keySet();
        else {
            keys = new HashSet<>();
            keys.addAll(traffic.headMap(span[1] + 1).keySet());
            keys.addAll(traffic.tailMap(span[0]).keySet());
        }
        return keys;
    }

    /**
     * Same key selection, over the span CalendarUtils derives from startDay and dayCount.
     */
    public static Set<Integer> getKeysForDayRange(final TreeMap<Integer, TrafficSnapshot> traffic,
                                                  final int startDay, final int dayCount, final Calendar cal) {
        final int[] span = CalendarUtils.getKeyRangeDays(startDay, dayCount, cal);
        Set<Integer> keys;
        if (span[0] <= span[1])
            keys = traffic.subMap(span[0], span[1] + 1).keySet();
        else {
            keys = new HashSet<Integer>();
            keys.addAll(traffic.headMap(span[1] + 1).keySet());
            keys.addAll(traffic.tailMap(span[0]).keySet());
        }
        return keys;
    }

    /**
     * Same selection as getKeysForMonth, over the span CalendarUtils gives for the month before.
     */
    public static Set<Integer> getKeysForPreviousMonth(final TreeMap<Integer, TrafficSnapshot> traffic,
                                                       final int startDay, final Calendar cal) {
        final int[] span = CalendarUtils.getPreviousMonthRangeDays(startDay, cal);
        Set<Integer> keys;
        if (span[0] <= span[1])
            keys = traffic.subMap(span[0], span[1] + 1).keySet();
        else {
            keys = new HashSet<Integer>();
            keys.addAll(traffic.headMap(span[1] + 1).keySet());
            keys.addAll(traffic.tailMap(span[0]).keySet());
        }
        return keys;
    }

    /**
     * Same selection, over the span CalendarUtils gives for the week before.
     */
    public static Set<Integer> getKeysForPreviousWeek(final TreeMap<Integer, TrafficSnapshot> traffic,
                                                      final int startDay, final Calendar cal) {
        final int[] span = CalendarUtils.getPreviousWeekRangeDays(startDay, cal);
        Set<Integer> keys;
        if (span[0] <= span[1])
            keys = traffic.subMap(span[0], span[1] + 1).keySet();
        else {
            keys = new HashSet<Integer>();
            keys.addAll(traffic.headMap(span[1] + 1).keySet());
            keys.addAll(traffic.tailMap(span[0]).keySet());
        }
        return keys;
    }

    /**
     * Sets cal to currentTimestamp, so the caller's Calendar is changed. Keys are day-of-year
     * numbers from 29 days before that day to that day, both inclusive.
     */
    public static Set<Integer> getKeysForLast30Days(final TreeMap<Integer, TrafficSnapshot> traffic,
                                                    final long currentTimestamp, final Calendar cal) {
        cal.setTimeInMillis(currentTimestamp);
        cal.add(Calendar.DAY_OF_YEAR, -29);
        final int start = cal.get(Calendar.DAY_OF_YEAR);
        // Adding the 29 days back leaves cal on the day of currentTimestamp, so end is that day.
        // Example: day 100 gives start 71 and end 100, thirty keys.
        cal.add(Calendar.DAY_OF_YEAR, 29);
        final int end = cal.get(Calendar.DAY_OF_YEAR);
        Set<Integer> keys;
        // Across a year end the later day-of-year is the smaller number. Example: day 10 of a year
        // after a 365-day year starts on day 346, so the result is keys 346 and above plus keys 10
        // and below.
        if (start <= end)
            keys = traffic.subMap(start, end + 1).keySet();
        else {
            keys = new HashSet<Integer>();
            keys.addAll(traffic.headMap(end + 1).keySet());
            keys.addAll(traffic.tailMap(start).keySet());
        }
        return keys;
    }

    /**
     * Checks the limit for one range: 0 uses the month settings, 1 the week, 2 the day and 3 the
     * custom ones, while 4 and any other value do nothing. Traffic is the period's received plus
     * sent bytes. Monitor is notified when the type from the prior-warning check, or from crossing
     * the full limit, is above 0.
     */
    public static void applyTrafficLimits(final int range, final boolean perCountry) {
        if (range != 4) {
            // Returns early when no traffic is known for the period.
            final TrafficSnapshot traffic = UidTraffic.getTrafficForPeriod(range, perCountry);
            if (traffic == null)
                return;

            switch (range) {
                case 0:
                    final boolean isEnabled = AppPrefs.readBoolean(
                            "PREF_TRAFFICLIMIT_MONTH_ENABLED", false);
                    final long limit = AppPrefs.readLong("PREF_TRAFFICLIMIT_MONTH", 0);
                    int limitReached = AppPrefs.readInt("PREF_TRAFFICLIMIT_MONTH_REACHED", -1);
                    final int startDay = AppPrefs.readInt("PREF_STARTDAY_MONTH", 1);
                    int type = 0;
                    // 0 when the limit is disabled or not positive, which also keeps the
                    // notification below from firing.
                    final long traff = (isEnabled && limit > 0) ? (traffic.rxBytes + traffic.txBytes) : 0;
                    if (isEnabled && limit > 0) {
                        // checkPriorWarning runs first and may return the warning type, which
                        // crossing the full limit then overrides. Once a marker other than -1 is
                        // stored, neither path yields a type, so each notification fires at most
                        // once per period.
                        type = checkPriorWarning(traff, limit, limitReached, 2);
                        // Fires only while no marker is stored; a stored marker means the full
                        // limit was already reported this period.
                        if (traff > limit && limitReached == -1) {
                            type = 2;

                            final Calendar cal = Calendar.getInstance();
                            final long nowMillis = cal.getTimeInMillis();
                            // Before the start day, the billing period began last month. Example:
                            // start day 15 on 10 March moves cal to February, so the marker is
                            // Calendar.FEBRUARY, which is 1 because Calendar months count from 0.
                            if (cal.get(Calendar.DAY_OF_MONTH) < startDay)
                                cal.add(Calendar.MONTH, -1);
                            limitReached = cal.get(Calendar.MONTH);
                            AppPrefs.setTrafficLimitMonthReached(limitReached);
                            AppPrefs.setTrafficLimitMonthTimestamp(nowMillis);
                            // Turns the prior-warning flag back on, since checkPriorWarning turns
                            // it off when it fires.
                            AppPrefs.setPriorWarningLimitDataEnabled(true);
                        }

                        // a new billing month resets the reached marker
                        final Calendar cal = Calendar.getInstance();
                        // Example with start day 15 and marker 1: on 10 March cal moves back to
                        // February and the marker stays; on 20 March the month is 2, so the marker
                        // and timestamp are cleared. These resets change only the stored values,
                        // and type stays as computed above.
                        if (cal.get(Calendar.DAY_OF_MONTH) < startDay) {
                            cal.add(Calendar.MONTH, -1);
                            if (limitReached != cal.get(Calendar.MONTH)) {
                                AppPrefs.setTrafficLimitMonthReached(-1);
                                AppPrefs.setTrafficLimitMonthTimestamp(-1);
                            }
                        } else if (limitReached >= 0
                                && limitReached != cal.get(Calendar.MONTH)) {
                            AppPrefs.setTrafficLimitMonthReached(-1);
                            AppPrefs.setTrafficLimitMonthTimestamp(-1);
                            AppPrefs.setPriorWarningLimitDataEnabled(true);
                        }
                    }

                    // Notification needs counted traffic and a type from either the prior warning
                    // or the full limit.
                    if (traff > 0) {
                        if (type > 0) {
                            final Monitor monitor = Monitor.getInstance();
                            monitor.onTrafficLimitReached();
                        }
                    }
                    break;
                case 1:
                    final boolean isEnabledW = AppPrefs.readBoolean(
                            "PREF_TRAFFICLIMIT_WEEK_ENABLED", false);
                    final long limitW = AppPrefs.readLong("PREF_TRAFFICLIMIT_WEEK", 0);
                    int limitReachedW = AppPrefs.readInt("PREF_TRAFFICLIMIT_WEEK_REACHED", -1);
                    final int startDayW = AppPrefs.readInt("PREF_STARTDAY_WEEK", 1);
                    int typeW = 0;
                    final long traffW = (isEnabledW && limitW > 0) ? (traffic.rxBytes + traffic.txBytes) : 0;
                    if (isEnabledW && limitW > 0) {
                        // The week check uses type 3 and the month pattern, with day of week and
                        // week of year in place of day of month and month.
                        typeW = checkPriorWarning(traffW, limitW, limitReachedW, 3);
                        if (traffW > limitW && limitReachedW == -1) {
                            typeW = 3;

                            final Calendar cal = Calendar.getInstance();
                            final long timeMillis = cal.getTimeInMillis();
                            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
                            // Example: start day 2 on a Sunday counts as the previous week, so the
                            // marker is the previous WEEK_OF_YEAR.
                            if (cal.get(Calendar.DAY_OF_WEEK) < startDayW)
                                cal.add(Calendar.WEEK_OF_YEAR, -1);
                            limitReachedW = cal.get(Calendar.WEEK_OF_YEAR);
                            AppPrefs.setTrafficLimitWeekReached(limitReachedW);
                            AppPrefs.setTrafficLimitWeekTimestamp(timeMillis);
                            AppPrefs.setPriorWarningLimitDataEnabled(true);
                        }

                        // a new week resets the reached marker
                        final Calendar cal = Calendar.getInstance();
                        if (cal.get(Calendar.DAY_OF_WEEK) < startDayW) {
                            cal.add(Calendar.WEEK_OF_YEAR, -1);
                            if (limitReachedW != cal.get(Calendar.WEEK_OF_YEAR)) {
                                AppPrefs.setTrafficLimitWeekReached(-1);
                                AppPrefs.setTrafficLimitWeekTimestamp(-1);
                            }
                        } else if (limitReachedW >= 0
                                && limitReachedW != cal.get(Calendar.WEEK_OF_YEAR)) {
                            AppPrefs.setTrafficLimitWeekReached(-1);
                            AppPrefs.setTrafficLimitWeekTimestamp(-1);
                            AppPrefs.setPriorWarningLimitDataEnabled(true);
                        }
                    }

                    if (traffW > 0) {
                        if (typeW > 0) {
                            final Monitor monitor = Monitor.getInstance();
                            monitor.onTrafficLimitReached();
                        }
                    }
                    break;
                case 2:
                    final boolean isEnabledD = AppPrefs.readBoolean(
                            "PREF_TRAFFICLIMIT_DAY_ENABLED", false);
                    final long limitD = AppPrefs.readLong("PREF_TRAFFICLIMIT_DAY", 0);
                    int limitReachedD = AppPrefs.readInt("PREF_TRAFFICLIMIT_DAY_REACHED", -1);
                    int typeD = 0;
                    final long traffD = (isEnabledD && limitD > 0) ? (traffic.rxBytes + traffic.txBytes) : 0;
                    if (isEnabledD && limitD > 0) {
                        // The day limit uses type 1 and has no start day; its marker is the day of
                        // the month.
                        typeD = checkPriorWarning(traffD, limitD, limitReachedD, 1);
                        if (traffD > limitD && limitReachedD == -1) {
                            typeD = 1;

                            final Calendar cal = Calendar.getInstance();
                            limitReachedD = cal.get(Calendar.DAY_OF_MONTH);
                            final long timeMillis = cal.getTimeInMillis();
                            AppPrefs.setTrafficLimitDayReached(limitReachedD);
                            AppPrefs.setTrafficLimitDayTimestamp(timeMillis);
                        }

                        // Cleared once the day of the month differs from the marker, for example
                        // marker 14 on the 15th; the prior-warning flag is turned back on as well.
                        if (limitReachedD >= 0 && limitReachedD != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                            AppPrefs.setTrafficLimitDayReached(-1);
                            AppPrefs.setTrafficLimitDayTimestamp(-1);
                            AppPrefs.setPriorWarningLimitDataEnabled(true);
                        }
                    }

                    if (traffD > 0) {
                        if (typeD > 0) {
                            final Monitor monitor = Monitor.getInstance();
                            monitor.onTrafficLimitReached();
                        }
                    }
                    break;

                case 3:
                    final boolean isEnabledC = AppPrefs.readBoolean(
                            "PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false);
                    final long limitC = AppPrefs.readLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
                    int limitReachedC = AppPrefs.readInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED", -1);
                    final int startDayC = AppPrefs.readInt("PREF_STARTDAY_CUSTOM", 1);
                    int typeC = 0;
                    // Same as the month check, with the custom settings and type 4, but traffic
                    // and the notification are both handled inside this block.
                    if (isEnabledC && limitC > 0) {
                        final long traffC = traffic.rxBytes + traffic.txBytes;
                        typeC = checkPriorWarning(traffC, limitC, limitReachedC, 4);
                        if (traffC > limitC && limitReachedC == -1) {
                            typeC = 4;

                            final Calendar cal = Calendar.getInstance();
                            final long timeMillis = cal.getTimeInMillis();
                            if (cal.get(Calendar.DAY_OF_MONTH) < startDayC)
                                cal.add(Calendar.MONTH, -1);
                            limitReachedC = cal.get(Calendar.MONTH);
                            AppPrefs.setTrafficLimitCustomReached(limitReachedC);
                            AppPrefs.setTrafficLimitCustomTimestamp(timeMillis);
                            AppPrefs.setPriorWarningLimitDataEnabled(true);
                        }

                        final Calendar cal = Calendar.getInstance();
                        if (cal.get(Calendar.DAY_OF_MONTH) < startDayC) {
                            cal.add(Calendar.MONTH, -1);
                            if (limitReachedC != cal.get(Calendar.MONTH)) {
                                AppPrefs.setTrafficLimitCustomReached(-1);
                                AppPrefs.setTrafficLimitCustomTimestamp(-1);
                            }
                        } else if (limitReachedC >= 0
                                && limitReachedC != cal.get(Calendar.MONTH)) {
                            AppPrefs.setTrafficLimitCustomReached(-1);
                            AppPrefs.setTrafficLimitCustomTimestamp(-1);
                            AppPrefs.setPriorWarningLimitDataEnabled(true);
                        }

                        if (traffC > 0) {
                            if (typeC > 0) {
                                final Monitor monitor = Monitor.getInstance();
                                monitor.onTrafficLimitReached();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // returns type when the prior warning threshold (a percentage of the limit) is crossed, else 0
    private static int checkPriorWarning(final long traff, long total, final long reached, int type) {
        // A prior limit of 0 or below turns the early warning off.
        final int priorLimit =  AppPrefs.getPriorWarningLimitData();
        // Example: prior limit 80 and total 1000 give a threshold of 800.0, so traffic of 800
        // returns type and clears the enabled flag. Later calls return 0 until the flag is set
        // again, and they also return 0 once a reached marker is stored.
        if (priorLimit > 0 && AppPrefs.isPriorWarningLimitDataEnabled()
                && traff >= total * ((float) priorLimit * 0.01) && reached == -1) {
            AppPrefs.setPriorWarningLimitDataEnabled(false);
        } else {
            type = 0;
        }
        return type;
    }

}
