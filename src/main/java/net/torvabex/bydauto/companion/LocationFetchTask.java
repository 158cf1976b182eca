/*
 * Starts a location request for a WebViewHolder. It removes any previous listener and registers
 * one GpsLocationListener with every enabled provider, at 500 ms intervals on the main looper. It
 * then posts a NetworkTask on the holder's handler as a 10 second timeout. The listener and the
 * timeout share the one-element bestFix and haveGpsFix arrays, so values written by one are seen
 * by the other. When no provider can be registered, the seed location is delivered instead, or
 * "unavailable" is reported.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

/**
 * Registers location listeners for the host and schedules a 10 second timeout.
 * Falls back to the seed location when no provider is enabled.
 */
public final class LocationFetchTask implements Runnable {

    public final WebViewHolder host;
    public final boolean       useLastKnown;
    public final Location      seedLocation;

    public LocationFetchTask(WebViewHolder host, boolean useLastKnown, Location seedLocation) {
        this.host         = host;
        this.useLastKnown = useLastKnown;
        this.seedLocation = seedLocation;
    }
    @Override
    public final void run() {
        WebViewHolder holder = host;
        try {
            LocationManager lm = (LocationManager) holder.context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) { holder.reportStatus("unavailable"); return; }

            // Tear down any prior listener before registering a new one.
            holder.clearListener(lm);

            boolean useLastKnown = this.useLastKnown;
            Location lastKnown = this.seedLocation;

            // Holds the seed location only when useLastKnown is set and is empty otherwise; the
            // same array is passed to both the listener and the timeout.
            final Location[] bestFix = { useLastKnown ? lastKnown : null };
            final boolean[] haveGpsFix = { false };

            GpsLocationListener listener = new GpsLocationListener(holder, haveGpsFix, bestFix, lm);
            // Kept on the holder, whose clearListener runs at the start of every fetch and again
            // when no provider registers.
            holder.locationListener = listener;

            boolean registered = false;

            // API 31+: fused provider first.
            if (Build.VERSION.SDK_INT >= 31) {
                // Each provider has its own try, so a failure there (such as a SecurityException
                // when the location permission is missing) still lets the next one be tried.
                try {
                    if (lm.isProviderEnabled("fused")) {
                        lm.requestLocationUpdates("fused", 500, 0, listener, android.os.Looper.getMainLooper());
                        registered = true;
                    }
                } catch (Throwable ignored) {}
            }

            // Then the GPS provider, only if enabled.
            try {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, listener, android.os.Looper.getMainLooper());
                    registered = true;
                }
            } catch (SecurityException ignored) {}

            // Then the network provider, only if enabled.
            try {
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, listener, android.os.Looper.getMainLooper());
                    registered = true;
                }
            } catch (SecurityException ignored) {}

            // Reached when neither fused, GPS nor network is enabled and registered. Here the seed
            // is delivered even when useLastKnown is false.
            if (!registered) {
                holder.clearListener(lm);
                // No provider available: fall back to the seed location, or report that none is available.
                if (lastKnown != null) {
                    holder.deliverLocation(lastKnown, false);
                } else {
                    holder.reportStatus("unavailable");
                }
                return;
            }
            // 10 second timeout from the moment the request is registered.
            NetworkTask timeout = new NetworkTask(holder, lm, bestFix, haveGpsFix, lastKnown, 1);
            holder.locationTimeout = timeout;
            // The timeout is stored as holder.locationTimeout.
            holder.handler.postDelayed(timeout, 10000);
        } catch (Throwable ignored) {}
    }
}
