/*
 * Checks the rules the district modules depend on, partly by building CalendarAdapter and
 * JSONIndexedAdapter directly and partly by running the app through AppDriver against a StubApi
 * whose tables withTable replaces to reach edge cases. The app tests cover event day boundaries,
 * leaving a screen while its background load is held, entries with empty or missing fields, and
 * social or link items that lack one condition. The private helpers at the end read adapter cells,
 * write event JSON in the stub's "@today" form and wait for an asynchronous filter.
 */
package com.tellaza.lighthouse;

import static com.tellaza.lighthouse.DistrictModulesTest.action;
import static com.tellaza.lighthouse.DistrictModulesTest.listedEvents;
import static com.tellaza.lighthouse.DistrictModulesTest.marked;
import static com.tellaza.lighthouse.DistrictModulesTest.menuShows;
import static com.tellaza.lighthouse.DistrictModulesTest.openModule;
import static com.tellaza.lighthouse.DistrictModulesTest.search;
import static com.tellaza.lighthouse.DistrictModulesTest.tapDay;
import static com.tellaza.lighthouse.FrameTest.filter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tellaza.lighthouse.calendarselect.CalendarAdapter;
import com.tellaza.lighthouse.custom.listviews.indexedlist.JSONIndexedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the district modules rest on: calendar grid and day, directory list and entry, social items. */
@RunWith(RobolectricTestRunner.class)
public class DistrictRulesTest extends ApiTestCase {

	@Test
	public void calendarGridPadsTheFirstWeekMarksEventDaysAndClampsTheHighlight() throws Exception {
		// The test moves this same Calendar later and calls refreshDays, relying on the adapter
		// reading it again.
		Calendar shown = new GregorianCalendar(2024, Calendar.JANUARY, 31);
		CalendarAdapter adapter = new CalendarAdapter(shown, RuntimeEnvironment.getApplication());
		// January 2024 starts on a Monday: one blank cell, then day 1.
		assertEquals(32, adapter.getCount());
		// Position 0 is the single padding cell, kept as an invisible view.
		assertEquals(View.INVISIBLE, adapter.getView(0, null, null).getVisibility());
		assertEquals("1", day(adapter, 1));
		// The highlight is reported as MM/dd/yyyy of the shown calendar's day.
		assertEquals("01/31/2024", adapter.getHighlightedDayString());

		// February 2024 starts on a Thursday; the 31st highlighted is clamped to the 29th.
		shown.add(Calendar.MONTH, 1);
		// One event whose Date is written as "/Date(millis-offset)/", the millis taken from a
		// local 23:30, so the mark below shows which day the adapter takes from a late time.
		adapter.setItems(new ArrayList<JSONObject>(Arrays.asList(new JSONObject().put("Date",
				"/Date(" + new GregorianCalendar(2024, Calendar.FEBRUARY, 10, 23, 30).getTimeInMillis() + "-0800)/"))));
		adapter.refreshDays();
		// Four padding cells plus 29 days make 33.
		assertEquals(33, adapter.getCount());
		// Position 3 is the last padding cell, with no day text.
		assertEquals("", day(adapter, 3));
		assertEquals("1", day(adapter, 4));
		assertEquals("02/29/2024", adapter.getHighlightedDayString());
		// Day d sits at position d + 3 here, so the highlighted 29th at 32 gets the fill and the
		// 28th at 31 has no background.
		assertEquals(0xFFE6E6E6, ((ColorDrawable) adapter.getView(32, null, null).getBackground()).getColor());
		assertNull(adapter.getView(31, null, null).getBackground());
		// Position 13 is the event's day and is marked; position 14, the next day, is not.
		assertEquals(View.VISIBLE, adapter.getView(13, null, null).findViewById(R.id.date_icon).getVisibility());
		assertEquals(View.INVISIBLE, adapter.getView(14, null, null).findViewById(R.id.date_icon).getVisibility());

		// September 2024 starts on a Sunday: no blank cell.
		shown.set(2024, Calendar.SEPTEMBER, 1);
		// No padding now: 30 days give 30 cells, day 1 at position 0.
		adapter.refreshDays();
		assertEquals(30, adapter.getCount());
		assertEquals("1", day(adapter, 0));
		// The highlight stays on day 29 although shown was set to the 1st, so the adapter keeps
		// its own highlighted day number rather than taking shown's.
		assertEquals("09/29/2024", adapter.getHighlightedDayString());
	}

	@Test
	public void aDayListsTheEventsStartingThatDayOnly() throws Exception {
		Calendar today = Calendar.getInstance();
		// Day offsets from today: toFifteenth reaches this month's 15th (negative after it), and
		// nextMonth adds this month's length to reach next month's 15th; on the 20th of a 31-day
		// month they are -5 and 26.
		int toFifteenth = 15 - today.get(Calendar.DAY_OF_MONTH);
		int nextMonth = toFifteenth + today.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Replaces the events with three: one late on the 15th, one from the 15th into the 16th,
		// and one on next month's 15th.
		api = new StubApi().withTable("calendars", "["
				+ event("Late meeting", toFifteenth, "23:30", toFifteenth, "23:45") + ","
				+ event("Overnight trip", toFifteenth, "09:00", toFifteenth + 1, "17:00") + ","
				+ event("Next month's fifteenth", nextMonth, "10:00", nextMonth, "11:00") + "]").start();
		AppDriver app = openModule("Calendar");
		// Waiting for the 15th's mark also waits for the load.
		app.waitFor(() -> marked(app, 15));

		tapDay(app, 15);
		// Both events starting on the 15th are listed, the late one and the one crossing midnight.
		assertEquals(Arrays.asList("Late meeting", "Overnight trip"), listedEvents(app));
		// The overnight event marks only its start day, and the 16th lists nothing.
		assertFalse(marked(app, 16));
		tapDay(app, 16);
		assertEquals(Arrays.asList(), listedEvents(app));
		// With the 15th selected, Next lists next month's 15th, so the selected day number carries
		// over to the new month.
		tapDay(app, 15);
		app.tap("Next");
		assertEquals(Arrays.asList("Next month's fifteenth"), listedEvents(app));
	}

	@Test
	public void leavingTheCalendarWhileItLoadsHidesTheProgressBar() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		// Held only after the tab tap, so only the calendar's load waits, and back leaves the
		// screen before it runs.
		app.holdTasks();
		app.tap("Calendar");
		app.back();
		// Running that load and its result after leaving must not leave the progress layout
		// visible.
		app.releaseTasks();
		assertFalse(app.activity.findViewById(R.id.progressLayout).isShown());
	}

	@Test
	public void indexedAdapterFiltersByNameAndRebuildsItsSections() throws Exception {
		ArrayList<JSONObject> people = new ArrayList<JSONObject>();
		for (String name : new String[] { "Aaron", "Amy", "Beth", "Carl" }) {
			people.add(new JSONObject().put("Name", name));
		}
		people.add(new JSONObject().put("Title", "no name"));
		// Sections are each name's first letter in upper case, and "?" for the item without a Name
		// through optString's default.
		JSONIndexedAdapter adapter = new JSONIndexedAdapter(people,
				item -> item.optString("Name", "?").substring(0, 1).toUpperCase());
		// Sections follow list order, not character order: "?" sorts before "A" yet comes last.
		assertEquals(Arrays.asList("A", "B", "C", "?"), Arrays.asList(adapter.getSections()));
		// B starts at position 2 after the two A names, C at 3.
		assertEquals(2, adapter.getPositionForSection(1));
		assertEquals(3, adapter.getPositionForSection(2));

		// Keeps names containing "a" in any case, so the C name stays and the nameless item drops;
		// sections rebuild from what is left, and C now starts at 2.
		applyFilter(adapter, "A");
		assertEquals(Arrays.asList("Aaron", "Amy", "Carl"), names(adapter));
		assertEquals(Arrays.asList("A", "C"), Arrays.asList(adapter.getSections()));
		assertEquals(2, adapter.getPositionForSection(1));
		// A lower-case constraint finds the capitalized name.
		applyFilter(adapter, "beth");
		assertEquals(Arrays.asList("Beth"), names(adapter));
		// An empty constraint brings back all five, the nameless item included.
		applyFilter(adapter, "");
		assertEquals(5, adapter.getCount());
	}

	@Test
	public void directoryEntryHidesEmptyFieldsAndDialsTheExtensionOnlyWhenThereIsOne() throws Exception {
		api = new StubApi().start();
		// Only dial and browse get apps; the checks below are on whether the entry offers those
		// actions.
		AppDriver.installHandler("com.example.dialer", filter(Intent.ACTION_DIAL, "tel", null));
		AppDriver.installHandler("com.example.browser", filter(Intent.ACTION_VIEW, "http", null));
		AppDriver app = openModule("Directory");
		app.waitFor(() -> app.shows("Aaron Brooks"));
		// This entry has a position and an email only, so its phone, department and website rows
		// are hidden rather than shown empty.
		search(app, "sarah");
		app.tap("Sarah Thompson");
		app.waitFor(() -> app.shows("Board Secretary"));
		assertTrue(app.shows("sthompson@hvsd.example"));
		for (int id : new int[] { R.id.phone_text_view, R.id.department_text_view, R.id.website_text_view }) {
			assertEquals(View.GONE, app.activity.findViewById(id).getVisibility());
		}
		// No field shows a JSON null as the text "null".
		assertFalse(app.shows("null"));
		// Without a phone or a website, the dial and browse actions are left out of the menu.
		assertFalse(menuShows(app, R.id.action_phone));
		assertFalse(menuShows(app, R.id.action_browse));

		app.back();
		// This entry has a phone with no extension, so its dial URI carries no ";" part.
		search(app, "karen");
		app.tap("Karen Lopez");
		app.waitFor(() -> app.shows("555-0104"));
		assertEquals("tel:555-0104", action(app, R.id.action_phone).getDataString());
	}

	@Test
	public void directoryTakesAnEntryWithoutNameAndOpensAWebsiteWithoutScheme() throws Exception {
		// The first entry has an empty Name; the list must still load and show the second one.
		api = new StubApi().withTable("directories", "[{\"DirectoryId\":1,\"LocationId\":100,\"Name\":\"\"},"
				+ "{\"DirectoryId\":2,\"LocationId\":100,\"Name\":\"Aaron Brooks\",\"Position\":\"\",\"DepartmentName\":\"\","
				+ "\"Phone\":\"\",\"Extension\":\"\",\"URL\":\"www.hvsd.example/staff/brooks\",\"Email\":\"\"}]").start();
		AppDriver.installHandler("com.example.browser", filter(Intent.ACTION_VIEW, "http", null));
		AppDriver app = openModule("Directory");
		app.tap("Aaron Brooks");
		app.waitFor(() -> app.shows("www.hvsd.example/staff/brooks"));
		assertEquals("http://www.hvsd.example/staff/brooks", action(app, R.id.action_browse).getDataString());
	}

	@Test
	public void leavingADirectoryEntryBeforeItsAnswerCrashesNothing() throws Exception {
		api = new StubApi().start();
		AppDriver app = openModule("Directory");
		app.waitFor(() -> app.shows("Aaron Brooks"));
		// Holds only the entry's own load, the list having loaded already.
		app.holdTasks();
		app.tap("Aaron Brooks");
		app.back();
		app.releaseTasks();
		// After the held answer arrives the user stays on the module's list, with the progress
		// layout hidden.
		assertEquals("Directory", app.title());
		assertFalse(app.activity.findViewById(R.id.progressLayout).isShown());
	}

	@Test
	public void socialAndLinkItemsNeedTheirModuleTheirAppAndTheirLink() throws Exception {
		// Each of the four items misses one condition: the first social module is disabled, the
		// second has an empty link, the third gets no registered app here, and the district link
		// has an empty URL.
		api = new StubApi()
				.withTable("modules", "[{\"Name\":\"Calendar\",\"Enabled\":true},{\"Name\":\"Facebook\",\"Enabled\":false},"
						+ "{\"Name\":\"Twitter\",\"Enabled\":true},{\"Name\":\"YouTube\",\"Enabled\":true},"
						+ "{\"Name\":\"DistrictLink1\",\"Enabled\":true}]")
				.withTable("locations", "[{\"LocationId\":100,\"Name\":\"Harbor Valley School District\","
						+ "\"LocationTypeId\":1,\"Facebook\":\"https://facebook.com/harborvalleysd\",\"Twitter\":\"\","
						+ "\"YouTube\":\"https://www.youtube.com/user/harborvalleysd\"}]")
				.start();
		AppDriver.installHandler("com.example.facebook", filter(Intent.ACTION_VIEW, "fb", null));
		AppDriver.installHandler("com.example.twitter", filter(Intent.ACTION_VIEW, "twitter", null));
		AppDriver app = DistrictModulesTest.startWithLink("Board Policies", "");
		app.tapTab(1);
		// Calendar is enabled, so its item showing proves the tab has loaded before the absences
		// are checked.
		app.waitFor(() -> app.shows("Calendar"));
		for (String item : new String[] { "Facebook", "Twitter", "YouTube", "Board Policies" }) {
			assertFalse(item, app.shows(item));
		}
	}

	private static String day(CalendarAdapter adapter, int position) {
		// Builds the cell without a convert view or parent and reads its day text.
		return ((TextView) adapter.getView(position, null, null).findViewById(R.id.calendar_day_text)).getText().toString();
	}

	private static String event(String message, int startDay, String startTime, int endDay, String endTime) {
		// A negative day count carries its own minus, so -5 gives "@today-5 23:30" and 3 gives
		// "@today+3 23:30".
		return "{\"LocationId\":100,\"Message\":\"" + message + "\",\"Description\":\"\","
				+ "\"Date\":\"@today" + (startDay < 0 ? "" : "+") + startDay + " " + startTime + "\","
				+ "\"EndDate\":\"@today" + (endDay < 0 ? "" : "+") + endDay + " " + endTime + "\"}";
	}

	private static void applyFilter(JSONIndexedAdapter adapter, String constraint) {
		// The one-element array lets the listener lambda set the flag; Filter works off the main
		// thread and reports back through the looper, so the loop idles it until the flag is set
		// or five seconds pass.
		boolean[] done = { false };
		adapter.getFilter().filter(constraint, count -> done[0] = true);
		long deadline = System.currentTimeMillis() + 5000;
		while (!done[0] && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertTrue("the filter did not finish", done[0]);
	}

	private static List<String> names(JSONIndexedAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// optString gives "" for the item without a Name.
			names.add(adapter.getItem(i).optString("Name"));
		}
		return names;
	}
}
