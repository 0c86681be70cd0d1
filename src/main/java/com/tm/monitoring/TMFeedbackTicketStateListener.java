package com.tm.monitoring;

/**
 * Listens for incident tickets that IncidentMonitor resolved.
 */
public interface TMFeedbackTicketStateListener {
}
