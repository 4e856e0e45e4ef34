/*
 * Drives the whole app under Robolectric against a stub API and checks what the district modules
 * show and which intents they send. Every test starts a StubApi for ApiTestCase to stop, registers
 * fake apps with AppDriver.installHandler so the intents it expects have a target, then works the
 * second tab through AppDriver. The static helpers read state that isn't shown as text: the
 * calendar grid's cells, the items behind a list's adapter and the action-bar menu as the activity
 * prepares it. LinkedTabsActivity starts the same launcher activity with the district link strings
 * swapped in through its resources.
 */
package com.tellaza.lighthouse;

import static com.tellaza.lighthouse.FrameTest.filter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.tellaza.lighthouse.tabs.TabsActivity;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calendar, directory, who to call, social pages, district link. */
@RunWith(RobolectricTestRunner.class)
public class DistrictModulesTest extends ApiTestCase {

	@Test
	public void calendarShowsMonthMarksDayEventsDetailsAndToggles() throws Exception {
		api = new StubApi().start();
		// Registers an app for event inserts, the intent the "Add to calendar" step sends further
		// down.
		AppDriver.installHandler("com.example.calendar",
				filter(Intent.ACTION_INSERT, null, "vnd.android.cursor.item/event"));
		AppDriver app = openModule("Calendar");
		Calendar today = Calendar.getInstance();
		int todayNumber = today.get(Calendar.DAY_OF_MONTH);
		// Today's cell gets its mark only once the stub's events have loaded, so this also waits
		// for the load; marked scrolls the grid to the cell on each poll.
		app.waitFor(() -> marked(app, todayNumber));
		assertTrue(app.shows(month(today, 0)));
		// With the default stub data today is selected at first and holds these two events, in the
		// list adapter's order.
		assertEquals(Arrays.asList("School board meeting", "Science fair"), listedEvents(app));

		// Finds the first unmarked day from the 1st; marked is false once dayCell finds no cell,
		// so the loop stops at the latest one past the month's last day.
		int quietDay = 1;
		while (marked(app, quietDay)) {
			quietDay++;
		}
		tapDay(app, quietDay);
		// A day without events swaps the event list for the no-items text.
		assertEquals(View.VISIBLE, app.activity.findViewById(R.id.calendar_no_items).getVisibility());
		assertEquals(View.GONE, app.activity.findViewById(R.id.event_list).getVisibility());
		// Next and Previous move the shown month by one, checked by its full name as month()
		// formats it.
		app.tap("Next");
		assertTrue(app.shows(month(today, 1)));
		app.tap("Previous");
		assertTrue(app.shows(month(today, 0)));
		// Selects today again so its events, among them the one tapped below, can be reached.
		tapDay(app, todayNumber);

		// The toggle item is checked as the activity would prepare the menu right now, not through
		// the action bar's views.
		assertTrue(menuShows(app, R.id.action_calendar_toggle));
		clickMenu(app, R.id.action_calendar_toggle);
		assertFalse(app.shows("Previous"));
		app.tap("Science fair");
		// The detail screen loads after the tap, so the test waits for its button before reading
		// it.
		app.waitFor(() -> app.shows("Add to calendar"));
		assertTrue(app.shows("Student projects from every school, shown in the high school gym over two days."));
		SimpleDateFormat day = new SimpleDateFormat("EEEE, MMMM d");
		// A two-day event shows its range as "EEEE, MMMM d to EEEE, MMMM d"; at(1, 0, 0) only
		// supplies tomorrow's date, since the hour does not reach this format.
		assertTrue(app.shows(day.format(today.getTime()) + " to " + day.format(at(1, 0, 0))));
		app.tap("Add to calendar");
		// The add asks first, and only the yes answer sends the insert intent read next.
		app.answerDialog(true);
		Intent insert = app.nextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Science fair", insert.getStringExtra("title"));
		// Start and end are this event's stub times, today 9:00 and tomorrow 15:00, compared as
		// epoch millis built by at().
		assertEquals(at(0, 9, 0), insert.getLongExtra("beginTime", 0));
		assertEquals(at(1, 15, 0), insert.getLongExtra("endTime", 0));

		// Back from the detail brings the month navigation back, and each later toggle flips it
		// again, so the toggle works both ways.
		app.back();
		assertTrue(app.shows("Previous"));
		clickMenu(app, R.id.action_calendar_toggle);
		assertFalse(app.shows("Previous"));
		clickMenu(app, R.id.action_calendar_toggle);
		assertTrue(app.shows("Previous"));
	}

	@Test
	public void directoryListsSortedPeopleFiltersAndShowsDetailsWithActions() throws Exception {
		api = new StubApi().start();
		// Each action of the entry screen sends one of these four kinds of intent; the registered
		// apps give each a target.
		AppDriver.installHandler("com.example.dialer", filter(Intent.ACTION_DIAL, "tel", null));
		AppDriver.installHandler("com.example.browser", filter(Intent.ACTION_VIEW, "http", null));
		AppDriver.installHandler("com.example.mail", filter(Intent.ACTION_SEND, null, "text/html"));
		AppDriver.installHandler("com.example.contacts",
				filter(ContactsContract.Intents.Insert.ACTION, null, ContactsContract.Contacts.CONTENT_TYPE));
		AppDriver app = openModule("Directory");
		// Waiting on the stub's full count of twelve ensures the load is done before the order is
		// checked.
		app.waitFor(() -> listed(app, R.id.listview).size() == 12);
		List<String> names = listed(app, R.id.listview);
		List<String> sorted = new ArrayList<String>(names);
		// sort(null) orders by String.compareTo, so the screen's order must match plain
		// case-sensitive ordering.
		sorted.sort(null);
		assertEquals(sorted, names);
		assertEquals("Aaron Brooks", names.get(0));

		// Typing into the search field filters the list; here it leaves the two names containing
		// the text in any case.
		search(app, "mar");
		app.waitFor(() -> app.shows("Mark Nguyen"));
		assertEquals(Arrays.asList("Maria Alvarez", "Mark Nguyen"), listed(app, R.id.listview));
		search(app, "zzz");
		app.waitFor(() -> app.shows("No items found."));
		// Narrows the list to one entry before tapping its row.
		search(app, "maria");
		app.tap("Maria Alvarez");
		// The detail loads separately; its phone line shows the number with its extension as
		// "number xext".
		app.waitFor(() -> app.shows("555-0100 x12"));
		for (String text : new String[] { "Superintendent", "Administration", "http://localhost:18080/staff/alvarez",
				"malvarez@hvsd.example" }) {
			assertTrue(text, app.shows(text));
		}

		// The dial action rewrites the shown "number xext" as "tel:number;ext".
		assertEquals("tel:555-0100;12", action(app, R.id.action_phone).getDataString());
		assertEquals("http://localhost:18080/staff/alvarez", action(app, R.id.action_browse).getDataString());
		// Mail goes out as ACTION_SEND with the address as the first element of the EXTRA_EMAIL
		// array.
		Intent mail = action(app, R.id.action_mail);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("malvarez@hvsd.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The new-contact intent gets the entry's name and the same "number;ext" phone string as
		// the dial action.
		Intent contact = action(app, R.id.action_contact);
		assertEquals("Maria Alvarez", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("555-0100;12", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void whoToCallListsTheDirectoryOfTheNextLocation() throws Exception {
		api = new StubApi().start();
		// The module opens a list screen titled by its name; its four entries come from the stub
		// data in this order.
		AppDriver app = openModule("Who to Call");
		app.waitFor(() -> app.shows("Bus Dispatch"));
		assertEquals("Who to Call", app.title());
		assertEquals(Arrays.asList("Bus Dispatch", "Lost and Found", "Paul Reyes", "Safety Tip Line"),
				listed(app, R.id.listview));
	}

	@Test
	public void socialItemsAskThenOpenTheDistrictsPages() throws Exception {
		api = new StubApi().start();
		AppDriver.installHandler("com.example.facebook", filter(Intent.ACTION_VIEW, "fb", null));
		AppDriver.installHandler("com.example.twitter", filter(Intent.ACTION_VIEW, "twitter", null));
		AppDriver.installHandler("com.example.youtube", filter(Intent.ACTION_VIEW, "vnd.youtube", null));
		// No openModule here, because the social items sit on the second tab's list itself rather
		// than inside a module.
		AppDriver app = AppDriver.start();
		app.tapTab(1);

		// Each social item asks before leaving the app; yes starts a view intent whose URI uses
		// the registered app's scheme for the first two.
		app.tap("Facebook");
		app.answerDialog(true);
		assertEquals("fb://profile/harborvalleysd", app.nextStartedActivity().getDataString());
		app.tap("Twitter");
		app.answerDialog(true);
		assertEquals("twitter://user?screen_name=harborvalleysd", app.nextStartedActivity().getDataString());
		app.tap("YouTube");
		app.answerDialog(true);
		// The video item is checked as a plain https view intent, even though an app for its own
		// scheme is registered above.
		Intent youtube = app.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		assertEquals("https://www.youtube.com/user/harborvalleysd", youtube.getDataString());
	}

	@Test
	public void districtLinkAsksThenOpensItsPage() throws Exception {
		// The modules table enables only the district link; startWithLink supplies its title and
		// URL.
		api = new StubApi().withTable("modules", "[{\"Name\":\"DistrictLink1\",\"Enabled\":true}]").start();
		AppDriver app = startWithLink("Board Policies", "http://localhost:18080/policies");
		app.tapTab(1);
		app.tap("Board Policies");
		app.answerDialog(true);
		Intent page = app.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost:18080/policies", page.getDataString());
	}

	// Helpers, shared with DistrictRulesTest

	static AppDriver openModule(String label) {
		// Module items are listed on the second tab; tap waits for the label itself.
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		app.tap(label);
		return app;
	}

	static String month(Calendar today, int monthsLater) {
		// Works on a clone so the caller's Calendar is not moved; with the day set to the 1st,
		// adding months lands in the target month, whose full name in the default locale is
		// returned.
		Calendar month = (Calendar) today.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, monthsLater);
		return new SimpleDateFormat("MMMM").format(month.getTime());
	}

	/** The calendar grid's cell of that day of the shown month, scrolled into view, or null. */
	static View dayCell(AppDriver app, int dayOfMonth) {
		// Returns null while no grid is on screen, so callers can poll before the calendar
		// appears.
		GridView grid = (GridView) app.activity.findViewById(R.id.calendar_grid);
		for (int i = 0; grid != null && i < grid.getCount(); i++) {
			// Each cell is built fresh through the adapter to read its day number, as the grid has
			// child views only for positions in view; padding cells have empty text and never
			// match.
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((TextView) cell.findViewById(R.id.calendar_day_text)).getText().toString().equals(String.valueOf(dayOfMonth))) {
				// Selecting the position scrolls the grid to it, and idle lets it lay out so the
				// real child can be returned.
				grid.setSelection(i);
				app.idle();
				// Child indexes count from the first visible position: position 20 with 7 first
				// visible is child 13.
				return grid.getChildAt(i - grid.getFirstVisiblePosition());
			}
		}
		return null;
	}

	/** Whether the cell of that day shows the events mark. */
	static boolean marked(AppDriver app, int dayOfMonth) {
		View cell = dayCell(app, dayOfMonth);
		// A missing cell reads as unmarked.
		return cell != null && cell.findViewById(R.id.date_icon).getVisibility() == View.VISIBLE;
	}

	static void tapDay(AppDriver app, int dayOfMonth) {
		View cell = dayCell(app, dayOfMonth);
		GridView grid = (GridView) app.activity.findViewById(R.id.calendar_grid);
		// Maps the cell back to its adapter position and runs the grid's item click, as a tap on
		// that day would.
		int position = grid.getPositionForView(cell);
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
		app.idle();
	}

	/** The titles of the day's events, or none when the no-events text shows instead. */
	static List<String> listedEvents(AppDriver app) {
		// When the no-items text shows, the hidden list's adapter is not read.
		if (app.activity.findViewById(R.id.calendar_no_items).getVisibility() == View.VISIBLE) {
			return new ArrayList<String>();
		}
		return listed(app, R.id.event_list);
	}

	/** The Message or Name of each item of that list's adapter. */
	static List<String> listed(AppDriver app, int listId) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = ((AdapterView<?>) app.activity.findViewById(listId)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Items are JSONObjects: events carry Message, people Name, and an item with neither
			// gives "".
			JSONObject item = (JSONObject) adapter.getItem(i);
			names.add(item.has("Message") ? item.optString("Message") : item.optString("Name"));
		}
		return names;
	}

	static void search(AppDriver app, String text) {
		((TextView) app.activity.findViewById(R.id.inputSearch)).setText(text);
		// Runs the main-looper work the text change queued; callers still waitFor the result they
		// expect.
		app.idle();
	}

	/** Whether the action bar's menu, as the activity prepares it now, shows that item. */
	static boolean menuShows(AppDriver app, int itemId) {
		// The PopupMenu only supplies an empty Menu; the activity's own create and prepare
		// callbacks fill it, so the item's visibility is what the activity decides at this moment.
		Menu menu = new PopupMenu(app.activity, app.root()).getMenu();
		app.activity.onCreateOptionsMenu(menu);
		app.activity.onPrepareOptionsMenu(menu);
		// findItem gives null for an id the menu lacks, so such an id throws here.
		return menu.findItem(itemId).isVisible();
	}

	static void clickMenu(AppDriver app, int itemId) {
		// The shadow selects the item as if chosen from the action bar, running the activity's
		// menu handling.
		shadowOf(app.activity).clickMenuItem(itemId);
		app.idle();
	}

	/** Taps a shown action-bar item, says yes to its question and gives the intent it sent. */
	static Intent action(AppDriver app, int itemId) {
		// Checking visibility first makes a hidden action fail here, not later when no intent was
		// started.
		assertTrue(menuShows(app, itemId));
		clickMenu(app, itemId);
		app.answerDialog(true);
		return app.nextStartedActivity();
	}

	/** The moment of the stub data's "@today+days hh:mm". */
	static long at(int days, int hour, int minute) {
		// Starts from now in the default time zone and moves whole days, rolling over month ends;
		// at(1, 15, 0) is tomorrow at 15:00:00.000.
		Calendar moment = Calendar.getInstance();
		moment.add(Calendar.DAY_OF_MONTH, days);
		moment.set(Calendar.HOUR_OF_DAY, hour);
		moment.set(Calendar.MINUTE, minute);
		// Seconds and millis are zeroed so the value matches a time given to the minute.
		moment.set(Calendar.SECOND, 0);
		moment.set(Calendar.MILLISECOND, 0);
		return moment.getTimeInMillis();
	}

	/** Starts the app with district_link_1_title and _url set to these values. */
	static AppDriver startWithLink(String title, String url) throws Exception {
		// Static because Robolectric constructs the activity itself, so they must be set before
		// buildActivity.
		LinkedTabsActivity.title = title;
		LinkedTabsActivity.url = url;
		// AppDriver's constructor is private, so reflection builds a driver around this subclass
		// instead of the TabsActivity that start() would build.
		Constructor<AppDriver> constructor = AppDriver.class.getDeclaredConstructor(TabsActivity.class);
		constructor.setAccessible(true);
		AppDriver app = constructor.newInstance(Robolectric.buildActivity(LinkedTabsActivity.class).setup().get());
		// The same wait as AppDriver.of: tabs built and the progress layout gone.
		app.waitFor(() -> app.activity.getCurrentTab() != null
				&& app.activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		return app;
	}

	/** The launcher activity, with the district link settings that settings.xml leaves empty. */
	public static class LinkedTabsActivity extends TabsActivity {
		static String title;
		static String url;
		private Resources resources;

		@Override
		public Resources getResources() {
			// Builds the wrapper once from the base's assets, metrics and configuration, and
			// returns that same object afterwards.
			if (resources == null) {
				Resources base = super.getResources();
				resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only getString(int) sees the two link values; other lookups of these
						// ids, such as getText, still give the packaged ones.
						if (id == R.string.district_link_1_title) {
							return title;
						}
						return id == R.string.district_link_1_url ? url : super.getString(id);
					}
				};
			}
			return resources;
		}
	}
}
