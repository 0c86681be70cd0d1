package com.tm.monitoring;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tm.config.PermissionChecker;
import com.tm.qos.QosCommands;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class PingTask extends AsyncTask<Object, Object, Object> implements Handler.Callback {

	private Handler timeoutHandler;
	private volatile Process process;
	Handler handler;

	public PingTask(Handler handler) {
		this.handler = handler;
		// Handler(Callback) binds to the looper of the constructing thread, so the task must be
		// created on a thread that has a Looper.
		timeoutHandler = new Handler(this);
	}

	@Override
	protected final Object doInBackground(Object... params) {
		BufferedInputStream buf = null;
		try {
			if(PermissionChecker.hasLogsPermission()) {
			if (timeoutHandler != null)
				timeoutHandler.sendEmptyMessageDelayed(1, 10000);
			Process p = Runtime.getRuntime().exec(QosCommands.PROBE_COMMAND);
			process = p;
			buf = new BufferedInputStream(p.getInputStream());
			byte[] buffer = new byte[90];
			int bytesRead;
			// read until the command produces output or ends
			while ((bytesRead = buf.read(buffer)) != -1) {
				if (bytesRead > 0)
					break;
			}
			// Message 5 is sent only if the probe printed at least one byte. No permission, no
			// output or an IOException sends nothing.
			if (bytesRead > 0 && handler != null)
				handler.sendEmptyMessage(5);
			}
		} catch (IOException e) {
			Monitor.handleException(e);
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
				}
			}
			// ends the probe if it still runs and closes its other streams
			if (process != null)
				process.destroy();
		}
		return null;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		try {
			// timeout
			if (msg.what == 1) {
				cancel(true);
				// the read does not see the interrupt, so the probe is ended too
				if (process != null)
					process.destroy();
			}
		} catch (Exception e) {
			Monitor.handleException(e);
		}
		return false;
	}

}
