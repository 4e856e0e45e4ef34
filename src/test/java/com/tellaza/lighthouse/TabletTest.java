/*
 * Runs the app with the large-land qualifier, where a list and a detail pane share the screen, and
 * checks that tapping a list item fills the pane rather than replacing the list. paneShows finds a
 * pane in the current tab's view, and contains searches it depth-first for a shown TextView whose
 * text equals the given text. Screens of the District, School, Settings and Student tabs are
 * covered, and Home is checked to have no pane.
 */
package com.tellaza.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellaza.lighthouse.util.StringArraySerializer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** On a large screen a picked item opens in the pane beside its list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class TabletTest extends ApiTestCase {

	/**
	 * The pane shows this text until an item is picked.
	 */
	private static final String PLEASE_SELECT = "Please select an item from the list.";

	@Test
	public void districtListsOpenTheirDetailsInThePane() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		app.tap("Buzz");
		app.waitFor(() -> app.shows("Winter concert on Friday"));
		assertTrue(app.shows(PLEASE_SELECT));
		app.tap("Winter concert on Friday");
		app.waitFor(() -> paneShows(app, R.id.details_pane, "All district choirs perform at the high school gym at 7 pm."));
		// Once an item is picked the placeholder is GONE, and the title stays on the list's name.
		assertEquals(View.GONE, app.activity.getCurrentTab().getView().findViewById(R.id.please_select_text).getVisibility());
		assertEquals("Buzz", app.title());

		app.back();
		ProfilesLocatorTest.tapModule(app, "Directory");
		app.tap("Aaron Brooks");
		app.waitFor(() -> paneShows(app, R.id.details_pane, "Chief Financial Officer"));

		app.back();
		ProfilesLocatorTest.tapModule(app, "School Board");
		app.tap("Robert Nguyen");
		// The profile's name must be in the pane and the placeholder must be gone.
		app.waitFor(() -> paneShows(app, R.id.details_pane, "Robert Nguyen") && !app.shows(PLEASE_SELECT));
	}

	@Test
	public void schoolSettingsAndGradesOpenTheirDetailsInThePaneAndHomeKeepsNone() throws Exception {
		api = new StubApi().start();
		// The subscription is written before the app starts, so the app finds a subscribed school
		// when it loads.
		StringArraySerializer.writeStringArrayToFile(new ArrayList<String>(Arrays.asList("102")), "subscribedSchools",
				RuntimeEnvironment.getApplication());
		AppDriver app = AppDriver.start();
		View home = app.activity.getCurrentTab().getView();
		assertEquals(View.GONE, home.findViewById(R.id.details_pane).getVisibility());
		// Home keeps its pane GONE and its list spans the full width of the screen.
		assertEquals(home.getWidth(), home.findViewById(R.id.pull_list_view).getWidth());

		app.tapTab(2);
		app.activity.getCurrentTab().getView().findViewById(R.id.add_school_button).performClick();
		app.tap("Bayview Elementary School");
		app.waitFor(() -> paneShows(app, R.id.details_pane, "Bayview Elementary School"));

		app.tapTab(4);
		app.tap("Harbor Valley High School");
		// The Settings tab puts its details in its own settings_details_pane.
		app.waitFor(() -> paneShows(app, R.id.settings_details_pane, "Harbor Valley High School"));

		StudentTest.logIn(app, "brooks", "sea-glass");
		app.tap("Grades");
		app.tap("Algebra I");
		app.waitFor(() -> paneShows(app, R.id.details_pane, "Algebra I"));
	}

	/** The pane of the current tab's screen shows the text. */
	private static boolean paneShows(AppDriver app, int pane, String text) {
		View view = app.activity.getCurrentTab().getView().findViewById(pane);
		return view != null && view.isShown() && contains(view, text);
	}

	private static boolean contains(View view, String text) {
		// Only an exact, shown match counts; a hidden TextView or one that merely contains the
		// text does not.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		// Children are searched in order, and the search stops at the first match.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (contains(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
