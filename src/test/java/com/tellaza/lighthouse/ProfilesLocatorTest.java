/*
 * Opens the superintendent, school board and school locator modules from tab 1's grid against
 * StubApi. It checks what each screen shows and which intents its taps and menu actions start.
 * Handlers installed for the dial, mail, geo and social schemes let those intents resolve. The
 * static helpers here tap a module, type, wait out the locator's one-second wait, read the bio and
 * prepare the menu, and ProfilesLocatorRulesTest uses them too.
 */
package com.tellaza.lighthouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellaza.lighthouse.custom.listviews.iconlist.IconListItem;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Superintendent, school board, school locator. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesLocatorTest extends ApiTestCase {

	@Test
	public void superintendentShowsProfileWithLinksActionsAndSocialIcons() throws Exception {
		api = new StubApi().start();
		// Installs a handler for each scheme the screen may start, so its taps and actions have
		// somewhere to go.
		AppDriver.installHandler("com.example.dialer", FrameTest.filter(Intent.ACTION_DIAL, "tel", null));
		AppDriver.installHandler("com.example.mail", FrameTest.filter(Intent.ACTION_SEND, null, "text/html"));
		AppDriver.installHandler("com.example.maps", FrameTest.filter(Intent.ACTION_VIEW, "geo", null));
		AppDriver.installHandler("com.example.facebook", FrameTest.filter(Intent.ACTION_VIEW, "fb", null));
		AppDriver.installHandler("com.example.twitter", FrameTest.filter(Intent.ACTION_VIEW, "twitter", null));
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		tapModule(app, "Superintendent");
		app.waitFor(() -> app.shows("Dr. Miriam Castillo"));

		assertEquals("Superintendent", app.title());
		ImageView picture = (ImageView) app.activity.findViewById(R.id.imageView);
		// A width of 40 matches the seed's picture, so the image came from the profile.
		assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		assertTrue(bioShown(app).startsWith("Dr. Castillo has led"));
		assertTrue(app.shows("500 Lighthouse Way, Harbor Valley, OR 97001"));
		assertTrue(app.shows("Office hours"));
		assertTrue(app.shows("Monday to Friday, 8 am to 4 pm"));
		assertTrue(app.shows("superintendent@localhost"));
		// The facebook view shows while twitter and youtube are GONE, even though a twitter
		// handler is installed, so a handler alone does not make an icon show.
		assertEquals(View.VISIBLE, app.activity.findViewById(R.id.facebook).getVisibility());
		assertEquals(View.GONE, app.activity.findViewById(R.id.twitter).getVisibility());
		assertEquals(View.GONE, app.activity.findViewById(R.id.youtube).getVisibility());

		// Tapping the phone number asks first; answering yes starts an intent with a tel: URI.
		app.tap("555-0102");
		app.answerDialog(true);
		assertEquals("tel:555-0102", app.nextStartedActivity().getDataString());
		Menu menu = menu(app);
		assertTrue(menu.findItem(R.id.action_phone).isVisible());
		assertFalse(menu.findItem(R.id.action_browse).isVisible());
		tapAction(app, menu, R.id.action_mail);
		Intent mail = app.nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"superintendent@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		tapAction(app, menu, R.id.action_map);
		// The address, URL-encoded with spaces as %20 and commas as %2C, follows geo:0,0?q=.
		assertEquals("geo:0,0?q=500%20Lighthouse%20Way%2C%20Harbor%20Valley%2C%20OR%2097001", app.nextStartedActivity().getDataString());
	}

	@Test
	public void schoolBoardListsMembersAndOpensAProfile() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		tapModule(app, "School Board");
		app.waitFor(() -> app.shows("Samuel Price"));

		assertEquals("School Board", app.title());
		assertTrue(app.texts().containsAll(Arrays.asList("Robert Nguyen", "Board President",
				"Helen Okafor", "Vice President", "Samuel Price", "Board Member")));
		// The name's text view sits two levels below the row, so its grandparent is the row that
		// holds the icon.
		View priceRow = (View) app.find("Samuel Price").getParent().getParent();
		ImageView placeholder = (ImageView) priceRow.findViewById(R.id.icon_list_item_icon);
		// A member without a picture gets the ic_landing_student drawable.
		assertEquals(R.drawable.ic_landing_student, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

		app.tap("Helen Okafor");
		app.waitFor(() -> app.shows("First Tuesday of the month, 6 pm"));
		// The profile keeps the module's title, and back returns to the member list.
		assertEquals("School Board", app.title());
		assertTrue(bioShown(app).startsWith("Helen Okafor is a parent"));
		app.back();
		assertTrue(app.shows("Robert Nguyen"));
	}

	@Test
	public void schoolLocatorListsTheSchoolsOfTheAddressZone() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		tapModule(app, "School Locator");
		app.waitFor(() -> app.activity.findViewById(R.id.spinner) != null);

		((Spinner) app.activity.findViewById(R.id.spinner)).setSelection(2);
		// Position 2 picks the location type. The lookup runs only once settle lets the one-second
		// wait pass.
		type(app, R.id.school_locator_city_text, "Harbor Valley");
		type(app, R.id.school_locator_street_text, "123 Main St");
		settle(app);
		app.waitFor(() -> app.shows("Bayview Elementary School"));
		// The zone's school shows with its street, city line and phone, and a school outside the
		// zone is left out.
		assertTrue(app.texts().containsAll(Arrays.asList("45 Shore Dr", "Harbor Valley OR 97002", "555-0140")));
		assertFalse(app.shows("Alder Creek Elementary School"));

		// A second address replaces the list; an empty answer shows the no-schools message and
		// drops the earlier school.
		type(app, R.id.school_locator_street_text, "123 Harbor Rd");
		settle(app);
		app.waitFor(() -> app.shows("No schools found for this address."));
		assertFalse(app.shows("Bayview Elementary School"));
	}

	/** Scrolls the tab's icon grid to the module, as the user does, and taps it. */
	static void tapModule(AppDriver app, String label) {
		// Waits for the grid, since it need not be in the tab's view when the tab opens.
		app.waitFor(() -> app.activity.getCurrentTab().getView().findViewById(R.id.gridView1) != null);
		GridView grid = (GridView) app.activity.getCurrentTab().getView().findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getCount(); i++) {
			// Items are matched by IconListItem label. setSelection scrolls to a match, and the
			// 100 ms of looper time lets the scroll lay out before the tap by text.
			if (((IconListItem) grid.getItemAtPosition(i)).getLabel().equals(label)) {
				grid.setSelection(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		app.tap(label);
	}

	static void type(AppDriver app, int field, String text) {
		((TextView) app.activity.findViewById(field)).setText(text);
		app.idle();
	}

	/** Lets the locator's one-second wait after the last change pass. */
	static void settle(AppDriver app) {
		// Exactly 1000 ms: the rules test shows that 999 ms does not yet send a lookup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** The bio as the screen shows it: the lines beside the picture, then those below it. */
	static String bioShown(AppDriver app) {
		// The two parts are joined with a space, so text split across the two views reads whole
		// for startsWith.
		return ((TextView) app.activity.findViewById(R.id.image_side_text)).getText() + " "
				+ ((TextView) app.activity.findViewById(R.id.remaining_text)).getText();
	}

	/** The action bar's items as the activity prepares them now. */
	static Menu menu(AppDriver app) {
		// A new RoboMenu on each call, run through create and then prepare, so visibility follows
		// the screen's current state.
		Menu menu = new RoboMenu(app.activity);
		app.activity.onCreateOptionsMenu(menu);
		app.activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Taps a shown action-bar item and says yes to its question. */
	static void tapAction(AppDriver app, Menu menu, int item) {
		// Asserting visibility first keeps a test from selecting an item the user could not see.
		assertTrue(menu.findItem(item).isVisible());
		app.activity.onOptionsItemSelected(menu.findItem(item));
		app.idle();
		app.answerDialog(true);
	}
}
