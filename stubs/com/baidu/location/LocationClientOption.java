/*
 * Stand-in for the Baidu location SDK: the options LocationClient reads.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	boolean needAddress;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/** for the callers only; fixes stay in Android's own coordinates */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
