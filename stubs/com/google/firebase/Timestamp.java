/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): Timestamp, a point in time
 * kept as seconds and nanoseconds, which is how Firestore stores dates.
 */
package com.google.firebase;

import android.support.annotation.NonNull;

import java.util.Date;

/**
 * The library's Timestamp also takes seconds and nanoseconds directly and exposes both; this stub
 * offers only the Date constructor and toDate.
 */
public final class Timestamp implements Comparable<Timestamp> {

    private final long seconds;
    private final int nanoseconds;

    public Timestamp(@NonNull Date date) {
        long millis = date.getTime();
        long s = millis / 1000;
        int n = (int) (millis % 1000) * 1000000;
        if (n < 0) {
            s -= 1;
            n += 1000000000;
        }
        this.seconds = s;
        this.nanoseconds = n;
    }

    @NonNull
    public Date toDate() {
        return new Date(seconds * 1000 + nanoseconds / 1000000);
    }

    @Override
    public int compareTo(@NonNull Timestamp other) {
        if (seconds != other.seconds) return Long.compare(seconds, other.seconds);
        return Integer.compare(nanoseconds, other.nanoseconds);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Timestamp && compareTo((Timestamp) other) == 0;
    }

    @Override
    public int hashCode() {
        return (int) (seconds ^ (seconds >>> 32)) * 31 + nanoseconds;
    }

    @Override
    public String toString() {
        return "Timestamp(seconds=" + seconds + ", nanoseconds=" + nanoseconds + ")";
    }
}
