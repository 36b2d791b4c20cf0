/*
 * Stand-in for the Baidu location SDK (a device and a server, not rebuilt here):
 * takes fixes from Android's own LocationManager (GPS when the option opens it,
 * otherwise the network provider, at the option's scan span), adds the city and
 * address from android.location.Geocoder when the option asks for an address, and
 * hands them to the registered listeners until stopped.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context mContext;
	private final LocationManager mLocationManager;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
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

	public LocationClient(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		String provider = mOption.openGps ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
		mStarted = true;
		mLocationManager.requestLocationUpdates(provider, mOption.scanSpan, 0,
				mLocationListener, Looper.getMainLooper());
		Location last = mLocationManager.getLastKnownLocation(provider);
		if (last != null) {
			deliver(last);
		}
	}

	public void stop() {
		mStarted = false;
		mLocationManager.removeUpdates(mLocationListener);
	}

	private void deliver(Location location) {
		if (!mStarted) {
			return;
		}
		String city = null;
		String addrStr = null;
		if (mOption.needAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(mContext).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					city = found.get(0).getLocality();
					addrStr = found.get(0).getAddressLine(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		BDLocation fix = new BDLocation(location.getLatitude(),
				location.getLongitude(), city, addrStr);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(
				mListeners)) {
			listener.onReceiveLocation(fix);
		}
	}
}
