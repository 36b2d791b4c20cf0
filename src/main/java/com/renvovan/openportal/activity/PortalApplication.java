/*
 * Application object holding a shared static stack of open activities and a lazily created
 * preferences adapter, so every screen reuses one adapter instance.
 */
package com.renvovan.openportal.activity;

import android.app.Activity;
import android.app.Application;

import com.renvovan.openportal.adapter.PreferencesAdapter;

import java.util.Stack;

public class PortalApplication extends Application {

	/* 打开中的界面 */
	public static Stack<Activity> activityStack = new Stack<Activity>();

	private PreferencesAdapter mPrefAdapter;

	public PreferencesAdapter getmPrefAdapter() {
		// Created on the first call and reused afterwards.
		if (mPrefAdapter == null) {
			mPrefAdapter = new PreferencesAdapter(this);
		}
		return mPrefAdapter;
	}
}
