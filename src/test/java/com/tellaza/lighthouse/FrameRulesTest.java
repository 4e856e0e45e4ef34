/*
 * Checks of the helpers that start-up and the tab frame rest on: module flags, the choice of the
 * client location, the REST client's parsing and failure path, MS JSON dates, comparators, and
 * saved string lists. The class does not extend ApiTestCase. Tests that need the stub API start it
 * with their own table and stop it themselves in a finally block. The REST test runs its own local
 * HttpServer instead.
 */
package com.tellaza.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.tellaza.lighthouse.util.DateTools;
import com.tellaza.lighthouse.util.RestClient;
import com.tellaza.lighthouse.util.StringArraySerializer;
import com.tellaza.lighthouse.util.comparators.DateComparator;
import com.tellaza.lighthouse.util.comparators.JSONComparator;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the start and the frame rest on. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

	@Test
	public void aModuleIsOnOnlyWhenListedAsEnabled() throws Exception {
		// A module counts as on only with Enabled true; one listed as false and one never listed
		// both read as off.
		ModuleConfigurations modules = new ModuleConfigurations(new JSONArray(
				"[{\"Name\":\"Buzz\",\"Enabled\":true},{\"Name\":\"Blogs\",\"Enabled\":false}]"));
		assertTrue(modules.isEnabled("Buzz"));
		assertFalse(modules.isEnabled("Blogs"));
		assertFalse(modules.isEnabled("Calendar"));
	}

	@Test
	public void theClientLocationIsTheOneOfTheClientLocationType() throws Exception {
		// Location 100 is expected even though 103 shares its type, so the earlier type-1 entry in
		// list order wins over the later one.
		StubApi api = new StubApi().withTable("locations", "[{\"LocationId\":102,\"Name\":\"High\",\"LocationTypeId\":2},"
				+ "{\"LocationId\":100,\"Name\":\"District\",\"LocationTypeId\":1},"
				+ "{\"LocationId\":103,\"Name\":\"Other district\",\"LocationTypeId\":1}]").start();
		try {
			LighthouseApp app = (LighthouseApp) RuntimeEnvironment.getApplication();
			// loadConfiguration takes an activity, and a bare Robolectric activity is enough here.
			app.loadConfiguration(Robolectric.buildActivity(Activity.class).setup().get());
			assertEquals("100", app.getClientLocationId());
			assertEquals("District", app.getClientLocationData().getString("Name"));
		} finally {
			api.stop();
		}
	}

	@Test
	public void theDistrictTabStaysEmptyWithoutAClientLocation() throws Exception {
		// With only a type-2 location there is no client location, and the district tab then lists
		// no Info entry.
		StubApi api = new StubApi().withTable("locations", "[{\"LocationId\":102,\"Name\":\"High\",\"LocationTypeId\":2}]").start();
		try {
			AppDriver app = AppDriver.start();
			app.tapTab(1);
			assertFalse(app.shows("Info"));
		} finally {
			api.stop();
		}
	}

	@Test
	public void restClientReadsArraysObjectsAndEmptyBodiesAndFailsOnAnythingElse() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[][] answers = { { "/array", "200", "[1,2]" }, { "/object", "200", "{\"a\":1}" },
				{ "/empty", "200", "" }, { "/error", "500", "[1]" }, { "/text", "200", "not json" }, { "/true", "200", "true" } };
		for (String[] answer : answers) {
			server.createContext(answer[0], exchange -> {
				byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
				// A length of -1 tells HttpServer the response has no body, which is how the empty
				// answer is sent.
				exchange.sendResponseHeaders(Integer.parseInt(answer[1]), body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			// An array comes back as is, a single object is wrapped as element 0, and an empty
			// body gives an empty array; none of these opens the failure screen.
			assertEquals(2, RestClient.get(base + "/array", activity).length());
			assertEquals(1, RestClient.get(base + "/object", activity).getJSONObject(0).getInt("a"));
			assertEquals(0, RestClient.get(base + "/empty", activity).length());
			assertTrue(RestClient.postForBoolean(base + "/true", "", activity));
			assertNull(shadowOf(activity).getNextStartedActivity());

			// A 500, a non-JSON body and a path with no handler, which HttpServer answers with
			// 404, each give an empty array and start ConnectionFailedActivity.
			for (String failing : new String[] { "/error", "/text", "/missing" }) {
				assertEquals(0, RestClient.post(base + failing, "[]", activity).length());
				Intent failed = shadowOf(activity).getNextStartedActivity();
				assertEquals(ConnectionFailedActivity.class.getName(), failed.getComponent().getClassName());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void msDatesKeepTheirMillisecondsAndDropTheZone() {
		// The milliseconds before the offset are kept as they are: -0800 and +0100 both give
		// 1300937126417. Empty digits give null, and a string not in the form gives
		// Long.MIN_VALUE.
		assertEquals(1300937126417L, DateTools.parseDateFromMSDateTime("/Date(1300937126417-0800)/").getTime());
		assertEquals(1300937126417L, DateTools.getMillisecondsFromMSDate("/Date(1300937126417+0100)/"));
		assertNull(DateTools.parseDateFromMSDateTime("/Date()/"));
		assertEquals(Long.MIN_VALUE, DateTools.getMillisecondsFromMSDate("none"));
	}

	@Test
	public void comparatorsOrderByDisplayDateOrDateAndByAKey() throws Exception {
		JSONObject blog = new JSONObject("{\"DisplayDate\":\"/Date(1300000000000)/\",\"Date\":\"/Date(1500000000000)/\"}");
		JSONObject news = new JSONObject("{\"Date\":\"/Date(1400000000000)/\"}");
		// DateComparator prefers DisplayDate when present: the blog's 1.3e12 sorts before the
		// news' 1.4e12, although its Date of 1.5e12 would sort after.
		assertTrue(new DateComparator().compare(blog, news) < 0);
		assertTrue(new DateComparator().compare(news, blog) > 0);

		JSONComparator byName = new JSONComparator("Name");
		assertTrue(byName.compare(new JSONObject("{\"Name\":\"Alder\"}"), new JSONObject("{\"Name\":\"Bayview\"}")) < 0);
		// A missing key compares equal to a present one.
		assertEquals(0, byName.compare(new JSONObject("{\"Name\":\"Alder\"}"), new JSONObject("{}")));
	}

	@Test
	public void savedListsReadBackAsWrittenAndAMissingFileAsEmpty() {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(StringArraySerializer.fileExists("list", context));
		assertEquals(0, StringArraySerializer.readStringArrayFromFile("list", context).size());

		// Empty strings are dropped on read, so "100", "102", "" comes back as two items.
		StringArraySerializer.writeStringArrayToFile(new ArrayList<String>(Arrays.asList("100", "102", "")), "list", context);
		assertEquals(Arrays.asList("100", "102"), StringArraySerializer.readStringArrayFromFile("list", context));

		// Writing an empty list still creates the file, which then reads back as empty.
		StringArraySerializer.writeStringArrayToFile(new ArrayList<String>(), "list", context);
		assertTrue(StringArraySerializer.fileExists("list", context));
		assertEquals(0, StringArraySerializer.readStringArrayFromFile("list", context).size());
	}
}
