package com.rennevo.ljclient.utils;

import android.location.Location;

/**
 * Receives the result of a location request; the location is null when none was found.
 */
public interface LocationResultListener {
	public void OnLocationUpdate(Location location);
}
