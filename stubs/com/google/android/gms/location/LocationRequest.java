// Stand-in for Google Play services location: the wished interval and accuracy of location updates (the
// stand-in client takes every update the providers give).
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public void setInterval(long millis) {
    }

    public void setFastestInterval(long millis) {
    }

    public void setPriority(int priority) {
    }
}
