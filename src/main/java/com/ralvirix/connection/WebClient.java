/*
 * Passes each incoming text message to the default EventBus as a WebSocketEvent; open, close and
 * error only write to the log.
 */
package com.ralvirix.connection;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * WebSocket客户端：收到的文本帧以WebSocketEvent发到EventBus
 */
public class WebClient extends WebSocketClient {
    private static final String TAG = "WebClient";

    public WebClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(TAG, "onOpen: " + getURI());
    }

    @Override
    public void onMessage(String message) {
        // This runs on the socket's own thread, so EventBus delivers on that thread unless a
        // subscriber asks for another mode.
        EventBus.getDefault().post(new WebSocketEvent(message));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "onClose: " + code + " " + reason + " remote=" + remote);
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "onError", ex);
    }
}
