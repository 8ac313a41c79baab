/*
 * Singleton that tracks a best-known device location from both the network and GPS providers. The
 * constructor seeds bestLocation from the two providers' last known fixes. startUpdatingLocation
 * registers one listener for both providers on the main looper. Each fix accepted by
 * isBetterLocation replaces bestLocation and triggers a Constants.LOCATION_UPDATE broadcast, so
 * receivers must call getBestLocation to read the value. stopUpdatingLocation removes the listener
 * stored by the latest start.
 */
package com.Garvorix.Shockbox;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public class ShockboxLocationProvider
{
    /**
     * Two minutes in milliseconds: the age gap beyond which a fix counts as significantly newer or
     * older.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Context from the first initShockboxLocation call; it is held for the singleton's lifetime
     * and used to send broadcasts.
     */
    private Context context;

    private static ShockboxLocationProvider locationSingleton = null;
    private LocationManager locationManager;
    private ShockboxLocationListener locationListener;

    private Location bestLocation;

    private ShockboxLocationProvider(Context context)
    {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The network fix may be null. While bestLocation is null, isBetterLocation accepts
        // anything, so the GPS fix, even if null, then replaces it.
        bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location temp = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (isBetterLocation(temp, true))
        {
            bestLocation = temp;
        }

    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static ShockboxLocationProvider initShockboxLocation(Context context)
    {
        if (locationSingleton == null)
        {
            locationSingleton = new ShockboxLocationProvider(context);
        }

        return locationSingleton;
    }

    public static void stopShockboxLocation()
    {

    }

    public void startUpdatingLocation()
    {
        locationListener = new ShockboxLocationListener();
        // A minimum time and distance of 0 request every update each provider delivers. Callbacks
        // run on the main looper, so bestLocation changes on the main thread.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
    }

    public boolean isGPSActive()
    {
        // True when either provider is enabled, so network-only positioning also counts.
        return (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public void stopUpdatingLocation()
    {
        // Before any start the listener is null; the catch keeps the resulting exception from
        // reaching the caller.
        try
        {
            locationManager.removeUpdates(locationListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a candidate fix should replace bestLocation. Any candidate wins while
     * bestLocation is null; otherwise a null candidate loses. Unless firstTime is set, a fix more
     * than two minutes newer wins outright and one more than two minutes older loses. Otherwise a
     * smaller getAccuracy value wins, and equal accuracy wins only if newer. Example: best at 10
     * m, candidate at 15 m one minute newer gives accuracyDelta 5 and is rejected; the same
     * candidate three minutes newer, with firstTime false, is accepted.
     */
    private boolean isBetterLocation(Location location, boolean firstTime)
    {
        boolean good = false;
        if (bestLocation == null)
        {
            good = true;
        }
        else
        {
            if (location == null)
            {
                good = false;
            }
            else
            {
                long timeDelta = location.getTime() - bestLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                boolean isNewer = timeDelta > 0;
                if (!firstTime)
                {
                    // If it's been more than two minutes since the current
                    // location, use the new location
                    // because the user has likely moved
                    if (isSignificantlyNewer)
                    {
                        return true;
                    }
                    // If the new location is more than two minutes older, it
                    // must be worse
                    else if (isSignificantlyOlder)
                    {
                        return false;
                    }
                }
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - bestLocation.getAccuracy());

                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;

                if (isMoreAccurate)
                {
                    good = true;
                }
                else
                {
                    if (isNewer && !isLessAccurate)
                    {
                        good = true;
                    }
                }
            }
        }
        return good;
    }

    public Location getBestLocation()
    {
        return bestLocation;
    }

    private class ShockboxLocationListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location)
        {
            // Logs every fix before filtering, including ones that are then rejected.
            Log.d("Location",
                    "Location Update " + location.getProvider() + " Ac:" + location.getAccuracy() + " Al: "
                            + location.getAltitude() + " Lat:" + location.getLatitude() + " Lon:"
                            + location.getLongitude());

            if (isBetterLocation(location, false))
            {
                bestLocation = location;
                context.sendBroadcast(new Intent(Constants.LOCATION_UPDATE));
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {}

        @Override
        public void onProviderEnabled(String provider)
        {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {}
    }
}
