// Stand-in for Google Play services' LocationRequest: only the members this app calls, plus the
// interval LocationClient reads.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    /** Kept for the caller; the platform is asked at the plain interval. */
    public LocationRequest setFastestInterval(long millis) { return this; }

    /** Kept for the caller; both GPS and network providers are always asked. */
    public LocationRequest setPriority(int priority) { return this; }

    public long getInterval() { return interval; }
}
