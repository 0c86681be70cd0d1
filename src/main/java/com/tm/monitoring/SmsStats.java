/*
 * Counts SMS segments in the device's SMS content provider for a time window, and tallies failed
 * messages by error code. countSegments queries rows of one message type with a date in
 * [rangeStart, rangeEnd) and adds extra segments for long bodies; the sent and received accessors
 * pass types 2 and 1. getErrorCounts checks the provider's columns once, caches the answer in
 * hasErrorColumns, and only then runs a grouped query on type 5. Exceptions go to
 * Monitor.handleException, and the value built so far is returned.
 */
package com.tm.monitoring;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * SMS usage statistics access.
 */
public final class SmsStats
{
	private static final Uri SMS_URI = Uri.parse("content://sms");
    /**
     * Stays null until the first getErrorCounts call, then holds that probe's answer for the life
     * of the process.
     */
    private static Boolean hasErrorColumns = null;

	/**
	 * Each row counts as one segment, plus one per started 160-character block beyond the first
	 * 160. A 400-character body gives 400 - 160 = 240, then 240 / 160 = 1 with remainder 80, so
	 * the row counts as 1 + 1 + 1 = 3. A 160-character or empty body counts as 1.
	 */
	private static int countSegments(final long rangeStart, final long rangeEnd, final int messageType)
	{
        int segmentCount = 0;
		try {
            final Context context = Monitor.getContext();
            final ContentResolver contentResolver = context.getContentResolver();

            final String whereClause = "type = " + messageType + " AND date >= " + rangeStart + " AND date < " + rangeEnd;
            // ifnull turns a null body into length 0, so such a message still counts as one
            // segment.
            final String[] projection = {"ifnull(length(body), 0)"};

            final Cursor cursor = contentResolver.query(SMS_URI, projection, whereClause, null, null);
            if (cursor == null) {
                return 0;
            }

            // Seeds the total with one segment per message before the long-body extras are added.
            segmentCount = cursor.getCount();
            if (segmentCount > 0 && cursor.moveToFirst()) {
                do {
                    final int bodyLength = cursor.getInt(0) - 160;
                    if (bodyLength > 0) {
                        segmentCount += bodyLength / 160;
                        if (bodyLength % 160 > 0) {
                            segmentCount++;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (final Exception ex) {
            Monitor.handleException(ex);
        }
        return segmentCount;
    }

    public static int getSentSmsCount(final long rangeStart, final long rangeEnd)
    {
        return countSegments(rangeStart, rangeEnd, 2);
    }

    public static int getReceivedSmsCount(final long rangeStart, final long rangeEnd)
    {
        return countSegments(rangeStart, rangeEnd, 1);
    }

    public static int[] getErrorCounts(final long rangeStart, final long rangeEnd)
    {
        int[] errorCounts = new int[0];
        try {
            final Context context = Monitor.getContext();
            final ContentResolver contentResolver = context.getContentResolver();

            final String[] fields = {"error_code", "COUNT(*)"};
            // The parentheses are unbalanced so that, once the provider wraps the selection in its
            // own parentheses, the text ends in a GROUP BY on error_code. Each result row is then
            // one error code with its count.
            final String whereClause = "type = 5) AND (date >= " + rangeStart + " AND date < " + rangeEnd + ") GROUP BY (error_code";

            // A null probe cursor or a missing column list fixes the cached answer at false, so
            // later calls skip the query and return an empty array.
            if (null == hasErrorColumns) {
                final Cursor probe = contentResolver.query(SMS_URI, null, null, null, null);
                if (probe == null) {
                    hasErrorColumns = false;
                    return errorCounts;
                }
                final String[] columnNames = probe.getColumnNames();
                probe.close();
                if (columnNames == null) {
                    hasErrorColumns = false;
                } else {
                    int found = 0;
                    for (String columnName : columnNames) {
                        if (columnName != null) {
                            if (columnName.equals("type") || columnName.equals("date") || columnName.equals("error_code")) {
                                found++;
                            }
                        }
                    }
                    if (found >= 3) {
                        hasErrorColumns = true;
                    } else {
                        hasErrorColumns = false;
                    }
                }
            }

            Cursor cursor = null;
            if (hasErrorColumns) {
                cursor = contentResolver.query(SMS_URI, fields, whereClause, null, null);
            }
            if (cursor == null) {
                return errorCounts;
            }

            final int rowCount = cursor.getCount();
            if (rowCount > 0 && cursor.moveToFirst()) {
                // Flat pairs of code and count: two rows give {code0, count0, code1, count1}. No
                // rows leaves the empty array.
                errorCounts = new int[rowCount * 2];
                int idx = 0;
                do {
                    errorCounts[idx] = cursor.getInt(0);
                    errorCounts[idx + 1] = cursor.getInt(1);
                    idx += 2;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (final Exception ex) {
            Monitor.handleException(ex);
        }
        return errorCounts;
    }
}
