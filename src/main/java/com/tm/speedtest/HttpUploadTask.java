/*
 * Measures upload throughput by streaming pseudo-random bytes to an HTTP endpoint in one chunked
 * request. run makes a single pass. It parses the URL, connects, writes 1 KiB slices until the
 * owning runner reports the transfer complete, drains the response and then tears down. Along the
 * way it calls reportPhase after each setup step, onBytesTransferred after each write, and
 * recordTimestamp around the response read. cancel may run on another thread; it clears the
 * running flag and closes the stream and connection fields that run is using. Every exit from run
 * ends in exactly one onTaskFinished call with a result code and message.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public final class HttpUploadTask
  extends TestTask
{
  private HttpURLConnection connection = null;
  private InputStream inputStream = null;
  private final SpeedTestRunner.TransferListener listener;
  private OutputStream outputStream = null;
  /**
   * Cleared at the end of every pass as well as on failure or cancel, so the outer loop in run
   * never starts a second upload.
   */
  private boolean running = true;
  private final SpeedTestRunner owner;
  private final String url;
  
  public HttpUploadTask(SpeedTestRunner owner, SpeedTestRunner.TransferListener listener, String url)
  {
    this.owner = owner;
    this.listener = listener;
    this.url = url;
  }
  
  /**
   * Each resource is closed in its own try, so a failure closing one still lets the later ones be
   * released; a field is set to null only after its close succeeds.
   */
  @Override
  public final void cancel()
  {
    this.running = false;
    if (this.outputStream != null)
    {
      try
      {
        this.outputStream.close();
        this.outputStream = null;
      }
      catch (IOException ignored) {}
    }
    if (this.inputStream != null)
    {
      try
      {
        this.inputStream.close();
        this.inputStream = null;
      }
      catch (IOException ignored) {}
    }
    if (this.connection != null)
    {
      try
      {
        this.connection.disconnect();
        this.connection = null;
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * Result codes: 501 when the URL cannot be parsed, 502 when opening or connecting fails, 504
   * when the request body stream cannot be obtained, and 505 when a write fails; a completed pass
   * or a cancel before the pass reports code 0 with an empty message.
   */
  @Override
  public final void run()
  {
    int code = 0;
    Thread thread = Thread.currentThread();
    // 614400 bytes is 600 slices of 1024; the buffer is filled once with bytes from a clock-seeded
    // Random, so each run sends different content.
    byte[] payload = new byte[614400];
    new Random(System.currentTimeMillis()).nextBytes(payload);
    String message;
    while (true)
    {
      // Checked at the top of each pass; after a completed pass running is false, so this is where
      // a normal run leaves the loop.
      if ((thread.isInterrupted()) || (!this.running))
      {
        message = "";
        break;
      }
      // Each reportPhase call pairs a phase number with the elapsed-realtime clock and the
      // device-wide transmitted byte count from TrafficStats, so the runner can time each setup
      // step.
      this.owner.reportPhase(0, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
      URL target;
      try
      {
        target = new URL(this.url);
        this.owner.reportPhase(1, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
      }
      catch (Exception ex)
      {
        message = ex.getMessage();
        this.running = false;
        code = 501;
        break;
      }
      try
      {
        this.connection = ((HttpURLConnection)target.openConnection());
        this.connection.setDoOutput(true);
        // A chunk length of 0 selects the default chunk size, so the body is streamed without a
        // Content-Length and without buffering the whole upload.
        this.connection.setChunkedStreamingMode(0);
        this.owner.reportPhase(2, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
        this.connection.connect();
        this.owner.reportPhase(3, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
      }
      catch (Exception ex)
      {
        message = ex.getMessage();
        this.running = false;
        code = 502;
        break;
      }
      try
      {
        this.outputStream = this.connection.getOutputStream();
        this.owner.reportPhase(4, SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
      }
      catch (Exception ex)
      {
        message = ex.getMessage();
        this.running = false;
        code = 504;
        break;
      }
      try
      {
        // The slice at offset 0 is written before the loop, so the loop starts at 1024; because it
        // is a do-while, a second slice is written before isTransferComplete is first checked.
        long writeStart = SystemClock.elapsedRealtime();
        this.outputStream.write(payload, 0, 1024);
        long writeEnd = SystemClock.elapsedRealtime();
        this.listener.onBytesTransferred(writeStart, writeEnd, 1024);
        int offset = 1024;
        // upload 1 KiB chunks of the random payload, wrapping around, until the runner says stop
        do
        {
          if ((thread.isInterrupted()) || (!this.running)) {
            break;
          }
          writeStart = SystemClock.elapsedRealtime();
          this.outputStream.write(payload, offset, 1024);
          writeEnd = SystemClock.elapsedRealtime();
          this.listener.onBytesTransferred(writeStart, writeEnd, 1024);
          // Worked wrap: after the slice at 612352, offset becomes 613376, and 613376 + 1024 =
          // 614400 is not below the buffer size, so offset returns to 0; slices therefore start at
          // offsets 0 through 612352.
          offset += 1024;
          if (offset + 1024 >= 614400) {
            offset = 0;
          }
        } while (!this.owner.isTransferComplete());
      }
      catch (Exception ex)
      {
        message = ex.getMessage();
        this.running = false;
        code = 505;
        // the socket is let go here too, as after a normal pass
        cancel();
        break;
      }
      try
      {
        // Asking for the input stream finishes the request; the two recordTimestamp calls bracket
        // the drain of the server reply, and any failure here is ignored so the cleanup below
        // still runs.
        this.inputStream = this.connection.getInputStream();
        byte[] response = new byte[10];
        this.owner.recordTimestamp(SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
        while (this.inputStream.read(response) > 0) {}
        this.owner.recordTimestamp(SystemClock.elapsedRealtime(), TrafficStats.getTotalTxBytes());
      }
      catch (Exception ignored) {}
      if (this.outputStream != null)
      {
        try
        {
          this.outputStream.close();
          this.outputStream = null;
        }
        catch (Exception ignored) {}
      }
      if (this.connection != null)
      {
        // cancel() on another thread may clear the field meanwhile
        try
        {
          this.connection.disconnect();
        }
        catch (Exception ignored) {}
        this.connection = null;
      }
      this.running = false;
    }
    this.owner.onTaskFinished(code, message);
  }
}
