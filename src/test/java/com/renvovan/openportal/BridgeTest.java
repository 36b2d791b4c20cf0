/*
 * Checks, for each activity class in Screens.ALL, what a portal screen offers its page: tel: links
 * that open the dialer, links loaded in the same WebView or refused, back navigation through
 * history and start pages, and bridge calls for storage, device id, network type, contacts, SMS
 * and alerts. Each test starts a fresh screen with a URL and a title, then drives it through
 * Robolectric shadows or Screens.call. It then checks either the next started Intent or the last
 * URL loaded, where every answer to the page arrives as javascript:callback(json).
 * CommonPara.IS_ZZYD is static state shared by every screen, so the test that sets it restores it
 * in a finally block.
 */
package com.renvovan.openportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvovan.openportal.activity.CommonPara;
import com.renvovan.openportal.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Builds the exact URL a screen is expected to load when it answers the page; for example
	 * {"message":"abc"} gives javascript:callback({"message":"abc"}).
	 */
	private static String callback(String json) {
		return "javascript:callback(" + json + ")";
	}

	@Test
	public void telUrlOpensTheDialer() {
		for (Class<? extends Activity> cls : Screens.ALL) {
			// Opening a screen on a tel: URL is expected to start a dial intent at once, so the
			// next started activity is read with no further action.
			Activity screen = Screens.start(cls, "tel:10086", "电话");
			Intent dial = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			// startsWith rather than equals, so the check holds whatever the screen appends after
			// the number.
			assertTrue(dial.getData().toString().startsWith("tel:10086"));
		}
	}

	@Test
	public void linksLoadInTheWebViewExceptRefusedOnes() {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			WebView web = Screens.web(screen);
			WebViewClient client = shadowOf(web).getWebViewClient();
			// A true return means the client handled the URL itself; the next assertion shows it
			// was loaded into the same WebView.
			assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost/b"));
			assertEquals("http://localhost/b", Screens.lastUrl(screen));
			// A refused link: lastUrl staying at /b shows that nothing new was loaded.
			client.shouldOverrideUrlLoading(web, "http://sh.114so.cn/ad");
			assertEquals("http://localhost/b", Screens.lastUrl(screen));
			client.shouldOverrideUrlLoading(web, "tel:123");
			// A tel: link followed from inside a page also goes to the dialer and not to the
			// WebView.
			assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
			// The loading overlay stays visible after a navigation until onPageFinished hides it.
			assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_ll).getVisibility());
			client.onPageFinished(web, "http://localhost/b");
			assertEquals(View.GONE, screen.findViewById(R.id.loading_ll).getVisibility());
		}
	}

	@Test
	public void backGoesBackInHistoryThenCloses() {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			WebView web = Screens.web(screen);
			// With history available, the title-bar back button and the hardware back key each
			// step back once, which gives two goBack calls and no finish; onKeyDown returns true
			// to mark the key as consumed.
			shadowOf(web).setCanGoBack(true);
			screen.findViewById(R.id.back).performClick();
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, null));
			assertEquals(2, shadowOf(web).getGoBackInvocations());
			assertFalse(screen.isFinishing());
			// Once there is no history, the same back button closes the screen.
			shadowOf(web).setCanGoBack(false);
			screen.findViewById(R.id.back).performClick();
			assertTrue(screen.isFinishing());

			// IS_ZZYD is static, so it is reset in finally; otherwise later screens in the loop
			// and later tests would run with it set. With "true", a back click with history is
			// still expected to call goBack exactly once.
			CommonPara.IS_ZZYD = "true";
			try {
				screen = Screens.start(cls, "http://localhost/a", "通知");
				shadowOf(Screens.web(screen)).setCanGoBack(true);
				screen.findViewById(R.id.back).performClick();
				assertEquals(1, shadowOf(Screens.web(screen)).getGoBackInvocations());
			} finally {
				CommonPara.IS_ZZYD = "false";
			}

			// A fresh screen has no history, so the hardware back key finishes it.
			screen = Screens.start(cls, "http://localhost/a", "通知");
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void orderingPagesReturnToTheirStartPage() {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/orderFoodIndex.jsp", "在线订餐");
			// The URL actually loaded can differ from the one passed in, so the later comparison
			// uses this value and not the literal.
			String start = Screens.lastUrl(screen);
			WebView web = Screens.web(screen);
			shadowOf(web).setCanGoBack(true);
			// Reporting a finished inner page tells the screen the user has left the ordering
			// start page.
			shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/dish.jsp");
			web.loadUrl("http://localhost/dish.jsp");
			// Back from an inner ordering page reloads the start URL instead of stepping through
			// history, and the screen stays open.
			screen.findViewById(R.id.back).performClick();
			assertEquals(start, Screens.lastUrl(screen));
			assertFalse(screen.isFinishing());
			// After the start page is reported as finished, back closes the screen even though
			// canGoBack is still true.
			shadowOf(web).getWebViewClient().onPageFinished(web, start);
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertTrue(screen.isFinishing());

			screen = Screens.start(cls, "http://localhost/goodsList.jsp", "校内预订");
			web = Screens.web(screen);
			shadowOf(web).setCanGoBack(true);
			// A finished goodsList.jsp URL with a query string still counts as the start page, so
			// back closes the screen despite the history.
			shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/goodsList.jsp?vany=1");
			screen.findViewById(R.id.back).performClick();
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void pageHidesTheTitleBarAndClosesTheScreen() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			// Screens.call invokes a bridge method by name as the page would; navigationBarHidden
			// hides the layout2 title bar.
			Screens.call(screen, "navigationBarHidden");
			assertEquals(View.GONE, screen.findViewById(R.id.layout2).getVisibility());
			Screens.call(screen, "back");
			assertTrue(screen.isFinishing());

			screen = Screens.start(cls, "http://localhost/a", "通知");
			((android.os.Handler) cls.getField("FinishHanlder").get(null)).sendEmptyMessage(0);
			Screens.idle();
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void storageKeepsValuesForThePage() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			// setStorage takes a JSON object; the number 2 comes back from getStorage as the
			// string "2".
			Screens.call(screen, "setStorage", "{\"token\":\"abc\",\"n\":2}");
			Screens.call(screen, "getStorage", "token");
			assertEquals(callback("{\"message\":\"abc\"}"), Screens.lastUrl(screen));
			Screens.call(screen, "getStorage", "n");
			assertEquals(callback("{\"message\":\"2\"}"), Screens.lastUrl(screen));
			// An unknown key still gets a callback, with an empty message.
			Screens.call(screen, "getStorage", "never");
			assertEquals(callback("{\"message\":\"\"}"), Screens.lastUrl(screen));
			// Input that is not JSON is ignored, and values stored earlier survive.
			Screens.call(screen, "setStorage", "not json");
			Screens.call(screen, "getStorage", "token");
			assertEquals(callback("{\"message\":\"abc\"}"), Screens.lastUrl(screen));
		}
	}

	@Test
	public void networkTypeAndDeviceId() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			// The device id the telephony shadow reports for the rest of the loop.
			shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
					.setDeviceId("860000000000001");
			Screens.call(screen, "getDeviceId");
			assertEquals(callback("{\"deviceId\":\"860000000000001\"}"), Screens.lastUrl(screen));
			// Two extra empty arguments do not change the answer.
			Screens.call(screen, "getDeviceId", "", "");
			assertEquals(callback("{\"deviceId\":\"860000000000001\"}"), Screens.lastUrl(screen));
			ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, true));
			Screens.call(screen, "networkType");
			assertEquals(callback("{\"NetworkType\":\"wifi\"}"), Screens.lastUrl(screen));
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true));
			Screens.call(screen, "networkType");
			assertEquals(callback("{\"NetworkType\":\"4g\"}"), Screens.lastUrl(screen));
			// With no active network, the answer is "none".
			shadowOf(cm).setActiveNetworkInfo(null);
			Screens.call(screen, "networkType");
			assertEquals(callback("{\"NetworkType\":\"none\"}"), Screens.lastUrl(screen));
		}
	}

	@Test
	public void contactSmsAndAlert() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			// addContact starts an insert intent carrying name and secondary_phone extras rather
			// than writing the contact itself.
			Screens.call(screen, "addContact", "李四", "13800000000");
			Intent insert = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_INSERT, insert.getAction());
			assertEquals("李四", insert.getStringExtra("name"));
			assertEquals("13800000000", insert.getStringExtra("secondary_phone"));

			// sendSMS opens a messaging app with smsto: data and the body as an extra; the check
			// below shows nothing was sent directly through SmsManager.
			Screens.call(screen, "sendSMS", "你好", "10086");
			Intent sms = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, sms.getAction());
			assertEquals("smsto:10086", sms.getDataString());
			assertEquals("你好", sms.getStringExtra("sms_body"));
			assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

			// A receiver that does nothing, since only the dialog is checked and not how the
			// result is completed.
			JsResult result = new JsResult(new JsResult.ResultReceiver() {
				@Override
				public void onJsResultComplete(JsResult r) {
				}
			});
			// A page alert() is shown as a native AlertDialog with the same message.
			shadowOf(Screens.web(screen)).getWebChromeClient()
					.onJsAlert(Screens.web(screen), "http://localhost/a", "保存成功", result);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("保存成功", shadowOf(dialog).getMessage().toString());
		}
	}
}
