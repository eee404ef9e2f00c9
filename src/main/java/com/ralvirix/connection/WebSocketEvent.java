/*
 * Immutable holder of one text message; EventBus routes it to subscribers by this type.
 */
package com.ralvirix.connection;

/**
 * WebSocket消息事件（经EventBus分发）
 */
public class WebSocketEvent {
    private final String message;

    public WebSocketEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
