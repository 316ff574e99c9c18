/*
 * Robolectric tests of the stop screens: the stop list and its accent-folding search, the
 * directions from a stop, and the next departures towards a chosen next stop. A further test
 * closes each screen while its load is still running. The clock is set by date and time in the
 * default zone. AsyncTask loads are either held in a list and run by hand, or run at once after
 * the executor is reset. Helpers open the Intent an activity recorded, read each list row's texts
 * joined by spaces, and find action bar controls by content description.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.transit.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lt.meldevan.busaiklaipeda.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Stops → search → directions → next departures. Inside the app Robolectric's clock
 * starts at 1970-01-01 00:00 whatever the real time, so the timetable tests set it.
 */
public class StopsTest extends AppTest {

	/**
	 * ALL is the full stop list in the order the screen shows it; it is checked after loading and
	 * again after the search is cleared.
	 */
	static final String[] ALL = {"Ąžuolyno giraitė", "Centras", "Šiaurės prospektas", "Turgaus aikštė", "Žvejų g."};
	final Application app = RuntimeEnvironment.getApplication();
	final int[] colors = app.getResources().getIntArray(R.array.transport_colors);
	/**
	 * Every direction row begins with this prefix, ending in one space, before the next stop's
	 * name.
	 */
	final String to = app.getString(R.string.stop_to) + " ";

	@Test
	public void findsCentrasAndItsNextDepartures() {
		// Monday 08:00 makes the workday departures from 08:37 on the first ones listed.
		setClock(2026, 3, 2, 8, 0); // a Monday
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.home_btn_stops).performClick();
		List<Runnable> loading = new ArrayList<>();
		// Holding the loads lets the test see the progress bar before the list is filled.
		ShadowPausedAsyncTask.overrideExecutor(loading::add); // the stops load when these run
		StopsActivity stops = next(home, StopsActivity.class);
		assertTrue(stops.findViewById(R.id.progressBar).isShown());
		loading.forEach(Runnable::run);
		idle();
		assertEquals(Arrays.asList(ALL), texts(stops, R.id.text1));
		assertFalse(empty(stops).isShown());

		// Pressing the control labelled with the stops text swaps the title for the search field.
		press(stops, R.string.home_stops);
		assertTrue(stops.searchField.isShown() && !stops.titleBlock.isShown());
		type(stops, "centr", "Centras"); // two stops, one row
		click(stops, 0);

		// From here loads run at once, so each next screen already has its data when open returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StopsDirectionActivity directions = next(stops, StopsDirectionActivity.class);
		List<String> rows = texts(directions, R.id.nextstop, R.id.routenums);
		assertEquals(3, rows.size());
		assertTrue(rows.containsAll(Arrays.asList(to + "Šiaurės prospektas 1 3 ",
				to + "Ąžuolyno giraitė 8(iki 2027-01-01) ", to + "Turgaus aikštė 1 ")));
		// Rows are found by text, since the check above only requires the three directions to be
		// present, in any order.
		int row = rows.indexOf(to + "Šiaurės prospektas 1 3 ");
		// Routes 1 and 3 belong to different transport types, so this row's route numbers carry
		// the first two colours.
		assertTwoColours(directions, row);
		click(directions, row);

		StopTimetableActivity timetable = next(directions, StopTimetableActivity.class);
		// The action bar's two text children show the stop and the direction.
		assertEquals("Centras " + to + "Šiaurės prospektas", bar(timetable, 0) + " " + bar(timetable, 1));
		List<String> departures = texts(timetable, R.id.routenum, R.id.destination, R.id.time);
		// All 16 departures fit under the 25-row cap tested below.
		assertEquals(16, departures.size());
		assertEquals(Arrays.asList("1 Šiaurės prospektas 08:37", "3 Šiaurės prospektas 08:38", "1 Šiaurės prospektas 10:07"),
				departures.subList(0, 3));
		// Row 1 is route 3, of the second transport type, so its number takes the second colour.
		assertEquals(colors[1], ((TextView) row(timetable, 1).findViewById(R.id.routenum)).getCurrentTextColor());

		press(timetable, R.string.home_favorites); // category 2 has its own toast
		assertEquals(app.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
		press(timetable, R.string.home_map);
		Intent map = shadowOf(timetable).getNextStartedActivity();
		// The map Intent carries the stop id as a string extra.
		assertEquals(CityMapActivity.class.getName() + " 103", map.getComponent().getClassName() + " " + map.getStringExtra("stopID"));
	}

	@Test
	public void searchFoldsLettersAndSaysWhenNothingIsFound() {
		// An empty Intent opens the whole list with nothing preselected.
		StopsActivity stops = open(StopsActivity.class, new Intent());
		press(stops, R.string.home_stops);
		type(stops, "zve", "Žvejų g.");
		// Folding works in both directions: plain lower-case letters match accented names, and
		// accented capitals match lower-case names.
		type(stops, "ŽVĖJŲ", "Žvejų g.");
		type(stops, "ąžuol", "Ąžuolyno giraitė");
		type(stops, "aikštė", "Turgaus aikštė");
		// With no names given, type waits for an empty list.
		type(stops, "vilnius");
		assertEmpty(stops, R.string.stop_not_found);

		press(stops, R.string.home_stops);
		// Typing the field's own text changes nothing; it only waits until the second press has
		// brought back the full list.
		type(stops, stops.searchField.getText().toString(), ALL);
		assertEquals("", stops.searchField.getText().toString());
		assertTrue(!stops.searchField.isShown() && stops.titleBlock.isShown() && !empty(stops).isShown());
	}

	@Test
	public void directionsAreTheNextStopsOfEachRoute() {
		StopsDirectionActivity turgaus = open(StopsDirectionActivity.class, new Intent().putExtra("stopName", "Turgaus aikštė"));
		List<String> rows = texts(turgaus, R.id.nextstop, R.id.routenums);
		// Route 6 ends here and adds no row; routes 1 (bus) and 3 (transport 1) share one.
		assertEquals(3, rows.size());
		assertTrue(rows.containsAll(Arrays.asList(to + "Centras 1 3 ", to + "Ąžuolyno giraitė 1 ", to + "Žvejų g. 1 ")));
		assertTwoColours(turgaus, rows.indexOf(to + "Centras 1 3 "));

		// No route continues from this stop, so the screen shows the last-stop text.
		StopsDirectionActivity last = open(StopsDirectionActivity.class, new Intent().putExtra("stopName", "Ąžuolyno giraitė"));
		assertEmpty(last, R.string.last_stop);
	}

	@Test
	public void departuresFollowTheWeekdayAndTheTime() {
		setClock(2026, 3, 1, 12, 7); // a Sunday: day group 67
		List<String> departures = departures("103", "105");
		// The first departure is due at exactly 12:07 and is still listed; eleven run from then to
		// the last one at 23:17.
		assertEquals(11, departures.size());
		assertEquals(Arrays.asList("1 Šiaurės prospektas 12:07", "3 Šiaurės prospektas 12:48"), departures.subList(0, 2));
		assertEquals("1 Šiaurės prospektas 23:17", departures.get(10));
		// Route 8's validity note stays in the destination text, line break included.
		assertEquals("8 Ąžuolyno giraitė\n* " + app.getString(R.string.valid) + " iki 2027-01-01 14:00", departures("103", "106").get(0));

		// At 23:06 no trip towards that next stop is left for the day.
		setClock(2026, 3, 1, 23, 6);
		assertEmpty(timetable("103", "106"), R.string.no_departures_today);
	}

	@Test
	public void showsAtMost25Departures() {
		DatabaseHelper db = new DatabaseHelper(app);
		db.openDatabase();
		// 30 workday trips from 06:00, 10 minutes apart
		db.database.execSQL("INSERT INTO tbl_routes (transport, routenum, routestops, times) VALUES (0, '9', ?, ?)",
				new Object[] {";105;103;", "_{@" + "?".repeat(29) + ",,0,,0,,12345,,5,"});
		db.close();
		// At 06:00 the first of the 30 trips is due; the cap keeps 25 of them, 06:00 to 10:00,
		// which is 24 gaps of 10 minutes.
		setClock(2026, 3, 2, 6, 0);
		List<String> departures = departures("105", "103");
		assertEquals(25, departures.size());
		assertEquals("9 Centras 06:00", departures.get(0));
		assertEquals("9 Centras 10:00", departures.get(24));
	}

	@Test
	public void departuresGoOnlyTowardsTheChosenNextStop() {
		DatabaseHelper db = new DatabaseHelper(app);
		db.openDatabase();
		// Route 9 leaves Centras for a stop whose id begins with 105, every day at 06:00 and 06:30
		db.database.execSQL("INSERT INTO tbl_routes (transport, routenum, routestops, times) VALUES (0, '9', ';103;1051;106;', '_{@_I,,0,,0,,1234567,,5,,7,')");
		db.close();
		setClock(2026, 3, 2, 6, 0);
		// Its 06:00 and 06:30 are not towards Šiaurės prospektas
		assertEquals("1 Šiaurės prospektas 07:07", departures("103", "105").get(0));
		// No route goes from Žvejų g. straight on to Centras
		assertEmpty(timetable("101", "103"), R.string.no_departures_today);
	}

	@Test
	public void leavingAScreenWhileItLoadsDoesNotCrash() throws Exception {
		// One Intent carries the extras for every screen, and each screen reads the keys it needs.
		Intent extras = new Intent().putExtra("stopName", "Centras").putExtra("stopId", "103").putExtra("nextStopId", "105")
				.putExtra("transportType", 0).putExtra("routeNum", "1").putExtra("routeID", 1).putExtra("routeType", "a-b")
				.putExtra("stopOffset", 1).putExtra("stopID", "102");
		for (Class<? extends Activity> screen : List.of(StopsActivity.class, StopsDirectionActivity.class, StopTimetableActivity.class,
				RouteTypeActivity.class, RouteStopsActivity.class, TimetableActivity.class, FavoritesActivity.class)) {
			List<Runnable> loading = new ArrayList<>();
			ShadowPausedAsyncTask.overrideExecutor(loading::add);
			// With loads held, setup finishes while every load is still waiting to run.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, extras).setup();
			// Each screen class must have a public field named database holding its helper, since
			// getField finds public fields only.
			DatabaseHelper db = (DatabaseHelper) screen.getField("database").get(controller.get());
			// The user leaves as the load runs its first query
			SQLiteDatabase opened = db.database;
			// The database is reopened with a cursor factory that destroys the activity the first
			// time a query makes a cursor and then builds the cursor as usual, so the load meets a
			// destroyed screen in the middle of its query.
			db.database = SQLiteDatabase.openDatabase(opened.getPath(), (database, driver, table, query) -> {
				if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
				return new SQLiteCursor(driver, table, query);
			}, SQLiteDatabase.OPEN_READWRITE);
			// The old handle is closed, so only the wrapped one is used from here on.
			opened.close();
			loading.forEach(Runnable::run);
			Thread.interrupted(); // cancel(true) interrupted the load, which ran on this thread
			idle();
			// The screen's name is the failure message, which tells which screen did not end
			// destroyed.
			assertTrue(screen.getSimpleName(), controller.get().isDestroyed());
		}
	}

	/** The app reads the time of day in the default zone, as the calendar here does. */
	static void setClock(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current seconds and milliseconds, so the clock lands exactly on the
		// minute.
		calendar.clear();
		// month is 1-based here and Calendar months are 0-based, so 3 gives index 2.
		calendar.set(year, month - 1, day, hour, minute);
		// The assertion fails if the clock refuses the new time; the tests in this class that set
		// the clock twice set a later time the second time.
		assertTrue(SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis()));
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// The recorded Intent is opened as type without checking its component.
		return open(type, shadowOf(from).getNextStartedActivity());
	}

	static StopTimetableActivity timetable(String stopId, String nextStopId) {
		return open(StopTimetableActivity.class, new Intent().putExtra("stopId", stopId).putExtra("nextStopId", nextStopId));
	}

	static List<String> departures(String stopId, String nextStopId) {
		return texts(timetable(stopId, nextStopId), R.id.routenum, R.id.destination, R.id.time);
	}

	/** Types into the search box and waits for the filter thread to show names. */
	static void type(StopsActivity stops, String text, String... names) {
		stops.searchField.setText(text);
		// Polls for up to 10 s, idling and yielding, until the rows equal names in order.
		for (long end = System.nanoTime() + 10_000_000_000L; !texts(stops, R.id.text1).equals(Arrays.asList(names)); Thread.yield()) {
			assertTrue("timed out", System.nanoTime() < end);
			idle();
		}
	}

	static View row(ListActivity activity, int position) {
		return activity.getListAdapter().getView(position, null, activity.getListView());
	}

	static void click(ListActivity activity, int position) {
		// The position is passed as the item id as well.
		activity.getListView().performItemClick(row(activity, position), position, position);
	}

	static TextView empty(Activity activity) {
		return (TextView) activity.findViewById(R.id.emptyText);
	}

	/** Each row's texts of the views ids, joined by spaces */
	static List<String> texts(ListActivity activity, int... ids) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			String row = "";
			// The row view is rebuilt for every id, and each text is led by a space, which
			// substring(1) removes from the front.
			for (int id : ids) row += " " + ((TextView) row(activity, i).findViewById(id)).getText();
			texts.add(row.substring(1));
		}
		return texts;
	}

	static String bar(Activity activity, int child) {
		return ((TextView) ((ViewGroup) activity.findViewById(R.id.actionbar_textblock)).getChildAt(child)).getText().toString();
	}

	static void press(Activity activity, int description) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	/** The list is empty and the empty view shows text. */
	static void assertEmpty(ListActivity activity, int text) {
		assertEquals(0, activity.getListAdapter().getCount());
		assertTrue(empty(activity).isShown());
		assertEquals(activity.getString(text), empty(activity).getText().toString());
	}

	void assertTwoColours(StopsDirectionActivity activity, int row) {
		Spanned routes = (Spanned) ((TextView) row(activity, row).findViewById(R.id.routenums)).getText();
		ForegroundColorSpan[] spans = routes.getSpans(0, routes.length(), ForegroundColorSpan.class);
		// Only the first two spans are compared, joined into one string so that a failure shows
		// both colours.
		assertEquals(colors[0] + " " + colors[1], spans[0].getForegroundColor() + " " + spans[1].getForegroundColor());
	}
}
