package com.tm.qos;

/**
 * Shell commands of the QoS probes.
 */
public final class QosCommands {

    /**
     * PingTask's probe: a harmless command that prints one line on Android and on any Linux, so
     * output shows that the app may spawn a process and read what it prints.
     */
    public static final String PROBE_COMMAND = "uname -a";

    private QosCommands() {
    }
}
