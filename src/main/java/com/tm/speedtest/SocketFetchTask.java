/*
 * Sends one SOAP request over a raw TCP socket to a host's UPnP control port and hands the full
 * reply to a Handler. run takes the port and request text from UpnpUtils, connects with a 3-second
 * timeout and writes the request. It then reads until the peer ends the stream and posts the
 * Base64 form of the reply as message 99. Success and IOException both clear running, so the loop
 * makes at most one attempt. cancel only sets that flag, so it prevents the attempt only when
 * called before run reaches the loop.
 */
package com.tm.speedtest;

import android.os.Handler;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketFetchTask extends TestTask {
    
    private final Handler handler;
    private final String host;
    private final String label;
    private boolean running = true;

    public SocketFetchTask(Handler handler, String label, String host) {
        this.handler = handler;
        this.label = label;
        this.host = host;
    }

    @Override
    public final void cancel() {
        running = false;
    }

    @Override
    public final void run() {
        final int port;
        String reqData;
        InputStream inputStream;
        String responseStr;
        String finalResponse;
        OutputStream outputStream = null;
        Socket socket = null;
        
        port = UpnpUtils.getUpnpPort();
        
        reqData = UpnpUtils.buildUpnpRequest(host);

        // Collects every byte received; it is created outside the loop so the reply is still
        // available after the loop ends.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        while (running) {
            socket = new Socket();
            inputStream = null;
            
            try {
                socket.connect(new InetSocketAddress(host, port), 3000);
                socket.setReceiveBufferSize(8192);
                socket.setKeepAlive(false);
                
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                
                byte[] writeBytes = reqData.getBytes();
                outputStream.write(writeBytes);
                outputStream.flush();
                
                byte[] buffer = new byte[1024];
                // Reading stops at end of stream (-1). The request carries Connection: close, so
                // the peer is expected to close the stream after replying.
                int bytesRead = inputStream.read(buffer);
                while (bytesRead > 0) {
                    baos.write(buffer, 0, bytesRead);
                    bytesRead = inputStream.read(buffer);
                }
                
                running = false;
            } catch (IOException e) {
                running = false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        
        responseStr = baos.toString();
        // An empty reply, from nothing read or a failed connect, is posted as is rather than
        // encoded; toString never returns null, so only the length test decides.
        if (responseStr != null && responseStr.length() > 0) {
            // NO_WRAP gives one line with no line breaks. The bytes go through
            // the platform charset in toString and getBytes.
            finalResponse = Base64.encodeToString(responseStr.getBytes(), Base64.NO_WRAP);
        } else {
            finalResponse = responseStr;
        }

        try {
            baos.close();
        } catch (IOException e) {
        }
        
        // obtainMessage puts the reply in Message.obj with what set to 99, and sendToTarget
        // delivers it on the handler's thread.
        handler.obtainMessage(99, finalResponse).sendToTarget();
    }
}
