/*
 * Shared helpers and Robolectric tests for the feed screens: Home's merged list, opening and
 * dismissing entries, pull to refresh, and the district Buzz and Blogs lists. FeedRulesTest reuses
 * the static helpers. save seeds the app's string-list files, and startSubscribed seeds one fixed
 * set of subscriptions and waits for Home. The view helpers walk up from a row's text to its list,
 * row, badge or icon. pull and longPress send touch events, or call the long-click listener,
 * straight on a ListView and then idle the app so the result shows before the next assertion.
 * posts counts the stub API's recorded requests by path to prove that a fetch happened or was
 * skipped.
 */
package com.tellaza.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lighthouse.util.StringArraySerializer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Home feed, open, dismiss, pull to refresh, Buzz, Blogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FeedTest extends ApiTestCase {

	/**
	 * The titles startSubscribed is expected to show on Home, in screen order; the first test also
	 * checks that three other stub titles stay hidden.
	 */
	static final String[] HOME = { "Planning next year", "Spring picture day", "Thank you, volunteers",
			"Board approves new bus routes", "Robotics team goes to state", "Winter concert on Friday",
			"Two-hour delay today" };

	/** Writes one of the app's string-list files, as the app keeps them. */
	static void save(String file, String... items) {
		StringArraySerializer.writeStringArrayToFile(new ArrayList<String>(Arrays.asList(items)), file,
				RuntimeEnvironment.getApplication());
	}

	/** With school 102 and blog 1 subscribed and the district's push saved, starts the app on Home. */
	static AppDriver startSubscribed() {
		save("subscribedSchools", "102");
		save("subscribedBlogs", "1");
		save("savedLocationPushes", "100");
		AppDriver app = AppDriver.start();
		// Returns only once the notification row is on screen, so callers can assert on the loaded
		// list at once.
		app.waitFor(() -> app.shows("Two-hour delay today"));
		return app;
	}

	static String badge(View item) {
		View badge = item.findViewById(R.id.badgeLayout);
		// A hidden badge reads as "", so "no unread" and "badge not shown" compare the same way.
		return badge.getVisibility() == View.VISIBLE
				? ((TextView) badge.findViewById(R.id.badgeText)).getText().toString() : "";
	}

	static String homeBadge(AppDriver app) {
		// Tab 0 is Home, and its tab icon carries the unread badge.
		return badge(app.activity.getTabIconAt(0));
	}

	/** The badge of the icon-list item with this label. */
	static String itemBadge(AppDriver app, String label) {
		// The badge sits in the item view that is the label's direct parent.
		return badge((View) app.find(label).getParent());
	}

	/** The shown texts that are among the given ones, in screen order. */
	static List<String> shown(AppDriver app, String... among) {
		// retainAll runs on a copy, so the driver's list stays untouched; screen order and any
		// duplicates are kept.
		List<String> shown = new ArrayList<String>(app.texts());
		shown.retainAll(Arrays.asList(among));
		return shown;
	}

	static ListView list(AppDriver app, String rowText) {
		View view = app.find(rowText);
		// The text must sit inside a ListView, because the walk has no other stop.
		while (!(view instanceof ListView)) {
			view = (View) view.getParent();
		}
		return (ListView) view;
	}

	static void longPress(AppDriver app, String rowText) {
		ListView list = list(app, rowText);
		View row = app.find(rowText);
		// getPositionForView expects a direct child of the list, so the walk climbs from the text
		// view to its row.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		int position = list.getPositionForView(row);
		// Calls the listener directly instead of timing a long touch, then idles so the
		// confirmation dialog is up for the caller.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		app.idle();
	}

	/** Puts a finger on the list, drags it down by each of these pixel offsets in turn, then may lift it. */
	static void pull(AppDriver app, ListView list, boolean release, int... offsets) {
		// All events share one down time, with the move at +100 ms and the up at +200 ms, at x =
		// 10. Offsets are measured from the start at y = 10, not added up: (120, 260) ends 260 px
		// down. A release needs at least one offset.
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int offset : offsets) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 10 + offset, 0));
		}
		if (release) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 10,
					10 + offsets[offsets.length - 1], 0));
		}
		app.idle();
	}

	static int posts(StubApi api, String path) {
		int count = 0;
		try {
			for (JSONObject request : api.requests()) {
				count += request.getString("path").equals(path) ? 1 : 0;
			}
		} catch (Exception e) {
			// The JSON lookup's checked exception is wrapped, so callers, including waitFor
			// conditions, need not handle it.
			throw new RuntimeException(e);
		}
		return count;
	}

	@Test
	public void homeListsTheSubscribedFeedsInDateOrderWithBadgeAndShortcuts() throws Exception {
		api = new StubApi().start();
		AppDriver app = startSubscribed();

		assertEquals(Arrays.asList(HOME), shown(app, HOME));
		assertFalse(app.shows("Fall registration is closed"));
		assertFalse(app.shows("New books this month"));
		assertFalse(app.shows("Early release at the high school"));
		// Seven rows shown, seven counted on the Home badge.
		assertEquals("7", homeBadge(app));

		app.tap("Student");
		assertEquals("Student", app.title());
		app.tapTab(0);
		app.tap("Schools");
		assertEquals("School", app.title());
		app.tapTab(0);
		app.tap("District");
		assertEquals("District", app.title());
		NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
		// A system notification is posted and then the Home tab is tapped, so the count going from
		// 1 to 0 shows that returning to Home clears pending notifications.
		notifications.notify(1, new Notification.Builder(app.activity, "pushes").setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Two-hour delay today").build());
		assertEquals(1, shadowOf(notifications).size());
		app.tapTab(0);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void openingNewsAndBlogEntriesShowsDetailsReportsAndDropsThem() throws Exception {
		api = new StubApi().start();
		AppDriver.installHandler("com.example.browser", FrameTest.filter(Intent.ACTION_VIEW, "http", null));
		AppDriver app = startSubscribed();

		app.tap("Robotics team goes to state");
		assertEquals("Buzz", app.title());
		assertTrue(app.shows("Harbor Valley High's robotics team qualified for the state finals."));
		// The expected date is today minus two days, in MM/dd/yyyy form, so the assertion does not
		// depend on the day the test runs.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(day.getTime()), app.texts().get(0));
		// Opening the news item reports it to its entries path; on return its row is gone and the
		// badge drops from 7 to 6.
		app.waitFor(() -> posts(api, "/combinedfeeds/news/client/1/entries/4") == 1);
		app.back();
		assertEquals("Lighthouse", app.title());
		assertFalse(app.shows("Robotics team goes to state"));
		assertEquals("6", homeBadge(app));

		app.tap("Thank you, volunteers");
		assertEquals("Blog", app.title());
		// The blog opens in a browser only after the prompt is accepted; it is reported, and back
		// on Home the badge drops from 6 to 5.
		app.answerDialog(true);
		assertEquals("http://localhost:18080/blog/1", app.nextStartedActivity().getDataString());
		app.waitFor(() -> posts(api, "/combinedfeeds/feederinfos/client/1/entries/1") == 1);
		app.back();
		assertFalse(app.shows("Thank you, volunteers"));
		assertEquals("5", homeBadge(app));

		// A notification row opens nothing, stays listed and leaves the badge at 5.
		app.tap("Two-hour delay today");
		assertEquals("Lighthouse", app.title());
		assertTrue(app.shows("Two-hour delay today"));
		assertEquals("5", homeBadge(app));
	}

	@Test
	public void longPressDismissesOnYesForGoodAndKeepsOnNo() throws Exception {
		api = new StubApi().start();
		AppDriver app = startSubscribed();

		longPress(app, "Spring picture day");
		app.answerDialog(false);
		assertTrue(app.shows("Spring picture day"));
		longPress(app, "Spring picture day");
		app.answerDialog(true);
		assertFalse(app.shows("Spring picture day"));

		// Finishing and starting again shows the dismissal was saved, not just removed from the
		// list on screen.
		app.activity.finish();
		AppDriver again = AppDriver.start();
		again.waitFor(() -> again.shows("Two-hour delay today"));
		assertFalse(again.shows("Spring picture day"));
		assertTrue(again.shows("Planning next year"));
	}

	@Test
	public void pullingDownFarEnoughAndReleasingFetchesTheFeedAgain() throws Exception {
		api = new StubApi().start();
		AppDriver app = startSubscribed();
		// Reads the stub's own feed data from the stub.dir folder and adds a news item dated with
		// @today tokens, so the stub resolves its dates relative to the run.
		JSONArray news = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.dir"),
				"data", "feed.json")), StandardCharsets.UTF_8)).getJSONArray("news");
		news.put(new JSONObject("{NewsId: 9, LocationId: 100, Date: '@today 08:00', Title: 'Snow day tomorrow',"
				+ "SummaryText: 'All schools are closed.', URL: '', StartDate: '@today-1', EndDate: '@today+1'}"));
		// Restarting the stub with the longer news table changes what the next fetch returns while
		// the app keeps its loaded list.
		api.stop();
		api = new StubApi().withTable("news", news.toString()).start();

		// Offsets 120 then 260 end past the threshold; after the release the new item appears and
		// the badge rises from 7 to 8.
		pull(app, list(app, "Spring picture day"), false, 120, 260);
		assertTrue(app.shows("Release to refresh"));
		pull(app, list(app, "Spring picture day"), true, 120, 260);
		app.waitFor(() -> app.shows("Snow day tomorrow"));
		assertEquals("8", homeBadge(app));
	}

	@Test
	public void districtBuzzDimsReadNewsOpensReadMoreAndCountsUnread() throws Exception {
		save("buzzReadItems", "2");
		api = new StubApi().start();
		AppDriver.installHandler("com.example.browser", FrameTest.filter(Intent.ACTION_VIEW, "http", null));
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		// With item 2 saved as read, Buzz counts 2 unread of its 3.
		app.waitFor(() -> itemBadge(app, "Buzz").equals("2"));

		app.tap("Buzz");
		app.waitFor(() -> app.shows("Spring picture day"));
		// Buzz lists these three in this order and leaves out the other two titles.
		assertEquals(Arrays.asList("Spring picture day", "Board approves new bus routes", "Winter concert on Friday"),
				shown(app, "Spring picture day", "Board approves new bus routes", "Winter concert on Friday",
						"Robotics team goes to state", "Fall registration is closed"));
		// Here icon is this class's own view helper: read rows are dimmed to alpha 0.5, unread
		// rows stay at 1.
		assertEquals(0.5f, icon(app, "Board approves new bus routes").getAlpha(), 0f);
		assertEquals(R.drawable.iconlist_buzz, FeedRulesTest.icon(app, "Board approves new bus routes"));
		assertEquals(1f, icon(app, "Winter concert on Friday").getAlpha(), 0f);

		app.tap("Winter concert on Friday");
		assertTrue(app.shows("All district choirs perform at the high school gym at 7 pm."));
		// Read more starts nothing until the prompt is accepted, then opens the item's link in the
		// browser.
		app.tap("Read more");
		assertNull(app.nextStartedActivity());
		app.answerDialog(true);
		assertEquals("http://localhost:18080/news/1", app.nextStartedActivity().getDataString());
		app.back();
		// Viewing the concert marks it read, and its row dims on return.
		assertEquals(0.5f, icon(app, "Winter concert on Friday").getAlpha(), 0f);
		longPress(app, "Spring picture day");
		app.answerDialog(true);
		assertFalse(app.shows("Spring picture day"));
		app.back();
		// With the concert read and the picture day dismissed, nothing unread is left, so the Buzz
		// badge hides.
		app.waitFor(() -> itemBadge(app, "Buzz").equals(""));
	}

	static View icon(AppDriver app, String rowText) {
		View row = app.find(rowText);
		// findViewById also matches the view itself and its descendants, so the first ancestor
		// that finds the icon id is the row.
		while (row.findViewById(R.id.icon_list_item_icon) == null) {
			row = (View) row.getParent();
		}
		return row.findViewById(R.id.icon_list_item_icon);
	}

	@Test
	public void districtBlogsListsSubscribedEntriesAndCountsUnread() throws Exception {
		save("subscribedBlogs", "1");
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		// With only blog 1 subscribed, Blogs counts 2 unread entries, and an entry from another
		// blog stays out of the list.
		app.waitFor(() -> itemBadge(app, "Blogs").equals("2"));

		app.tap("Blogs");
		app.waitFor(() -> app.shows("Thank you, volunteers"));
		assertTrue(app.shows("Planning next year"));
		assertFalse(app.shows("New books this month"));
		app.tap("Planning next year");
		assertEquals("Blog", app.title());
		// A blog entry's detail shows its link as text.
		assertTrue(app.shows("http://localhost:18080/blog/2"));
		app.back();
		assertEquals(0.5f, icon(app, "Planning next year").getAlpha(), 0f);
		app.back();
		// Opening one entry dims its row and drops the Blogs badge from 2 to 1.
		app.waitFor(() -> itemBadge(app, "Blogs").equals("1"));
	}
}
