/*
 * Robolectric tests of the tab frame and the district Info screen, run against the stub API. They
 * check which tabs and modules show, that each Info action asks for confirmation before it sends
 * its intent, how sparse location data and an early exit are handled, and the connection-failure
 * and retry path. Fake handler packages are installed through AppDriver.installHandler so that
 * started intents can be resolved and checked. filter builds the IntentFilter each handler
 * declares.
 */
package com.tellaza.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.view.View;

import com.tellaza.lighthouse.tabs.TabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, navigation, connection failure, district info. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest extends ApiTestCase {

	/**
	 * Menu ids in the same order as the expected values in the Info test's sent array.
	 */
	private static final int[] INFO_ACTIONS = { R.id.action_phone, R.id.action_browse, R.id.action_map,
			R.id.action_contact };

	@Test
	public void startShowsTheTabsAndTheDistrictListsTheModulesThatAreOn() throws Exception {
		api = new StubApi().withTable("modules", "[{\"Name\":\"Info\",\"Enabled\":true},"
				+ "{\"Name\":\"Buzz\",\"Enabled\":false},{\"Name\":\"Calendar\",\"Enabled\":true}]").start();
		AppDriver app = AppDriver.start();

		assertEquals("Lighthouse", app.title());
		// With this module table, the tab icon at index 3 is expected to be hidden.
		assertEquals(View.GONE, app.activity.getTabIconAt(3).getVisibility());
		app.tapTab(1);
		app.waitFor(() -> app.shows("Calendar"));
		assertEquals("District", app.title());
		assertTrue(app.activity.getTabIconAt(1).isSelected());
		// Info and Calendar are enabled and listed on the district tab; Buzz is disabled and
		// missing.
		assertTrue(app.shows("Info"));
		assertFalse(app.shows("Buzz"));
		app.tapTab(2);
		assertEquals("School", app.title());
		app.tapTab(4);
		assertEquals("Settings", app.title());
		app.tapTab(0);
		assertEquals("Lighthouse", app.title());
	}

	@Test
	public void infoShowsTheDistrictAndEachActionAsksThenSendsItsIntent() throws Exception {
		api = new StubApi().start();
		// One handler for each Info action, so every action resolves and its menu item shows.
		AppDriver.installHandler("com.example.dialer", filter(Intent.ACTION_DIAL, "tel", null));
		AppDriver.installHandler("com.example.browser", filter(Intent.ACTION_VIEW, "http", null));
		AppDriver.installHandler("com.example.maps", filter(Intent.ACTION_VIEW, "geo", null));
		AppDriver.installHandler("com.example.contacts",
				filter(ContactsContract.Intents.Insert.ACTION, null, ContactsContract.Contacts.CONTENT_TYPE));
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		app.tap("Info");
		app.waitFor(() -> app.shows("Harbor Valley School District"));

		for (String text : new String[] { "555-0100", "http://localhost:18080/district", "555-0101",
				"Dr. Maria Alvarez", "500 Lighthouse Way", "Harbor Valley OR, 97001" }) {
			assertTrue(text, app.shows(text));
		}
		assertEquals("Info", app.title());
		// The first three are checked as intent data and the contact as its NAME extra. The map
		// query joins address, city, state and zip with ", " and is URL-encoded.
		String[] sent = { "tel:555-0100", "http://localhost:18080/district",
				"geo:0,0?q=500%20Lighthouse%20Way%2C%20Harbor%20Valley%2C%20OR%2C%2097001", "Harbor Valley School District" };
		for (int i = 0; i < INFO_ACTIONS.length; i++) {
			assertTrue(shadowOf(app.activity).getOptionsMenu().findItem(INFO_ACTIONS[i]).isVisible());
			shadowOf(app.activity).clickMenuItem(INFO_ACTIONS[i]);
			// Nothing starts on the click alone; the intent follows only when the prompt is
			// accepted.
			assertEquals(null, app.nextStartedActivity());
			app.answerDialog(true);
			Intent intent = app.nextStartedActivity();
			assertEquals(sent[i], i < 3 ? intent.getDataString() : intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
		}
		// After the contact action has run, its menu item is expected to be hidden.
		assertFalse(shadowOf(app.activity).getOptionsMenu().findItem(R.id.action_contact).isVisible());

		app.back();
		assertEquals("District", app.title());
		assertTrue(app.shows("Buzz"));
		// Leaving Info hides all its actions on the District screen.
		for (int action : INFO_ACTIONS) {
			assertFalse(shadowOf(app.activity).getOptionsMenu().findItem(action).isVisible());
		}
	}

	@Test
	public void infoOpensAWebsiteWithoutSchemeAndMapsTheWholeAddress() throws Exception {
		// The website has no scheme, and the address contains "#".
		api = new StubApi().withTable("locations", "[{\"LocationId\":100,\"Name\":\"Harbor Valley School District\","
				+ "\"LocationTypeId\":1,\"Address\":\"500 Lighthouse Way #2\",\"City\":\"Harbor Valley\",\"State\":\"OR\","
				+ "\"Zip\":\"97001\",\"Phone\":\"\",\"Fax\":\"\",\"URL\":\"www.hvsd.example\",\"PrincipalName\":\"\"}]").start();
		AppDriver.installHandler("com.example.browser", filter(Intent.ACTION_VIEW, "http", null));
		AppDriver.installHandler("com.example.maps", filter(Intent.ACTION_VIEW, "geo", null));
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		app.tap("Info");
		app.waitFor(() -> app.shows("www.hvsd.example"));

		shadowOf(app.activity).clickMenuItem(R.id.action_browse);
		app.answerDialog(true);
		assertEquals("http://www.hvsd.example", app.nextStartedActivity().getDataString());
		shadowOf(app.activity).clickMenuItem(R.id.action_map);
		app.answerDialog(true);
		// getQuery returns the decoded query, so the "#" is part of it and does not start a
		// fragment; city, state and zip follow the address.
		assertEquals("q=500 Lighthouse Way #2, Harbor Valley, OR, 97001", app.nextStartedActivity().getData().getQuery());
	}

	@Test
	public void infoOfALocationWithFewFieldsStillEndsTheProgress() throws Exception {
		// Only name and type are given, and the progress must still end.
		api = new StubApi().withTable("locations",
				"[{\"LocationId\":100,\"Name\":\"Harbor Valley School District\",\"LocationTypeId\":1}]").start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		app.tap("Info");
		app.waitFor(() -> app.activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		assertTrue(app.shows("Harbor Valley School District"));
	}

	@Test
	public void leavingInfoBeforeItsLoadRunsCrashesNothing() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		// Tasks are held before the tap, so the Info load is still pending when back leaves the
		// screen. Releasing them afterwards runs it against a screen that is gone, and the frame
		// must stay on District with no progress shown.
		app.holdTasks();
		app.tap("Info");
		app.back();
		app.releaseTasks();
		assertEquals("District", app.title());
		assertFalse(app.activity.findViewById(R.id.progressLayout).isShown());
	}

	@Test
	public void noDialerMeansNoPhoneActionAndNoLink() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		app.tap("Info");
		app.waitFor(() -> app.shows("Harbor Valley School District"));

		// No dialer is installed, so the phone action is hidden and tapping the number starts
		// nothing.
		assertFalse(shadowOf(app.activity).getOptionsMenu().findItem(R.id.action_phone).isVisible());
		app.tap("555-0100");
		assertEquals(null, app.nextStartedActivity());
	}

	@Test
	public void unreachableApiShowsConnectionFailedAndRetryStartsTheAppAgain() throws Exception {
		// No stub is running yet, so start-up fails and hands over to ConnectionFailedActivity.
		AppDriver failing = AppDriver.start();
		Intent failed = failing.nextStartedActivity();
		assertEquals(ConnectionFailedActivity.class.getName(), failed.getComponent().getClassName());

		api = new StubApi().start();
		// The failure screen is built from the intent that started it, and the stub is now up for
		// the retry.
		ConnectionFailedActivity screen = Robolectric.buildActivity(ConnectionFailedActivity.class, failed).setup().get();
		screen.findViewById(R.id.retry_connection).performClick();
		Intent retry = shadowOf(screen).getNextStartedActivity();
		assertEquals(TabsActivity.class.getName(), retry.getComponent().getClassName());
		// Retry starts TabsActivity again and finishes the failure screen.
		assertTrue(screen.isFinishing());

		TabsActivity restarted = Robolectric.buildActivity(TabsActivity.class, retry).setup().get();
		// The restarted activity is wrapped so the waits and lookups work on it.
		AppDriver app = AppDriver.of(restarted);
		app.waitFor(() -> app.shows("Winter concert on Friday"));
	}

	static IntentFilter filter(String action, String scheme, String type) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		// An implicit intent sent with startActivity carries CATEGORY_DEFAULT, and a filter
		// without that category does not match it. Scheme and type are added only when given.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (type != null) {
			filter.addDataType(type);
		}
		return filter;
	}
}
