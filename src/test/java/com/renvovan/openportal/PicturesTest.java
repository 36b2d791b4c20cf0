/*
 * Drives picture input from pages: the WebView file chooser, reached through both
 * onShowFileChooser and the older openFileChooser, a popup offering album, camera or cancel, the
 * takePhoto, chooseImage and previewImage bridge calls, and paging in the preview screen. Every
 * chooser answer goes through the one ValueCallback, which appends each value to received and
 * turns a Uri[] into a List so assertEquals compares contents. A stub MediaStore provider answers
 * call() with a file uri, and a local HTTP server serves a small PNG for the preview.
 */
package com.renvovan.openportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.activity.SelectImgActivity;
import com.renvovan.openportal.activity.find.PicturePreviewActivity;
import com.renvovan.openportal.activity.find.WebViewOpenAppActivity;
import com.renvovan.openportal.activity.find.WebViewOpenAppActivityBack;
import com.renvovan.openportal.activity.find.WebViewOpenAppTestActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

	/**
	 * Values handed back to the page, in order; a cancel is recorded as null.
	 */
	private final List<Object> received = new ArrayList<Object>();

	@SuppressWarnings("rawtypes")
	private final ValueCallback callback = new ValueCallback() {
		@Override
		public void onReceiveValue(Object value) {
			// Arrays compare by identity, so a Uri[] is stored as a List that equals an expected
			// list.
			received.add(value instanceof Uri[] ? Arrays.asList((Uri[]) value) : value);
		}
	};

	/** the device's MediaStore, which the framework asks to scan a camera's file:// output; keeps its uri */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void mediaStore() {
		// Registered before each test under the MediaStore authority so that provider calls reach
		// the stub.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Encodes a blank ARGB bitmap of the given size as PNG; the sizes drive the scaling check.
	 */
	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** opens the page's file chooser as each screen's WebChromeClient offers it */
	@SuppressWarnings("unchecked")
	private void openChooser(Activity screen, boolean aboveL) throws Exception {
		WebView web = Screens.web(screen);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// true calls onShowFileChooser with null params; false calls
		// openFileChooser(ValueCallback) by reflection, since it is not part of the public
		// WebChromeClient API.
		if (aboveL) {
			chrome.onShowFileChooser(web, callback, null);
		} else {
			// getMethod finds only public methods, so the screen's client must declare this one
			// public.
			chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, callback);
		}
		// Lets posted work run so the popup or chooser appears.
		Screens.idle();
	}

	private static void clickPopup(int id) {
		// Clicks an item in the latest popup window; an id missing from it makes findViewById
		// return null and the click throw.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	@Test
	public void albumPictureReachesThePage() throws Exception {
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Each case pairs a screen class with whether to use onShowFileChooser; the test screen
		// appears twice to cover both paths.
		Object[][] cases = { { WebViewOpenAppActivity.class, true }, { WebViewOpenAppActivityBack.class, false },
				{ WebViewOpenAppTestActivity.class, true }, { WebViewOpenAppTestActivity.class, false } };
		for (Object[] c : cases) {
			@SuppressWarnings("unchecked")
			Activity screen = Screens.start((Class<? extends Activity>) c[0], "http://localhost/a", "通知");
			received.clear();
			openChooser(screen, (Boolean) c[1]);
			// WebViewOpenAppActivity goes straight to the chooser; the others show the popup
			// first, where this item picks from the album.
			if (c[0] != WebViewOpenAppActivity.class) {
				clickPopup(R.id.home_set_delete_tv);
			}
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
			// onShowFileChooser gets a Uri[], recorded as a list, while the older path gets a
			// single Uri.
			Object expected = (Boolean) c[1] ? Arrays.asList(picked) : picked;
			assertEquals(Arrays.asList(expected), received);
		}
	}

	@Test
	public void photoFromThePopupIsScaledAndCancelHandsNull() throws Exception {
		// WebViewOpenAppActivity is left out because it shows no popup.
		Object[][] cases = { { WebViewOpenAppActivityBack.class, false },
				{ WebViewOpenAppTestActivity.class, true }, { WebViewOpenAppTestActivity.class, false } };
		for (Object[] c : cases) {
			@SuppressWarnings("unchecked")
			Activity screen = Screens.start((Class<? extends Activity>) c[0], "http://localhost/a", "通知");
			received.clear();
			openChooser(screen, (Boolean) c[1]);
			clickPopup(R.id.home_set_to_top_tv);
			Intent camera = shadowOf(screen).getNextStartedActivity();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			// The test writes a 400x300 PNG to the camera's EXTRA_OUTPUT path, as a camera app
			// would.
			File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			FileOutputStream out = new FileOutputStream(photo);
			out.write(png(400, 300));
			out.close();
			shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
			// The screen saves a scaled copy named upload.png beside the photo and passes its uri
			// on; width 400 becomes 100.
			File upload = new File(photo.getParentFile(), "upload.png");
			Uri uri = Uri.fromFile(upload);
			assertEquals(Arrays.asList((Boolean) c[1] ? Arrays.asList(uri) : uri), received);
			assertEquals(100, BitmapFactory.decodeFile(upload.getPath()).getWidth());

			received.clear();
			openChooser(screen, (Boolean) c[1]);
			// The cancel item answers the callback with null.
			clickPopup(R.id.home_set_cancel_tv);
			assertEquals(Arrays.asList((Object) null), received);

			received.clear();
			openChooser(screen, (Boolean) c[1]);
			clickPopup(R.id.home_set_to_top_tv);
			// A cancelled camera also answers null.
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			assertEquals(Arrays.asList((Object) null), received);
		}
	}

	@Test
	public void takePhotoBringsThePhotoFromWebviewCamera() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			// takePhoto points the camera at a webview_camera/testimg path and answers with that
			// path in localIds.
			Screens.call(screen, "takePhoto");
			Intent camera = shadowOf(screen).getNextStartedActivity();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			assertTrue(out.getPath(), out.getPath().contains("/webview_camera/testimg"));
			shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
			Screens.idle();
			assertEquals("javascript:callback({\"localIds\":[\"" + out.getPath() + "\"]})", Screens.lastUrl(screen));
		}
	}

	@Test
	public void chosenPicturesReachThePage() throws Exception {
		// Only the test screen is used here; chooseImage opens SelectImgActivity, which asks for
		// multiple content.
		Activity screen = Screens.start(WebViewOpenAppTestActivity.class, "http://localhost/a", "通知");
		Screens.call(screen, "chooseImage");
		Intent select = shadowOf(screen).getNextStartedActivity();
		assertEquals(SelectImgActivity.class.getName(), select.getComponent().getClassName());
		Activity selectImg = Robolectric.buildActivity(SelectImgActivity.class, select).setup().get();
		Intent pick = shadowOf(selectImg).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// A file uri is reported by its path and a content uri as its full string.
		ClipData clip = ClipData.newRawUri("pics", Uri.fromFile(new File("/sdcard/DCIM/a.jpg")));
		clip.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/8")));
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(selectImg).receiveResult(pick, Activity.RESULT_OK, picked);
		Screens.idle();
		// SelectImgActivity closes after handing the pictures over.
		assertTrue(selectImg.isFinishing());
		assertEquals("javascript:callback({\"localIds\":[\"/sdcard/DCIM/a.jpg\","
				+ "\"content://media/external/images/media/8\"]})", Screens.lastUrl(screen));

		for (Class<? extends Activity> cls : Screens.ALL) {
			screen = Screens.start(cls, "http://localhost/a", "通知");
			// myhandler is a public static Handler on each screen class; a message whose data
			// holds a "pics" array becomes a localIds callback.
			Message msg = new Message();
			msg.getData().putStringArray("pics", new String[] { "/p/1.jpg" });
			((Handler) cls.getField("myhandler").get(null)).sendMessage(msg);
			Screens.idle();
			assertEquals("javascript:callback({\"localIds\":[\"/p/1.jpg\"]})", Screens.lastUrl(screen));
		}
	}

	@Test
	public void previewShowsThePictureAndMovesOn() throws Exception {
		final byte[] picture = png(40, 30);
		// Serves the same PNG for every path.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, picture.length);
				OutputStream out = exchange.getResponseBody();
				out.write(picture);
				out.close();
			}
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort() + "/p";
			String[] urls = { base + "1.png", base + "2.png", base + "3.png" };
			for (Class<? extends Activity> cls : Screens.ALL) {
				Activity screen = Screens.start(cls, "http://localhost/a", "通知");
				// Passes the current url and the full list; the preview opens at the second
				// picture, shown as 2/3.
				Screens.call(screen, "previewImage", urls[1], urls);
				Intent intent = shadowOf(screen).getNextStartedActivity();
				final Activity preview = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
				final ImageView image = (ImageView) preview.findViewById(R.id.preview_img);
				TextView index = (TextView) preview.findViewById(R.id.preview_index);
				assertEquals("2/3", index.getText().toString());
				// Waits for the picture to download from the local server.
				Screens.await(() -> image.getDrawable() != null);
				// next wraps from 3/3 to 1/3, and prev wraps from 1/3 back to 3/3.
				preview.findViewById(R.id.preview_next).performClick();
				assertEquals("3/3", index.getText().toString());
				preview.findViewById(R.id.preview_next).performClick();
				assertEquals("1/3", index.getText().toString());
				preview.findViewById(R.id.preview_prev).performClick();
				assertEquals("3/3", index.getText().toString());
				Screens.await(() -> image.getDrawable() != null);
			}
		} finally {
			server.stop(0);
		}
	}
}
