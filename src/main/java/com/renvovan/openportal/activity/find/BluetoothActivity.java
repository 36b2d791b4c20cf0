/*
 * Lists paired Bluetooth devices by name and address. A tap saves the chosen address as the
 * default printer in preferences, stops any shared print connection and closes the screen. The
 * static adapter and service fields are shared with other screens and with tests, which may preset
 * or clear them.
 */
package com.renvovan.openportal.activity.find;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renvovan.openportal.activity.PortalApplication;
import com.renvovan.openportal.util.BluetoothService;

import java.util.ArrayList;
import java.util.List;

/** 选择默认打印设备：列出已配对的设备，选中的保存为默认设备 */
public class BluetoothActivity extends Activity {

	public static BluetoothService mService;
	public static BluetoothAdapter mDeviceBluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择打印设备");
		// An adapter already set on the static field is kept; otherwise the platform default
		// adapter is fetched and stored.
		if (mDeviceBluetoothAdapter == null) {
			mDeviceBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(
				mDeviceBluetoothAdapter.getBondedDevices());
		List<String> names = new ArrayList<String>();
		for (BluetoothDevice device : devices) {
			names.add(device.getName() + "\n" + device.getAddress());
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((PortalApplication) getApplication()).getmPrefAdapter()
						.setDefaultBluetoothAddress(
								devices.get(position).getAddress());
				// 下次打印连接新的设备
				if (mService != null) {
					// Closing the shared connection makes the next print connect to the newly
					// saved device.
					mService.stop();
				}
				finish();
			}
		});
		setContentView(list);
	}
}
