/*
 * Covers the getUserInfo, fetchUserInfo and login bridge calls on each screen against a
 * PortalServer on a free port with one account read from a temporary users file. The application's
 * shared PreferencesAdapter holds the signed-in state. When its load flag is set, a screen answers
 * from the stored preferences. Otherwise it starts LoginActivity tagged "webview" and answers once
 * RESULT_OK comes back. CommonPara.mApiBaseUrl is pointed at the server so that LoginActivity's
 * request goes there.
 */
package com.renvovan.openportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.renvovan.openportal.activity.CommonPara;
import com.renvovan.openportal.activity.LoginActivity;
import com.renvovan.openportal.activity.PortalApplication;
import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.adapter.PreferencesAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import portalserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The exact reply expected for the stored user, compared as a string, so key order and
	 * spelling matter; the page gets userAccount while the users file uses account.
	 */
	private static final String USER = "{\"userName\":\"张三\",\"userAccount\":\"zhang\",\"sex\":\"男\","
			+ "\"email\":\"z@x.cn\",\"type\":\"1\",\"orgCode\":\"01\",\"orgName\":\"信息中心\"}";

	private PortalServer server;
	private PreferencesAdapter prefs;

	@Before
	public void startServer() throws Exception {
		// Holds the accounts PortalServer checks against; zhang with password pw1 is the only one.
		File users = File.createTempFile("users", ".json");
		FileOutputStream out = new FileOutputStream(users);
		out.write(("[{\"account\":\"zhang\",\"password\":\"pw1\",\"userName\":\"张三\",\"sex\":\"男\","
				+ "\"email\":\"z@x.cn\",\"type\":\"1\",\"orgCode\":\"01\",\"orgName\":\"信息中心\"}]")
				.getBytes("UTF-8"));
		out.close();
		// Port 0 picks a free port, read back with getPort.
		server = new PortalServer(0, users);
		CommonPara.mApiBaseUrl = "http://localhost:" + server.getPort();
		prefs = ((PortalApplication) RuntimeEnvironment.getApplication()).getmPrefAdapter();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static String callback(String json) {
		return "javascript:callback(" + json + ")";
	}

	/**
	 * Opens LoginActivity from the intent a screen started, types the account and password, and
	 * clicks login; it returns at once, so callers wait where the result arrives later.
	 */
	private static LoginActivity login(Intent intent, String account, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	@Test
	public void signedInUserGoesToThePage() throws Exception {
		// Stores a complete user and sets the load flag so each screen treats the user as signed
		// in.
		prefs.setLoginAccout("zhang");
		prefs.setUserPass("pw1");
		prefs.setUserName("张三");
		prefs.setSex("男");
		prefs.setEmail("z@x.cn");
		prefs.setUserType("1");
		prefs.setOrgCode("01");
		prefs.setDepartment("信息中心");
		prefs.setLoadStatues(true);
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			Screens.call(screen, "getUserInfo");
			assertEquals(callback(USER), Screens.lastUrl(screen));
			// A flag of "0" does not change the answer for a signed-in user.
			Screens.call(screen, "getUserInfo", "0");
			assertEquals(callback(USER), Screens.lastUrl(screen));
			// login while signed in starts nothing.
			Screens.call(screen, "login");
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
	}

	@Test
	public void signingInBringsTheUserToThePage() throws Exception {
		for (Class<? extends Activity> cls : Screens.ALL) {
			// Reset inside the loop because the previous screen's successful login sets the flag
			// to true.
			prefs.setLoadStatues(false);
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			Screens.call(screen, "getUserInfo");
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("webview", intent.getStringExtra("tag"));

			final LoginActivity login = login(intent, "zhang", "pw1");
			// LoginActivity finishes only after the server's reply, which arrives off the main
			// thread.
			Screens.await(() -> login.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
			// Hands RESULT_OK back as if LoginActivity had returned, so the screen answers with
			// the user just stored.
			shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
			assertEquals(callback(USER), Screens.lastUrl(screen));
			assertTrue(prefs.getLoadStatues());
		}
	}

	@Test
	public void wrongOrEmptyPasswordIsRefused() throws Exception {
		// Only the first screen class is used, since the checks concern LoginActivity alone.
		Activity screen = Screens.start(Screens.ALL[0], "http://localhost/a", "通知");
		Screens.call(screen, "fetchUserInfo");
		Intent intent = shadowOf(screen).getNextStartedActivity();

		// An empty password is refused with a toast and no progress dialog, so no request is made.
		LoginActivity login = login(intent, "zhang", "");
		assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
		assertNull(org.robolectric.shadows.ShadowProgressDialog.getLatestDialog());

		// A wrong password is refused by the server; the login screen stays open and the load flag
		// stays false.
		login = login(intent, "zhang", "wrong");
		Screens.await(() -> "登录失败，账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(prefs.getLoadStatues());
	}

	@Test
	public void notSignedInWithFlagZeroAnswersWithoutLogin() throws Exception {
		prefs.setLoadStatues(false);
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			// With flag "0" and no signed-in user, both calls answer {} and start no login.
			Screens.call(screen, "getUserInfo", "0");
			assertEquals(callback("{}"), Screens.lastUrl(screen));
			Screens.call(screen, "fetchUserInfo", "0");
			assertNull(shadowOf(screen).getNextStartedActivity());
			assertEquals(callback("{}"), Screens.lastUrl(screen));
			// Flag "1" starts LoginActivity instead.
			Screens.call(screen, "fetchUserInfo", "1");
			assertEquals(LoginActivity.class.getName(),
					shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
