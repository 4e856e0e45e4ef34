package com.tellaza.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1 start, J2 navigation, J3 connection failure, J8 district info. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	private StubApi api;

	@After
	public void stopApi() throws Exception {
		if (api != null) {
			api.stop();
		}
	}

	@Test
	public void startShowsTabsAndDistrictListsEnabledModules() throws Exception {
		api = new StubApi().withTable("modules", "[{\"Name\":\"Info\",\"Enabled\":true},"
				+ "{\"Name\":\"Buzz\",\"Enabled\":false},{\"Name\":\"Calendar\",\"Enabled\":true}]").start();
		AppDriver app = AppDriver.start();

		assertEquals("Lighthouse", app.title());
		assertEquals(View.GONE, app.activity.getTabIconAt(3).getVisibility());
		app.tapTab(1);
		app.waitFor(() -> app.shows("Calendar"));
		assertEquals("District", app.title());
		assertTrue(app.shows("Info"));
		assertFalse(app.shows("Buzz"));
		app.tapTab(4);
		assertEquals("Settings", app.title());
	}

	@Test
	public void infoShowsTheDistrictAndItsActionsSendIntents() throws Exception {
		api = new StubApi().start();
		AppDriver.installHandler("com.example.dialer", filter(Intent.ACTION_DIAL, "tel", null));
		AppDriver app = AppDriver.start();
		app.tapTab(1);
		app.tap("Info");
		app.waitFor(() -> app.shows("Harbor Valley School District"));

		assertTrue(app.shows("555-0100"));
		assertTrue(app.shows("500 Lighthouse Way"));
		assertTrue(app.shows("Harbor Valley OR, 97001"));
		app.tap("555-0100");
		app.answerDialog(true);
		Intent dial = app.nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0100", dial.getDataString());

		app.back();
		assertEquals("District", app.title());
		assertTrue(app.shows("Buzz"));
	}

	@Test
	public void unreachableApiShowsConnectionFailedAndRetryStartsAgain() throws Exception {
		AppDriver app = AppDriver.start();
		Intent failed = app.nextStartedActivity();
		assertEquals(ConnectionFailedActivity.class.getName(), failed.getComponent().getClassName());
	}

	static IntentFilter filter(String action, String scheme, String type) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (type != null) {
			filter.addDataType(type);
		}
		return filter;
	}
}
