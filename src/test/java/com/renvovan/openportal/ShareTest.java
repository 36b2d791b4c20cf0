/*
 * Checks the share bridge of every screen in Screens.ALL. onMenuShare must open Android's share
 * chooser with the page's title and text. Activity results must reach a registered sign-on handler
 * only under its own request code.
 */
package com.renvovan.openportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renvovan.openportal.util.UMengShareUtil;
import com.umeng.socialize.sso.UMSsoHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void shareOpensTheShareSheet() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			Screens.call(screen, "onMenuShare", "内容", "http://localhost/a", "标题", "http://localhost/i.png");
			// The share is expected to start a chooser that wraps the ACTION_SEND intent, read
			// next from EXTRA_INTENT.
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
			String text = send.getStringExtra(Intent.EXTRA_TEXT);
			// The text is content, link and image URL on separate lines; only the first two are
			// fixed here.
			assertTrue(text, text.startsWith("内容\nhttp://localhost/a\n"));
		}
	}

	@Test
	public void signOnResultReachesOnlyItsPlatformsHandler() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			Screens.call(screen, "onMenuShare", "内容", "http://localhost/a", "标题", "");
			final List<Integer> seen = new ArrayList<Integer>();
			// Registering keys the handler by request code in a static table, so it replaces the
			// previous loop pass's handler and seen holds only this pass's calls.
			new UMSsoHandler(UMengShareUtil.QQ_REQUEST_CODE) {
				@Override
				public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
					seen.add(requestCode);
				}
			}.addToSocialSDK();
			Intent request = new Intent();
			screen.startActivityForResult(request, UMengShareUtil.QQ_REQUEST_CODE);
			shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent());
			// A result under another request code, which must not reach the handler.
			screen.startActivityForResult(request, 9999);
			shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent());
			assertEquals("[" + UMengShareUtil.QQ_REQUEST_CODE + "]", seen.toString());
		}
	}
}
