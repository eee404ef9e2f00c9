/*
 * Holds the server host, taken from the request.host property, and its HTTP base URL on port 8041.
 */
package com.ralvirix.connection;

/**
 * 请求地址
 */
public class RequestAddress {
    public static String url = System.getProperty("request.host", "203.0.113.10");
    public static String urlPath = "http://" + url + ":8041";
}
