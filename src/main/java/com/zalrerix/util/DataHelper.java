/*
 * Keeps three SQLite tables in one database, opened for writing when the helper is built. Messages
 * form a queue: they are inserted with an autoincrement id, read back oldest first, and then
 * deleted or have their attempt count updated by that id. Incidents and events are written as a
 * whole list, replacing what was stored, and loaded back in timestamp order. All data methods use
 * the one shared handle and lock on the instance.
 */
package com.zalrerix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tm.monitoring.EventRecord;
import com.tm.monitoring.MeasurementSample;
import com.tm.monitoring.Monitor;

import java.util.List;

/**
 * The SDK's SQLite store: messages waiting to be sent (MessageSender) and open incidents
 * (IncidentMonitor).
 */
public final class DataHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "tm_store.db";
	private static final String MESSAGES = "messages";
	private static final String INCIDENTS = "incidents";
	private static final String EVENTS = "events";
	private SQLiteDatabase db;

	public DataHelper(Context context) {
		// Schema version 1; a higher number would make the framework call onUpgrade, which drops
		// every table.
		super(context, DB_NAME, null, 1);
		try {
			// On first use this creates the file and calls onCreate. If opening throws, the
			// exception goes to Monitor and db stays null, which isReady reports.
			db = getWritableDatabase();
		} catch (Exception e) {
			Monitor.handleException(e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + MESSAGES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, type INTEGER,"
				+ " content TEXT, attempts INTEGER, operator INTEGER, source INTEGER)");
		db.execSQL("CREATE TABLE " + INCIDENTS + " (ts INTEGER, signal REAL, quality REAL, cell_type INTEGER,"
				+ " cell_count INTEGER, session TEXT)");
		db.execSQL("CREATE TABLE " + EVENTS + " (ts INTEGER, type INTEGER, subtype INTEGER, value INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps no data: queued messages, incidents and events are all lost before the
		// tables are recreated.
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + INCIDENTS);
		db.execSQL("DROP TABLE IF EXISTS " + EVENTS);
		onCreate(db);
	}

	public boolean isReady() {
		return db != null && db.isOpen();
	}

	public synchronized int getMessageCount() {
		return (int) DatabaseUtils.queryNumEntries(db, MESSAGES);
	}

	/**
	 * Stored messages whose first retry has failed already.
	 */
	public synchronized int getPendingCount() {
		// Only the low 8 bits of attempts are compared. For example, attempts 0x0102 has a low
		// byte of 2, which is above 1, so the message counts. The CAST makes the bound string "1"
		// compare as a number.
		return (int) DatabaseUtils.queryNumEntries(db, MESSAGES, "(attempts & 255) > CAST(? AS INTEGER)", new String[]{"1"});
	}

	public synchronized void insertMessage(MessageSender.StoredMessage msg) {
		final ContentValues values = new ContentValues();
		values.put("ts", msg.timestamp);
		values.put("type", msg.type);
		values.put("content", msg.content);
		values.put("attempts", msg.attempts);
		values.put("operator", msg.operatorCode);
		values.put("source", msg.source);
		db.insert(MESSAGES, null, values);
	}

	/**
	 * Fills msg with the oldest stored message; false when the store is empty.
	 */
	public synchronized boolean readNextMessage(MessageSender.StoredMessage msg) {
		// Ordering by the autoincrement id with a limit of 1 returns the earliest inserted row
		// still present.
		final Cursor c = db.query(MESSAGES, new String[]{"id", "ts", "type", "content", "attempts", "operator", "source"},
				null, null, null, null, "id", "1");
		try {
			if (!c.moveToFirst())
				return false;
			msg.id = c.getInt(0);
			msg.timestamp = c.getLong(1);
			msg.type = c.getInt(2);
			msg.content = c.getString(3);
			msg.attempts = c.getInt(4);
			msg.operatorCode = c.getInt(5);
			msg.source = c.getInt(6);
			return true;
		} finally {
			// The cursor is closed on both the empty and the filled path.
			c.close();
		}
	}

	public synchronized boolean deleteMessage(int id) {
		// Returns true only when a row with that id still existed, for example when no other
		// caller had already deleted it.
		return db.delete(MESSAGES, "id = ?", new String[]{String.valueOf(id)}) > 0;
	}

	public synchronized void updateAttempts(int id, int attempts) {
		final ContentValues values = new ContentValues();
		values.put("attempts", attempts);
		db.update(MESSAGES, values, "id = ?", new String[]{String.valueOf(id)});
	}

	public synchronized void loadIncidents(List<MeasurementSample> incidents) {
		final Cursor c = db.query(INCIDENTS, new String[]{"ts", "signal", "quality", "cell_type", "cell_count", "session"},
				null, null, null, null, "ts");
		try {
			while (c.moveToNext()) {
				incidents.add(new MeasurementSample(c.getLong(0), c.getDouble(1), c.getDouble(2), c.getInt(3),
						c.getInt(4), c.getString(5)));
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Replaces the stored incidents with the given list.
	 */
	public synchronized void saveIncidents(List<MeasurementSample> incidents) {
		// Delete and inserts run in one transaction. If anything throws, setTransactionSuccessful
		// is skipped and endTransaction rolls back, so the old rows remain.
		db.beginTransaction();
		try {
			db.delete(INCIDENTS, null, null);
			for (MeasurementSample inc : incidents) {
				final ContentValues values = new ContentValues();
				values.put("ts", inc.getTimestamp());
				values.put("signal", inc.getLatitude());
				values.put("quality", inc.getLongitude());
				values.put("cell_type", inc.getCellType());
				values.put("cell_count", inc.getStatus());
				values.put("session", String.valueOf(inc.getSessionId()));
				db.insert(INCIDENTS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void loadEvents(List<EventRecord> events) {
		final Cursor c = db.query(EVENTS, new String[]{"ts", "type", "subtype", "value"}, null, null, null, null, "ts");
		try {
			while (c.moveToNext()) {
				// The constructor takes only type and subtype, so the timestamp and value are set
				// on the object afterwards.
				final EventRecord e = new EventRecord(c.getInt(1), c.getInt(2));
				e.timestamp = c.getLong(0);
				e.value = c.getLong(3);
				events.add(e);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Replaces the stored events with the given list.
	 */
	public synchronized void saveEvents(List<EventRecord> events) {
		// As with the incidents, an exception before setTransactionSuccessful keeps the previously
		// stored events.
		db.beginTransaction();
		try {
			db.delete(EVENTS, null, null);
			for (EventRecord e : events) {
				final ContentValues values = new ContentValues();
				values.put("ts", e.timestamp);
				values.put("type", e.type);
				values.put("subtype", e.subtype);
				values.put("value", e.value);
				db.insert(EVENTS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Only incidents are removed; queued messages and events stay.
	 */
	public synchronized void clearStorage() {
		db.delete(INCIDENTS, null, null);
	}
}
