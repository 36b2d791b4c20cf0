/*
 * Tests the WebView download path of each screen against a local HTTP server that serves a
 * 20000-byte file at /files/report.pdf and answers 404 for any other path. A download starts
 * through the WebView's DownloadListener. The test then waits for the view intent and compares the
 * saved file byte for byte. It also checks that a second download of the same name is opened from
 * disk without a new request. The server thread and the test share the requests counter, hence
 * AtomicInteger, reset for each screen. WebViewOpenAppActivityBack also reports in notification 1
 * and gets its own assertions.
 */
package com.renvovan.openportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.activity.find.WebViewOpenAppActivityBack;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final byte[] PDF = new byte[20000];

	private HttpServer server;
	private String base;
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startServer() throws IOException {
		for (int i = 0; i < PDF.length; i++) {
			PDF[i] = (byte) i;
		}
		// Port 0 lets the system choose a free port; backlog 0 keeps the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				// Only this exact path is found; getPath leaves out any query string.
				boolean found = exchange.getRequestURI().getPath().equals("/files/report.pdf");
				// A length of -1 tells the server no body follows for a 404; for 200 the exact
				// length is declared.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? PDF.length : -1);
				OutputStream out = exchange.getResponseBody();
				if (found) {
					out.write(PDF);
				}
				// Closing the body ends the exchange, and this is needed for the 404 as well.
				out.close();
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		// Registers the pdf mapping on the shadow so the screen can resolve application/pdf from
		// the file extension.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Fires onDownloadStart as the WebView would, with empty user agent and content disposition
	 * and a content length of 0, so the screen cannot use a declared length.
	 */
	private static void download(Activity screen, String url) {
		DownloadListener listener = shadowOf(Screens.web(screen)).getDownloadListener();
		listener.onDownloadStart(url, "", "", "application/pdf", 0);
	}

	/**
	 * Inflates the notification's RemoteViews into a throwaway FrameLayout parent and joins its
	 * title and percent texts with a space, for example a title then "100%".
	 */
	private static String title(Notification notification, Activity screen) {
		View view = notification.contentView.apply(screen, new FrameLayout(screen));
		return ((TextView) view.findViewById(R.id.notificationTitle)).getText() + " "
				+ ((TextView) view.findViewById(R.id.notificationPercent)).getText();
	}

	@Test
	public void downloadsKeepsAndOpensTheFile() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			final Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			// The place where the file must be kept; deleted first so that the first download has
			// to reach the server.
			File kept = new File(Environment.getExternalStorageDirectory(), "ishafcs/file/report.pdf");
			kept.delete();
			requests.set(0);
			download(screen, base + "/files/report.pdf");
			NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = shadowOf(nm).getNotification(1);
			// The download finishes off the main thread, so the test polls until an activity start
			// appears.
			Screens.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
			Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(kept.getAbsolutePath(), view.getData().getPath());
			assertArrayEquals(PDF, Files.readAllBytes(kept.toPath()));
			assertTrue(!ShadowProgressDialog.getLatestDialog().isShowing());
			if (cls == WebViewOpenAppActivityBack.class) {
				assertEquals("*/*", view.getType());
				assertEquals("下载完成 100%", title(notification, screen));
				assertNull(shadowOf(nm).getNotification(1));
			} else {
				assertEquals("application/pdf", view.getType());
			}

			// The second download of the same name is opened from the kept file, so the request
			// count stays at 1.
			download(screen, base + "/files/report.pdf");
			assertEquals(kept.getAbsolutePath(), shadowOf(screen).getNextStartedActivity().getData().getPath());
			assertEquals(1, requests.get());
		}
	}

	@Test
	public void failedDownloadOpensNothing() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			final Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			requests.set(0);
			ShadowToast.reset();
			download(screen, base + "/files/missing.pdf");
			NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
			// The progress dialog closing marks the end of the failed attempt.
			Screens.await(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
			assertEquals(1, requests.get());
			// After the 404 no viewer is started.
			assertNull(shadowOf(screen).getNextStartedActivity());
			if (cls == WebViewOpenAppActivityBack.class) {
				assertTrue(title(shadowOf(nm).getNotification(1), screen).startsWith("下载失败"));
			} else {
				// The other screens report the failure with this fixed toast text, here caused by
				// the 404.
				assertEquals("文件名字过长,无法下载", ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
