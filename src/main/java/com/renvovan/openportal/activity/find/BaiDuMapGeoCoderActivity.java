/*
 * Shows the "lat" and "lon" extras as text and looks up one address line for them with the
 * platform Geocoder, on the main thread. If an extra is missing or not a number, if there is no
 * match, or if any other error occurs, the address stays blank. The position line still shows the
 * raw extras, printing null for an absent one.
 */
package com.renvovan.openportal.activity.find;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.TextView;

import com.renvovan.openportal.activity.R;

import java.util.List;

/** 显示位置：经纬度及其地址（地图渲染不在此实现） */
public class BaiDuMapGeoCoderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_geocoder);
		String lat = getIntent().getStringExtra("lat");
		String lon = getIntent().getStringExtra("lon");
		((TextView) findViewById(R.id.map_position)).setText(lat + ", " + lon);
		String address = "";
		try {
			List<Address> found = new Geocoder(this).getFromLocation(
					Double.parseDouble(lat), Double.parseDouble(lon), 1);
			// Only the first address line of the first match is used.
			if (found != null && !found.isEmpty()) {
				address = found.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.map_address)).setText(address);
	}
}
