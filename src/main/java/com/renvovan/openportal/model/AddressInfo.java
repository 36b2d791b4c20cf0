/*
 * Location result holding latitude, longitude and address text, all kept as strings; it has no
 * getters, so its fields are reached only by serialization.
 */
package com.renvovan.openportal.model;

/** 定位结果，以 JSON 交给页面 */
public class AddressInfo {

	private String latitude;
	private String longitude;
	private String address;

	public AddressInfo(String latitude, String longitude, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}
}
