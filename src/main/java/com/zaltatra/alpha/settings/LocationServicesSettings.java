/*
 * Holds whether the GPS and network location providers are enabled, either queried from a
 * LocationManager or given directly when decoded from a message; the values are fixed once built.
 */
package com.zaltatra.alpha.settings;

import android.location.LocationManager;

/**
 * The class represents the states of GPS and network location services.
 */
public class LocationServicesSettings {

	private final boolean gpsEnabled;
	private final boolean networkServiceEnabled;

	public LocationServicesSettings(final LocationManager locationManager) {

		// A null manager yields both providers reported as disabled.
		if (locationManager != null) {
			this.gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			this.networkServiceEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} else {
			this.gpsEnabled = false;
			this.networkServiceEnabled = false;
		}
	}
	
	public LocationServicesSettings(final boolean gpsEnabled, final boolean networkServiceEnabled){
		this.gpsEnabled = gpsEnabled;
		this.networkServiceEnabled = networkServiceEnabled;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public boolean isNetworkServiceEnabled() {
		return networkServiceEnabled;
	}
}
