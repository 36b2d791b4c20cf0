/*
 * Robolectric tests, run against each screen in Screens.ALL, of printing to a paired Bluetooth
 * printer, of the checks that come before printing, and of choosing the default printer. Before
 * each test the setup clears the static adapter and service on BluetoothActivity and enables the
 * shadow adapter. Each test then triggers a screen's sendBluetooth or selectBluetoothDefault
 * action by name. It checks toasts, the popup, started intents, the bytes that reach the printer
 * end of the socket, and the last javascript callback URL recorded for the screen.
 */
package com.renvovan.openportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renvovan.openportal.activity.PortalApplication;
import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.activity.find.BluetoothActivity;
import com.renvovan.openportal.adapter.PreferencesAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	private static final String PRINTER = "00:11:22:33:44:55";
	private BluetoothAdapter adapter;
	private PreferencesAdapter prefs;

	@Before
	public void printerPaired() {
		// Static fields survive from one test to the next, so they are reset here to force a fresh
		// adapter lookup and a new service.
		BluetoothActivity.mService = null;
		BluetoothActivity.mDeviceBluetoothAdapter = null;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The same adapter instance that BluetoothActivity writes the chosen address through.
		prefs = ((PortalApplication) RuntimeEnvironment.getApplication()).getmPrefAdapter();
	}

	/** the printer's end of the SPP socket (the shadow device hands out one socket) */
	private ShadowBluetoothSocket printer() throws Exception {
		// Uses the same UUID as BluetoothService so that the socket fetched here is the one the
		// service connects to.
		BluetoothSocket socket = adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		return shadowOf(socket);
	}

	private static String message(String text) {
		// For example, message("x") gives javascript:callback({"message":"x"}).
		return "javascript:callback({\"message\":\"" + text + "\"})";
	}

	/** prints and checks the bytes and the callbacks, as the printer connects */
	private void printsOnce(final Activity screen) throws Exception {
		// Resets shadow device state before every print so that the socket looked up next is a
		// fresh one.
		ShadowBluetoothDevice.reset();
		ShadowBluetoothSocket printer = printer();
		// Holding the connect step keeps the service in CONNECTING, so the "connecting" callback
		// can be checked and the print text is buffered rather than written.
		printer.blockConnect();
		Screens.call(screen, "sendBluetooth", "测试打印");
		assertEquals(message("连接中"), Screens.lastUrl(screen));
		printer.unblockConnect();
		// The expected bytes are the GB2312 encoding of the text: its 4 Chinese characters give 8
		// bytes.
		byte[] expected = "测试打印".getBytes("GB2312");
		final InputStream sink = printer.getOutputStreamSink();
		// Polls for up to 10 seconds because the connect thread writes the buffered bytes
		// asynchronously.
		long end = System.currentTimeMillis() + 10000;
		while (sink.available() < expected.length && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		byte[] got = new byte[expected.length];
		assertEquals(expected.length, sink.read(got));
		assertArrayEquals(expected, got);
		// Runs one queued main-thread task so that a handler message posted from the connect
		// thread is delivered before the next assertion.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(message("连接成功"), Screens.lastUrl(screen));
		// The completion callback can arrive later, so the test waits for it instead of checking
		// at once.
		Screens.await(() -> message("打印完成").equals(Screens.lastUrl(screen)));
	}

	@Test
	public void printsOnTheDefaultPrinter() throws Exception {
		prefs.setDefaultBluetoothAddress(PRINTER);
		for (Class<? extends Activity> cls : Screens.ALL) {
			// Cleared before each screen, as in setup, so that the previous screen's service is
			// not carried over.
			BluetoothActivity.mService = null;
			printsOnce(Screens.start(cls, "http://localhost/a", "通知"));
		}
	}

	@Test
	public void noPrinterBluetoothOffOrNoAdapter() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			// Three checks for each screen: no default address gives a toast, a disabled adapter
			// shows the enable popup, and an unsupported device gives a toast.
			prefs.setDefaultBluetoothAddress("");
			Screens.call(screen, "sendBluetooth", "x");
			assertEquals("请设置默认打印设备", ShadowToast.getTextOfLatestToast());

			prefs.setDefaultBluetoothAddress(PRINTER);
			shadowOf(adapter).setEnabled(false);
			Screens.call(screen, "sendBluetooth", "x");
			PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(hint.isShowing());
			// Clicking the popup's open button must start the system enable request.
			hint.getContentView().findViewById(R.id.hint_open).performClick();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
					shadowOf(screen).getNextStartedActivity().getAction());
			shadowOf(adapter).setEnabled(true);

			// Cleared so the next call looks up the adapter again while Bluetooth is reported as
			// unsupported.
			BluetoothActivity.mDeviceBluetoothAdapter = null;
			ShadowBluetoothAdapter.setIsBluetoothSupported(false);
			Screens.call(screen, "sendBluetooth", "x");
			assertEquals("您的设备不支持蓝牙", ShadowToast.getTextOfLatestToast());
			// Restored so that later screens and tests see Bluetooth as supported.
			ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		}
	}

	@Test
	public void choosingThePrinterStoresItAndPrintsThere() throws Exception {
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
		paired.add(other);
		paired.add(adapter.getRemoteDevice(PRINTER));
		// Two paired devices in a fixed insertion order: the other device at position 0 and the
		// printer at position 1.
		shadowOf(adapter).setBondedDevices(paired);
		// Starting with the other device as default means the selection must change the stored
		// address.
		prefs.setDefaultBluetoothAddress(other.getAddress());
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			Screens.call(screen, "selectBluetoothDefault");
			Activity choose = Robolectric.buildActivity(BluetoothActivity.class,
					shadowOf(screen).getNextStartedActivity()).setup().get();
			// BluetoothActivity sets its ListView directly as the content view, so the list is the
			// first child of the content frame.
			ListView list = (ListView) ((android.view.ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(2, list.getAdapter().getCount());
			// Position 1 is the printer, so its address must be saved and the chooser must finish.
			shadowOf(list).performItemClick(1);
			assertTrue(choose.isFinishing());
			assertEquals(PRINTER, prefs.getDefaultBluetoothAddress());
			printsOnce(screen);
			// Puts the other device back as default before the next screen.
			prefs.setDefaultBluetoothAddress(other.getAddress());
		}
	}
}
