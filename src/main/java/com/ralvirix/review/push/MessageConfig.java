/*
 * Holds the push service's application id, key and secret as static final strings, readable
 * without an instance.
 */
package com.ralvirix.review.push;

public class MessageConfig {

    public final static String APP_ID = "YOUR_APP_ID";
    public final static String APP_KEY = "YOUR_APP_KEY";
    public static final String AppSecret = "YOUR_APP_SECRET";
}
