// Stand-in for Google Play services' LocationClient (the old generation): only the members this app
// calls. Hands on to the platform LocationManager's GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import java.util.List;

public class LocationClient {
    /** Error code passed to onConnectionFailed when the platform refuses the request. */
    private static final int ERROR_REQUEST_REFUSED = 8;

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final android.location.LocationListener platformListener = this::forward;
    private LocationListener target;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        connected = true;
        // Calls onConnected at once, on the calling thread and with a null hint. Play services'
        // LocationClient connects asynchronously and calls back later.
        if (callbacks != null) callbacks.onConnected(null);
    }

    public void disconnect() {
        LocationManager manager = manager();
        if (manager != null) {
            try { manager.removeUpdates(platformListener); } catch (RuntimeException ignored) { }
        }
        target = null;
        connected = false;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        target = listener;
        LocationManager manager = manager();
        if (manager == null) return;
        try {
            manager.removeUpdates(platformListener);
            List<String> providers = manager.getAllProviders();
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0f, platformListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            if (failedListener != null) failedListener.onConnectionFailed(new ConnectionResult(ERROR_REQUEST_REFUSED));
        }
    }

    private void forward(Location location) {
        LocationListener listener = target;
        if (connected && listener != null) listener.onLocationChanged(location);
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
