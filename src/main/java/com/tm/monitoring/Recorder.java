package com.tm.monitoring;

import com.zalrerix.util.RequestSender;
import com.zalrerix.util.SenderConfig;

/**
 * Posts the Monitor's records to the collection server as tag{data}, stored for a later retry when
 * they cannot be sent now.
 */
public final class Recorder {

	public void record(String tag, String data) {
		final SenderConfig config = SenderConfig.create();
		config.payload = tag + "{" + data + "}";
		RequestSender.send(config);
	}
}
