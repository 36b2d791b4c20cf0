/*
 * Checks how each screen opens its start URL: it appends vany, the account and current date
 * encrypted by AesUtil, after & when the URL already has a query and after ? otherwise. It also
 * shows the title in titleText and shows or hides the layout2 title bar depending on the title.
 */
package com.renvovan.openportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvovan.openportal.activity.PortalApplication;
import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.util.AesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OpenPageTest {

	@Test
	public void opensTheUrlWithTheTokenAndShowsTheTitle() throws Exception {
		((PortalApplication) RuntimeEnvironment.getApplication())
				.getmPrefAdapter().setLoginAccout("zhang");
		// Three y letters still print the full year, so the expected token is rebuilt for the
		// current day, the same way the screen is expected to build it.
		String vany = AesUtil.encrypt("zhang_"
				+ new SimpleDateFormat("yyyMMdd").format(new Date()));
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a.jsp?x=1", "通知");
			// The URL already has ?x=1, so vany is joined with &.
			assertEquals("http://localhost/a.jsp?x=1&vany=" + vany, Screens.lastUrl(screen));
			assertEquals("通知", ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.layout2).getVisibility());

			screen = Screens.start(cls, "http://localhost/b", "商品查询");
			// No query here, so vany starts one with ?.
			assertEquals("http://localhost/b?vany=" + vany, Screens.lastUrl(screen));
			// The title bar is hidden for this title.
			assertEquals(View.GONE, screen.findViewById(R.id.layout2).getVisibility());
		}
	}
}
