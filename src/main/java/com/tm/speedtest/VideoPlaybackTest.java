/*
 * Plays a media URL muted through a MediaPlayer and derives startup, watched and stall times from
 * three timestamps. startTime is set in start, preparedTime in onPrepared, and endTime on
 * completion, error or stop. start resets all state and either creates a player or reuses the
 * existing one; the listener callbacks then update timestamps, duration and position, and stop
 * releases the player. The callbacks schedule or cancel handler messages 700 and 704. The finished
 * flag keeps a second end event from scheduling 700 again. getWatchedTime returns 0 until finished
 * is set.
 */
package com.tm.speedtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.tm.android.AndroidClock;
import com.tm.monitoring.Monitor;
import com.zalrerix.util.IClock;

public final class VideoPlaybackTest implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, STVideoTestResult {

    private MediaPlayer mediaPlayer;

    private int duration;

    private int position;

    private int[] progressSamples;
    private int[] bufferSamples;
    private int[] stallSamples;
    private int[] positionSamples;
    private final Handler handler;
    private final int maxSamples;
    private int sampleIndex;
    private boolean prepared;
    private int bufferPercent;
    Uri uri;
    private final int timeout;
    String errorMessage;
    boolean finished;
    private final IClock clock;
    long endTime;
    long preparedTime;
    long startTime;

    // set when the measured playback time differs from the media duration by a second or more
    private boolean timingMismatch;

    public VideoPlaybackTest(Handler handler) {
        this.maxSamples = 180;
        this.timeout = 30000;
        this.duration = 0;
        this.position = 0;
        this.uri = null;
        this.clock = AndroidClock.getInstance();
        this.startTime = this.clock.now();
        this.preparedTime = this.startTime;
        this.endTime = this.startTime;
        this.finished = false;
        this.timingMismatch = false;
        this.errorMessage = null;
        this.handler = handler;
        this.duration = 0;
        this.prepared = false;
        this.progressSamples = new int[this.maxSamples];
        this.bufferSamples = new int[this.maxSamples];
        this.stallSamples = new int[this.maxSamples];
        this.positionSamples = new int[this.maxSamples];
        this.sampleIndex = 0;
        this.bufferPercent = 0;
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion
     * afterwards. For example, what 1 and extra -1004 give the message "1|-1004".
     */
    @Override // android.media.MediaPlayer.OnErrorListener
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.handler.removeMessages(704);
        if (!this.finished) {
            this.handler.sendEmptyMessageDelayed(700, 1000L);
        }
        this.errorMessage = String.valueOf(what) + "|" + String.valueOf(extra);
        this.endTime = this.clock.now();
        if (mediaPlayer != null) {
            this.duration = mediaPlayer.getDuration();
            this.position = mediaPlayer.getCurrentPosition();
        }
        // Worked example: prepared at 3500 and an error at 64200 with duration 60000 give a
        // deviation of 700, inside the open range (-1000, 1000), so no mismatch; a deviation of
        // exactly 1000 counts as a mismatch.
        long deviation = (this.endTime - this.preparedTime) - this.duration;
        this.finished = true;
        if (deviation < 1000 && deviation > -1000) {
            this.timingMismatch = false;
        } else {
            this.timingMismatch = true;
        }
        return true;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.handler.removeMessages(704);
        if (!this.finished) {
            this.handler.sendEmptyMessageDelayed(700, 1000L);
        }
        this.endTime = this.clock.now();
        this.duration = mediaPlayer.getDuration();
        // The position is set to the full duration rather than read from the player, so
        // getStallTime becomes the elapsed playback time minus the media length.
        this.position = this.duration;
        long deviation = (this.endTime - this.preparedTime) - mediaPlayer.getDuration();
        this.finished = true;
        if (deviation < 1000 && deviation > -1000) {
            this.timingMismatch = false;
        } else {
            this.timingMismatch = true;
        }
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Always removes a pending 700 and reschedules it 60000 ms out only on the first prepare;
        // stop sets prepared to true, so an onPrepared after stop schedules nothing.
        this.handler.removeMessages(700);
        if (!this.prepared) {
            this.handler.sendEmptyMessageDelayed(700, 60000L);
        }
        this.preparedTime = this.clock.now();
        this.prepared = true;
    }

    @Override // com.tm.speedtest.STVideoTestResult
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    @Override // com.tm.speedtest.STVideoTestResult
    public final int getStartupTime() {
        long prepared = this.preparedTime;
        long started = this.startTime;
        // For example, start 1000 and prepared 3500 give 2500; if preparedTime never moved past
        // startTime the result is 0.
        return (int) (prepared > started ? prepared - started : 0L);
    }

    @Override // com.tm.speedtest.STVideoTestResult
    public final int getWatchedTime() {
        long end = this.endTime;
        long prepared = this.preparedTime;
        // Zero until an end event has set finished, and zero if the end is not after the prepare.
        if (end <= prepared || !this.finished) {
            return 0;
        }
        return (int) (end - prepared);
    }

    @Override // com.tm.speedtest.STVideoTestResult
    public final int getStallTime() {
        // Time since prepare not covered by the playback position: prepared 3500, end 23500 and
        // position 18000 give 2000. This does not check finished and is not clamped at zero.
        return this.endTime > this.preparedTime ? (int) (this.endTime - this.preparedTime) - this.position : 0;
    }

    /**
     * Both messages are removed and prepared is set first, so no timer stays pending and a later
     * onPrepared cannot schedule one.
     */
    public final void stop() {
        this.handler.removeMessages(700);
        this.handler.removeMessages(704);
        this.prepared = true;
        // the run ends here, so the player is released whether it finished or not
        if (this.finished) {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            return;
        }
        // If playback was still running, the end time, duration and position are captured here
        // before release, because the player cannot be queried after release.
        this.endTime = this.clock.now();
        this.finished = true;
        if (this.mediaPlayer != null) {
            this.duration = this.mediaPlayer.getDuration();
            this.position = this.mediaPlayer.getCurrentPosition();
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override // com.tm.speedtest.STVideoTestResult
    public final int getPosition() {
        return this.position;
    }

    /**
     * Returns null on success and the error text otherwise; errorMessage holds the same text.
     */
    public final String start(String url, Context context) {
        this.startTime = this.clock.now();
        this.preparedTime = this.startTime;
        this.endTime = this.startTime;
        this.finished = false;
        this.timingMismatch = false;
        this.errorMessage = null;
        this.duration = 0;
        for (int i = 0; i < this.maxSamples; i++) {
            this.progressSamples[i] = 0;
            this.bufferSamples[i] = 0;
            this.stallSamples[i] = 0;
            this.positionSamples[i] = 0;
        }
        this.prepared = false;
        this.sampleIndex = 0;
        this.bufferPercent = 0;
        // MediaPlayer.create returns an already prepared player, or null on failure; a reused
        // player goes through reset, setDataSource and the blocking prepare before it can start.
        if (this.mediaPlayer == null) {
            try {
                this.uri = Uri.parse(url);
                this.mediaPlayer = MediaPlayer.create(context, this.uri);
                if (this.mediaPlayer == null) {
                    this.errorMessage = "MediaPlayer creation failed for url:" + url;
                    return this.errorMessage;
                }
            } catch (Exception e) {
                Monitor.handleException(e);
                this.errorMessage = e.getMessage();
                return this.errorMessage;
            }
        } else {
            this.mediaPlayer.reset();
            try {
                this.uri = Uri.parse(url);
                this.mediaPlayer.setDataSource(context, this.uri);
                this.mediaPlayer.prepare();
            } catch (Exception e) {
                Monitor.handleException(e);
                this.errorMessage = e.getMessage();
                return this.errorMessage;
            }
        }
        // Volume zero on both channels keeps the test silent. Listeners are attached before start,
        // so completion, error and buffering events during playback reach this object.
        this.mediaPlayer.setVolume(0.0f, 0.0f);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.start();
        return null;
    }

    @Override // com.tm.speedtest.STVideoTestResult
    public final int getDuration() {
        return this.duration;
    }

    /**
     * This and the other sample getters return the internal array itself, not a copy.
     */
    @Override // com.tm.speedtest.STVideoTestResult
    public final int[] getProgressSamples() {
        return this.progressSamples;
    }

    @Override // com.tm.speedtest.STVideoTestResult
    public final int[] getBufferSamples() {
        return this.bufferSamples;
    }

    @Override // com.tm.speedtest.STVideoTestResult
    public final int[] getStallSamples() {
        return this.stallSamples;
    }

    @Override // com.tm.speedtest.STVideoTestResult
    public final int[] getPositionSamples() {
        return this.positionSamples;
    }

    @Override // android.media.MediaPlayer.OnBufferingUpdateListener
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        this.bufferPercent = percent;
    }
}
