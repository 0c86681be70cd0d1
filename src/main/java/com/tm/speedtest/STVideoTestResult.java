package com.tm.speedtest;

/**
 * The figures of a video playback test, in milliseconds; the sample arrays hold one entry per
 * sample.
 */
public interface STVideoTestResult {

    String getErrorMessage();

    int getStartupTime();

    int getWatchedTime();

    int getStallTime();

    int getPosition();

    int getDuration();

    int[] getProgressSamples();

    int[] getBufferSamples();

    int[] getStallSamples();

    int[] getPositionSamples();
}
