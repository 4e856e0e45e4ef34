/*
 * Robolectric tests that seed the app's saved string lists, start a stub API and drive the tabs
 * activity to pin down the feed rules. They cover which items Home keeps by kind and by read or
 * dismissed state, the distance a pull must reach before it fetches again, how unread badges are
 * counted, and the empty Blogs list. Each test writes its lists with FeedTest.save before the stub
 * and the app start, so they are in place at launch. It then waits on screen text before
 * asserting, and counts the requests the stub saw with FeedTest.posts.
 */
package com.tellaza.lighthouse;

import static com.tellaza.lighthouse.FeedTest.itemBadge;
import static com.tellaza.lighthouse.FeedTest.list;
import static com.tellaza.lighthouse.FeedTest.posts;
import static com.tellaza.lighthouse.FeedTest.pull;
import static com.tellaza.lighthouse.FeedTest.save;
import static com.tellaza.lighthouse.FeedTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tellaza.lighthouse.fragments.LandingPageListFragment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the feed jobs rest on: item kinds and filtering, refresh threshold, unread counts, the stub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FeedRulesTest extends ApiTestCase {

	/**
	 * Finds the row's icon view through FeedTest.icon and returns the drawable resource id
	 * Robolectric recorded for it, so assertions can compare it with R.drawable ids.
	 */
	static int icon(AppDriver app, String rowText) {
		ImageView icon = (ImageView) FeedTest.icon(app, rowText);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeKeysReadAndDismissedItemsByKindAndShowsEachKindsIcon() throws Exception {
		// The same ids appear in the lists of different kinds: 1 for buzz reads, 2 for blog and
		// notification dismissals. The expected list below checks that Home matches each item
		// against the lists of its own kind.
		save("subscribedSchools", "102");
		save("subscribedBlogs", "1", "2");
		save("savedLocationPushes", "100", "102");
		save("buzzReadItems", "1");
		save("buzzDismissedItems", "4");
		save("blogsReadItems", "3");
		save("blogsDismissedItems", "2");
		save("notificationsDismissedItems", "2");
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.waitFor(() -> app.shows("Two-hour delay today"));

		// Every candidate title; shown() keeps the ones on screen in screen order, so the expected
		// list fixes both which items survive and their order.
		String[] all = { "Winter concert on Friday", "Board approves new bus routes", "Robotics team goes to state",
				"Spring picture day", "Thank you, volunteers", "Planning next year", "New books this month",
				"Two-hour delay today", "Early release at the high school" };
		assertEquals(Arrays.asList("Spring picture day", "Thank you, volunteers", "Board approves new bus routes",
				"Two-hour delay today"), shown(app, all));
		// The Home tab badge counts the four rows left after filtering.
		assertEquals("4", FeedTest.homeBadge(app));
		// Each kind gets its own list icon: buzz, blog and notification rows are told apart by the
		// drawable they were built from.
		assertEquals(R.drawable.iconlist_buzz, icon(app, "Spring picture day"));
		assertEquals(R.drawable.iconlist_blog, icon(app, "Thank you, volunteers"));
		assertEquals(R.drawable.iconlist_notifications, icon(app, "Two-hour delay today"));
	}

	@Test
	public void homeWithoutTheCombinedFeedListsOnlyNotificationsAndNoStudentShortcut() throws Exception {
		save("subscribedSchools", "102");
		save("subscribedBlogs", "1");
		save("savedLocationPushes", "100");
		// A modules table that names only Blogs leaves the combined feed off, so Home is expected
		// to hold just the notification row.
		api = new StubApi().withTable("modules", "[{\"Name\":\"Blogs\",\"Enabled\":true}]").start();
		AppDriver app = AppDriver.start();
		app.waitFor(() -> app.shows("Two-hour delay today"));

		assertFalse(app.shows("Winter concert on Friday"));
		assertFalse(app.shows("Thank you, volunteers"));
		// Zero requests to the combined feed path shows the fetch itself was skipped, not only its
		// rows hidden.
		assertEquals(0, posts(api, "/combinedfeeds/news/client/1/active/"));
		assertEquals("1", FeedTest.homeBadge(app));
		assertTrue(app.shows("Schools"));
		// The Schools shortcut stays while the student shortcut is gone.
		assertEquals(View.GONE, app.root().findViewById(R.id.landing_student_button).getVisibility());
	}

	@Test
	public void concatArrayJoinsInOrderAndGivesEmptyWhenEitherIsNull() throws Exception {
		// concatArray is private, so the test reaches it through reflection and calls it on a
		// fragment that is never attached.
		Method concat = LandingPageListFragment.class.getDeclaredMethod("concatArray", JSONArray.class, JSONArray.class);
		concat.setAccessible(true);
		LandingPageListFragment fragment = new LandingPageListFragment();

		// Joining [1] and [2,3] keeps first-then-second order; a null on either side gives an
		// empty array rather than the other operand.
		assertEquals("[1,2,3]", concat.invoke(fragment, new JSONArray("[1]"), new JSONArray("[2,3]")).toString());
		assertEquals("[]", concat.invoke(fragment, null, new JSONArray("[2,3]")).toString());
		assertEquals("[]", concat.invoke(fragment, new JSONArray("[1]"), null).toString());
	}

	@Test
	public void aPullRefreshesOnlyWhenReleasedAtOrPastTheThreshold() throws Exception {
		save("savedLocationPushes", "100");
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.waitFor(() -> app.shows("Two-hour delay today"));
		// The pull goes to the list that holds the notification row, and the count below is of its
		// fetch path.
		ListView list = list(app, "Two-hour delay today");
		String fetch = "/notifications/client/1/active/";

		View progress = app.activity.findViewById(R.id.progressLayout);

		// A drag of 198 px shows the pull hint and lifting there shows no progress; 200 px shows
		// the release hint. The threshold therefore lies between them, with 200 counting.
		pull(app, list, false, 198);
		assertTrue(app.shows("Pull to refresh"));
		pull(app, list, true, 198);
		assertEquals(View.GONE, progress.getVisibility());
		pull(app, list, false, 200);
		assertTrue(app.shows("Release to refresh"));
		// Dragging to 200 and back to 150 before lifting does not refresh, because the last offset
		// decides; the one fetch counted so far is the load at start.
		pull(app, list, true, 200, 150);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(1, posts(api, fetch));

		// With tasks held, the refresh cannot finish, so the progress layout can be seen while it
		// runs; releasing lets the second fetch land and the progress hide again.
		app.holdTasks();
		pull(app, list, true, 200);
		assertEquals(View.VISIBLE, progress.getVisibility());
		app.releaseTasks();
		app.waitFor(() -> posts(api, fetch) == 2 && progress.getVisibility() == View.GONE);
	}

	@Test
	public void leavingTheAppWhileTheFeedRefreshesEndsTheRefreshQuietly() throws Exception {
		save("savedLocationPushes", "100");
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.waitFor(() -> app.shows("Two-hour delay today"));
		// The pull starts a refresh while tasks are held, and the app is left before they run.
		// After release the fetch still reaches the stub (two posts: start plus pull), and the
		// test expects nothing to throw once the activity is gone.
		app.holdTasks();
		pull(app, list(app, "Two-hour delay today"), true, 200);
		app.leave();
		app.releaseTasks();
		assertEquals(2, posts(api, "/notifications/client/1/active/"));
	}

	@Test
	public void unreadCountsLeaveOutReadAndDismissedItems() throws Exception {
		save("buzzReadItems", "1");
		save("buzzDismissedItems", "2");
		save("subscribedBlogs", "1", "2");
		save("blogsReadItems", "1");
		save("blogsDismissedItems", "3");
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		// Tab 1 is the district tab, where Buzz and Blogs are icon-list items with their own
		// badges. Buzz has 3 items when nothing is saved, so 3 minus one read and one dismissed
		// leaves 1.
		app.tapTab(1);

		app.waitFor(() -> itemBadge(app, "Buzz").equals("1") && itemBadge(app, "Blogs").equals("1"));
	}

	@Test
	public void noSubscribedBlogsCountsNoneWithoutAsking() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);

		// Only Buzz is counted (3 with nothing read); the Blogs badge stays hidden and the blog
		// entry ids are never requested.
		app.waitFor(() -> itemBadge(app, "Buzz").equals("3"));
		assertEquals("", itemBadge(app, "Blogs"));
		assertEquals(0, posts(api, "/feederinfos/client/1/entries/ids"));

		// A tap on the empty list's footer opens nothing.
		app.tap("Blogs");
		app.waitFor(() -> app.shows("No items found."));
		// A zero-pixel pull is a down and an up at one spot, which acts as the tap. Idling the
		// main looper for a full second lets any delayed work run before the screen is checked.
		pull(app, list(app, "No items found."), true, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(app.shows("No items found."));
	}
}
