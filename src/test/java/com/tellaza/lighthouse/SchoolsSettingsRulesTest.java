/*
 * Checks the rules of the schools and settings tabs against StubApi. These cover which locations
 * and blogs the add lists offer, how subscribing changes the lists, and how push subscriptions are
 * put and kept in the savedLocationPushes file. save writes a string array file before the app
 * starts, to seed saved subscriptions, and saved reads one back after the app has acted. The push
 * tests call installPlayServices first and count the push puts the stub received.
 */
package com.tellaza.lighthouse;

import static com.tellaza.lighthouse.SchoolsSettingsTest.click;
import static com.tellaza.lighthouse.SchoolsSettingsTest.installPlayServices;
import static com.tellaza.lighthouse.SchoolsSettingsTest.pushes;
import static com.tellaza.lighthouse.SchoolsSettingsTest.settle;
import static com.tellaza.lighthouse.SchoolsSettingsTest.texts;
import static com.tellaza.lighthouse.SchoolsSettingsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.tellaza.lighthouse.util.StringArraySerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the schools and settings: the add lists, the saved push list, the default push, the stub's pushes. */
@RunWith(RobolectricTestRunner.class)
public class SchoolsSettingsRulesTest extends ApiTestCase {

	@Test
	public void addListsLeaveOutHiddenTypesAndSavedItemsAlsoWhenShownAgain() throws Exception {
		// Seeded before the app starts, so location 103 and blog 1 count as already subscribed and
		// the add lists must leave them out.
		save("subscribedSchools", "103");
		save("subscribedBlogs", "1");
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(4);
		click(app, view(app, R.id.add_school_button));
		app.waitFor(() -> texts(app).contains("Bayview Elementary School"));
		// The saved 103 and the hidden-type district are absent, and the names come in
		// alphabetical order.
		assertEquals(Arrays.asList("Alder Creek Elementary School", "Bayview Elementary School",
				"Harbor Valley High School"), texts(app));
		// After subscribing to a listed school and going back, the reloaded list no longer has it.
		app.tap("Bayview Elementary School");
		click(app, view(app, R.id.subscriptionToggleButton));
		app.back();
		app.waitFor(() -> texts(app).contains("Harbor Valley High School"));
		assertEquals(Arrays.asList("Alder Creek Elementary School", "Harbor Valley High School"), texts(app));

		app.back();
		click(app, view(app, R.id.add_blog_button));
		app.waitFor(() -> texts(app).contains("Library Corner"));
		// Blog 1 is saved, so only one blog remains. Subscribing to it leaves the list empty,
		// which shows as No items found.
		assertEquals(Arrays.asList("Library Corner"), texts(app));
		app.tap("Library Corner");
		click(app, view(app, R.id.subscriptionToggleButton));
		app.back();
		app.waitFor(() -> !texts(app).contains("Library Corner"));
		assertEquals(Arrays.asList("No items found."), texts(app));
	}

	@Test
	public void aLocationWithoutATypeIsLeftOutOfTheAddListAndTheRestIsListed() throws Exception {
		// Type 1 is a hidden type and the third location has no type at all. Both are left out,
		// and the rest is still listed.
		api = new StubApi().withTable("locations", "[{\"LocationId\":100,\"Name\":\"District\",\"LocationTypeId\":1},"
				+ "{\"LocationId\":102,\"Name\":\"Harbor Valley High School\",\"LocationTypeId\":2},"
				+ "{\"LocationId\":106,\"Name\":\"Annex\"}]").start();
		AppDriver app = AppDriver.start();
		app.tapTab(2);
		click(app, view(app, R.id.add_school_button));
		app.waitFor(() -> texts(app).contains("Harbor Valley High School"));
		assertEquals(Arrays.asList("Harbor Valley High School"), texts(app));
	}

	@Test
	public void leavingTheAddListsWhileTheyLoadEndsTheirLoads() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(4);
		// Both add lists are left while their loads are held. Once the tasks are released, neither
		// may leave the progress layout showing.
		for (int button : new int[] { R.id.add_school_button, R.id.add_blog_button }) {
			app.holdTasks();
			click(app, view(app, button));
			app.back();
			app.releaseTasks();
			assertFalse(app.activity.findViewById(R.id.progressLayout).isShown());
		}
	}

	@Test
	public void pushChangesLeftBeforeTheyRunAreStillPutAndSaved() throws Exception {
		installPlayServices();
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(2);
		click(app, view(app, R.id.add_school_button));
		app.tap("Cedar Ridge Middle School");
		app.holdTasks();
		// The subscribe runs while tasks are held, and the screen is left before they run; the
		// saved list must still record 103.
		click(app, view(app, R.id.subscriptionToggleButton));
		app.back();
		app.releaseTasks();
		assertEquals(Arrays.asList("103"), saved("savedLocationPushes"));

		app.tapTab(4);
		app.holdTasks();
		click(app, view(app, R.id.subscriptionToggleButton));
		// The app is left with the district's toggle change still held. Once released, 100 is
		// still appended after 103, with two puts in all.
		app.leave();
		app.releaseTasks();
		assertEquals(Arrays.asList("103", "100"), saved("savedLocationPushes"));
		assertEquals(2, pushes(api, app).size());
	}

	@Test
	public void pushListKeepsEachLocationOnceAndTheOtherTabsChanges() throws Exception {
		installPlayServices();
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		// Opening tab 4 first lets the default district push be put and saved as 100.
		app.tapTab(4);
		view(app, R.id.subscriptionToggleButton);
		settle(app);

		app.tapTab(2);
		click(app, view(app, R.id.add_school_button));
		app.tap("Cedar Ridge Middle School");
		ToggleButton subscribe = (ToggleButton) view(app, R.id.subscriptionToggleButton);
		// Three clicks turn it on, off and on, and 103 is saved once, after 100.
		for (int i = 0; i < 3; i++) {
			click(app, subscribe);
			settle(app);
		}
		assertEquals(Arrays.asList("100", "103"), saved("savedLocationPushes"));

		app.tapTab(4);
		ToggleButton district = (ToggleButton) view(app, R.id.subscriptionToggleButton);
		// The district goes off and then on. That makes six puts in all (one default, three and
		// two), and 100 moves after 103 as the latest one put.
		click(app, district);
		settle(app);
		click(app, district);
		assertEquals(6, pushes(api, app).size());
		assertEquals(Arrays.asList("103", "100"), saved("savedLocationPushes"));
	}

	@Test
	public void defaultPushIsPutOnlyAtFirstRunAndTheSavedChoiceStays() throws Exception {
		installPlayServices();
		api = new StubApi().start();
		AppDriver first = AppDriver.start();
		first.tapTab(4);
		// First run: opening tab 4 puts the default district push as active and saves 100.
		assertTrue(pushes(api, first).get(0).getBoolean("Active"));
		assertEquals(Arrays.asList("100"), saved("savedLocationPushes"));

		AppDriver second = AppDriver.start();
		second.tapTab(4);
		ToggleButton toggle = (ToggleButton) view(second, R.id.subscriptionToggleButton);
		// Second run: the toggle shows the saved choice as on, and clicking it puts a second push
		// that is inactive.
		assertTrue(toggle.isChecked());
		click(second, toggle);
		List<JSONObject> puts = pushes(api, second);
		assertEquals(2, puts.size());
		assertFalse(puts.get(1).getBoolean("Active"));

		AppDriver third = AppDriver.start();
		third.tapTab(4);
		// Third run: the inactive choice stays and no default push is put again, so the count
		// stays at two.
		assertFalse(((ToggleButton) view(third, R.id.subscriptionToggleButton)).isChecked());
		assertEquals(2, pushes(api, third).size());
	}

	private static void save(String file, String... ids) {
		// Writes the ids as a string array file in the application's context, for the app to read
		// when it starts.
		StringArraySerializer.writeStringArrayToFile(new ArrayList<String>(Arrays.asList(ids)), file,
				RuntimeEnvironment.getApplication());
	}

	private static List<String> saved(String file) {
		// Reads a string array file back, for example 103 then 100 after the district was put
		// last.
		return StringArraySerializer.readStringArrayFromFile(file, RuntimeEnvironment.getApplication());
	}
}
