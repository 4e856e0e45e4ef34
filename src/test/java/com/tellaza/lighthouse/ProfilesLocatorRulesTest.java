/*
 * Checks rules of the school locator and the profile screens against StubApi. Locator tests type
 * into the city and street fields and advance the main looper's clock past the one-second wait.
 * They then read the zone lookups back from the stub's recorded GET paths, with ZONE_PATH cut off.
 * Profile tests open modules from tab 1's grid and check which fields, views and menu actions
 * show. One test runs ImageTools on a drawn bitmap and on the seed's picture.
 */
package com.tellaza.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.tellaza.lighthouse.util.ImageTools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the locator and the profiles: address split, debounce, pictures, empty fields, zone match. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesLocatorRulesTest extends ApiTestCase {

	/**
	 * Every zone lookup path starts with this. What follows carries the block number, street, city
	 * and location type as path segments.
	 */
	private static final String ZONE_PATH = "/api/zonelocations/client/1/blockNumber/";

	/**
	 * The locator is ready once its type spinner exists in the view tree.
	 */
	private AppDriver openLocator() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		ProfilesLocatorTest.tapModule(app, "School Locator");
		app.waitFor(() -> app.activity.findViewById(R.id.spinner) != null);
		return app;
	}

	private List<String> zoneRequests() throws Exception {
		List<String> zone = new ArrayList<String>();
		// Cuts the prefix off each matching GET path. The list holds every lookup since the stub
		// started, not only the latest.
		for (String path : api.gets()) {
			if (path.startsWith(ZONE_PATH)) {
				zone.add(path.substring(ZONE_PATH.length()));
			}
		}
		return zone;
	}

	/** Types into the street field, lets the second pass, and gives the zone lookups sent so far. */
	private List<String> search(AppDriver app, String street) throws Exception {
		ProfilesLocatorTest.type(app, R.id.school_locator_street_text, street);
		ProfilesLocatorTest.settle(app);
		// Waiting for the progress bar to go lets any lookup that was sent be answered before the
		// paths are read.
		app.waitFor(() -> app.activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return zoneRequests();
	}

	@Test
	public void streetSplitsIntoBlockNumberAndStreetAndOnlyAFullAddressIsSent() throws Exception {
		AppDriver app = openLocator();
		// The city is surrounded by spaces, so the lookup must show it trimmed.
		ProfilesLocatorTest.type(app, R.id.school_locator_city_text, " Harbor Valley ");

		// A street with no number, or a number with no street, sends nothing; since the lists are
		// cumulative, the count stays 0.
		assertEquals(0, search(app, "Main St").size());
		assertEquals(0, search(app, "123").size());
		// Leading, repeated and trailing spaces are dropped: block 123, street Main St, city
		// Harbor Valley, then the spinner's selected type.
		assertEquals(Arrays.asList("123/streetName/Main%20St/city/Harbor%20Valley/locationType/Name/High%20School"),
				search(app, "  123   Main St "));
		// the first number is the block number; the rest, encoded whole, is the street
		assertEquals("12/streetName/Main%20St%20%234/city/Harbor%20Valley/locationType/Name/High%20School",
				search(app, "12 Main St #4").get(1));
		// A blank city sends nothing, so the count stays at the two earlier lookups.
		ProfilesLocatorTest.type(app, R.id.school_locator_city_text, "  ");
		assertEquals(2, search(app, "123 Main St").size());
	}

	@Test
	public void aSearchIsSentOnceASecondAfterTheLastChange() throws Exception {
		AppDriver app = openLocator();
		((Spinner) app.activity.findViewById(R.id.spinner)).setSelection(1);
		ProfilesLocatorTest.type(app, R.id.school_locator_city_text, "Harbor Valley");
		// Each change comes 600 ms after the previous one, inside the one-second wait, so no
		// lookup fires for the partial texts.
		for (String typed : new String[] {"1", "12", "123", "123 Main", "123 Main S"}) {
			ProfilesLocatorTest.type(app, R.id.school_locator_street_text, typed);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
		ProfilesLocatorTest.type(app, R.id.school_locator_street_text, "123 Main St");
		// At 999 ms after the last change nothing has been sent. One more millisecond makes a full
		// second and sends one lookup, with the final text and the type picked at position 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(0, zoneRequests().size());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		app.waitFor(() -> app.shows("Cedar Ridge Middle School"));
		assertEquals(Arrays.asList("123/streetName/Main%20St/city/Harbor%20Valley/locationType/Name/Middle%20School"),
				zoneRequests());
	}

	@Test
	public void leavingTheLocatorDropsItsWaitingSearchAndItsAnswer() throws Exception {
		AppDriver app = openLocator();
		// In the first round the wait passes while tasks are held, and back comes before they run.
		// In the second round, back comes before the wait passes. One lookup in all shows that the
		// second round's waiting search was dropped.
		app.holdTasks();
		ProfilesLocatorTest.type(app, R.id.school_locator_city_text, "Harbor Valley");
		ProfilesLocatorTest.type(app, R.id.school_locator_street_text, "123 Main St");
		ProfilesLocatorTest.settle(app);
		app.back();
		app.releaseTasks();

		ProfilesLocatorTest.tapModule(app, "School Locator");
		app.holdTasks();
		ProfilesLocatorTest.type(app, R.id.school_locator_city_text, "Harbor Valley");
		ProfilesLocatorTest.type(app, R.id.school_locator_street_text, "123 Main St");
		app.back();
		ProfilesLocatorTest.settle(app);
		app.releaseTasks();
		assertEquals(1, zoneRequests().size());
	}

	@Test
	public void aSuperintendentNotYetEnteredStillEndsTheProgress() throws Exception {
		// An empty profiles table gives no superintendent, yet the screen must still hide its
		// progress and keep its title.
		api = new StubApi().withTable("profiles", "[]").start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		ProfilesLocatorTest.tapModule(app, "Superintendent");
		app.waitFor(() -> app.activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		assertEquals("Superintendent", app.title());
	}

	@Test
	public void picturesRoundTripThroughImageTools() throws Exception {
		// A solid colour is drawn, encoded and decoded. It must keep its size, and its colour
		// within 8 per channel.
		Bitmap drawn = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		drawn.eraseColor(Color.rgb(200, 40, 40));
		String text = ImageTools.encodeBitmapForAPI(drawn);
		// The encoded text has no line breaks.
		assertFalse(text.contains("\n"));
		Bitmap back = ImageTools.parseBitmapFromAPI(text);
		assertEquals(30, back.getWidth());
		assertEquals(20, back.getHeight());
		assertEquals(200, Color.red(back.getPixel(15, 10)), 8);
		assertEquals(40, Color.green(back.getPixel(15, 10)), 8);

		// The seed's profiles file is read from the stub.dir property's folder, stubs by default.
		// Its first profile's Image must decode to a 40x48 picture.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(
				System.getProperty("stub.dir", "stubs"), "data", "profiles.json")), StandardCharsets.UTF_8));
		Bitmap superintendent = ImageTools.parseBitmapFromAPI(
				seed.getJSONArray("profiles").getJSONObject(0).getString("Image"));
		assertEquals(40, superintendent.getWidth());
		assertEquals(48, superintendent.getHeight());
		assertEquals(Color.rgb(31, 78, 121), superintendent.getPixel(0, 0));
	}

	@Test
	public void aProfileHidesItsEmptyFieldsAndTheirActions() throws Exception {
		api = new StubApi().start();
		// Dial and geo handlers are installed, so hidden phone and map actions here come from the
		// profile's empty fields.
		AppDriver.installHandler("com.example.dialer", FrameTest.filter(Intent.ACTION_DIAL, "tel", null));
		AppDriver.installHandler("com.example.maps", FrameTest.filter(Intent.ACTION_VIEW, "geo", null));
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		ProfilesLocatorTest.tapModule(app, "School Board");
		app.tap("Helen Okafor");
		app.waitFor(() -> app.shows("hokafor@localhost"));

		// The first member opened has no address and no phone, so those views are GONE. The email
		// shows but is not clickable.
		assertEquals(View.GONE, app.activity.findViewById(R.id.address).getVisibility());
		assertEquals(View.GONE, app.activity.findViewById(R.id.phone_text_view).getVisibility());
		assertTrue(app.shows("Office hours"));
		assertFalse(app.find("hokafor@localhost").isClickable());
		Menu menu = ProfilesLocatorTest.menu(app);
		// For this profile the menu hides the phone, map and mail actions.
		assertFalse(menu.findItem(R.id.action_phone).isVisible());
		assertFalse(menu.findItem(R.id.action_map).isVisible());
		assertFalse(menu.findItem(R.id.action_mail).isVisible());

		// The next profile has no office hours and no picture, so that section is GONE and the
		// image view has no drawable.
		app.back();
		app.tap("Samuel Price");
		app.waitFor(() -> app.shows("sprice@localhost"));
		assertFalse(app.shows("Office hours"));
		assertEquals(View.GONE, app.activity.findViewById(R.id.office_hours).getVisibility());
		assertNull(((ImageView) app.activity.findViewById(R.id.imageView)).getDrawable());
	}
}
