/*
 * Tests the page's location and openLocation bridge calls on each screen with two custom
 * Robolectric shadows. PlaceGeocoder answers every Geocoder from the static places list, and
 * PageCallbacks counts javascript:callback( loads. Each test enables GPS with no last known fix
 * and makes the calls, then feeds one fix through the location manager shadow. It checks the
 * single reply, the map screen that opens, or that a fix without a city is passed over. Both
 * shadows hold static state, so place() and the tests set it before use.
 */
package com.renvovan.openportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.activity.find.BaiDuMapGeoCoderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LocationTest.PlaceGeocoder.class, LocationTest.PageCallbacks.class })
public class LocationTest {

	/** Robolectric's geocoder shadow keeps its answer per instance; this one answers every Geocoder. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Static so one answer serves every Geocoder in the run; place() replaces the list rather
		 * than adding to it.
		 */
		static List<Address> places = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as available on the device.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and maxResults and returns the list as it is, possibly
			// empty.
			return places;
		}
	}

	/** counts the answers the page gets */
	@Implements(WebView.class)
	public static class PageCallbacks extends ShadowWebView {
		/**
		 * Static so a test can reset and read it; only callback loads are counted, not page loads.
		 */
		static int count;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			if (url.startsWith("javascript:callback(")) {
				count++;
			}
			// Calling super keeps ShadowWebView's normal handling, so the URL is still recorded.
			super.loadUrl(url);
		}
	}

	private static void place(String city, String line) {
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		address.setAddressLine(0, line);
		PlaceGeocoder.places = new ArrayList<Address>();
		PlaceGeocoder.places.add(address);
	}

	// With no last known fix, a screen cannot answer from a cached location and must wait for a
	// simulated one.
	private static ShadowLocationManager locations(Activity screen) {
		ShadowLocationManager lm = shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		return lm;
	}

	private static Location fix() {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		// 31.25 and 121.5 are exact in binary, so they print as "31.25" and "121.5" in the reply.
		loc.setLatitude(31.25);
		loc.setLongitude(121.5);
		return loc;
	}

	@Test
	public void locationAnswersThePageAndStops() throws Exception {
		place("上海市", "上海市浦东新区世纪大道100号");
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			ShadowLocationManager lm = locations(screen);
			// Two location calls come before one fix, yet only one callback is expected, and
			// afterwards no update listener remains.
			Screens.call(screen, "location");
			Screens.call(screen, "location");
			// Reset after the calls so only answers caused by the fix are counted.
			PageCallbacks.count = 0;
			lm.simulateLocation(fix());
			Screens.idle();
			assertEquals(1, PageCallbacks.count);
			assertEquals("javascript:callback({\"latitude\":\"31.25\",\"longitude\":\"121.5\","
					+ "\"address\":\"上海市浦东新区世纪大道100号\"})", Screens.lastUrl(screen));
			assertTrue(lm.getLocationUpdateListeners().isEmpty());
		}
	}

	@Test
	public void openLocationShowsThePosition() throws Exception {
		place("上海市", "上海市浦东新区世纪大道100号");
		for (Class<? extends Activity> cls : Screens.ALL) {
			Activity screen = Screens.start(cls, "http://localhost/a", "通知");
			ShadowLocationManager lm = locations(screen);
			Screens.call(screen, "openLocation");
			lm.simulateLocation(fix());
			Screens.idle();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals("31.25", intent.getStringExtra("lat"));
			assertEquals("121.5", intent.getStringExtra("lon"));
			// Builds the map screen from the started intent to check that it shows "lat, lon" and
			// the geocoded address.
			Activity map = Robolectric.buildActivity(BaiDuMapGeoCoderActivity.class, intent).setup().get();
			assertEquals("31.25, 121.5", ((TextView) map.findViewById(R.id.map_position)).getText().toString());
			assertEquals("上海市浦东新区世纪大道100号",
					((TextView) map.findViewById(R.id.map_address)).getText().toString());
		}
	}

	@Test
	public void fixWithoutCityIsPassedOverUntilTheScreenCloses() throws Exception {
		// An empty list means the fix resolves to no city.
		PlaceGeocoder.places = new ArrayList<Address>();
		for (Class<? extends Activity> cls : Screens.ALL) {
			// Built through a controller, not Screens.start, so the screen can be destroyed later.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls,
					new Intent().putExtra("url", "http://localhost/a").putExtra("title", "通知")).setup();
			Activity screen = controller.get();
			String page = Screens.lastUrl(screen);
			ShadowLocationManager lm = locations(screen);
			Screens.call(screen, "location");
			Screens.call(screen, "openLocation");
			lm.simulateLocation(fix());
			Screens.idle();
			// The page got no callback and no map screen was started.
			assertEquals(page, Screens.lastUrl(screen));
			assertNull(shadowOf(screen).getNextStartedActivity());
			// Destroying the screen must remove the listener still waiting for a fix that has a
			// city.
			controller.destroy();
			assertTrue(lm.getLocationUpdateListeners().isEmpty());
		}
	}
}
