/*
 * Drives the incident report form through Robolectric against StubApi, acting through its views,
 * spinners, dialogs and the activity's menu. Most tests start the stub and open the form from tab
 * 1's grid. Send's visibility is read by preparing a fresh menu, so it follows the form's current
 * fields. The sent report is found among the stub's recorded requests, and its JSON body is
 * checked field by field. config builds the configuration table from seven flags, reopen swaps
 * tables and reopens the form, and pickPicture feeds a generated PNG back as a gallery result
 * through a content URI.
 */
package com.tellaza.lighthouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellaza.lighthouse.fragments.IncidentReportFragment;
import com.tellaza.lighthouse.util.DateTools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The incident report, and the rules of its form. */
@RunWith(RobolectricTestRunner.class)
public class IncidentReportTest extends ApiTestCase {

	/**
	 * A one-element configuration table. Its seven %s take, in order, campus enabled and required,
	 * location active and required, people active and required, and agreement active, while the
	 * intro is always off and the agreement text is fixed.
	 */
	private static final String CONFIG = "[{\"IntroEnabled\":false,\"CampusEnabled\":%s,\"CampusRequired\":%s,"
			+ "\"LocationActive\":%s,\"LocationRequired\":%s,\"PeopleActive\":%s,\"PeopleRequired\":%s,"
			+ "\"AgreementActive\":%s,\"AgreementText\":\"I agree to the terms.\"}]";

	/**
	 * Counts the pictures this test has picked, so each pick registers its PNG under a URI that no
	 * earlier pick used.
	 */
	private int pictures;

	@Test
	public void reportIsFilledInAndSentThenTheFormResets() throws Exception {
		api = new StubApi().start();
		AppDriver app = openForm();
		assertEquals("Incident Report", app.title());
		assertTrue(app.shows("Tell us what happened. Reports go to the district's safety office."));
		assertTrue(app.shows("I confirm that this report is true to the best of my knowledge."));
		// The submitter's details stay hidden until the anonymous control is clicked further down.
		assertFalse(app.activity.findViewById(R.id.incident_submitter).isShown());

		pick(app, R.id.incident_types_spinner, "Safety concern");
		pick(app, R.id.incidentCampusSpinner, "Cedar Ridge Middle School");
		pick(app, R.id.incidentLocationSpinner, "School bus");
		type(app, R.id.incidentWho, "Two older students");
		// With type, campus, location and people set but no description, Send stays hidden. With a
		// description but the agreement still off, it is hidden too, so both are needed under the
		// seed's configuration.
		assertFalse(sendShown(app));
		type(app, R.id.incident_description, "Pushing at the back of the bus");
		assertFalse(sendShown(app));
		app.tap("I agree");
		assertTrue(sendShown(app));

		// Each button opens a platform picker dialog, which is taken as the latest dialog and
		// confirmed with its positive button. The buttons then show the date as month/day/year and
		// the time in 12-hour form.
		app.activity.findViewById(R.id.date_button).performClick();
		app.idle();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(2025, Calendar.MARCH, 14);
		datePicker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.activity.findViewById(R.id.time_button).performClick();
		app.idle();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(9, 45);
		timePicker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.idle();
		assertTrue(app.shows("03/14/2025"));
		assertTrue(app.shows("09:45 AM"));

		app.activity.findViewById(R.id.incident_anonymous).performClick();
		assertTrue(app.activity.findViewById(R.id.incident_submitter).isShown());
		type(app, R.id.incident_name, "Pat Doe");
		type(app, R.id.incident_email, "pat@example.com");
		type(app, R.id.incident_phone, "555-0199");

		// The picture is picked, removed and picked again, so removal is seen to hide the image
		// while the report still carries the second picture.
		pickPicture(app, 40, 30);
		assertTrue(app.activity.findViewById(R.id.incident_image).isShown());
		app.tap("Remove the picture");
		assertFalse(app.activity.findViewById(R.id.incident_image).isShown());
		pickPicture(app, 40, 30);

		// Send goes through the activity's menu. The wait ends only once the success dialog shows
		// and the progress layout is GONE, so the request has been answered.
		shadowOf(app.activity).clickMenuItem(R.id.action_send);
		app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& app.activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		assertEquals("Report sent", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		// Only requests whose path starts with /incidents/ are reports. Exactly one is expected,
		// so a single Send must not post twice.
		List<JSONObject> reports = new ArrayList<JSONObject>();
		for (JSONObject request : api.requests()) {
			if (request.getString("path").startsWith("/incidents/")) {
				reports.add(request);
			}
		}
		assertEquals(1, reports.size());
		assertEquals("/incidents/client/1/topic/2/", reports.get(0).getString("path"));
		JSONObject report = new JSONObject(reports.get(0).getString("body"));
		assertEquals("Pushing at the back of the bus", report.getString("Description"));
		// The picked campus and incident location are sent as ids, not names; the settings tests
		// save the same 103 for that campus.
		assertEquals(103, report.getInt("LocationId"));
		assertEquals(12, report.getInt("IncidentLocationId"));
		assertEquals("Two older students", report.getString("People"));
		assertTrue(report.getBoolean("Agreed"));
		assertEquals("Pat Doe", report.getString("Name"));
		assertEquals("pat@example.com", report.getString("Email"));
		assertEquals("555-0199", report.getString("Phone"));
		assertTrue(report.getString("ImageBase64").length() > 0);
		// Calendar.set leaves the current seconds and milliseconds in place, so the chosen and
		// sent times are compared in whole minutes: dividing both by 60000 drops the sub-minute
		// part.
		Calendar chosen = Calendar.getInstance();
		chosen.set(2025, Calendar.MARCH, 14, 9, 45);
		String date = report.getString("Date");
		// An MS JSON date: the millis, then a sign and four offset digits, between /Date( and )/.
		assertTrue(date, date.matches("/Date\\(\\d+[+-]\\d{4}\\)/"));
		assertEquals(chosen.getTimeInMillis() / 60000, DateTools.getMillisecondsFromMSDate(date) / 60000);

		// After a success the form resets: the description is empty, the picture and submitter are
		// hidden, and Send is hidden again.
		assertEquals("", ((TextView) app.activity.findViewById(R.id.incident_description)).getText().toString());
		assertFalse(app.activity.findViewById(R.id.incident_image).isShown());
		assertFalse(app.activity.findViewById(R.id.incident_submitter).isShown());
		assertFalse(sendShown(app));
	}

	@Test
	public void aReportThatFailsToSendKeepsTheFormAndShowsNoSuccess() throws Exception {
		api = new StubApi().start();
		AppDriver app = openForm();
		type(app, R.id.incident_description, "Broken window");
		app.tap("I agree");
		// With the stub stopped, the send fails. The form must still end its progress, show no
		// dialog and keep the typed text.
		api.stop();
		shadowOf(app.activity).clickMenuItem(R.id.action_send);
		app.waitFor(() -> !app.activity.findViewById(R.id.progressLayout).isShown());
		// This test opens no other dialog, so null means that no dialog at all appeared.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(app.shows("Broken window"));
	}

	@Test
	public void leavingTheFormWhileItLoadsOrSendsHidesTheProgressBar() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		// Tasks are held while the form starts loading and back is pressed, so the load ends only
		// after the form was left. The progress layout must still end hidden.
		app.holdTasks();
		tapItem(app);
		app.back();
		app.releaseTasks();
		assertFalse(app.activity.findViewById(R.id.progressLayout).isShown());
		assertFalse(sendShown(app));

		openForm(app);
		type(app, R.id.incident_description, "Broken window");
		// The same is checked for a send: back comes while the send is held, and the request must
		// still reach the stub.
		app.holdTasks();
		shadowOf(app.activity).clickMenuItem(R.id.action_send);
		app.back();
		app.releaseTasks();
		assertFalse(app.activity.findViewById(R.id.progressLayout).isShown());
		assertTrue(api.requests().toString().contains("Broken window"));
	}

	@Test
	public void anEmptyConfigurationLeavesEveryOptionalFieldOff() throws Exception {
		// An empty array gives no configuration row, so campus and agreement are off.
		api = new StubApi().withTable("incidentConfigurations", "[]").start();
		AppDriver app = openForm();
		assertFalse(app.activity.findViewById(R.id.incidentCampusSpinner).isShown());
		assertFalse(app.activity.findViewById(R.id.agreementSwitch).isShown());
	}

	@Test
	public void sendNeedsEachEnabledAndRequiredField() throws Exception {
		api = new StubApi().start();
		AppDriver app = AppDriver.start();
		// With no campus and no incident location to pick (every location is of a hidden type), each
		// blocks Send only when it is both enabled and required.
		String hiddenOnly = "[{\"LocationId\":100,\"Name\":\"District\",\"LocationTypeId\":1},"
				+ "{\"LocationId\":101,\"Name\":\"Office\",\"LocationTypeId\":5}]";
		// Campus is enabled and required, but no campus can be picked, so Send stays hidden.
		assertFalse(sendShownWhenFilled(app, config(true, true, false, false, false, false, false), hiddenOnly, "[]"));
		// The incident location is active and required, but the incident location table is empty,
		// so Send stays hidden.
		assertFalse(sendShownWhenFilled(app, config(false, false, true, true, false, false, false), hiddenOnly, "[]"));
		// Both are enabled but neither is required, so Send shows.
		assertTrue(sendShownWhenFilled(app, config(true, false, true, false, false, false, false), hiddenOnly, "[]"));
		// Required flags without their enable flags have no effect, so Send shows.
		assertTrue(sendShownWhenFilled(app, config(false, true, false, true, false, true, false), hiddenOnly, "[]"));

		// People active and required: the field must be filled.
		reopen(app, config(false, false, false, false, true, true, true), null, null);
		type(app, R.id.incident_description, "Graffiti");
		app.tap("I agree");
		assertFalse(sendShown(app));
		type(app, R.id.incidentWho, "Unknown");
		assertTrue(sendShown(app));
		// The active agreement must be on.
		app.tap("I agree");
		assertFalse(sendShown(app));
		// With campus and location off, their spinners are hidden. The intro stays hidden because
		// CONFIG always sets IntroEnabled to false.
		assertFalse(app.activity.findViewById(R.id.incidentCampusSpinner).isShown());
		assertFalse(app.activity.findViewById(R.id.incidentLocationSpinner).isShown());
		assertFalse(app.activity.findViewById(R.id.introTextView).isShown());
	}

	@Test
	public void campusListLeavesOutHiddenLocationTypesAndIsSortedByName() throws Exception {
		api = new StubApi().start();
		AppDriver app = openForm();
		Spinner campus = (Spinner) app.activity.findViewById(R.id.incidentCampusSpinner);
		List<String> names = new ArrayList<String>();
		// The items are read in adapter order, which must be name order with hidden-type locations
		// left out.
		for (int i = 0; i < campus.getCount(); i++) {
			names.add(campus.getItemAtPosition(i).toString());
		}
		assertEquals(List.of("Alder Creek Elementary School", "Bayview Elementary School",
				"Cedar Ridge Middle School", "Harbor Valley High School"), names);
	}

	@Test
	public void pictureIsScaledToFit1280x720() throws Exception {
		api = new StubApi().start();
		AppDriver app = openForm();
		// Scaled by the smaller of 1280/width and 720/height, keeping the aspect. For 2000x1500,
		// min(0.64, 0.48) = 0.48 gives 960x720; for 3200x1200, min(0.4, 0.6) = 0.4 gives 1280x480.
		assertEquals("960x720", pickPicture(app, 2000, 1500));
		// Removal brings back the Choose a picture button that pickPicture taps.
		app.tap("Remove the picture");
		assertEquals("1280x480", pickPicture(app, 3200, 1200));
		app.tap("Remove the picture");
		// A smaller picture is scaled up too: for 640x360, min(2, 2) = 2 gives 1280x720.
		assertEquals("1280x720", pickPicture(app, 640, 360));
	}

	@Test
	public void msDateHasTheMillisAndTheZoneOffsetAtThatTime() {
		// The offset is the zone's offset at the given instant: this Los Angeles instant gives
		// -0700, UTC gives +0000, and Tokyo at epoch zero gives +0900.
		Calendar summer = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
		summer.setTimeInMillis(1720000000000L);
		assertEquals("/Date(1720000000000-0700)/", DateTools.getMSDateTimeFromCalendar(summer));
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(1300937126417L);
		assertEquals("/Date(1300937126417+0000)/", DateTools.getMSDateTimeFromCalendar(utc));
		Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		tokyo.setTimeInMillis(0L);
		assertEquals("/Date(0+0900)/", DateTools.getMSDateTimeFromCalendar(tokyo));
	}

	private static String config(boolean campus, boolean campusRequired, boolean location, boolean locationRequired,
			boolean people, boolean peopleRequired, boolean agreement) {
		// Fills CONFIG's placeholders in parameter order. %s writes a boolean as true or false,
		// which are valid JSON literals.
		return String.format(CONFIG, campus, campusRequired, location, locationRequired, people, peopleRequired,
				agreement);
	}

	/** Whether Send shows once a type is picked and a description typed, on a stub with these tables. */
	private boolean sendShownWhenFilled(AppDriver app, String config, String locations, String incidentLocations)
			throws Exception {
		// The type is left as the form opens it and only the description is typed, so the result
		// depends on the configuration and tables alone.
		reopen(app, config, locations, incidentLocations);
		type(app, R.id.incident_description, "Broken window");
		return sendShown(app);
	}

	/** Restarts the stub with these tables in place of the seed's and opens a new form on it. */
	private void reopen(AppDriver app, String config, String locations, String incidentLocations) throws Exception {
		// The running stub is stopped first, so that the new one, with its replaced tables, serves
		// the reopened form.
		stopApi();
		api = new StubApi().withTable("incidentConfigurations", config);
		if (locations != null) {
			api.withTable("locations", locations);
		}
		if (incidentLocations != null) {
			api.withTable("incidentLocations", incidentLocations);
		}
		api.start();
		// If the form is already current, back leaves it so that openForm can tap the grid item
		// from tab 1 again.
		if (app.activity.getCurrentTab().getCurrent() instanceof IncidentReportFragment) {
			app.back();
		}
		openForm(app);
	}

	private static AppDriver openForm() {
		return openForm(AppDriver.start());
	}

	private static AppDriver openForm(AppDriver app) {
		tapItem(app);
		// Both conditions are needed: the text shows that the form's data arrived, and GONE shows
		// that its loading ended.
		app.waitFor(() -> app.shows("Bullying")
				&& app.activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		return app;
	}

	private static void tapItem(AppDriver app) {
		app.tapTab(1);
		// The item is below the grid's fold: scroll to it first, as its user would.
		GridView grid = (GridView) app.activity.getCurrentTab().getView().findViewById(R.id.gridView1);
		// getCount() - 1 selects the grid's last item, which brings it into view before the tap by
		// text.
		grid.setSelection(grid.getCount() - 1);
		app.idle();
		app.tap("Incident Report");
	}

	/** Whether the action bar's Send item shows, as the activity prepares its menu. */
	private static boolean sendShown(AppDriver app) {
		// Pending work runs first so the menu reflects the latest edits. A new RoboMenu each time
		// means create starts from an empty menu.
		app.idle();
		Menu menu = new RoboMenu(app.activity);
		app.activity.onCreateOptionsMenu(menu);
		app.activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.action_send).isVisible();
	}

	private static void type(AppDriver app, int id, String text) {
		((TextView) app.activity.findViewById(id)).setText(text);
		// Idling runs any work the change posted, so the next check sees its effect.
		app.idle();
	}

	private static void pick(AppDriver app, int id, String item) {
		Spinner spinner = (Spinner) app.activity.findViewById(id);
		// Items are matched by their text. With no match nothing is selected and the assert below
		// fails; with duplicates, the last match wins.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
			}
		}
		app.idle();
		assertEquals(item, spinner.getSelectedItem().toString());
	}

	/**
	 * Picks a width x height PNG from the gallery: the run's content URI answers with it, and the
	 * result comes back to the activity as the gallery's would. Returns the shown picture's size.
	 */
	private String pickPicture(AppDriver app, int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A one-bit image of the given size; only its width and height are checked.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), "png", png);
		Uri uri = Uri.parse("content://com.example.gallery/images/" + (++pictures));
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

		app.tap("Choose a picture");
		ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
		// The started intent wraps the gallery request in EXTRA_INTENT, and that request must be
		// GET_CONTENT.
		Intent gallery = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The result is delivered for the started intent with RESULT_OK and the registered URI as
		// its data.
		shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		app.idle();

		// While a picture is held, Remove the picture replaces Choose a picture.
		assertTrue(app.shows("Remove the picture"));
		assertFalse(app.shows("Choose a picture"));
		// The shown bitmap's size is returned, for example 960x720 after picking 2000x1500.
		Bitmap shown = ((BitmapDrawable) ((ImageView) app.activity.findViewById(R.id.incident_image)).getDrawable())
				.getBitmap();
		return shown.getWidth() + "x" + shown.getHeight();
	}
}
