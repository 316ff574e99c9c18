/*
 * Drives favourites end to end on the bundled database. One test adds favourites with the star
 * buttons of the route, timetable and stop-pair screens, then checks the pages and rows of
 * FavoritesActivity, that rows reopen their screens with the same extras, removal from the context
 * menu and putting stars out. The others write rows straight into tbl_favorites through
 * DatabaseHelper, to check which survive a database upgrade and that timetable favourites keep the
 * stop offset. Every screen is opened through open, which sets the intent's class and idles so
 * loading tasks finish first.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.transit.DatabaseHelper;
import lt.meldevan.busaiklaipeda.R;

public class FavoritesTest extends AppTest {

	@Test
	public void starsOnTheDetailScreensFillFavouritesWhichOpenAndRemoveThem() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.home_btn_favorites).performClick();
		// The intent is kept and opened only after all stars are pressed, so the favourites screen
		// loads all three kinds.
		Intent toFavourites = shadowOf(home).getNextStartedActivity();

		// Route 1 of the buses, its variant a-b, its stop Centras; the stop Žvejų g. towards Turgaus aikštė
		RouteTypeActivity route = open(RouteTypeActivity.class, new Intent().putExtra("transportType", 0).putExtra("routeNum", "1"));
		press(route, R.drawable.ic_title_star, R.drawable.ic_title_star_sel, R.string.route_added_to_favorites);
		// First variant row of route 1, then the third stop on it, whose timetable intent is kept
		// for later comparison.
		click(route.getListView(), 0);
		RouteStopsActivity stops = open(RouteStopsActivity.class, shadowOf(route).getNextStartedActivity());
		click(stops.getListView(), 2);
		Intent fromRouteStops = shadowOf(stops).getNextStartedActivity();
		press(open(TimetableActivity.class, fromRouteStops), R.drawable.ic_title_star, R.drawable.ic_title_star_sel, R.string.timetable_added_to_favorites);
		press(open(StopTimetableActivity.class, new Intent().putExtra("stopId", "101").putExtra("nextStopId", "102")),
				R.drawable.ic_title_star, R.drawable.ic_title_star_sel, R.string.added_to_favorites);

		FavoritesActivity fav = open(FavoritesActivity.class, toFavourites);
		String[] cats = fav.getResources().getStringArray(R.array.favorites_cat_list);
		// Every category now has a favourite, so every category title appears as a page.
		assertEquals(Arrays.asList(cats), titles(fav));
		// Pages are found by their adapter type, not by position.
		ListView routes = page(fav, FavoritesActivity.RouteNumAdapter.class);
		assertEquals("1 Žvejų g. – Šiaurės prospektas", shows(routes, 0, R.id.RouteNum, R.id.RouteName));
		ListView timetables = page(fav, FavoritesActivity.TimetableAdapter.class);
		assertEquals("1 Centras Žvejų g. – Šiaurės prospektas", shows(timetables, 0, R.id.route_num, R.id.stop_name, R.id.route_name));
		ListView stopPairs = page(fav, FavoritesActivity.StopsAdapter.class);
		assertEquals("Žvejų g. " + fav.getString(R.string.stop_to) + " Turgaus aikštė", shows(stopPairs, 0, R.id.stop_name, R.id.nextstop_name));

		// Each row opens its screen with the extras that screen reads
		click(routes, 0);
		RouteTypeActivity routeAgain = open(RouteTypeActivity.class, shadowOf(fav).getNextStartedActivity());
		assertEquals("1 " + fav.getResources().getStringArray(R.array.transport_list_single)[0], title(routeAgain));
		click(stopPairs, 0);
		assertEquals("Žvejų g.", title(open(StopTimetableActivity.class, shadowOf(fav).getNextStartedActivity())));
		click(timetables, 0);
		Intent toTimetable = shadowOf(fav).getNextStartedActivity();
		// Each extra that the route stops screen sent must come back equal from the favourites
		// row.
		for (String key : fromRouteStops.getExtras().keySet()) {
			assertEquals(key, fromRouteStops.getExtras().get(key), toTimetable.getExtras().get(key));
		}
		TimetableActivity timetableAgain = open(TimetableActivity.class, toTimetable);
		assertEquals("Centras", title(timetableAgain));

		// Long-press "Remove" on the stop row: the list reloads without it, at the tab last used
		fav.viewPager.setCurrentItem(2);
		View row = stopPairs.getAdapter().getView(0, null, stopPairs);
		// onContextItemSelected finds the row through the item's menu info, so a menu item is
		// built that returns info for row 0; item id 0, together with the toast checked below, is
		// the remove action.
		final ContextMenuInfo info = new AdapterContextMenuInfo(row, 0, stopPairs.getAdapter().getItemId(0));
		fav.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
		assertEquals(fav.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(cats[0], cats[1]), titles(fav));
		assertEquals(1, fav.viewPager.getCurrentItem());

		// The stars, lit from the table, put out on their screens: coming back, the list tells how to add some
		press(routeAgain, R.drawable.ic_title_star_sel, R.drawable.ic_title_star, R.string.route_removed_from_favorites);
		press(timetableAgain, R.drawable.ic_title_star_sel, R.drawable.ic_title_star, R.string.timetable_removed_from_favorites);
		// Returning from the timetable screen makes the favourites screen reload, now with nothing
		// saved.
		shadowOf(fav).receiveResult(toTimetable, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(fav.getString(R.string.add_favorites_info), ((TextView) fav.findViewById(5)).getText().toString());
	}

	@Test
	public void anUpgradeKeepsTheFavouritesThatStillMatchTheNewData() {
		// Eleven rows as "cat:uri"; the upgrade keeps only the five expected below.
		favourites("0:0;1", "0:1;3", "0:0;3", "1:0;1;a-b;1;2;103", "1:0;1;a-b;1;9;106", "1:0;1;a-x;9;0;101",
				"2:101;102", "2:102;101", "2:101;103", "2:101;105", "3:101;102");
		// At the current version nothing is checked
		assertEquals(11, favourites().size());

		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.openDatabase();
		// Setting version 0 makes the next open, inside favourites(), upgrade: it drops the
		// favourites that no longer match the data and sets the version to 1.
		db.database.setVersion(0);
		db.close();
		assertEquals(Arrays.asList("0:0;1", "0:1;3", "1:0;1;a-b;1;2;103", "2:101;102", "2:102;101"), favourites());
		db.openDatabase();
		assertEquals(1, db.database.getVersion());
		db.close();
	}

	@Test
	public void aTimetableFavouriteOpensAtTheOffsetTheRouteStopsGive() {
		RouteStopsActivity stops = open(RouteStopsActivity.class, new Intent().putExtra("transportType", 0).putExtra("routeNum", "1")
				.putExtra("routeID", 1).putExtra("routeType", "a-b"));
		ListView stopRows = stops.getListView();
		// One favourite per stop row of variant a-b, each with its row index as offset and the
		// stop id the row shows.
		int count = stopRows.getAdapter().getCount();
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			uris.add("1:0;1;a-b;1;" + i + ";" + shows(stopRows, i, R.id.stop_id));
		}
		// Two more that match no data; the favourites page must still have exactly one row per
		// stop.
		uris.add("1:0;1;a-b;1;9;106"); // not on this variant: no row
		uris.add("1:0;99;a-b;1;0;101"); // no such route any more: no row
		favourites(uris.toArray(new String[0]));

		ListView timetables = page(open(FavoritesActivity.class, new Intent()), FavoritesActivity.TimetableAdapter.class);
		assertEquals(count, timetables.getAdapter().getCount());
		for (int i = 0; i < count; i++) {
			click(stopRows, i);
			Intent fromRouteStops = shadowOf(stops).getNextStartedActivity();
			click(timetables, i);
			// The page's context is the favourites activity, which starts the timetable.
			Intent fromFavourites = shadowOf((Activity) timetables.getContext()).getNextStartedActivity();
			assertEquals(fromRouteStops.getStringExtra("stopID"), fromFavourites.getStringExtra("stopID"));
			// -9 as default makes a missing offset extra fail the comparison.
			assertEquals(fromRouteStops.getIntExtra("stopOffset", -9), fromFavourites.getIntExtra("stopOffset", -9));
		}
	}

	/** Installs the database and saves the favourites given as "cat:uri"; with none, lists those saved so. */
	private static List<String> favourites(String... favourites) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.openDatabase();
		for (String favourite : favourites) {
			ContentValues values = new ContentValues();
			// The category is the first character only, so it must be one digit followed by a
			// separator; the uri starts at index 2.
			values.put("cat", Integer.valueOf(favourite.substring(0, 1)));
			values.put("uri", favourite.substring(2));
			db.database.insert("tbl_favorites", null, values);
		}
		// Lists every saved row as "cat:uri", ordered by category then uri, so the result is
		// stable.
		Cursor c = db.database.rawQuery("SELECT cat || ':' || uri FROM tbl_favorites ORDER BY cat, uri", null);
		List<String> saved = new ArrayList<>();
		while (c.moveToNext()) {
			saved.add(c.getString(0));
		}
		c.close();
		db.close();
		return saved;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClass lets an intent started elsewhere, or a bare one, open the given screen; idle
		// then runs the screen's loading tasks.
		T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
		idle();
		return activity;
	}

	private static void press(Activity screen, int before, int after, int toast) {
		// The star is the last button each screen adds to its action bar
		ViewGroup bar = screen.findViewById(R.id.actionbar_compat);
		ImageButton star = (ImageButton) bar.getChildAt(bar.getChildCount() - 1);
		// Checks the star's drawable resource before and after the click, then the toast the click
		// shows.
		assertEquals(before, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(after, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.actionbar_title)).getText().toString();
	}

	private static List<String> titles(FavoritesActivity fav) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < fav.pagerAdapter.getCount(); i++) {
			titles.add(fav.pagerAdapter.getPageTitle(i).toString());
		}
		return titles;
	}

	private static ListView page(FavoritesActivity fav, Class<?> adapter) {
		for (int i = 0; i < fav.viewPager.getChildCount(); i++) {
			View page = fav.viewPager.getChildAt(i);
			// Returns null when no page has that adapter, so a missing page fails at first use.
			if (page instanceof ListView && adapter.isInstance(((ListView) page).getAdapter())) {
				return (ListView) page;
			}
		}
		return null;
	}

	/** The texts a row shows, joined by spaces. */
	private static String shows(ListView list, int position, int... ids) {
		// Builds a fresh row view for the position from the adapter.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			texts.append(texts.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
		}
		return texts.toString();
	}

	private static void click(ListView list, int position) {
		// Clicks with the row's view, position and id, as a tap on the list would pass them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}
}
