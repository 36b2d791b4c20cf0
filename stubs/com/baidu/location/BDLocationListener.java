/*
 * Stand-in for the Baidu location SDK: what LocationClient hands its fixes to.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
