package com.tm.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Runs the speed tests: an HTTP upload (HttpUploadTask) or a UPnP link-properties query
 * (SocketFetchTask) on a thread of its own, and a video playback test (VideoPlaybackTest). The
 * results reach the Callback on the main looper.
 */
public final class SpeedTestRunner implements Handler.Callback {

    /**
     * Told of each slice a task sends, with the elapsedRealtime before and after the write.
     */
    public interface TransferListener {
        void onBytesTransferred(long start, long end, int bytes);
    }

    public interface Callback {
        /**
         * code 0 with the upload rate in bytes per second, or the HttpUploadTask error code with
         * its message and rate 0.
         */
        void onUploadFinished(int code, String message, long rate);

        /**
         * The router's reply to GetCommonLinkProperties, Base64, or "" when none came.
         */
        void onUpnpReply(String reply);

        /**
         * The video played to its end, failed or reached its 60 s cap.
         */
        void onVideoFinished(STVideoTestResult result);
    }

    private final Callback callback;
    private final Handler handler;
    // elapsedRealtime of each upload phase: 0 start, 1 URL parsed, 2 connection opened,
    // 3 connected, 4 sending
    private final long[] phaseTimes = new long[5];
    private long sentTime;
    private long sentBytes;
    private long maxMillis;
    private long maxBytes;
    private TestTask task;
    private VideoPlaybackTest video;

    private final TransferListener counter = new TransferListener() {
        @Override
        public void onBytesTransferred(long start, long end, int bytes) {
            sentBytes += bytes;
        }
    };

    public SpeedTestRunner(Callback callback) {
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Uploads random data to url until maxBytes are sent or maxMillis have passed.
     */
    public void startUpload(String url, long maxMillis, long maxBytes) {
        this.maxMillis = maxMillis;
        this.maxBytes = maxBytes;
        this.sentBytes = 0;
        this.sentTime = -1;
        start(new HttpUploadTask(this, counter, url));
    }

    /**
     * Asks the UPnP router at host (usually the gateway) for its WAN link properties.
     */
    public void startUpnpQuery(String host) {
        start(new SocketFetchTask(handler, "upnp", host));
    }

    /**
     * Plays url muted; the result fills while it plays.
     */
    public STVideoTestResult startVideo(String url, Context context) {
        video = new VideoPlaybackTest(handler);
        if (video.start(url, context) != null) {
            callback.onVideoFinished(video);
        }
        return video;
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
        if (video != null) {
            video.stop();
        }
    }

    private void start(TestTask t) {
        task = t;
        new Thread(t, "SpeedTestRunner").start();
    }

    void reportPhase(int phase, long elapsedMs, long totalTxBytes) {
        phaseTimes[phase] = elapsedMs;
    }

    boolean isTransferComplete() {
        return sentBytes >= maxBytes || SystemClock.elapsedRealtime() - phaseTimes[4] >= maxMillis;
    }

    void recordTimestamp(long elapsedMs, long totalTxBytes) {
        // the first one comes once the server has the whole body, before its reply is read
        if (sentTime < 0) {
            sentTime = elapsedMs;
        }
    }

    void onTaskFinished(final int code, final String message) {
        long rate = 0;
        if (code == 0) {
            long end = sentTime >= 0 ? sentTime : SystemClock.elapsedRealtime();
            rate = sentBytes * 1000 / Math.max(1, end - phaseTimes[4]);
        }
        final long result = rate;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onUploadFinished(code, message, result);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 99: // SocketFetchTask: the reply
                callback.onUpnpReply((String) msg.obj);
                return true;
            case 700: // VideoPlaybackTest: ended, failed or reached the cap
                video.stop();
                callback.onVideoFinished(video);
                return true;
        }
        return false;
    }
}
