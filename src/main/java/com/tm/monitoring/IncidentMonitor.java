/*
 * Keeps a list of incident samples loaded from storage and resolves them against the device's
 * position. Each resolveIncidents pass first drops samples older than one day, saving the list if
 * any were removed. It then marks an unresolved sample of the given cell type as resolved when the
 * last known location lies within 1000 m of it, saves the list, and sends a resolution ticket that
 * follows the collection status in the payload. The incident list is static, so every instance
 * shares it.
 */
package com.tm.monitoring;

import android.location.Location;

import com.zalrerix.util.CalendarUtils;
import com.zalrerix.util.DataHelper;
import com.zalrerix.util.RequestSender;
import com.zalrerix.util.SenderConfig;

import java.util.ArrayList;
import java.util.List;

public final class IncidentMonitor {

	private static final Object lock = new Object();
	/**
	 * Shared by all instances; each constructor replaces it with a fresh list filled from the
	 * given storage.
	 */
	private static List<MeasurementSample> incidents;	
	static final ArrayList<TMFeedbackTicketStateListener> feedbackListeners = new ArrayList<TMFeedbackTicketStateListener>();
	private DataHelper storage;
	
	public IncidentMonitor(DataHelper storage) {
		this.storage = storage;
		incidents = new ArrayList<MeasurementSample>();
		this.storage.loadIncidents(incidents);
	}
	
	/**
	 * Empties both the in-memory list and the backing storage.
	 */
	public final void clearIncidents() {
		incidents.clear();
		storage.clearStorage();
	}

	/**
	 * Any exception is passed to Monitor.handleException and ends the pass; incidents already
	 * marked stay marked.
	 */
	public final void resolveIncidents ( int cellType) {
		try {
			// drop incidents older than 24 hours
			final long cutoff = System.currentTimeMillis() - CalendarUtils.MILLIS_PER_DAY;
			final List<MeasurementSample> newIncidents = new ArrayList<MeasurementSample>();
			
			final int num = incidents.size();
			for ( MeasurementSample inc : incidents) {
				if ( inc.getTimestamp() >= cutoff ) {
					newIncidents.add( inc);
				}
			}
			// Storage is rewritten only when pruning removed something, e.g. 5 incidents with 2
			// stale leaves 3 saved.
			if ( num > newIncidents.size() ) {
				incidents = newIncidents;
				storage.saveIncidents( incidents);
			}

			for ( MeasurementSample inc : incidents) {
				// an incident is only resolved when the current location is closer than 1000 m
				boolean withinRange = false;
				// Read once per incident; when it is null, withinRange stays false and nothing
				// resolves.
				final Location loc = Monitor.getLastLocation();
				if ( loc != null ) {
					final double lat = loc.getLatitude();
					final double lon = loc.getLongitude();
					final double latInc = inc.getLatitude();
					final double lonInc = inc.getLongitude();
					final float[] distanceMeters = new float[3];
					// Both positions are cut, not rounded, to six decimals before measuring, e.g.
					// 48.1234567 becomes 48.123456.
					Location.distanceBetween( (int)(lat*1000000)/1000000., (int)(lon*1000000)/1000000., (int)(latInc*1000000)/1000000., (int)(lonInc*1000000)/1000000., distanceMeters);
					// distanceMeters[0] holds the distance; the int cast truncates, so 999.9 m
					// counts as 999 and is in range.
					withinRange = (int)distanceMeters[0] < 1000;
				}
				// A status of 0 marks an unresolved incident. It is set to 1 and saved before
				// sending, so the ticket is not sent twice even if sending throws.
				if ( inc.getCellType() == cellType && inc.getStatus() == 0 && withinRange ) {
					inc.setStatus( 1);
					storage.saveIncidents( incidents);	
					
					final StringBuilder sb = new StringBuilder();
					sb.append( "IncidentTicket");
					sb.append( "{");
					sb.append( "ticket_id");
					sb.append( "{");
					sb.append( inc.getSessionId());
					sb.append( "}");
					sb.append( "resolved");
					sb.append( "{");
					sb.append( System.currentTimeMillis());
					sb.append( "}");
					sb.append( "}");
					// The payload is the collection status, if any, followed by a ticket such as
					// IncidentTicket{ticket_id{<session>}resolved{<now millis>}}.
					final StringBuilder body = new StringBuilder( 50000);
					final MonitorCollection mc = Monitor.getCollection();
					if ( mc != null ) {
						mc.appendStatus( body);
					}
					body.append( sb);
					final SenderConfig request = SenderConfig.create();
					request.payload = body.toString();
					RequestSender.send( request);
					sb.setLength(0);
					notifyFeedbackListeners();
				}		
			}
		} catch (Exception e) {
			Monitor.handleException(e);
		}
	}
    
 

	private static void notifyFeedbackListeners() {
		synchronized (lock) {
			// listeners are not called
			for (@SuppressWarnings("unused") TMFeedbackTicketStateListener listener : feedbackListeners) {
			}
		}
	}
}
