package com.tm.monitoring;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.tm.config.FeatureFlags;

/**
 * Keeps the latest GPS fix while the Monitor runs, when GPS location is allowed.
 */
public final class LocationTracker implements LocationListener {
	private volatile Location currentLocation;

	void start(Context context) {
		if (FeatureFlags.isGpsLocationAllowed()) {
			try {
				final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 0f, this, Looper.getMainLooper());
			} catch (Exception e) {
				// no location permission or no GPS provider: no fixes
				Monitor.handleException(e);
			}
		}
	}

	void stop(Context context) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		currentLocation = location;
	}
}
