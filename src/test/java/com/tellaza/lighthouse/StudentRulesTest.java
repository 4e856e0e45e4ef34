/*
 * Checks edge cases behind the student screens against the stub server: failed logins reported in
 * alert dialogs, a login that outlives its activity, grouping grades by term, the sort order of
 * lunch menu rows, stepping between months that have menus, and a module switched off. Several
 * tests replace a stub table with withTable before start, building rows with String.format, so the
 * screens show exactly those rows. Logging in and opening an item for Ava reuse StudentTest's
 * helpers, and dialogMessage reads and dismisses the latest alert.
 */
package com.tellaza.lighthouse;

import static com.tellaza.lighthouse.StudentTest.logIn;
import static com.tellaza.lighthouse.StudentTest.openForAva;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tellaza.lighthouse.tabs.StudentFragment;
import com.tellaza.lighthouse.util.comparators.MenuItemComparator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the student screens rest on: login outcomes, grouping, menu order, month steps, the stub. */
@RunWith(RobolectricTestRunner.class)
public class StudentRulesTest extends ApiTestCase {

	/**
	 * Waits for the latest alert to be showing, reads its android.R.id.message text, then answers
	 * it so it is closed before the next login attempt.
	 */
	private static String dialogMessage(AppDriver app) {
		app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
				.getText().toString();
		app.answerDialog(true);
		return message;
	}

	@Test
	public void loginTellsAWrongPasswordFromAGuardianWithoutStudentsAndOpensASingleStudent() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(3);
		// Tapping the label flips the setting; the fresh start at the end checks this: the
		// username field is empty and the label reads "Don't remember my username".
		app.tap("Remember my username");
		logIn(app, "brooks", "tide-pool");
		assertEquals("The username or password is wrong.", dialogMessage(app));
		logIn(app, "olsen", "driftwood");
		assertEquals("No student is linked to this account.", dialogMessage(app));
		logIn(app, "brooks", "sea-glass");
		// With a single linked student, login goes straight to that student's items, so no student
		// name is offered to pick.
		app.waitFor(() -> app.shows("Lunch Account"));
		assertFalse(app.shows("Ava Brooks"));
		assertEquals("503", ((StudentFragment) app.activity.getCurrentTab()).getStudentId());

		AppDriver again = AppDriver.start();
		again.tapTab(3);
		assertEquals("", ((EditText) again.activity.findViewById(R.id.username_text)).getText().toString());
		assertTrue(again.shows("Don't remember my username"));
	}

	@Test
	public void leavingTheAppWhileLoggingInStillEndsTheLoginQuietly() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		// Tasks are held so the login is still pending when the activity is left, and run only
		// after it has gone.
		app.holdTasks();
		logIn(app, "rivera", "tide-pool");
		app.leave();
		app.releaseTasks();
		// The students request reaching the server shows the login task still ran after the
		// activity was left.
		assertTrue(api.gets().contains("/api/guardians/client/1/entries/1/students"));
	}

	@Test
	public void gradesAreGroupedUnderTheirTermsInTheOrderTheServerNamesThem() throws Exception {
		// Row template: %d is the grade id, the first %s the class name and the second %s the term
		// name.
		String row = "{\"TermClassGradeID\": %d, \"StudentID\": 503, \"SchoolYear\": true, \"Class\": {\"ClassName\": \"%s\"},"
				+ " \"Term\": {\"Name\": \"%s\"}, \"GradeScore\": \"90\", \"Student\": {\"FirstName\": \"Ava\", \"LastName\": \"Brooks\"}}";
		// Geometry comes after the Spring row, so grouping must gather it back under Fall; terms
		// keep the order in which they first appear: Fall, Spring, Winter.
		api = new StubApi().withTable("termClassGrades", "[" + String.format(row, 1, "Chemistry", "Fall Semester") + ","
				+ String.format(row, 2, "Drama", "Spring Semester") + "," + String.format(row, 3, "Geometry", "Fall Semester")
				+ "," + String.format(row, 4, "Latin", "Winter Term") + "]").start();
		AppDriver app = openForAva("Grades");
		app.waitFor(() -> app.shows("Latin"));

		// Each child of grades_layout is one term block holding a term_name and a classes_layout
		// with one row per class.
		ViewGroup terms = (ViewGroup) app.activity.getCurrentTab().getView().findViewById(R.id.grades_layout);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < terms.getChildCount(); i++) {
			ViewGroup classes = (ViewGroup) terms.getChildAt(i).findViewById(R.id.classes_layout);
			List<String> names = new ArrayList<String>();
			for (int j = 0; j < classes.getChildCount(); j++) {
				names.add(((TextView) classes.getChildAt(j).findViewById(R.id.class_name)).getText().toString());
			}
			shown.add(((TextView) terms.getChildAt(i).findViewById(R.id.term_name)).getText() + names.toString());
		}
		assertEquals(Arrays.asList("Fall Semester[Chemistry, Geometry]", "Spring Semester[Drama]", "Winter Term[Latin]"), shown);
	}

	@Test
	public void menuItemComparatorPutsEachDayDividerBeforeThatDaysItems() throws Exception {
		// A row with a MenuDate but no MenuItem is a divider; the two dates are 86,400,000 ms, one
		// day, apart.
		JSONObject divider1 = new JSONObject("{\"MenuDate\": \"/Date(1797000000000+0000)/\"}");
		JSONObject item1 = new JSONObject("{\"MenuDate\": \"/Date(1797000000000+0000)/\", \"MenuItem\": \"Soup\"}");
		JSONObject divider2 = new JSONObject("{\"MenuDate\": \"/Date(1797086400000+0000)/\"}");
		JSONObject item2 = new JSONObject("{\"MenuDate\": \"/Date(1797086400000+0000)/\", \"MenuItem\": \"Salad\"}");
		MenuItemComparator comparator = new MenuItemComparator();
		// A divider sorts before the items of its own day, and those items sort before the next
		// day's divider.
		assertTrue(comparator.compare(divider1, item1) < 0);
		assertTrue(comparator.compare(item1, divider1) > 0);
		assertTrue(comparator.compare(item1, divider2) < 0);
		assertTrue(comparator.compare(divider2, item1) > 0);

		List<JSONObject> rows = new ArrayList<JSONObject>(Arrays.asList(item2, divider2, item1, divider1));
		Collections.sort(rows, comparator);
		// Worked case: item2, divider2, item1, divider1 sorts to divider1, item1, divider2, item2.
		assertEquals(Arrays.asList(divider1, item1, divider2, item2), rows);
	}

	@Test
	public void monthStepsStayBetweenTheMonthsThatHaveMenusAcrossTheYearsEnd() throws Exception {
		LocalDate today = LocalDate.now();
		// From December 21 on, year moves to next year, so the December 20 menu day is always
		// today or later and the two days span a year's end.
		int year = today.isAfter(LocalDate.of(today.getYear(), 12, 20)) ? today.getYear() + 1 : today.getYear();
		String row = "{\"LocationId\": 103, \"MenuDate\": \"/Date(%d+0000)/\", \"MenuItem\": \"%s\"}";
		// The January row is given first to show that month order comes from the dates, not from
		// the row order.
		api = new StubApi().withTable("lunchmenus", "[" + String.format(row, noon(LocalDate.of(year + 1, 1, 10)), "Ramen") + ","
				+ String.format(row, noon(LocalDate.of(year, 12, 20)), "Pot pie") + "]").start();
		AppDriver app = openForAva("Lunch Menu");
		app.waitFor(() -> app.shows("Pot pie"));
		View screen = app.activity.getCurrentTab().getView();

		assertTrue(app.shows("December"));
		assertFalse(app.shows("Previous"));
		// prev_month is clicked directly while Previous is not shown; the screen stays on
		// December.
		screen.findViewById(R.id.prev_month).performClick();
		assertTrue(app.shows("Pot pie"));
		app.tap("Next");
		assertTrue(app.shows("January"));
		assertTrue(app.shows("Ramen"));
		assertFalse(app.shows("Next"));
		// Likewise, clicking next_month past the last month with a menu leaves January showing.
		screen.findViewById(R.id.next_month).performClick();
		assertTrue(app.shows("Ramen"));
		app.tap("Previous");
		assertTrue(app.shows("Pot pie"));
	}

	private static long noon(LocalDate day) {
		// Noon in the system zone, in epoch milliseconds, the number that the /Date(...)/ rows
		// carry.
		return day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	public void lunchMenuRowIsHiddenWithTheLunchMenuModuleOff() throws Exception {
		// Only LunchMenu is disabled, so the account screen loads but its menu row must be hidden.
		api = new StubApi().withTable("modules", "[{\"Name\": \"StudentTab\", \"Enabled\": true},"
				+ "{\"Name\": \"LunchAccount\", \"Enabled\": true}, {\"Name\": \"LunchMenu\", \"Enabled\": false}]").start();
		AppDriver app = openForAva("Lunch Account");
		app.waitFor(() -> app.shows("12.75"));

		assertTrue(app.shows("Add funds"));
		assertFalse(app.shows("View the lunch menu"));
	}
}
