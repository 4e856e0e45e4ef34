/*
 * Walks a parent through logging in and through each screen for a student, using the stub server's
 * data. Before each test a handler for http VIEW intents is installed, so tapping a link can start
 * an activity that nextStartedActivity reads back. The static helpers are shared: StudentRulesTest
 * and TabletTest call logIn and openForAva. day builds dates relative to today in the same way as
 * the stub's relative dates, so the asserted texts hold on any day the tests run.
 */
package com.tellaza.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.tellaza.lighthouse.tabs.StudentFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parent login, grades, assignments, attendance, lunch account, lunch menu. */
@RunWith(RobolectricTestRunner.class)
public class StudentTest extends ApiTestCase {

	@Before
	public void installBrowser() throws Exception {
		// Without an installed handler for http VIEW intents, the link taps below would have no
		// activity to start.
		AppDriver.installHandler("com.example.browser", FrameTest.filter(Intent.ACTION_VIEW, "http", null));
	}

	/** Opens the Student tab, types the username and password and taps Log in. */
	static void logIn(AppDriver app, String username, String password) {
		// Tab 3 is the Student tab, whose title the tests check.
		app.tapTab(3);
		((EditText) app.activity.findViewById(R.id.username_text)).setText(username);
		((EditText) app.activity.findViewById(R.id.password_text)).setText(password);
		app.tap("Log in");
	}

	/** Logs in the guardian of one student, Ava Brooks, and opens an item of her icon list. */
	static AppDriver openForAva(String item) {
		AppDriver app = AppDriver.start();
		// The brooks account has one student, so login leads straight to her item list and item
		// can be tapped there.
		logIn(app, "brooks", "sea-glass");
		app.tap(item);
		return app;
	}

	/** The texts appear in this order among the screen's texts. */
	static void assertInOrder(List<String> texts, String... expected) {
		// at counts how many expected texts have been matched so far; other texts between them are
		// skipped. For texts [Fall, x, Algebra], expected (Fall, Algebra) reaches at = 2 and
		// passes, while (Algebra, Fall) stops at 1 and fails.
		int at = 0;
		for (String text : texts) {
			if (at < expected.length && text.equals(expected[at])) {
				at++;
			}
		}
		assertEquals("in order: " + texts, expected.length, at);
	}

	/** A day relative to today in the given format, as the stub's "@today+n hh:mm" gives it. */
	static String day(int days, int hour, int minute, String format) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so -12 or 35 days work on any date.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// SimpleDateFormat uses the default locale, so month names follow it.
		return new SimpleDateFormat(format).format(calendar.getTime());
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void parentLoginPicksOneOfTwoStudentsRemembersTheUsernameAndOpensTheLinks() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(3);
		assertEquals("Student", app.title());
		app.tap("Need help logging in?");
		// Each link first asks for confirmation; answering yes starts a VIEW intent whose data is
		// the URL string.
		app.answerDialog(true);
		assertEquals(string(R.string.login_help_link), app.nextStartedActivity().getDataString());
		app.tap("Privacy policy");
		app.answerDialog(true);
		assertEquals(string(R.string.login_privacy_url), app.nextStartedActivity().getDataString());

		logIn(app, "rivera", "tide-pool");
		// Two linked students are listed by name to choose from, and the title stays Student.
		app.waitFor(() -> app.shows("Leo Rivera"));
		assertTrue(app.shows("Mia Rivera"));
		assertEquals("Student", app.title());
		app.tap("Leo Rivera");
		app.waitFor(() -> app.shows("Attendance"));
		assertTrue(app.shows("Grades"));
		assertEquals("502", ((StudentFragment) app.activity.getCurrentTab()).getStudentId());

		// A fresh start keeps the remembered username, focuses the password field and keeps the
		// setting on.
		AppDriver again = AppDriver.start();
		again.tapTab(3);
		assertEquals("rivera", ((EditText) again.activity.findViewById(R.id.username_text)).getText().toString());
		assertTrue(again.activity.findViewById(R.id.password_text).isFocused());
		assertTrue(again.shows("Remember my username"));
	}

	@Test
	public void gradesListTheClassesUnderTheirTermsAndAClassOpensItsGradedAssignments() throws Exception {
		api = new StubApi().start();
		AppDriver app = openForAva("Grades");
		app.waitFor(() -> app.shows("Algebra I"));

		assertEquals("Grades", app.title());
		assertInOrder(app.texts(), "Ava Brooks", "Fall Semester", "Algebra I", "92", "World History", "87",
				"Spring Semester", "Biology", "N/A");
		assertFalse(app.shows("Art Studio"));
		app.tap("Algebra I");
		app.waitFor(() -> app.shows("Homework set 1"));
		assertEquals("Grades", app.title());
		assertInOrder(app.texts(), "Algebra I", "Fall Semester", "Homework set 1", "88", "Chapter 2 test", "95");
		// Chapter 3 quiz is left out of the graded list, while the Assignments test shows it under
		// Algebra I.
		assertFalse(app.shows("Chapter 3 quiz"));
	}

	@Test
	public void assignmentsListTheModulesClassesAndAClassOpensItsComingAssignments() throws Exception {
		api = new StubApi().start();
		AppDriver app = openForAva("Assignments");
		app.waitFor(() -> app.shows("Art Studio"));

		assertEquals("Assignments", app.title());
		assertInOrder(app.texts(), "Fall Semester", "Algebra I", "Spring Semester", "Biology", "N/A", "Art Studio");
		assertFalse(app.shows("World History"));
		app.tap("Algebra I");
		app.waitFor(() -> app.shows("Project outline"));
		assertInOrder(app.texts(), "Algebra I", "Chapter 3 quiz", "N/A", "Project outline", "N/A");
		assertFalse(app.shows("Homework set 1"));
	}

	@Test
	public void attendanceShowsTheStudentAndTheViolations() throws Exception {
		api = new StubApi().start();
		AppDriver app = openForAva("Attendance");
		app.waitFor(() -> app.shows("Tardy"));

		assertEquals("Attendance", app.title());
		// The two violations are 12 and 3 days ago, formatted at noon as the stub gives them.
		assertInOrder(app.texts(), "Ava Brooks", day(-12, 12, 0, "MM/dd/yyyy"), "Absent", "2",
				day(-3, 12, 0, "MM/dd/yyyy"), "Tardy", "1");
	}

	@Test
	public void lunchAccountShowsTheBalanceAndOpensAddFundsHelpAndTheMenu() throws Exception {
		api = new StubApi().start();
		AppDriver app = openForAva("Lunch Account");
		app.waitFor(() -> app.shows("12.75"));

		assertEquals("Lunch Account", app.title());
		// The time is yesterday at 8:15 in 12-hour form, as "MM/dd/yyyy hh:mm a" formats it.
		assertInOrder(app.texts(), "Ava Brooks", "12.75", day(-1, 8, 15, "MM/dd/yyyy hh:mm a"));
		app.tap("Add funds");
		app.answerDialog(true);
		assertEquals(string(R.string.lunch_add_funds), app.nextStartedActivity().getDataString());
		// The help row's text is its label followed by the help link.
		String help = "Lunch account help: " + string(R.string.lunch_balance_help_link);
		app.tap(help);
		app.answerDialog(true);
		assertEquals(string(R.string.lunch_balance_help_link), app.nextStartedActivity().getDataString());

		app.tap("View the lunch menu");
		app.waitFor(() -> app.shows("Chicken tacos"));
		assertEquals("Lunch Menu", app.title());
		app.back();
		// Back returns from the menu to the account screen with its balance.
		app.waitFor(() -> app.shows("12.75"));
		assertTrue(app.shows("Ava Brooks"));
	}

	@Test
	public void lunchMenuShowsTheComingDaysOfAMonthAndStepsToTheNextMonth() throws Exception {
		api = new StubApi().start();
		AppDriver app = openForAva("Lunch Menu");
		app.waitFor(() -> app.shows("Chicken tacos"));

		assertEquals("Lunch Menu", app.title());
		assertInOrder(app.texts(), day(0, 12, 0, "MMMM"), day(0, 12, 0, "MMMM d"), "Chicken tacos", "Garden salad");
		// These two items are not on the first month's screen.
		assertFalse(app.shows("Tomato soup"));
		assertFalse(app.shows("Mac and cheese"));
		// The first month has no Previous link.
		assertFalse(app.shows("Previous"));
		// Taps Next until it is gone, which leaves the last month that has a menu showing.
		while (app.shows("Next")) {
			app.tap("Next");
		}
		assertInOrder(app.texts(), "Previous", day(35, 12, 0, "MMMM"), day(35, 12, 0, "MMMM d"), "Fish sticks",
				"Turkey chili");
	}
}
