/*
 * Builds the JSON envelope for requests: user id, session id, service type, extend string and the
 * content object, under fixed keys.
 */
package com.ralvirix.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求消息头（HTTP与WebSocket共用的信封）
 * {"userid":用户id, "sessionid":会话id, "servicetype":业务类型, "extend":附加参数, "content":业务内容}
 * 业务类型：GeneralAddvalue / GeneralKg / PersonalStudent / PersonalTeacher / CorrectExercise
 * 两个键名 SERVICE_TYPE_KEY、EXTEND_KEY 与后端（stubs/server）一致
 */
public class MathMsgHeadUtils {
    public static final String SERVICE_TYPE_KEY = "servicetype";
    public static final String EXTEND_KEY = "extend";

    public static JSONObject createAppMsg(String serviceType, JSONObject content) throws JSONException {
        // Fills userid, sessionid and extend with empty strings.
        return createAppMsg("", "", serviceType, "", content);
    }

    public static JSONObject createAppMsg(String userId, String sessionId, String serviceType, String extend, JSONObject content) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("userid", userId);
        msg.put("sessionid", sessionId);
        msg.put(SERVICE_TYPE_KEY, serviceType);
        msg.put(EXTEND_KEY, extend);
        // The content object is nested as-is, not converted to a string.
        msg.put("content", content);
        return msg;
    }
}
