/*
 * Tracks the device position: the constructor registers this listener with every enabled provider
 * in PROVIDERS and reads the newest cached fix, onLocationChanged passes each new fix through
 * updateGPSCoordinates, and callers read the result back through the getters. location, latitude
 * and longitude are state shared between the callback and updateGPSCoordinates, and stopUsingGPS
 * has to be called to end the registrations.
 */
package com.dradanex.airportlink;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the phone's latest location fix from the enabled location providers (GPS first, then the
 * network), listening for updates until stopUsingGPS is called.
 */
public class GPSTracker implements LocationListener {

  /**
   * Order matters when fix times are equal: the GPS fix is checked first and is kept, because a
   * later provider replaces it only with a strictly newer time.
   */
  private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
  // UPDATES AT MOST EVERY 10 SEC OR 10 METRES
  private static final long MIN_TIME = 10000;
  private static final float MIN_DISTANCE = 10;

  private final LocationManager locationManager;
  /**
   * Set only in the constructor and never cleared; the empty provider callbacks leave it as it was
   * when the tracker was built.
   */
  private boolean canGetLocation;
  private Location location;
  /**
   * Both stay 0.0 until the first fix arrives, and they keep the last fix's values when no
   * provider holds a newer one.
   */
  private double latitude, longitude;

  public GPSTracker(Context context) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    for (String provider : PROVIDERS) {
      if (locationManager.isProviderEnabled(provider)) {
        canGetLocation = true;
        // Updates are delivered on the main looper, so onLocationChanged runs on the main thread
        // whichever thread builds the tracker.
        locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
      }
    }
    // Fills the coordinates at once from any cached fix, without waiting for the first update.
    updateGPSCoordinates();
  }

  public boolean canGetLocation() {
    return canGetLocation;
  }

  // TAKE THE NEWEST FIX THAT AN ENABLED PROVIDER HOLDS
  public void updateGPSCoordinates() {
    for (String provider : PROVIDERS) {
      if (locationManager.isProviderEnabled(provider)) {
        Location last = locationManager.getLastKnownLocation(provider);
        // A fix replaces the current one only if it is strictly newer: a network fix at time 2000
        // wins over a GPS fix at 1000, but not over one at 2000.
        if (last != null && (location == null || last.getTime() > location.getTime())) {
          location = last;
        }
      }
    }
    if (location != null) {
      latitude = location.getLatitude();
      longitude = location.getLongitude();
    }
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void stopUsingGPS() {
    locationManager.removeUpdates(this);
  }

  @Override
  public void onLocationChanged(Location newLocation) {
    // The new fix is stored first, so the scan below keeps it unless a provider's cached fix is
    // strictly newer; then the coordinates are copied.
    location = newLocation;
    updateGPSCoordinates();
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
}
