/*
 * Stand-in for the AWS Android SDK (mobile client and SQS), whose calls here would need AWS
 * itself: the client is always signed in as a guest, and a queued message is posted over HTTP
 * to the queue URL, which points at the local replacement server.
 */
package com.amazonaws.regions;

public class Region {
    private final String name;

    private Region(String name) {
        this.name = name;
    }

    public static Region getRegion(String name) {
        return new Region(name);
    }

    public String getName() {
        return name;
    }
}
