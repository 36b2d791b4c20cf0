package com.renvovan.openportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.activity.find.WebViewOpenAppActivity;
import com.renvovan.openportal.activity.find.WebViewOpenAppActivityBack;
import com.renvovan.openportal.activity.find.WebViewOpenAppTestActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** Test helpers: start a screen as the app does, call its bridge, read what the page got. */
public final class Screens {

	@SuppressWarnings("unchecked")
	public static final Class<? extends Activity>[] ALL = new Class[] {
			WebViewOpenAppActivity.class, WebViewOpenAppActivityBack.class,
			WebViewOpenAppTestActivity.class };

	public static <T extends Activity> T start(Class<T> screen, String url,
			String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("url", url).putExtra("title", title);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static WebView web(Activity screen) {
		return (WebView) screen.findViewById(R.id.web);
	}

	/** calls a method of the page's "demo" bridge, then runs what it posted */
	public static void call(Activity screen, String name, Object... args)
			throws Exception {
		Object bridge = shadowOf(web(screen)).getJavascriptInterface("demo");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				idle();
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static String lastUrl(Activity screen) {
		return shadowOf(web(screen)).getLastLoadedUrl();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper until the condition holds, for work done in other threads */
	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}
}
