package com.google.firebase;

import java.util.Date;

/**
 * Stand-in for the Timestamp of the unserved Firestore library (the served firebase-common
 * 20.3.1 does not hold it). A point in time kept as seconds and nanoseconds; the Firestore
 * stand-in gives every stored java.util.Date back as one of these.
 */
public class Timestamp {
    private final long seconds;
    private final int nanoseconds;

    public Timestamp(Date date) {
        long millis = date.getTime();
        seconds = Math.floorDiv(millis, 1000L);
        nanoseconds = (int) Math.floorMod(millis, 1000L) * 1000000;
    }

    public long getSeconds() {
        return seconds;
    }

    public Date toDate() {
        return new Date(seconds * 1000L + nanoseconds / 1000000);
    }
}
