// Stand-in for Google Play services location: hands on to android.location.LocationManager (GPS and network
// providers), so a location a test sets through Robolectric's ShadowLocationManager comes back.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void checkPermission() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
    }

    // the newest last known location of the GPS and network providers, null when there is none
    private Location newestLastKnown() {
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            } catch (IllegalArgumentException noSuchProvider) {
                // provider missing on this device
            }
        }
        return newest;
    }

    public Task<Location> getLastLocation() {
        checkPermission();
        return new Task<>(newestLastKnown());
    }

    // updates go to the callback on the given looper (main looper when null); the last known location, if any,
    // is handed over first. Asking again with the same callback replaces the earlier request.
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        checkPermission();
        removeLocationUpdates(callback);
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        for (String provider : PROVIDERS) {
            try {
                locationManager.requestLocationUpdates(provider, 0, 0, listener, looper);
            } catch (IllegalArgumentException noSuchProvider) {
                Log.d("FusedLocationProvider", "no provider " + provider);
            }
        }
        final Location last = newestLastKnown();
        if (last != null) {
            final LocationListener firstFor = listener;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    // only while this request is still the current one
                    synchronized (listeners) {
                        if (listeners.get(callback) != firstFor) {
                            return;
                        }
                    }
                    List<Location> list = new ArrayList<>();
                    list.add(last);
                    callback.onLocationResult(LocationResult.create(list));
                }
            });
        }
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return new Task<>(null);
    }
}
