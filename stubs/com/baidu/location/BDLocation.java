/*
 * Stand-in for the Baidu location SDK (a device and a server, not rebuilt here):
 * one location fix, made by LocationClient from Android's own location services.
 */
package com.baidu.location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final String mCity;
	private final String mAddrStr;

	public BDLocation(double latitude, double longitude, String city,
			String addrStr) {
		mLatitude = latitude;
		mLongitude = longitude;
		mCity = city;
		mAddrStr = addrStr;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** the fix's city, null when no address was asked for or none was found */
	public String getCity() {
		return mCity;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}
