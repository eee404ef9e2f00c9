/*
 * Declares one callback taking a command-type string and a JSON payload.
 */
package com.ralvirix.common;

import org.json.JSONObject;

public interface SendMessageCommunitor {
    void sendMessage(String cmdType, JSONObject data);
}
