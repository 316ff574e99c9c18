/*
 * Robolectric tests that walk from the home screen through route lists, route directions and stops
 * to a timetable. They also check how route rows and timetable minutes are styled, and how a
 * route's encoded times are parsed. Helpers open each next screen from the Intent the previous one
 * recorded, flatten the visible texts in screen order, and list colour spans with their ranges.
 * setClock changes both Robolectric's clock and the JVM default zone, so the zone is saved in a
 * field and restored after every test.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.transit.DatabaseHelper;
import app.transit.Route;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import lt.meldevan.busaiklaipeda.R;

public class RoutesTest extends AppTest {

	/**
	 * Captured when the test instance is made, before any test changes the default zone, so
	 * restoreZone can put back the original.
	 */
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		// Without this, the shifted zone left by setClock would leak into later tests in the same
		// JVM.
		TimeZone.setDefault(zone);
	}

	@Test
	public void userFindsTheTimetableOfARouteAtAStop() {
		// Sunday 09:30 selects the weekend tab and makes 09:49 and 09:54 the next departures
		// checked at the end.
		setClock(Calendar.SUNDAY, 9, 30);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.home_btn_transport).performClick();
		TransportActivity transport = next(home, TransportActivity.class);
		// Tabs and rows are compared by their visible texts, so any view that is hidden drops out
		// of these lists.
		assertEquals(List.of("Buses", "Minibuses"), texts(transport.findViewById(R.id.pager_title_strip)));
		// A route name with a validity note is a single text view whose text holds a line break,
		// an asterisk and the translated validity word.
		assertEquals(List.of("1", "Žvejų g. – Šiaurės prospektas", "8", "Centras – Ąžuolyno giraitė\n* "
				+ transport.getString(R.string.valid) + " iki 2027-01-01"), texts(routeList(transport, 0)));
		// routeList picks the page by the adapter's colour index, so the test does not depend on
		// the order in which the pager holds its children.
		click(routeList(transport, 0), 0);

		RouteTypeActivity types = next(transport, RouteTypeActivity.class);
		assertEquals(List.of("1 bus", types.getString(R.string.routes_main), "a-b", "Žvejų g. – Šiaurės prospektas", "b-a",
				"Šiaurės prospektas – Žvejų g.", types.getString(R.string.routes_secondary), "a-c", "Žvejų g. – Ąžuolyno giraitė"), texts(types));
		click(types.getListView(), 0);

		RouteStopsActivity stops = next(types, RouteStopsActivity.class);
		assertEquals(List.of("1 bus", "Žvejų g. – Šiaurės prospektas", "Žvejų g.", "Turgaus aikštė", "Centras", "Šiaurės prospektas"), texts(stops));
		ArrayList<View> map = new ArrayList<>();
		// The map control is found by its content description, which is the same string as the
		// home map button's label.
		stops.getWindow().getDecorView().findViewsWithText(map, stops.getString(R.string.home_map), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		map.get(0).performClick();
		// The map Intent carries the route id as an int extra; the default of 0 makes a missing
		// extra fail.
		assertEquals(1, shadowOf(stops).getNextStartedActivity().getIntExtra("routeID", 0));
		// Position 1 is the route's second stop, so the timetable opens for that stop.
		click(stops.getListView(), 1);

		TimetableActivity timetable = next(stops, TimetableActivity.class);
		assertEquals("Turgaus aikštė", texts(timetable).get(0));
		assertEquals(List.of(timetable.getString(R.string.workday), timetable.getString(R.string.weekend)),
				texts(timetable.findViewById(R.id.pager_title_strip)));
		// Item 1 is the weekend tab, selected because the clock reads a Sunday.
		assertEquals(1, timetable.pager.getCurrentItem());
		// Weekend: a-b's 06:10 and 08:00 trips from 101 reach 102 at 06:14 and 08:04, among a-c's and a-d's.
		assertEquals(List.of(timetable.getString(R.string.next_departure) + ":  09:49  09:54 ", "5", " 54", "6", " 14 49",
				"8", " 04", "9", " 49 54"), texts(page(timetable, 1)).subList(0, 9));
	}

	@Test
	public void routeRowsSplitTheValidityNoteAndShowTypeColourAndFloorIcon() {
		TransportActivity transport = Robolectric.setupActivity(TransportActivity.class);
		// transport_colors is indexed by transport type: a bus row's number takes the first
		// colour, and a row of the second type takes the second.
		int[] colors = transport.getResources().getIntArray(R.array.transport_colors);
		// Each row is built straight from its adapter with a null convert view, so it is a fresh
		// view that is not attached to the list.
		View one = row(routeList(transport, 0), 0), eight = row(routeList(transport, 0), 1), three = row(routeList(transport, 1), 0);
		// The note after the line break (27-49) is red; the tag keeps the number RouteTypeActivity looks up.
		assertEquals(List.of("ffff0000 27-49"), spans(eight, R.id.RouteName));
		// The tag joins the route number with the validity note in parentheses, dropping the
		// asterisk and the line break.
		assertEquals("8(iki 2027-01-01)", eight.getTag());
		assertEquals(colors[0], ((TextView) one.findViewById(R.id.RouteNum)).getCurrentTextColor());
		assertEquals(colors[1], ((TextView) three.findViewById(R.id.RouteNum)).getCurrentTextColor());
		ImageView lowfloor = one.findViewById(R.id.lowfloor), smallbus = eight.findViewById(R.id.lowfloor);
		// getCreatedFromResId names the resource a drawable was loaded from, which tells the
		// low-floor icon apart from the small-bus one.
		assertEquals(R.drawable.lowfloor, shadowOf(lowfloor.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.smallbus, shadowOf(smallbus.getDrawable()).getCreatedFromResId());
		// The second type's row hides its icon view with GONE instead of leaving it blank.
		assertEquals(View.GONE, three.findViewById(R.id.lowfloor).getVisibility());
	}

	@Test
	public void parseGivesEachStopsMinutesWithTripGroupsAndMarks() {
		// Workdays 06:00 (mark 2), 06:30, 07:05 (mark 1), weekend 08:00; stops 5 and 7 minutes apart.
		Route.Scanner sc = new Route("c{@_IqA_I,,0,,7,3,9,,12345,3,67,,5,,7,", 0, RuntimeEnvironment.getApplication()).timetable;
		// minutes lists every trip's time at the first stop, then all trips at the next stop, then
		// the next; each block adds that stop's running time, so 360 + 5 = 365 and 365 + 7 = 372.
		assertEquals(List.of(360, 390, 425, 480, 365, 395, 430, 485, 372, 402, 437, 492), sc.minutes);
		// stopIds, groups and flags hold one entry per trip, four here, in the same order as the
		// first block of minutes.
		assertEquals(List.of(7, 7, 7, 9), sc.stopIds);
		// groups gives each trip's day group: 12345 for the three workday trips and 67 for the
		// weekend one.
		assertEquals(List.of(12345, 12345, 12345, 67), sc.groups);
		assertEquals(List.of(2, 0, 1, 0), sc.flags);
	}

	@Test
	public void timetableMergesTheBranchesOfItsDirectionIntoStyledHourRows() {
		// The rows are inserted straight into the database the app reads, before the timetable
		// screen opens, so they take part in the merge.
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.openDatabase();
		// Trips from 102 at 05:01 to 05:05: c-b ends as a-b, e-f shares no end, e-b-a ends where a-b starts,
		// b-a-e starts where it ends, b-d goes to the depot.
		for (String[] v : new String[][] {{"c-b", "o]"}, {"e-f", "_^"}, {"e-b-a", "o^"}, {"b-a-e", "__@"}, {"b-d", "o_@"}}) {
			// Every row has route number 1, transport 0 and the single stop 102, so the timetable
			// for stop 102 picks all of them up as branches of route 1.
			db.database.execSQL("INSERT INTO tbl_routes (transport, routenum, routetype, routestops, times) VALUES (0, '1', ?, ';102;', ?)",
					new Object[] {v[0], v[1] + ",,0,,0,,12345,"});
		}
		db.close();
		// Wednesday 23:50 is after the day's last departure, so today's tab shows the
		// no-departures text checked next.
		setClock(Calendar.WEDNESDAY, 23, 50);
		TimetableActivity timetable = open(TimetableActivity.class, new Intent().putExtra("transportType", 0).putExtra("routeNum", "1")
				.putExtra("routeID", 1).putExtra("routeType", "a-b").putExtra("stopOffset", 1).putExtra("stopID", "102"));
		assertEquals(timetable.getString(R.string.no_departures_today), texts(page(timetable, 0)).get(0));
		// a-b's trips (05:44 mark 2, 22:34 mark 1) merge with c-b's, a-c's (grey), b-d's and a-d's (depot, red).
		Cursor rows = timetable.cursorsByDay.get(12345);
		// A cursor row holds the hour, the minutes each led by a space, and a brace list with one
		// style per minute; the last number in each brace is where that minute starts, 1, 4, 7 and
		// 10 in " 01 05 24 44".
		assertEquals(List.of("5", " 01 05 24 44", "{2,0,1}{1,0,4}{1,0,7}{0,2,10}"), row(rows, 0));
		// Row 16 is hour 22; with hour 5 at row 0, at least one hour in between has no row.
		assertEquals(List.of("22", " 09 34", "{2,0,1}{0,1,4}"), row(rows, 16));
		ListView list = page(timetable, 0).findViewById(R.id.listView);
		// Each span covers one minute's two digits, start inclusive and end exclusive; the colour
		// prints alpha first, so ff is opaque and aa partly transparent.
		assertEquals(List.of("ff888888 1-3", "ffff0000 4-6", "ffff0000 7-9", "aa00d700 10-12"), spans(row(list, 0), R.id.minutes));
		assertEquals(List.of("ff888888 1-3", "aaffd700 4-6"), spans(row(list, 16), R.id.minutes));
	}

	/** Time reads Robolectric's clock, Calendar the real one, shifted here by the default zone. */
	static void setClock(int weekday, int hour, int minute) {
		// Working in UTC keeps the chosen hour independent of the default zone, which this method
		// replaces below.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Setting the weekday moves within the current week, so the date itself depends on the day
		// the test runs.
		c.set(Calendar.DAY_OF_WEEK, weekday);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
		// The zone offset is the gap between the chosen moment and the real clock, so a Calendar
		// built from the real time in this zone reads the chosen weekday and hour; the int cast
		// holds gaps up to about 24.8 days, more than a move within one week needs.
		TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - System.currentTimeMillis()), "Test"));
	}

	/**
	 * Fails unless the oldest recorded start targets type, and only then opens it.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static void click(ListView list, int position) {
		// The row view is built by the adapter and the id is taken from the adapter, so the list's
		// listener gets the same arguments it would get from the list itself.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Columns 1 to 3 are the hour, the minutes and the styles, as the timetable assertions read
	 * them; column 0 is not compared.
	 */
	static List<String> row(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		return List.of(cursor.getString(1), cursor.getString(2), cursor.getString(3));
	}

	static ListView routeList(TransportActivity transport, int type) {
		// Scans the pager's children until it finds a list whose adapter has the wanted colour
		// index.
		for (int i = 0; ; i++) {
			if (transport.pager.getChildAt(i) instanceof ListView list && ((TransportActivity.RouteNumAdapter) list.getAdapter()).colorIndex == type) return list;
		}
	}

	/** The timetable tab at position: the page whose list shows that day group's cursor. */
	static View page(TimetableActivity timetable, int position) {
		for (int i = 0; ; i++) {
			ListView list = timetable.pager.getChildAt(i).findViewById(R.id.listView);
			// A page is matched by cursor identity: it belongs to the day group whose cursor its
			// list adapter holds, which links a tab position, through dayGroups, to a page view.
			if (list != null && ((CursorAdapter) list.getAdapter()).getCursor() == timetable.cursorsByDay.get(timetable.dayGroups.get(position))) {
				return timetable.pager.getChildAt(i);
			}
		}
	}

	static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts of the visible text views, in screen order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A hidden view is skipped together with its whole subtree, so texts under a GONE or
		// INVISIBLE parent never appear.
		if (view.getVisibility() != View.VISIBLE) return texts;
		// Empty text views add nothing, which keeps blank labels out of the compared lists.
		if (view instanceof TextView text && text.length() > 0) texts.add(text.getText().toString());
		// Children are visited depth first in child order, and that is the order in which the
		// texts are listed.
		for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
		return texts;
	}

	/** The colours in a text view of a row, with their ranges. */
	static List<String> spans(View row, int id) {
		Spanned text = (Spanned) ((TextView) row.findViewById(id)).getText();
		// Only foreground and background colour spans are expected, since any other CharacterStyle
		// fails the cast; each entry gives the colour as eight hex digits, then the start and end
		// offsets.
		return List.of(text.getSpans(0, text.length(), CharacterStyle.class)).stream().map(span -> String.format("%08x %d-%d",
				span instanceof ForegroundColorSpan f ? f.getForegroundColor() : ((BackgroundColorSpan) span).getBackgroundColor(),
				text.getSpanStart(span), text.getSpanEnd(span))).toList();
	}
}
