package com.tm.speedtest;

/**
 * A network test that SpeedTestRunner runs on a thread of its own; cancel() stops it from
 * another thread.
 */
public abstract class TestTask implements Runnable {

    public abstract void cancel();

    @Override
    public abstract void run();
}
