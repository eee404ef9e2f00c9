/*
 * Holds two static JSON values, a correction result and a papers array, shared across the process.
 */
package com.ralvirix.review.exercise;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionContext {
    public static JSONObject allCorrectResult;

    public static JSONArray papers;
}
