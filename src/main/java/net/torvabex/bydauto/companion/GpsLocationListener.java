/*
 * Location listener of one page location request. A GPS fix ends the request at once: updates
 * stop, the fix is cached and delivered. Fixes from other providers are only kept in bestFix[0]
 * (the more accurate one wins) for the NetworkTask timeout to deliver.
 */
package net.torvabex.bydauto.companion;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class GpsLocationListener implements LocationListener {
    public final WebViewHolder holder;
    public final boolean[] haveGpsFix;
    public final Location[] bestFix;
    public final LocationManager lm;

    public GpsLocationListener(WebViewHolder holder, boolean[] haveGpsFix, Location[] bestFix, LocationManager lm) {
        this.holder = holder;
        this.haveGpsFix = haveGpsFix;
        this.bestFix = bestFix;
        this.lm = lm;
    }

    @Override public final void onLocationChanged(Location location) {
        if (location == null) return;
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            haveGpsFix[0] = true;
            holder.clearListener(lm);
            holder.cacheLocation(location, true);
            holder.deliverLocation(location, false);
            return;
        }
        Location best = bestFix[0];
        if (best == null || !best.hasAccuracy() || (location.hasAccuracy() && location.getAccuracy() <= best.getAccuracy())) {
            bestFix[0] = location;
        }
    }

    @Override public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override public final void onProviderEnabled(String provider) {
    }

    @Override public final void onProviderDisabled(String provider) {
    }
}
