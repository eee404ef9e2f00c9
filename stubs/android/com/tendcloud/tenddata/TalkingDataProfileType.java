package com.tendcloud.tenddata;

/**
 * Stand-in for the TalkingData analytics SDK's profile types (vendor jar, not served by Maven
 * Central): only the value the app uses.
 */
public enum TalkingDataProfileType {
    ANONYMOUS
}
