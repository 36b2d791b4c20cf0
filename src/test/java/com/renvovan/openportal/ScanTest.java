/*
 * Drives the QR scanner end to end under Robolectric for each screen in Screens.ALL. A bridge call
 * makes the screen start CaptureActivity, and scanner() brings that activity up with a previewing
 * camera. show() then feeds it generated preview frames, and the scanner's result is handed back
 * to the screen, whose WebView must load a javascript:callback URL carrying the scanned text. The
 * helpers must run in that order, since show() reads the camera that scanner() made the activity
 * open.
 */
package com.renvovan.openportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Preview size of every frame; frame() centres an H×H code in each W-wide row, so H must not
	 * exceed W.
	 */
	private static final int W = 320, H = 240;

	/** a camera preview frame (NV21) showing the code, or a blank one for null */
	private static byte[] frame(String code) throws Exception {
		// NV21 holds a full luminance plane followed by half as many chroma bytes: 320×240×3/2 =
		// 115200 bytes.
		byte[] yuv = new byte[W * H * 3 / 2];
		Arrays.fill(yuv, (byte) 255);
		if (code != null) {
			// Only the first W*H luminance bytes are written below, and the chroma bytes keep the
			// fill value.
			BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, H, H);
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < H; x++) {
					// The offset (W - H) / 2 = 40 centres the code in columns 40 to 279 of each
					// 320-byte row.
					yuv[y * W + x + (W - H) / 2] = qr.get(x, y) ? 0 : (byte) 255;
				}
			}
		}
		return yuv;
	}

	/** opens the scanner the screen asked for, with its camera previewing */
	private static CaptureActivity scanner(Activity screen) throws Exception {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(SurfaceView) capture.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
		// Calls surfaceCreated on each callback the activity registered, as a device does when the
		// preview surface appears; the camera read just after depends on this.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = camera(capture);
		Camera.Parameters parameters = camera.getParameters();
		// Makes the camera's preview size match the W×H buffers that frame() builds.
		parameters.setPreviewSize(W, H);
		camera.setParameters(parameters);
		assertTrue(shadowOf(camera).isPreviewing());
		return capture;
	}

	private static Camera camera(CaptureActivity capture) throws Exception {
		// Reads the private field named camera by reflection, so renaming that field makes every
		// test here fail with NoSuchFieldException.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(capture);
	}

	private static void show(CaptureActivity capture, String code) throws Exception {
		// Delivers one frame through the camera's preview callback, as a new preview frame would;
		// null sends a blank frame.
		shadowOf(camera(capture)).invokePreviewCallback(frame(code));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void scanOneBringsTheCodeToThePage() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			// "CH" asks for the Chinese title and hint checked next.
			Screens.call(screen, "scanQRCode1", "CH");
			CaptureActivity capture = scanner(screen);
			assertEquals("扫描二维码", text(capture, R.id.capture_title));
			assertEquals(screen.getString(R.string.scan_hint_cn), text(capture, R.id.capture_hint));
			// Quotes are expected to be dropped before the code reaches the page: ABC-"123"
			// arrives as ABC-123.
			show(capture, "ABC-\"123\"");
			assertTrue(capture.isFinishing());
			// Passes the scanner's result code and intent to the screen as its activity result,
			// which is what makes it load the callback URL.
			shadowOf(screen).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(),
					shadowOf(capture).getResultIntent());
			assertEquals("javascript:callback({\"message\":\"ABC-123\"})", Screens.lastUrl(screen));
		}
	}

	@Test
	public void batchKeepsEachCodeOnceUntilDone() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			Screens.call(screen, "scanQRCodeBatch", "EN");
			CaptureActivity capture = scanner(screen);
			assertEquals("Out-of-stock Report", text(capture, R.id.capture_title));
			show(capture, "SKU-1");
			// The repeated SKU-1 must be kept once, and the page gets the codes in first-scan
			// order joined by commas.
			show(capture, "SKU-1");
			show(capture, "SKU-2");
			assertFalse(capture.isFinishing());
			capture.findViewById(R.id.capture_done).performClick();
			shadowOf(screen).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(),
					shadowOf(capture).getResultIntent());
			assertEquals("javascript:callback({\"message\":\"SKU-1,SKU-2\"})", Screens.lastUrl(screen));
		}
	}

	@Test
	public void codeWithPercentEscapesAndBackslashesReachesThePageAsScanned() throws Exception {
		String code = "http://x.cn/a%20b?dir=C:\\files";
		for (Class<? extends Activity> cls : Screens.ALL) {
			// Batch mode finishes only on the done button, so that button is pressed below when
			// the scanner is still open; single mode has already finished.
			for (String scan : new String[] { "scanQRCode1", "scanQRCodeBatch" }) {
				Activity screen = Screens.start(cls, "http://localhost/a", "通知");
				Screens.call(screen, scan, "CH");
				CaptureActivity capture = scanner(screen);
				show(capture, code);
				if (!capture.isFinishing()) {
					capture.findViewById(R.id.capture_done).performClick();
				}
				shadowOf(screen).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(),
						shadowOf(capture).getResultIntent());
				// the WebView percent-decodes a javascript: url before it runs the script
				String script = Uri.decode(Screens.lastUrl(screen));
				// Strips the leading javascript:callback( and the closing parenthesis, leaving the
				// JSON argument.
				String json = script.substring("javascript:callback(".length(), script.length() - 1);
				assertEquals(code, new JSONObject(json).getString("message"));
			}
		}
	}

	@Test
	public void frameWithoutCodeKeepsScanning() throws Exception {
		Activity screen = Screens.start(Screens.ALL[0], "http://localhost/a", "通知");
		// No language argument here, so Screens.call picks the overload that takes one string.
		Screens.call(screen, "scanQRCode1");
		CaptureActivity capture = scanner(screen);
		show(capture, null);
		assertFalse(capture.isFinishing());
		show(capture, "OK-1");
		assertTrue(capture.isFinishing());
	}
}
