/*
 * Collects an account and password, rejects empty input with a centred toast, and posts the pair
 * as a form to the portal server's login path off the main thread. A 200 reply is parsed from JSON
 * into User. On success the user fields, the entered credentials and a logged-in flag are saved
 * through the application's preferences adapter, and the screen finishes with RESULT_OK. Any
 * failure yields false, which AsyncTaskUnit turns into the failure toast.
 */
package com.renvovan.openportal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.renvovan.openportal.adapter.PreferencesAdapter;
import com.renvovan.openportal.view.MyToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** 登录：账号密码提交到门户服务器，成功后保存用户信息并返回 RESULT_OK */
public class LoginActivity extends Activity implements View.OnClickListener {

	/** 门户服务器返回的用户信息 */
	static class User {
		String userName;
		String sex;
		String email;
		String type;
		String orgCode;
		String orgName;
	}

	private EditText accountEdit;
	private EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		accountEdit = (EditText) findViewById(R.id.login_account);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The account is trimmed but the password is kept exactly as typed, so spaces around a
		// password are sent.
		final String account = accountEdit.getText().toString().trim();
		final String password = passwordEdit.getText().toString();
		if (account.length() == 0 || password.length() == 0) {
			MyToast.toast(this, getString(R.string.login_empty)).show();
			return;
		}
		// No title, a progress message, no success toast (0), a failure toast, and the progress
		// dialog is shown.
		new AsyncTaskUnit<Void, Void, Boolean>(this, null,
				R.string.login_progress, 0, R.string.login_failed, true) {
			@Override
			protected Boolean doInBackground(Void... params) {
				User user = post(account, password);
				if (user == null) {
					return false;
				}
				// Preferences are written on the background thread, and each setter commits
				// synchronously before the next one runs.
				PreferencesAdapter prefs = ((PortalApplication) getApplication())
						.getmPrefAdapter();
				prefs.setLoginAccout(account);
				prefs.setUserPass(password);
				prefs.setUserName(user.userName);
				prefs.setSex(user.sex);
				prefs.setEmail(user.email);
				prefs.setUserType(user.type);
				prefs.setOrgCode(user.orgCode);
				prefs.setDepartment(user.orgName);
				prefs.setLoadStatues(true);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean loggedIn) {
				// super dismisses the dialog and shows the failure toast for false; only a true
				// result closes the screen.
				super.onPostExecute(loggedIn);
				if (loggedIn) {
					setResult(RESULT_OK);
					finish();
				}
			}
		}.execute();
	}

	/** 提交账号密码，返回用户信息；被拒或出错时为 null */
	private static User post(String account, String password) {
		// The body is URL-encoded as UTF-8, so account "a b" is sent as "account=a+b". A non-200
		// status or any exception, including a JSON parse error, returns null.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(CommonPara.mApiBaseUrl
					+ "/login").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(("account=" + URLEncoder.encode(account, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8"))
					.getBytes("UTF-8"));
			out.close();
			// Non-200 responses, such as a rejected login, return here without the body being
			// read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			try {
				return new Gson().fromJson(in, User.class);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early null return and the exception path.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
