/*
 * Drives the app against a stub API server to check subscribing to schools and blogs, the school
 * screen, and the JSON bodies the app PUTs to locationpushes when a notification toggle changes.
 * Each test starts a fresh StubApi, keeps it in the inherited api field, starts the app with
 * AppDriver and moves between tabs by index. The static helpers at the end keep every view lookup
 * inside the current tab. settle and pushes wait on AsyncTask's serial executor so that requests
 * from background tasks are logged before the test reads them. Play services are made present by
 * registering a package named com.google.android.gms with Robolectric's package manager.
 */
package com.tellaza.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** My schools, add and manage a school, district notifications, settings lists. */
@RunWith(RobolectricTestRunner.class)
public class SchoolsSettingsTest extends ApiTestCase {

	@Test
	public void mySchoolsListsSubscribedSchoolsAndOneOpensItsModules() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(4);
		app.tapTab(2);
		// Before any school is subscribed, My Schools shows only the empty-list text and the add
		// button.
		app.waitFor(() -> texts(app).contains("No items found."));
		assertTrue(view(app, R.id.add_school_button).isShown());

		// Each pass opens the add-school list, picks a school, turns its subscription on, then
		// goes back twice to return to My Schools.
		for (String school : new String[] { "Harbor Valley High School", "Cedar Ridge Middle School" }) {
			click(app, view(app, R.id.add_school_button));
			app.tap(school);
			click(app, view(app, R.id.subscriptionToggleButton));
			app.back();
			app.back();
		}
		app.waitFor(() -> texts(app).contains("Harbor Valley High School"));
		// The list is ordered by name, not by when the school was added: Harbor Valley was added
		// first but Cedar Ridge comes first.
		assertEquals(Arrays.asList("My Schools", "+", "Cedar Ridge Middle School", "Harbor Valley High School"),
				texts(app));
		app.tapTab(4);
		// The same subscriptions also appear on tab 4.
		app.waitFor(() -> texts(app).containsAll(Arrays.asList("Cedar Ridge Middle School", "Harbor Valley High School")));
		app.tapTab(2);

		app.tap("Harbor Valley High School");
		assertEquals("Harbor Valley High School", app.title());
		List<String> items = texts(app);
		// Texts made only of digits are dropped so that the comparison covers just the module
		// names.
		items.removeIf(text -> text.matches("\\d+"));
		assertEquals(Arrays.asList("Info", "Buzz", "Calendar", "Directory"), items);
		app.tap("Info");
		app.waitFor(() -> texts(app).contains("1200 Main St"));
		assertTrue(texts(app).contains("Dana Whitfield"));
	}

	@Test
	public void addedSchoolGetsPushesWithTheRegistrationId() throws Exception {
		// The package is installed before the app starts, so the notification section can appear
		// on the school screen.
		installPlayServices();
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(2);
		click(app, view(app, R.id.add_school_button));
		app.waitFor(() -> texts(app).contains("Bayview Elementary School"));
		assertEquals(Arrays.asList("Alder Creek Elementary School", "Bayview Elementary School",
				"Cedar Ridge Middle School", "Harbor Valley High School"), texts(app));

		app.tap("Cedar Ridge Middle School");
		// tab(app).findViewById is used here instead of view(), because view() waits until the
		// view is shown and would keep waiting on a hidden one.
		assertFalse(tab(app).findViewById(R.id.notification_subscription_section).isShown());
		click(app, view(app, R.id.subscriptionToggleButton));
		ToggleButton push = (ToggleButton) view(app, R.id.pushToggleButton);
		assertTrue(push.isShown());
		// Subscribing turns push notifications on at once.
		assertTrue(push.isChecked());
		// Waiting between clicks lets each change's background task end before the next click.
		settle(app);
		click(app, push);
		settle(app);
		click(app, push);
		List<JSONObject> puts = pushes(api, app);
		// Three PUTs: the subscription turning push on, the first click turning it off and the
		// second turning it on again.
		assertEquals(3, puts.size());
		String id = ((LighthouseApp) app.activity.getApplication()).getDeviceConfiguration().getGCMRegistrationID();
		assertTrue(id.startsWith("100000000001:"));
		for (int i = 0; i < 3; i++) {
			assertEquals("103", puts.get(i).getString("LocationId"));
			assertEquals(id, puts.get(i).getString("UDID"));
			assertEquals("android", puts.get(i).getString("Platform"));
			// i != 1 expects Active to be true, false, true for the three PUTs in that order.
			assertEquals(i != 1, puts.get(i).getBoolean("Active"));
		}

		app.back();
		app.back();
		app.waitFor(() -> texts(app).contains("Cedar Ridge Middle School"));
		// My Schools marks the subscribed school with "Notifications on".
		assertEquals(Arrays.asList("My Schools", "+", "Cedar Ridge Middle School", "Notifications on"), texts(app));

		app.tapTab(4);
		app.tap("Cedar Ridge Middle School");
		assertTrue(view(app, R.id.notification_subscription_section).isShown());
		// Unsubscribing from the Settings tab hides the notification section and sends a fourth
		// PUT with Active false.
		click(app, view(app, R.id.subscriptionToggleButton));
		assertFalse(tab(app).findViewById(R.id.notification_subscription_section).isShown());
		assertFalse(pushes(api, app).get(3).getBoolean("Active"));
	}

	@Test
	public void districtNotificationsNeedPlayServicesAndPutEachChange() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(4);
		// Without Play services the district panel is hidden, and a row prompting for them is
		// shown in its place.
		assertFalse(tab(app).findViewById(R.id.district_notification_panel).isShown());
		app.tap("Notifications need Google Play services. Tap here to get them.");
		assertEquals("Get Google Play services", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		// The check is made again on a fresh start after the package is installed.
		installPlayServices();
		AppDriver again = AppDriver.start();
		again.tapTab(4);
		ToggleButton toggle = (ToggleButton) view(again, R.id.subscriptionToggleButton);
		// District notifications start switched on.
		assertTrue(toggle.isChecked());
		assertFalse(tab(again).findViewById(R.id.no_play_services_panel).isShown());
		settle(again);
		click(again, toggle);
		settle(again);
		click(again, toggle);
		List<JSONObject> puts = pushes(api, again);
		assertEquals(3, puts.size());
		String id = ((LighthouseApp) app.activity.getApplication()).getDeviceConfiguration().getGCMRegistrationID();
		for (int i = 0; i < 3; i++) {
			// District PUTs carry LocationId 100, while the school PUTs in the previous test carry
			// 103.
			assertEquals("100", puts.get(i).getString("LocationId"));
			assertEquals(id, puts.get(i).getString("UDID"));
			assertEquals(i != 1, puts.get(i).getBoolean("Active"));
		}
	}

	@Test
	public void settingsManagesMySchoolsAndAddsABlogWhoseEntriesReachHomeAndBlogs() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		// The home feed shows one entry but not the blog entry that appears only after that blog
		// is added below.
		app.waitFor(() -> texts(app).contains("Winter concert on Friday"));
		assertFalse(texts(app).contains("New books this month"));
		app.tapTab(4);
		click(app, view(app, R.id.add_school_button));
		// On the Settings tab the add-school button keeps the Settings title.
		assertEquals("Settings", app.title());
		app.tap("Bayview Elementary School");
		click(app, view(app, R.id.subscriptionToggleButton));
		app.back();
		app.back();
		app.tapTab(2);
		app.waitFor(() -> texts(app).contains("Bayview Elementary School"));
		app.tapTab(4);
		app.tap("Bayview Elementary School");
		assertEquals("Bayview Elementary School", app.title());
		assertTrue(((ToggleButton) view(app, R.id.subscriptionToggleButton)).isChecked());
		// The school screen reached from Settings shows the subscription toggle but no module list
		// such as Info.
		assertFalse(texts(app).contains("Info"));
		app.back();

		click(app, view(app, R.id.add_blog_button));
		app.waitFor(() -> texts(app).contains("Library Corner"));
		assertEquals(Arrays.asList("Library Corner", "Superintendent's Blog"), texts(app));
		app.tap("Library Corner");
		click(app, view(app, R.id.subscriptionToggleButton));
		app.back();
		app.back();
		app.waitFor(() -> texts(app).contains("Library Corner"));
		// The Settings list has the Play services prompt first, then each section's header, its
		// add button and its entries.
		assertEquals(Arrays.asList("Notifications need Google Play services. Tap here to get them.", "My Schools", "+",
				"Bayview Elementary School", "My Blogs", "+", "Library Corner"), texts(app));

		// After a fresh start the added blog's entry reaches the home feed, and the Blogs list of
		// tab 1 shows it too.
		AppDriver again = AppDriver.start();
		again.waitFor(() -> texts(again).contains("New books this month"));
		assertFalse(texts(again).contains("Thank you, volunteers"));
		again.tapTab(1);
		again.tap("Blogs");
		again.waitFor(() -> texts(again).contains("New books this month"));
	}

	static void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		// Only the package name is set, which is enough for a lookup by name to find the package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Waits until the background tasks started so far have ended (AsyncTask runs them one by one). */
	static void settle(AppDriver app) {
		// AtomicBoolean lets the flag be set by whichever thread runs the executor's tasks and
		// read by waitFor.
		AtomicBoolean done = new AtomicBoolean();
		// This task runs only after every task queued before it has ended, so the flag marks that
		// point.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		app.waitFor(done::get);
	}

	/** The bodies of the PUTs to locationpushes, once the background tasks have ended. */
	static List<JSONObject> pushes(StubApi api, AppDriver app) throws Exception {
		// Settling first makes sure PUTs from tasks still running are in the log.
		settle(app);
		List<JSONObject> pushes = new ArrayList<JSONObject>();
		for (JSONObject request : api.requests()) {
			// Requests to any other path are skipped, and each kept body is JSON text parsed into
			// an object.
			if (request.getString("path").equals("/locationpushes/client/1/")) {
				pushes.add(new JSONObject(request.getString("body")));
			}
		}
		return pushes;
	}

	/** The current tab's view: every tab's page is laid out at once, so lookups stay inside it. */
	static View tab(AppDriver app) {
		return app.activity.getCurrentTab().getView();
	}

	/** Waits for the view with that id in the current tab. */
	static View view(AppDriver app, int id) {
		// A view that exists but is hidden is never returned; waitFor keeps waiting for it to be
		// shown.
		app.waitFor(() -> tab(app).findViewById(id) != null && tab(app).findViewById(id).isShown());
		return tab(app).findViewById(id);
	}

	static void click(AppDriver app, View view) {
		view.performClick();
		app.idle();
	}

	/** The texts of the current tab, without the tab icons and the action bar. */
	static List<String> texts(AppDriver app) {
		return app.texts(tab(app));
	}
}
