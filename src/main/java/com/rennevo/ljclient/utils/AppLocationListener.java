/*
 * Gets one device location and hands it to a result listener. detectLocation registers update
 * listeners on whichever of the GPS and network providers are enabled and starts a 30-second
 * timer. The first fix from either provider cancels the timer, is reported, and unregisters both
 * listeners. If no fix arrives in time, GetLastLocation unregisters both and reports the newer
 * last-known location, or null. The fields set in detectLocation are shared by all three
 * callbacks, so it must run before any of them can fire.
 */
package com.rennevo.ljclient.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class AppLocationListener 
{ 
    private Timer mLocationTimer;  
    private LocationManager mLocationManager;
    private LocationResultListener mResultListener;
    /**
     * These flags are reset on each detectLocation call and read again by the timer task to pick
     * which last-known locations to query.
     */
    private boolean gps_enabled = false;
    private boolean network_enabled = false;

    public boolean detectLocation(Context context, LocationResultListener res_listener) 
    {
        mResultListener = res_listener;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gps_enabled = false;
        network_enabled = false;
        // A failure while asking about a provider is swallowed, leaving that provider treated as
        // disabled.
        try 
        {
            gps_enabled =
                    mLocationManager.isProviderEnabled (LocationManager.GPS_PROVIDER);
        } 
        catch (Exception ex) 
        {
        }
        try 
        {
            network_enabled =
                    mLocationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER);
        } 
        catch (Exception ex) 
        {
        }
        if (gps_enabled || network_enabled)
        {
            if(gps_enabled)
            {
                // Zero minimum time and distance mean the first available fix is delivered.
                mLocationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }
            if(network_enabled)
            {
                mLocationManager.requestLocationUpdates (LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
            }
            // Cancelling an earlier timer keeps a repeated call from also firing the old fallback.
            if (mLocationTimer != null)
                mLocationTimer.cancel ();
            mLocationTimer = new Timer ();
            mLocationTimer.schedule (new GetLastLocation (), 30000);
            return true;
        }
        else
        {
            // Nothing is registered here and the result listener is not called.
            return false;
        }
    }
    
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) 
        {
            // Cancelling the timer first stops the fallback from reporting a second result after
            // this fix.
            mLocationTimer.cancel ();
            mResultListener.OnLocationUpdate(location);
            mLocationManager.removeUpdates (this);
            // The other provider's listener is removed too, so it cannot report again.
            mLocationManager.removeUpdates (locationListenerNetwork);
        }
        public void onProviderDisabled(String provider){}
        public void onProviderEnabled(String provider){}
        public void onStatusChanged(String provider, int status, Bundle extras){}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) 
        {
            mLocationTimer.cancel ();
            mResultListener.OnLocationUpdate(location);
            mLocationManager.removeUpdates (this);
            mLocationManager.removeUpdates (locationListenerGps);
        }
        public void onProviderDisabled(String provider){}
        public void onProviderEnabled(String provider){}
        public void onStatusChanged(String provider, int status, Bundle extras){}
    };

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // This task runs on the timer's own thread, so its callback may arrive on a different
            // thread than provider fixes do.
            mLocationTimer.cancel ();
            
        	mLocationManager.removeUpdates (locationListenerGps);
	        mLocationManager.removeUpdates (locationListenerNetwork);
        	
            Location net_loc = null, gps_loc=null;
            if(gps_enabled)
                gps_loc=mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled)
                net_loc=mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if(gps_loc!=null && net_loc!=null)
            {
                // Location times are in milliseconds; on a tie the network fix is reported.
                if(gps_loc.getTime()>net_loc.getTime())
                    mResultListener.OnLocationUpdate(gps_loc);
                else
                    mResultListener.OnLocationUpdate(net_loc);
                return;
            }

            if(gps_loc!=null)
            {
                mResultListener.OnLocationUpdate(gps_loc);
                return;
            }
            if(net_loc!=null)
            {
                mResultListener.OnLocationUpdate(net_loc);
                return;
            }
            // Neither provider had a cached location, so null tells the caller detection failed.
            mResultListener.OnLocationUpdate(null);
        }
    }
}
