/*
 * Robolectric tests of the home screen and the fastest route form. Each test builds a fresh
 * activity, drives it by clicks or by calling its listeners, and then checks the text the views
 * show or the Intent the shadow recorded as started. The tests share no state. Dialogs are read
 * back through the shadows' latest-dialog records, after idle() where the test calls it.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import lt.meldevan.busaiklaipeda.R;

public class HomeActivityTest extends AppTest {

	@Test
	public void startsOnHomeWithItsButtons() {
		// setupActivity takes the activity through create, start and resume, so the layout and its
		// texts are in place before any assertion reads them.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(home.getString(R.string.home_transport), ((Button) home.findViewById(R.id.home_btn_transport)).getText().toString());
		assertEquals(home.getString(R.string.home_stops), ((Button) home.findViewById(R.id.home_btn_stops)).getText().toString());
		assertEquals(home.getString(R.string.home_favorites), ((Button) home.findViewById(R.id.home_btn_favorites)).getText().toString());
		assertEquals(home.getString(R.string.home_map), ((Button) home.findViewById(R.id.home_btn_map)).getText().toString());
		assertEquals(home.getString(R.string.home_settings), ((Button) home.findViewById(R.id.home_btn_settings)).getText().toString());
		// The Klaipeda build shows the empty cell and hides the card button
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_btn_empty).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.home_btn_card_vilnius).getVisibility());
	}

	@Test
	public void buttonsOpenTheirScreensAndOtherScreensLeadHome() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// The two arrays are read in parallel by index, so the button at position i must open the
		// screen at position i; a new button needs its screen added at the same position.
		int[] buttons = { R.id.home_btn_transport, R.id.home_btn_stops, R.id.home_btn_favorites, R.id.home_btn_map, R.id.home_btn_settings };
		Class<?>[] screens = { TransportActivity.class, StopsActivity.class, FavoritesActivity.class, CityMapActivity.class, SettingsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the oldest recorded start off the queue, so each
			// click's Intent is used up before the next click and cannot be mistaken for a later
			// one.
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}

		TransportActivity transport = Robolectric.buildActivity(TransportActivity.class).setup().get();
		ViewGroup bar = transport.findViewById(R.id.actionbar_compat);
		// The first child of the compat action bar is the control that leads home, so this step
		// depends on that child order.
		bar.getChildAt(0).performClick();
		Intent back = shadowOf(transport).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
		// The flags are compared for equality, so any extra flag on the home Intent fails the
		// test, not only a missing clear-top flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
	}

	@Test
	public void aboutDialogTellsTheDataProviderAndDate() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ViewGroup bar = home.findViewById(R.id.actionbar_compat);
		// The last child of the action bar opens the about dialog, so that button has to stay
		// last.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		idle();

		// getLatestAlertDialog gives the most recent AlertDialog; it is the about dialog because
		// nothing else in this test shows one.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		// The title is the app name plus a version suffix that is fixed in the test, so it must
		// follow any change to the version the dialog shows.
		assertEquals(home.getString(R.string.app_name) + " 1.0", shadowOf(about).getTitle().toString());
		String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
		// Passing message as the failure text prints the whole dialog text when a contains check
		// fails.
		assertTrue(message, message.contains(home.getString(R.string.timetable_updated) + " 2026-11-30"));
		assertTrue(message, message.contains(home.getString(R.string.timetable_info) + ": Klaipėdos keleivinis transportas"));

		// The dismissal that the positive button causes is checked only after idle().
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(about.isShowing());
	}

	@Test
	public void fastestRouteFormHandsItsInputToTheResults() {
		FastestRouteActivity form = Robolectric.buildActivity(FastestRouteActivity.class).setup().get();
		Calendar now = Calendar.getInstance();
		// Only the first five characters are compared, the current year and a dash, so the test
		// passes on whatever day it runs.
		assertEquals(now.get(Calendar.YEAR) + "-", ((Button) form.findViewById(R.id.btn_date)).getText().toString().substring(0, 5));

		// The pickers change the date and time the buttons show
		form.findViewById(R.id.btn_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(2027, 0, 4);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		form.findViewById(R.id.btn_time).performClick();
		// The time dialog's widget is not driven; the test calls the activity's listener directly
		// with hour 7 and minute 5, as the dialog would.
		form.mTimeSetListener.onTimeSet(null, 7, 5);
		// Both buttons pad to two digits: picker month 0 shows as 01, and minute 5 shows as 05.
		assertEquals("2027-01-04", ((Button) form.findViewById(R.id.btn_date)).getText().toString());
		assertEquals("07:05", ((Button) form.findViewById(R.id.btn_time)).getText().toString());

		// The stop fields suggest stops by their folded names
		ListAdapter suggestions = form.startStopView.getAdapter();
		((android.widget.Filterable) suggestions).getFilter().filter("zve");
		// Filtering "zve" must match exactly one stop whose name has accented letters, so names
		// are compared after folding; the count is read after idle() so the filter's result has
		// been published.
		idle();
		assertEquals(1, suggestions.getCount());
		// Text set straight into the fields, not picked from the suggestions, is what the search
		// sends on.
		form.startStopView.setText("Žvejų g.");
		form.finishStopView.setText("Centras");

		form.findViewById(R.id.execute_search).performClick();
		Intent results = shadowOf(form).getNextStartedActivity();
		Bundle extras = results.getExtras();
		assertEquals(FastestRouteResultsActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("Žvejų g.", extras.getString("start_stops"));
		assertEquals("Centras", extras.getString("finish_stops"));
		// The reverse extra arrives as the string "1", not as a number.
		assertEquals("1", extras.getString("reverse"));
		assertEquals("2027-01-04", extras.getString("date"));
		// weekday uses Calendar's numbering for the chosen date; it is computed here with a
		// GregorianCalendar rather than written as a constant.
		assertEquals(new GregorianCalendar(2027, 0, 4).get(Calendar.DAY_OF_WEEK), extras.getInt("weekday"));
		// start_time is minutes after midnight: 07:05 gives 7 × 60 + 5 = 425.
		assertEquals(7 * 60 + 5, extras.getInt("start_time"));
		// Starting the results screen with the exact Intent the form produced checks that these
		// extras are enough to keep it from finishing at once.
		assertFalse(Robolectric.buildActivity(FastestRouteResultsActivity.class, results).setup().get().isFinishing());
	}
}
