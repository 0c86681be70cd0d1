/*
 * Sends one payload to a server by HTTP POST when run, and keeps it in a local store for later if
 * the send fails and the sender is retryable. run does all counter and store work under a lock
 * that every instance shares: it loads the transmit counters, builds a sequence number, sends,
 * flushes stored messages after a success, and saves the counters. sendMessage picks two server
 * URLs by operator code and posts the encoded content to each in turn until one reply parses as
 * JSON with an accepted status. It then passes the reply to the listener and updates the counters.
 * sendPendingMessages resends stored messages in small batches, and readStream reads each reply
 * body.
 */
package com.zalrerix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

import com.tm.codec.ErrorCodes;
import com.tm.e.prefs.AppPrefs;
import com.tm.e.prefs.MessageCounters;
import com.tm.hbs.HeartbeatManager;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorCollection;
import com.tm.monitoring.TMConfig;

/**
 * Every field is copied from a SenderConfig in the constructor. run sets payload to null when it
 * finishes, so running the same instance again takes the null-payload path and only flushes stored
 * messages.
 */
final class MessageSender implements Runnable {

    /**
     * Static, so all instances share it; it serialises the read, change and save of the transmit
     * counters and the message store across concurrent senders.
     */
    private final static Object LOCK = new Object();
    private final int source;
    private final boolean disableStore;
    private final int operatorCode;
    private final int messageType;
    private final boolean addTimestamp;
    /**
     * When true, a payload that was not sent is stored for a later retry, or counted as pending if
     * the store is full.
     */
    private boolean keepPending;
    private String payload;
    private ServerHelperResponseListener listener;
    /**
     * Prepended to the payload only when addTimestamp is false and the prefix is non-empty.
     */
    private final String prefix;

    /**
     * action becomes messageType, tag becomes prefix and retryable becomes keepPending.
     */
    public MessageSender(SenderConfig config) {

        payload = config.payload;
        messageType = config.action;
        disableStore = config.disableStore;
        operatorCode = config.operatorCode;
        source = config.source;
        addTimestamp = config.addTimestamp;
        prefix = config.tag;
        listener = config.listener;
        keepPending = config.retryable;
    }

    /**
     * With a null payload it only flushes stored messages; otherwise it prepares and sends the
     * payload and stores it on failure. Once the counters are loaded they are saved on every path.
     * After the lock is released, the result goes to the monitor collection for operator 26200
     * with source 4, and the version code is updated for source 6.
     */
    @Override
    public final void run() {

        final DataHelper db = Monitor.getDataHelper();
        final int id = Monitor.getSenderId();

        boolean httpSent = false;
        synchronized (LOCK) {
            boolean bPend = false;
            try {
                final MessageCounters counters = AppPrefs.getTxCounters();
                try {
                    if (payload == null) {
                        sendPendingMessages(counters, listener);
                    } else {

                        final Date now = new Date();
                        // Stays 0 for message type 103, which gets no sequence number and leaves
                        // the counter unchanged.
                        int seq = 0;

                        if (messageType != 103) {
                            // sender id in the top byte, 16-bit sequence counter above the attempt byte
                            final int senderId = (id <= 0 || id > 0xFF) ? 0xFF : id;
                            // Example: id 5 and counter 0x1234 give (0x1234 << 8) | (5 << 24) =
                            // 0x05123400, with the low attempt byte still 0. An id of 0 or less,
                            // or above 255, puts 0xFF in the top byte.
                            seq = ((counters.sequence & 0xFFFF) << 8) | ((senderId) << 24);
                            counters.sequence += 1;
                            // The mask wraps the counter from 0xFFFF back to 0, so it always fits
                            // the 16 bits shifted into seq.
                            counters.sequence &= 0xFFFF;
                        }

                        // The timestamp prefix wins, so a payload never gets both the timestamp
                        // and the tag prefix.
                        if (addTimestamp)
                            payload = StringUtil.formatDatePrefix(true, now) + payload;
                        else if (prefix != null && prefix.length() > 0)
                            payload = prefix + payload;

                        bPend = keepPending;

                        // A send is tried when a data connection is usable, or for type 102 even
                        // without one, and never when disableStore is true; in that case a
                        // retryable payload goes straight to the store.
                        if ((NetworkUtils.isDataConnectionUsable() || messageType == 102) && !disableStore) {
                            // Raises the attempt byte to 1 for this first send, so 0x05123400
                            // becomes 0x05123401.
                            seq++;
                            httpSent = sendMessage(payload, messageType, now, counters, seq,
                                    false, operatorCode, source, listener);
                            if (httpSent)
                                sendPendingMessages(counters, listener);
                        }

                        // Stores the payload only if it was not sent and the sender is retryable.
                        bPend = !httpSent && bPend;
                        if (bPend) {
                            addPendingCount(counters);
                            // The payload is saved while the store holds fewer than 30 messages;
                            // at 30 or more it is dropped and only counters.pending grows.
                            if (db.getMessageCount() < 30) {
                                final StoredMessage msg = new StoredMessage();
                                // Encoded here and decoded again by sendPendingMessages before it
                                // is resent.
                                msg.content = MessageCodec.encode(payload);
                                msg.type = messageType;
                                msg.timestamp = now.getTime();
                                // The full seq is kept, so a resend reuses the sender id and
                                // sequence and only advances the low attempt byte.
                                msg.attempts = seq;
                                msg.operatorCode = operatorCode;
                                msg.source = source;
                                db.insertMessage(msg);
                            } else
                                counters.pending++;
                        }
                    }
                } catch (Exception e) {
                    Monitor.handleException(e);
                }
                // This sits outside the inner try, so the counters are saved even when sending or
                // storing threw.
                AppPrefs.saveCounters(counters, null);
            } catch (Exception e) {
                Monitor.handleException(e);
            }
        }

        payload = null;

        // httpSent stays false on the flush-only path and when no send was tried, so those runs
        // count as failures here.
        if (26200 == operatorCode && 4 == source) {
            final MonitorCollection coll = Monitor.getCollection();
            if (coll != null) {
                if (httpSent)
                    coll.onSendSuccess();
                else
                    coll.onSendFailure();
            }
        }

        if (6 == source) {
            final int latest = Monitor.getConfig().getLatestVersionCode();
            AppPrefs.setLastVersionCode(latest);
            Monitor.updateVersionCode(latest);
        }

    }

    /**
     * Adds the store's pending count to counters.pending; nothing is added when the store is
     * empty, the count is not positive, or counters is null.
     */
    private static void addPendingCount(final MessageCounters counters) {
        final DataHelper db = Monitor.getDataHelper();
        if (db.getMessageCount() > 0) {
            final int pendingCount = db.getPendingCount();
            if (pendingCount > 0 && counters != null)
                counters.pending = counters.pending + pendingCount;
        }
    }

    /**
     * Resends stored messages until one fails: at most 5 per call, or 20 on Wi-Fi, within at most
     * 30 reads. On success a message is deleted. On failure it is kept with its new attempt count
     * if that count is below 3, and deleted otherwise. Any exception ends the flush without a
     * report.
     */
    private void sendPendingMessages(final MessageCounters counters, final ServerHelperResponseListener listener) {
        try {
            final DataHelper db = Monitor.getDataHelper();
            addPendingCount(counters);
            boolean bSuccess = true;
            int iCount = 0;
            int lastId = -1;
            int maxMsgs = 5;
            if (NetworkUtils.isWifiConnected())
                maxMsgs = 20;
            while (bSuccess && iCount < 30 && maxMsgs > 0) {
                if (db.getMessageCount() > 0) {
                    iCount++;
                    final StoredMessage m = new StoredMessage();
                    bSuccess = db.readNextMessage(m);
                    // stop when the store hands back the same message twice
                    if (bSuccess && (iCount <= 1 || lastId != m.id)) {
                        maxMsgs--;
                        lastId = m.id;
                        bSuccess = true;
                        // ic is the attempt byte after this try; the byte is not raised past 255,
                        // so it never carries into the sequence bits. Example: stored attempts
                        // 0x05123401 give ic 2 and become 0x05123402; if that resend fails the
                        // message is kept, and the next failure, at ic 3, deletes it.
                        int ic = (m.attempts & 0x000000FF) + 1;
                        if (ic < 256)
                            m.attempts += 1;
                        if (sendMessage(MessageCodec.decode(m.content), m.type, new Date(), counters,
                                m.attempts, true, m.operatorCode, m.source, listener))
                            bSuccess = db.deleteMessage(m.id);
                        else {
                            bSuccess = false;
                            if (ic < 3)
                                db.updateAttempts(m.id, m.attempts);
                            else
                                db.deleteMessage(m.id);
                        }
                    } else
                        bSuccess = false;
                } else
                    bSuccess = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when some URL answered with JSON whose status is 10 or 100 and with HTTP
     * status 200; any other outcome, including an exception, returns false.
     */
    private static boolean sendMessage(String content, int messageType, final Date now,
                                       final MessageCounters counters, int attempts, boolean bFromDB,
                                       final int operator, final int messageSrc,
                                       final ServerHelperResponseListener listener) {
        boolean r = false;
        try {
            final TMConfig config = Monitor.getConfig();
            String coreUrl = config.getString("core.url.service.store",
                    "/Services/StoreMessage/");
            String[] services;
            // For operators 26200 and 1 the same URL is listed twice, so the second try repeats
            // the first server.
            if (26200 == operator)
                services = new String[]{
                        config.getOperatorServerUrl() + coreUrl,
                        config.getOperatorServerUrl() + coreUrl};
            else if (1 == operator)
                services = new String[]{
                        config.getPartnerServerUrl() + coreUrl,
                        config.getPartnerServerUrl() + coreUrl};
            else {
                // The parity of the current time in milliseconds decides which of the two servers
                // is tried first.
                boolean failOver = (System.currentTimeMillis() % 2) == 0;
                if (failOver)
                    services = new String[]{
                            config.getSecondaryServerUrl() + coreUrl,
                            config.getPrimaryServerUrl() + coreUrl};
                else
                    services = new String[]{
                            config.getPrimaryServerUrl() + coreUrl,
                            config.getSecondaryServerUrl() + coreUrl};
            }
            // Type 103 is posted without a timestamp, marked as not online, and leaves the
            // counters alone.
            boolean bIsOnline = messageType != 103;
            boolean bAddTS = messageType != 103;

            if (content == null)
                content = "null";

            // Resent messages get the current date prefixed at send time.
            if (bIsOnline && bFromDB)
                content = StringUtil.formatDate(now) + content;

            // Built once and posted unchanged to each URL.
            final String sPostContent = MessageCodec.buildPostContent(content, bAddTS, bIsOnline, counters,
                    attempts, messageSrc);

            boolean bSuccess = false;
            String url;
            for (int i = 0; i < services.length; i++) {
                try {
                    url = services[i];
                    try {
                        // onRequestStart runs once per URL tried, so one message can report two
                        // starts.
                        if (listener != null)
                            listener.onRequestStart();
                        // Each URL gets a new client, and its connection manager is shut down once
                        // the reply body is read.
                        final HttpClient httpClient = new DefaultHttpClient();
                        final BasicHttpContext ctx = new BasicHttpContext();

                        // With the default service path this posts to the server URL followed by
                        // /Services/StoreMessage/PostPlain.
                        final HttpPost httpPost = new HttpPost(url + "PostPlain");
                        httpPost.setEntity(new StringEntity(sPostContent));

                        HttpResponse response;
                        response = httpClient.execute(httpPost, ctx);
                        String reply = readStream(response.getEntity().getContent());
                        httpClient.getConnectionManager().shutdown();
                        reply = ErrorCodes.decode(reply);
                        // unwrap JSON objects that arrive as escaped strings
                        reply = reply.replace("\\\"", "\"").replace("\"{", "{").replace("}\"", "}");

                        // Example of the unwrapping above: the text "{\"x\":1}", with its outer
                        // quotes, loses the backslashes and then the quote before { and the one
                        // after }, leaving {"x":1}, which parses as an object.
                        final JSONObject jsonResponse = new JSONObject(reply);
                        int status = -1;
                        try {
                            // A missing status leaves status at -1, which counts as failure.
                            status = jsonResponse.getInt("status");
                            // status is assigned before length is read, so a reply that has a
                            // status but no length keeps its status.
                            int ln = jsonResponse.getInt("length");
                        } catch (Exception e) {
                        }
                        try {
                            // Success needs a status of 10 or 100 and HTTP 200. onResponse is
                            // called only for parsed replies that miss this; network or JSON
                            // errors call no listener method and move on to the next URL.
                            bSuccess = (status == 10 || 100 == status)
                                    && response.getStatusLine().getStatusCode() == 200;

                            if (!bSuccess) {
                                if (listener != null)
                                    listener.onResponse(response);
                            } else {
                                if (listener != null)
                                    listener.onJsonResult(jsonResponse);

                                try {
                                    // A config code goes to the listener when there is one;
                                    // otherwise HeartbeatManager handles it, but only if it is
                                    // recognised as a control code.
                                    if (jsonResponse.has("config")) {
                                        final long controlCode = jsonResponse.getLong("config");
                                        if (listener != null)
                                            listener.onControlCode(controlCode);
                                        else if (HeartbeatManager.isControlCode(controlCode))
                                            HeartbeatManager.handleControl(Monitor.getContext(), controlCode);
                                    }
                                } catch (Exception e) {
                                }

                                try {
                                    // Without a listener a taskdef value is ignored.
                                    if (jsonResponse.has("taskdef")) {
                                        final long taskDef = jsonResponse.getLong("taskdef");
                                        if (listener != null)
                                            listener.onTaskDef(taskDef);
                                    }
                                } catch (Exception e) {
                                }

                                // Stops after the first successful URL, so the second is tried
                                // only after a failure.
                                break;
                            }
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            }

            r = bSuccess;
            if (counters != null && bIsOnline) {
                try {
                    if (bSuccess) {
                        if (bIsOnline) {
                            // Success counts up sent and clears failures and pending.
                            counters.sent++;
                            counters.failures = 0;
                            counters.pending = 0;
                        } else
                            counters.sent++;
                    } else {
                        // Every failure raises failures, but pending rises only when the attempt
                        // byte is 3 or more. Example: a first live send with byte 1 adds no
                        // pending, while a resend with byte 3 adds one.
                        counters.failures++;
                        int attempt = attempts & 0x000000FF;
                        if (attempt >= 3)
                            counters.pending++;
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * Returns null for a null stream. Otherwise it joins the lines with "\n", adds no trailing
     * newline, and decodes with the platform default charset. A read error returns the lines read
     * so far. The stream and both readers are closed before returning.
     */
    private static String readStream(final InputStream is) {
        String s = null;
        if (is != null) {
            final StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader reader = null;
            InputStreamReader irs = null;
            try {
                irs = new InputStreamReader(is);
                reader = new BufferedReader(irs);
                int cnt = 0;
                try {
                    while ((line = reader.readLine()) != null) {

                        if (cnt > 0) {
                            sb.append("\n" + line);
                        } else
                            sb.append(line);
                        cnt++;
                    }
                } catch (IOException e) {
                }
                s = sb.toString();
            } catch (Exception e) {
            } finally {
                if (irs != null)
                    try {
                        irs.close();
                    } catch (IOException e) {
                    }
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

        }
        return s;
    }

    /**
     * One row of the message store. id is the store's key for reading, updating and deleting.
     * attempts holds the seq value built in run, with the attempt count in its low byte. timestamp
     * is in milliseconds from Date.getTime.
     */
    final class StoredMessage {
        long timestamp;
        int type;
        String content;
        int id;
        int attempts;
        int operatorCode;
        int source;
    }

}
