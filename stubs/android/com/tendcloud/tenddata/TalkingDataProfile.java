package com.tendcloud.tenddata;

/**
 * Stand-in for the TalkingData analytics SDK's user profile (vendor jar, not served by Maven
 * Central): only the members the app calls; it holds the name and type the app sets.
 */
public class TalkingDataProfile {
    private String name;
    private TalkingDataProfileType type;

    public static TalkingDataProfile createProfile() {
        return new TalkingDataProfile();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(TalkingDataProfileType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name + "/" + type;
    }
}
