/*
 * Stores the logged-in user's details, the login flag and the default printer address in one
 * private SharedPreferences file named "openportal". Each field has a getter and a setter. String
 * getters default to an empty string and the login flag defaults to false. Every setter commits at
 * once, so a value can be read right after it is set.
 */
package com.renvovan.openportal.adapter;

import android.content.Context;
import android.content.SharedPreferences;

/** 登录用户及设置的保存 */
public class PreferencesAdapter {

	/**
	 * Keys in the preferences file; renaming one makes values saved under the old key unreadable.
	 */
	private static final String LOGIN_ACCOUNT = "login_account";
	private static final String USER_PASS = "user_pass";
	private static final String USER_NAME = "user_name";
	private static final String SEX = "sex";
	private static final String EMAIL = "email";
	private static final String USER_TYPE = "user_type";
	private static final String ORG_CODE = "org_code";
	private static final String DEPARTMENT = "department";
	private static final String LOAD_STATUES = "load_statues";
	private static final String BLUETOOTH_ADDRESS = "default_bluetooth_address";

	private final SharedPreferences mPrefs;

	public PreferencesAdapter(Context context) {
		mPrefs = context.getSharedPreferences("openportal", Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		// commit writes synchronously and blocks the caller until the file is saved. Per
		// SharedPreferences, a null value removes the key, so the matching getter then returns "".
		mPrefs.edit().putString(key, value).commit();
	}

	public String getLoginAccout() {
		return mPrefs.getString(LOGIN_ACCOUNT, "");
	}

	public void setLoginAccout(String account) {
		put(LOGIN_ACCOUNT, account);
	}

	public String getUserPass() {
		return mPrefs.getString(USER_PASS, "");
	}

	public void setUserPass(String password) {
		put(USER_PASS, password);
	}

	public String getUserName() {
		return mPrefs.getString(USER_NAME, "");
	}

	public void setUserName(String userName) {
		put(USER_NAME, userName);
	}

	public String getSex() {
		return mPrefs.getString(SEX, "");
	}

	public void setSex(String sex) {
		put(SEX, sex);
	}

	public String getEmail() {
		return mPrefs.getString(EMAIL, "");
	}

	public void setEmail(String email) {
		put(EMAIL, email);
	}

	public String getUserType() {
		return mPrefs.getString(USER_TYPE, "");
	}

	public void setUserType(String userType) {
		put(USER_TYPE, userType);
	}

	public String getOrgCode() {
		return mPrefs.getString(ORG_CODE, "");
	}

	public void setOrgCode(String orgCode) {
		put(ORG_CODE, orgCode);
	}

	public String getDepartment() {
		return mPrefs.getString(DEPARTMENT, "");
	}

	public void setDepartment(String department) {
		put(DEPARTMENT, department);
	}

	public boolean getLoadStatues() {
		return mPrefs.getBoolean(LOAD_STATUES, false);
	}

	public void setLoadStatues(boolean loaded) {
		// The boolean flag uses its own editor call because put writes only strings.
		mPrefs.edit().putBoolean(LOAD_STATUES, loaded).commit();
	}

	public String getDefaultBluetoothAddress() {
		return mPrefs.getString(BLUETOOTH_ADDRESS, "");
	}

	public void setDefaultBluetoothAddress(String address) {
		put(BLUETOOTH_ADDRESS, address);
	}
}
