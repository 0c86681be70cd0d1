/*
 * Turns a period kind into a time window and fetches call, SMS or data usage for it, and reads
 * byte counters for each UID. The kinds are 0 this month, 1 this week, 3 custom, 5 previous month,
 * 6 previous week, 7 yesterday and 9 last 30 days; 2 or any unknown kind means today. The call and
 * SMS methods build [start, end) from CalendarUtils and preferences and hand it to CallRecords or
 * the event engine. getTrafficForPeriod pairs a stored UsageStore baseline with a TrafficSummary
 * snapshot. On API level 18, per-UID bytes come from channels kept open on /proc/uid_stat files
 * and cached per generation key; other levels ask TrafficStats directly.
 */
package com.tm.monitoring;

import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import com.tm.android.AndroidClock;
import com.tm.e.prefs.AppPrefs;
import com.tm.errors.ErrorCodes;
import com.tm.traffic.TrafficSnapshot;
import com.tm.traffic.TrafficSummary;
import com.tm.usage.UsageStore;
import com.zalrerix.util.ByteTransformer;
import com.zalrerix.util.CalendarUtils;
import com.zalrerix.util.IClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Per-UID traffic measurement helpers.
 */
public final class UidTraffic {
    /**
     * Generation value that rxBytesByUid was last read for; starts at 0.
     */
    private static long rxCacheKey = 0L;
    /**
     * Receive byte counts by UID from the most recent read of the channels.
     */
    private static SparseArray<Long> rxBytesByUid;
    /**
     * Open channels on each UID's tcp_rcv file, kept open so each read only rewinds and reads
     * again.
     */
    private static SparseArray<FileChannel> rxChannels;

    /**
     * Send-side counterparts of the three receive fields above, backed by tcp_snd.
     */
    private static long txCacheKey = 0L;
    private static SparseArray<Long> txBytesByUid;
    private static SparseArray<FileChannel> txChannels;

    /**
     * Uses the non-country branch of getCallUsageByType, so the result comes from
     * CallRecords.getCallUsage.
     */
    public static int[] getCallUsageForPeriod(final int periodIndex) {
        return getCallUsageByType(periodIndex, false);
    }

    /**
     * Returns null when CallRecords.getInstance() yields null. Otherwise returns
     * CallRecords.getCallUsageByType for perCountry, or CallRecords.getCallUsage, over the
     * computed window. The voice week-start preference is raised by one before use, so its default
     * of 1 is passed as 2.
     */
    public static int[] getCallUsageByType(final int kind, final boolean perCountry) {
        final IClock clock = AndroidClock.getInstance();
        long start;
        long end;

        switch (kind) {
            case 7: { // Yesterday
                start = CalendarUtils.getYesterdayStartMillis(clock);
                end = CalendarUtils.addDays(start, 1);
                break;
            }
            case 6: { // Previous week
                final int weekStart = AppPrefs.readInt("PREF_STARTDAY_WEEK_VOICE", 1) + 1;
                start = CalendarUtils.getPreviousWeekStartMillis(clock, weekStart);
                end = CalendarUtils.addDays(start, 7);
                break;
            }
            case 1: { // This week
                final int weekStart = AppPrefs.readInt("PREF_STARTDAY_WEEK_VOICE", 1) + 1;
                final long weekStartMillis = CalendarUtils.getWeekStartMillis(clock, weekStart);
                final int dayIndex = CalendarUtils.getDayOfWeekIndex(clock, weekStart);
                start = weekStartMillis;
                // The window ends dayIndex days after the week start; an index of 3 covers the
                // first three days of the week.
                end = CalendarUtils.addDays(weekStartMillis, dayIndex);
                break;
            }
            case 5: { // Previous month
                final int startDay = AppPrefs.readInt("PREF_STARTDAY_MONTH_VOICE", 1);
                start = CalendarUtils.getPreviousMonthStartMillis(clock, startDay);
                // The previous month's length comes from getDaysInPeriod for the same start day,
                // so the window spans the whole configured month.
                end = CalendarUtils.addDays(start, CalendarUtils.getDaysInPeriod(clock, startDay));
                break;
            }
            case 0: { // This month
                final int startDay = AppPrefs.readInt("PREF_STARTDAY_MONTH_VOICE", 1);
                final long monthStartMillis = CalendarUtils.getMonthStartMillis(clock, startDay);
                final int daysIntoMonth = CalendarUtils.getDaysIntoMonth(clock, startDay);
                start = monthStartMillis;
                // Covers the month from its configured start day up to daysIntoMonth days later.
                end = CalendarUtils.addDays(monthStartMillis, daysIntoMonth);
                break;
            }
            case 3: { // Custom range
                final int startDay = AppPrefs.readInt("PREF_STARTDAY_CUSTOM_VOICE", 1);
                final int dayCount = AppPrefs.readInt("PREF_NUMBERDAY_CUSTOM_VOICE", 1);
                final long[] range = CalendarUtils.getKeyRangeMillis(clock, startDay, dayCount);
                start = range[0];
                end = range[1];
                break;
            }
            case 9: { // Last 30 days
                final long rangeStart = CalendarUtils.get30DaysAgoMillis(clock);
                start = rangeStart;
                end = CalendarUtils.addDays(rangeStart, 30);
                break;
            }
            case 2: // Today
            default: {
                // Today runs from the start of the current day to the start of the next.
                final long today = ByteTransformer.startOfDay(clock.now());
                start = today;
                end = CalendarUtils.addDays(today, 1);
                break;
            }
        }

        int[] result = null;
        final CallRecords callRecords = CallRecords.getInstance();
        if (perCountry) {
            if (callRecords != null) {
                result = CallRecords.getCallUsageByType(start, end);
            }
        } else if (callRecords != null) {
            result = CallRecords.getCallUsage(start, end);
        }

        return result;
    }

    /**
     * Builds the same windows as getCallUsageByType, but from the SMS preferences. For perCountry
     * it counts event code 16 in the window twice, once with flag 0 and once with flag 1, and maps
     * each count through ErrorCodes. Otherwise it returns CallRecords.getSmsCounts. The result is
     * null when no CallRecords instance exists.
     */
    public static int[] getSmsUsage(final int kind, final boolean perCountry) {
        final IClock clock = AndroidClock.getInstance();
        long start;
        long end;

        switch (kind) {
            case 7: { // Yesterday
                start = CalendarUtils.getYesterdayStartMillis(clock);
                end = CalendarUtils.addDays(start, 1);
                break;
            }
            case 6: { // Previous week
                final int weekStart = AppPrefs.readInt("PREF_STARTDAY_WEEK_SMS", 1) + 1;
                start = CalendarUtils.getPreviousWeekStartMillis(clock, weekStart);
                end = CalendarUtils.addDays(start, 7);
                break;
            }
            case 1: { // This week
                final int weekStart = AppPrefs.readInt("PREF_STARTDAY_WEEK_SMS", 1) + 1;
                final long weekStartMillis = CalendarUtils.getWeekStartMillis(clock, weekStart);
                final int dayIndex = CalendarUtils.getDayOfWeekIndex(clock, weekStart);
                start = weekStartMillis;
                end = CalendarUtils.addDays(weekStartMillis, dayIndex);
                break;
            }
            case 5: { // Previous month
                final int startDay = AppPrefs.readInt("PREF_STARTDAY_MONTH_SMS", 1);
                start = CalendarUtils.getPreviousMonthStartMillis(clock, startDay);
                end = CalendarUtils.addDays(start, CalendarUtils.getDaysInPeriod(clock, startDay));
                break;
            }
            case 0: { // This month
                final int startDay = AppPrefs.readInt("PREF_STARTDAY_MONTH_SMS", 1);
                final long monthStartMillis = CalendarUtils.getMonthStartMillis(clock, startDay);
                final int daysIntoMonth = CalendarUtils.getDaysIntoMonth(clock, startDay);
                start = monthStartMillis;
                end = CalendarUtils.addDays(monthStartMillis, daysIntoMonth);
                break;
            }
            case 3: { // Custom range
                final int startDay = AppPrefs.readInt("PREF_STARTDAY_CUSTOM_SMS", 1);
                final int dayCount = AppPrefs.readInt("PREF_NUMBERDAY_CUSTOM_SMS", 1);
                final long[] range = CalendarUtils.getKeyRangeMillis(clock, startDay, dayCount);
                start = range[0];
                end = range[1];
                break;
            }
            case 9: { // Last 30 days
                final long rangeStart = CalendarUtils.get30DaysAgoMillis(clock);
                start = rangeStart;
                end = CalendarUtils.addDays(rangeStart, 30);
                break;
            }
            case 2: // Today
            default: {
                final long today = ByteTransformer.startOfDay(clock.now());
                start = today;
                end = CalendarUtils.addDays(today, 1);
                break;
            }
        }

        int[] result = null;
        final CallRecords callRecords = CallRecords.getInstance();
        if (perCountry) {
            if (callRecords != null) {
                final int[] eventCodes = {16};
                final int txErrors = Monitor.getEventEngine().countEvents(start, end, eventCodes, 0);
                final int rxErrors = Monitor.getEventEngine().countEvents(start, end, eventCodes, 1);

                result = new int[2];
                // ErrorCodes.load runs before each mapping; the flag-0 count goes through
                // mapRxErrors into slot 0, and the flag-1 count through mapTxErrors into slot 1.
                ErrorCodes.load();
                result[0] = ErrorCodes.mapRxErrors(txErrors);
                ErrorCodes.load();
                result[1] = ErrorCodes.mapTxErrors(rxErrors);
            }
        } else if (callRecords != null) {
            result = CallRecords.getSmsCounts(start, end);
        }

        return result;
    }

    /**
     * Returns null when there is no Monitor, TrafficSummary or UsageStore. The summary is
     * refreshed before any snapshot is read, so the totals match the current counters.
     */
    public static TrafficSnapshot getTrafficForPeriod(final int kind, final boolean perCountry) {
        TrafficSnapshot traffic = null;
        final TrafficSnapshot output = new TrafficSnapshot();
        final Monitor monitor = Monitor.getInstance();
        if (monitor == null) {
            return null;
        }

        final TrafficSummary summary = monitor.getTrafficSummary();
        if (summary != null) {
            summary.refresh();
            final UsageStore usageStore = monitor.getUsageStore();
            if (usageStore != null) {
                TrafficSnapshot baseline = null;
                TrafficSnapshot total = null;

                switch (kind) {
                    case 7: { // Yesterday
                        baseline = usageStore.getYesterdayUsage();
                        total = summary.getYesterdaySnapshot();
                        break;
                    }
                    case 6: { // Previous week
                        // The data week and month start-day preferences default to 0 here, unlike
                        // the voice and SMS ones, which default to 1 and are raised by one for
                        // weeks.
                        final int weekStart = AppPrefs.readInt("PREF_STARTDAY_WEEK", 0);
                        baseline = usageStore.getPrevWeekUsage(weekStart);
                        total = summary.getPrevWeekSnapshot();
                        break;
                    }
                    case 1: { // This week
                        final int weekStart = AppPrefs.readInt("PREF_STARTDAY_WEEK", 0);
                        baseline = usageStore.getWeekUsage(weekStart);
                        total = summary.getWeekSnapshot();
                        break;
                    }
                    case 5: { // Previous month
                        final int monthStart = AppPrefs.readInt("PREF_STARTDAY_MONTH", 0);
                        baseline = usageStore.getPrevMonthUsage(monthStart);
                        total = summary.getPrevMonthSnapshot();
                        break;
                    }
                    case 0: { // This month
                        final int monthStart = AppPrefs.readInt("PREF_STARTDAY_MONTH", 0);
                        baseline = usageStore.getMonthUsage(monthStart);
                        total = summary.getMonthSnapshot();
                        break;
                    }
                    case 3: { // Custom range
                        final int customStart = AppPrefs.readInt("PREF_STARTDAY_CUSTOM", 0);
                        final int customCount = AppPrefs.readInt("PREF_NUMBERDAY_CUSTOM", 0);
                        baseline = usageStore.getCustomUsage(customStart, customCount);
                        total = summary.getCustomSnapshot();
                        break;
                    }
                    case 9: { // Last 30 days
                        baseline = usageStore.get30DaysUsage();
                        total = summary.get30DaysSnapshot();
                        break;
                    }
                    case 2: // Today
                    default: {
                        baseline = usageStore.getDayUsage();
                        total = summary.getDaySnapshot();
                        break;
                    }
                }

                // With perCountry the stored baseline bytes are returned as they are. Otherwise
                // the period usage is total minus baseline: a total of 5000 sent bytes over a
                // baseline of 1200 gives 3800. The current rates always come from the total
                // snapshot.
                if (perCountry) {
                    output.txBytes = baseline.txBytes;
                    output.rxBytes = baseline.rxBytes;
                    output.txCurrent = total.txCurrent;
                    output.rxCurrent = total.rxCurrent;
                } else {
                    output.txBytes = total.txBytes - baseline.txBytes;
                    output.rxBytes = total.rxBytes - baseline.rxBytes;
                    output.txCurrent = total.txCurrent;
                    output.rxCurrent = total.rxCurrent;
                }
                traffic = output;
            }
        }
        return traffic;
    }

    /**
     * Below or above API level 18 this is a direct TrafficStats lookup. On level 18 the cached map
     * is used: two calls with key 5 for UIDs 10001 and 10002 share one read, and a later call with
     * key 6 reads the files again.
     */
    public static Long getRxBytes(final int uid, final long cacheGenerationSource) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return TrafficStats.getUidRxBytes(uid);
        }

        // All calls with the same cacheGenerationSource share one read of the files. A new value
        // or a map not yet built triggers a read.
        if (rxCacheKey != cacheGenerationSource) {
            rxBytesByUid = readRxBytes();
            rxCacheKey = cacheGenerationSource;
        } else if (rxBytesByUid == null) {
            rxBytesByUid = readRxBytes();
            rxCacheKey = cacheGenerationSource;
        }
        // A UID with no readable counter, or a failed read that left no map, gives -1.
        return rxBytesByUid != null ? rxBytesByUid.get(uid, Long.valueOf(-1L)) : Long.valueOf(-1L);
    }

    /**
     * Mirrors getRxBytes for sent bytes, with its own cache key and map.
     */
    public static Long getTxBytes(final int uid, final long cacheGenerationSource) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return TrafficStats.getUidTxBytes(uid);
        }

        if (txCacheKey != cacheGenerationSource) {
            txBytesByUid = readTxBytes();
            txCacheKey = cacheGenerationSource;
        } else if (txBytesByUid == null) {
            txBytesByUid = readTxBytes();
            txCacheKey = cacheGenerationSource;
        }
        return txBytesByUid != null ? txBytesByUid.get(uid, Long.valueOf(-1L)) : Long.valueOf(-1L);
    }

    /**
     * Lists /proc/uid_stat, treats each directory name as a UID, and opens its tcp_rcv and tcp_snd
     * files, keeping both channels for that UID. A UID whose files fail to open, or whose name
     * fails to parse, is reported and skipped. If the directory cannot be listed, both channel
     * maps end up null.
     */
    public static void loadUidChannels() {
        final String procPath = "/proc/uid_stat/";
        SparseArray<FileChannel> newRxChannels = null;
        SparseArray<FileChannel> newTxChannels = null;

        final String[] uidDirs = new File(procPath).list();
        if (uidDirs != null) {
            newRxChannels = new SparseArray<>(uidDirs.length);
            newTxChannels = new SparseArray<>(uidDirs.length);

            for (int i = 0; i < uidDirs.length; i++) {
                FileInputStream fis = null;
                boolean channelsKept = false;
                try {
                    final File rxFile = new File(new File(procPath + uidDirs[i]), "tcp_rcv");
                    fis = new FileInputStream(rxFile);
                    final FileChannel rxChannel = fis.getChannel();
                    newRxChannels.append(Integer.parseInt(uidDirs[i]), rxChannel);

                    fis = new FileInputStream(new File(new File(procPath + uidDirs[i]), "tcp_snd"));
                    final FileChannel txChannel = fis.getChannel();
                    newTxChannels.append(Integer.parseInt(uidDirs[i]), txChannel);
                    channelsKept = true;
                } catch (final Exception exception) {
                    Monitor.handleException(exception);
                } finally {
                    // Closing the stream would also close its channel, which is read later.
                    if (!channelsKept && fis != null) {
                        // a UID whose send file failed keeps no receive channel either
                        if (newRxChannels.size() > newTxChannels.size())
                            newRxChannels.removeAt(newRxChannels.size() - 1);
                        // fis holds the stream opened last; when opening tcp_snd fails, it is
                        // still the tcp_rcv stream whose channel was just dropped from the map.
                        try {
                            fis.close();
                        } catch (final IOException closeException) {
                            // Ignore.
                        }
                    }
                }
            }
        }

        // The old channels are closed before the new maps are published, so no file stays open
        // without a reference.
        closeUidChannels();
        rxChannels = newRxChannels;
        txChannels = newTxChannels;
    }

    /**
     * Each field is set to null before its channels are closed, so a later read finds no channels
     * and reopens them through loadUidChannels. A failure closing one channel is reported, and the
     * loop goes on to the rest.
     */
    public static void closeUidChannels() {
        final SparseArray<FileChannel> previousRxChannels = rxChannels;
        rxChannels = null;
        if (previousRxChannels != null) {
            for (int i = 0; i < previousRxChannels.size(); i++) {
                try {
                    final FileChannel channel = previousRxChannels.valueAt(i);
                    if (channel != null) {
                        channel.close();
                    }
                } catch (final Exception exception) {
                    Monitor.handleException(exception);
                }
            }
        }

        final SparseArray<FileChannel> previousTxChannels = txChannels;
        txChannels = null;
        if (previousTxChannels != null) {
            for (int i = 0; i < previousTxChannels.size(); i++) {
                final FileChannel channel = previousTxChannels.valueAt(i);
                try {
                    if (channel != null) {
                        channel.close();
                    }
                } catch (final Exception exception) {
                    Monitor.handleException(exception);
                }
            }
        }
    }

    /**
     * Opens the channels on demand when none are held, then rewinds and reads each tcp_rcv file
     * into a 20-byte buffer. The final byte read is dropped before the text is parsed as a decimal
     * count: a 6-byte read of "12345" plus a newline yields 12345. An I/O failure on one UID is
     * reported and that UID is left out of the map.
     */
    private static SparseArray<Long> readRxBytes() {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(20);
        final SparseArray<Long> rxByUid = new SparseArray<>();

        if (rxChannels == null || rxChannels.size() == 0) {
            loadUidChannels();
        }

        final SparseArray<FileChannel> channels = rxChannels;
        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                try {
                    final FileChannel channel = channels.valueAt(i);
                    channel.position(0L);
                    final int numBytes = channel.read(buffer);
                    final String text = new String(buffer.array(), 0, numBytes - 1);
                    final long parsed = Long.parseLong(text);
                    ((Buffer) buffer).clear();

                    rxByUid.put(channels.keyAt(i), Long.valueOf(parsed));
                } catch (final IOException exception) {
                    Monitor.handleException(exception);
                }
            }
        }
        return rxByUid;
    }

    /**
     * Same procedure as readRxBytes, applied to the tcp_snd channels to give sent byte counts by
     * UID.
     */
    private static SparseArray<Long> readTxBytes() {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(20);
        final SparseArray<Long> txByUid = new SparseArray<>();

        if (txChannels == null || txChannels.size() == 0) {
            loadUidChannels();
        }

        final SparseArray<FileChannel> channels = txChannels;
        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                try {
                    final FileChannel channel = channels.valueAt(i);
                    channel.position(0L);
                    final int numBytes = channel.read(buffer);
                    final String text = new String(buffer.array(), 0, numBytes - 1);
                    final long parsed = Long.parseLong(text);
                    ((Buffer) buffer).clear();

                    txByUid.put(channels.keyAt(i), Long.valueOf(parsed));
                } catch (final IOException exception) {
                    Monitor.handleException(exception);
                }
            }
        }
        return txByUid;
    }
}
