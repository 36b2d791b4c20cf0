package com.renvovan.openportal;

import android.app.Activity;
import android.widget.TextView;

import com.renvovan.openportal.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen in Robolectric, its host here; not part of the plain test run:
 * mvn -q test -Dtest=ScreenLauncher -Dscreen=WebViewOpenAppActivity -Durl=... -Dtitle=...
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

	@Test
	public void launch() throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class
				.forName("com.renvovan.openportal.activity.find."
						+ System.getProperty("screen", "WebViewOpenAppActivity"));
		Activity activity = Screens.start(screen,
				System.getProperty("url", "http://localhost/"),
				System.getProperty("title", ""));
		System.out.println("title bar: "
				+ ((TextView) activity.findViewById(R.id.titleText)).getText());
		System.out.println("web view loads: " + Screens.lastUrl(activity));
	}
}
