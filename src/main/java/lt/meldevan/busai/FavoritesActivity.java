/*
 * Shows the user's saved favorites as a tabbed pager with one list page per favorites category
 * found in tbl_favorites. onCreate opens the database and starts LoadFavoritesTask, which lays out
 * a progress screen, reads the distinct categories in the background, then builds
 * SectionsPagerAdapter or shows a hint when nothing is saved. Each page is built in
 * instantiateItem by splitting the semicolon-separated uri of every favorite in its category and
 * binding the result through one of three CursorAdapters. Their row holders, kept as view tags,
 * feed the click handlers that open detail activities and the context menu that removes a
 * favorite. Removing an item, or returning from a child activity with favoritesChanged set, reruns
 * the load, and the current tab index is kept in default SharedPreferences under
 * "favoritesLastTab".
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;
import text.StringBufferUtil;
import lt.meldevan.busaiklaipeda.R;

public class FavoritesActivity extends Activity
{
	/**
	 * Opened in onCreate and closed in onDestroy; every query in this class goes through its
	 * database member.
	 */
	public DatabaseHelper database;
	public ViewPager viewPager;
	public SectionsPagerAdapter pagerAdapter;
	public final ActionBarHelper actionBar = new ActionBarHelper(this);
	public ViewSwitcher viewSwitcher;
	/**
	 * Written by LoadFavoritesTask.doInBackground and read, then closed, in onPostExecute, so it
	 * only holds a live cursor between those two steps.
	 */
	public Cursor favoritesCursor;
	/**
	 * Holds the most recently started load; each reload replaces it, so only that last task is the
	 * one onDestroy can cancel.
	 */
	public AsyncTask<Void, Void, Void> loadTask;
	/**
	 * Static, so its value is shared by every instance; it is checked after a request-code-1
	 * result and is not reset in this class.
	 */
	public static boolean favoritesChanged;

	/**
	 * Per-row cache for the stop list, attached to the row view as its tag in newView and refilled
	 * on each bind; the click handler reads the two stop ids and the context menu reads rowId.
	 */
	public static class StopRowHolder
	{
		public int rowId;
		public String stopName, nextStopName, stopId, nextStopId;
		public TextView stopNameView, nextStopNameView;
	}

	/**
	 * Per-row cache for the timetable list; every field the click handler puts into the
	 * TimetableActivity bundle is copied here in bindView.
	 */
	public static class TimetableRowHolder
	{
		public int rowId, routeId, stopOffset, transport;
		public String routeNum, routeName, stopId, routeType, stopName;
		public TextView routeNumView, routeNameView, stopNameView;
	}

	/**
	 * Per-row cache for the route list; transport and routeNum are what the click handler passes
	 * on to RouteTypeActivity.
	 */
	public static class RouteRowHolder
	{
		public int rowId, transport;
		public String routeNum, routeName;
		public TextView routeNumView, routeNameView;
		public ImageView lowFloorView;
	}

	/**
	 * Binds the in-memory cursor built for the stops page, whose columns are _id, stopname,
	 * nextstopname, stopid and nextstopid.
	 */
	public static class StopsAdapter extends CursorAdapter
	{
		public StopsAdapter(Context context, Cursor c)
		{
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// CursorAdapter reuses row views, so every field is overwritten here to avoid keeping
			// values from an earlier row.
			final StopRowHolder rowHolder = (StopRowHolder) view.getTag();
			rowHolder.stopName = cursor.getString(cursor.getColumnIndex("stopname"));
			rowHolder.nextStopName = cursor.getString(cursor.getColumnIndex("nextstopname"));
			rowHolder.stopId = cursor.getString(cursor.getColumnIndex("stopid"));
			rowHolder.nextStopId = cursor.getString(cursor.getColumnIndex("nextstopid"));
			// For this page _id is the favorite's own tbl_favorites id, which the remove action
			// deletes by.
			rowHolder.rowId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
			rowHolder.stopNameView.setText(rowHolder.stopName);
			// The second line reads as the localized stop_to text followed by the next stop's
			// name.
			rowHolder.nextStopNameView.setText(view.getResources().getString(
					R.string.stop_to) + " " + rowHolder.nextStopName);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View retView = inflater.inflate(R.layout.fav_stopstimetable_row, parent, false);
			final StopRowHolder rowHolder = new StopRowHolder();
			rowHolder.stopNameView = retView.findViewById(R.id.stop_name);
			rowHolder.nextStopNameView = retView.findViewById(R.id.nextstop_name);
			retView.setTag(rowHolder);
			return retView;
		}
	}

	/**
	 * Binds the in-memory cursor built for the timetables page; the localized validity label is
	 * read once when the adapter is built instead of on every bind.
	 */
	public static class TimetableAdapter extends CursorAdapter
	{
		public final String validLabel;

		public TimetableAdapter(Context context, Cursor c)
		{
			super(context, c);
			validLabel = context.getResources().getString(R.string.valid);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			final TimetableRowHolder rowHolder = (TimetableRowHolder) view.getTag();
			rowHolder.routeNum = cursor.getString(cursor.getColumnIndex("routenum"));
			rowHolder.routeName = cursor.getString(cursor.getColumnIndex("routename"));
			rowHolder.transport = cursor.getInt(cursor.getColumnIndex("transport"));
			rowHolder.routeId = cursor.getInt(cursor.getColumnIndex("routeid"));
			rowHolder.stopOffset = cursor.getInt(cursor.getColumnIndex("stopoffset"));
			rowHolder.stopId = cursor.getString(cursor.getColumnIndex("stopid"));
			rowHolder.routeType = cursor.getString(cursor.getColumnIndex("routetype"));
			rowHolder.stopName = cursor.getString(cursor.getColumnIndex("stopname"));
			rowHolder.rowId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			// route number may carry a validity note in parentheses
			final String splt[] = rowHolder.routeNum.split("[\\(\\)]");
			// Splitting on either parenthesis turns "7(abc)" into ["7", "abc"]: "7" becomes the
			// number and "abc" goes after the label in a red second line; a number without
			// parentheses gives a one-element array and the plain route name.
			rowHolder.routeNumView.setText(splt[0]);
			if (splt.length > 1)
				rowHolder.routeNameView.setText(Html.fromHtml(rowHolder.routeName + "<br /><font color='#ff0000'>* " + validLabel + " " + splt[1] + "</font>"));
			else
				rowHolder.routeNameView.setText(rowHolder.routeName);
			rowHolder.stopNameView.setText(rowHolder.stopName);
			// The transport value indexes the transport_colors resource array, so it has to lie
			// within that array's length.
			final int[] color = context.getResources().getIntArray(R.array.transport_colors);
			rowHolder.routeNumView.setTextColor(color[rowHolder.transport]);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View retView = inflater.inflate(R.layout.fav_timetable_row, parent, false);
			final TimetableRowHolder rowHolder = new TimetableRowHolder();
			rowHolder.routeNumView = retView.findViewById(R.id.route_num);
			rowHolder.routeNameView = retView.findViewById(R.id.route_name);
			rowHolder.stopNameView = retView.findViewById(R.id.stop_name);
			retView.setTag(rowHolder);
			return retView;
		}
	}

	/**
	 * Binds rows of the raw tbl_routes query built for the routes page, using the shared route row
	 * layout with its low-floor icon.
	 */
	public static class RouteNumAdapter extends CursorAdapter
	{
		public final String validLabel;

		public RouteNumAdapter(Context context, Cursor c)
		{
			super(context, c);
			validLabel = context.getResources().getString(R.string.valid);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			final RouteRowHolder rowHolder = (RouteRowHolder) view.getTag();
			rowHolder.routeNum = cursor.getString(cursor.getColumnIndex("routenum"));
			rowHolder.routeName = cursor.getString(cursor.getColumnIndex("routename"));
			rowHolder.transport = cursor.getInt(cursor.getColumnIndex("transport"));
			rowHolder.rowId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			final String splt[] = rowHolder.routeNum.split("[\\(\\)]");
			rowHolder.routeNumView.setText(splt[0]);
			if (splt.length > 1)
				rowHolder.routeNameView.setText(Html.fromHtml(rowHolder.routeName + "<br /><font color='#ff0000'>* " + validLabel + " " + splt[1] + "</font>"));
			else
				rowHolder.routeNameView.setText(rowHolder.routeName);
			final int[] color = context.getResources().getIntArray(R.array.transport_colors);
			rowHolder.routeNumView.setTextColor(color[rowHolder.transport]);
			// hide low floor image
			rowHolder.lowFloorView.setVisibility(View.GONE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View retView = inflater.inflate(R.layout.routenum_row, parent, false);
			final RouteRowHolder rowHolder = new RouteRowHolder();
			rowHolder.routeNumView = retView.findViewById(R.id.RouteNum);
			rowHolder.routeNameView = retView.findViewById(R.id.RouteName);
			rowHolder.lowFloorView = retView.findViewById(R.id.lowfloor);
			retView.setTag(rowHolder);
			return retView;
		}
	}

	/**
	 * Builds one ListView page per entry of categories, the category values in the order
	 * LoadFavoritesTask read them; as an inner class it uses the activity's database and starts
	 * activities on its behalf.
	 */
	public class SectionsPagerAdapter extends PagerAdapter
	{
		public List<Integer> categories;
		public final String[] titles;

		public SectionsPagerAdapter(List<Integer> categories)
		{
			this.categories = categories;
			// Titles are indexed by category value rather than page position, so the array must
			// have an entry for each category number in use.
			titles = getResources().getStringArray(R.array.favorites_cat_list);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// With categories [0, 2], position 1 shows titles[2].
			return titles[categories.get(position)];
		}

		@Override
		public int getCount()
		{
			return categories.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Each page object is the ListView itself, as returned from instantiateItem.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position)
		{
			// Only categories 0, 1 and 2 are filled; any other value yields an empty ListView
			// page.
			final int category = categories.get(position);
			final ListView listView = new ListView(FavoritesActivity.this);
			// category 2: favorite stops
			if (category == 2)
			{
				// For stops the uri holds "stopId;nextStopId".
				final Cursor cursor = database.database.query("tbl_favorites", new String[] { BaseColumns._ID, "uri" }, "cat=?", new String[] { "2" }, null, null, null);
				final String[] cols = { BaseColumns._ID, "stopname", "nextstopname", "stopid", "nextstopid" };
				// CursorAdapter needs an _id column, so the in-memory cursor carries the
				// favorite's _id first.
				final MatrixCursor spoofStopsCursor = new MatrixCursor(cols);
				// The do-while reads the first row without checking; it relies on this page
				// existing only because tbl_favorites has rows with this category.
				cursor.moveToFirst();
				do
				{
					final String[] splt = TextUtils.split(cursor.getString(cursor.getColumnIndexOrThrow("uri")), ";");
					// Columns are added in the order of cols: favorite id, both stop names looked
					// up via getStopName, then the raw ids.
					spoofStopsCursor.newRow().add(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))).add(database.getStopName(splt[0])).add(database.getStopName(splt[1])).add(splt[0]).add(splt[1]);
				} while (cursor.moveToNext());
				cursor.close();

				final StopsAdapter adapter = new StopsAdapter(FavoritesActivity.this, spoofStopsCursor);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						final Bundle bundle = new Bundle();
						final StopRowHolder rowHolder = (StopRowHolder) view.getTag();
						bundle.putString("stopId", rowHolder.stopId);
						bundle.putString("nextStopId", rowHolder.nextStopId);
						final Intent intent = new Intent(view.getContext(), StopTimetableActivity.class);
						intent.putExtras(bundle);
						// Request code 1 is what onActivityResult checks before reloading.
						startActivityForResult(intent, 1);
					}
				});
				// Long-pressing a row then offers the single remove item added in
				// onCreateContextMenu.
				registerForContextMenu(listView);
			}
			// category 0: favorite routes
			else if (category == 0)
			{
				// For routes the uri holds "transport;routenum", and the favorites are merged into
				// one WHERE clause.
				final Cursor cursor = database.database.query("tbl_favorites", new String[] { BaseColumns._ID, "uri" }, "cat=?", new String[] { "0" }, null, null, null);
				final StringBuilder where = new StringBuilder();
				cursor.moveToFirst();
				boolean firstRow = true;
				do
				{
					final String[] splt = TextUtils.split(cursor.getString(cursor.getColumnIndexOrThrow("uri")), ";");
					// Favorites "0;5" and "1;12" give (t1.transport='0' AND t1.routenum='5') OR
					// (t1.transport='1' AND t1.routenum='12').
					if (!firstRow)
						where.append(" OR ");
					where.append("(t1.transport='").append(splt[0]).append("' AND t1.routenum='").append(splt[1]).append("')");
					firstRow = false;
				} while (cursor.moveToNext());
				cursor.close();
				// The self join keeps one row per transport and route number: a t1 row that has a
				// same-number, same-transport row with a smaller _id gets a non-null t2 and is
				// filtered out, leaving the lowest _id.
				final String query = "SELECT t1._id, t1.transport, t1.routenum, t1.routename, t1.lowfloor, t1.routetype FROM tbl_routes AS t1 LEFT OUTER JOIN tbl_routes AS t2 ON t1.routenum = t2.routenum AND t1._id > t2._id AND t1.transport = t2.transport WHERE t2.routenum IS NULL AND (" + where.toString() + ")";
				final Cursor routesCursor = database.database.rawQuery(query, null);
				// The activity closes the cursor when it is destroyed
				startManagingCursor(routesCursor);
				final RouteNumAdapter adapter = new RouteNumAdapter(FavoritesActivity.this, routesCursor);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						final Bundle bundle = new Bundle();
						final RouteRowHolder rowHolder = (RouteRowHolder) view.getTag();
						bundle.putInt("transportType", rowHolder.transport);
						bundle.putString("routeNum", rowHolder.routeNum);
						final Intent intent = new Intent(view.getContext(), RouteTypeActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
				});
			}
			// category 1: favorite timetables
			else if (category == 1)
			{
				// For timetables each favorite is checked against tbl_routes and the matches are
				// collected into one in-memory cursor.
				final Cursor cursor = database.database.query("tbl_favorites", new String[] { BaseColumns._ID, "uri" }, "cat=?", new String[] { "1" }, null, null, null);
				// prepare spoof cursor to put all data in
				final String[] cols = { BaseColumns._ID, "transport", "routenum", "routetype", "routeid", "stopoffset", "stopid", "routename", "stopname" };
				final MatrixCursor spoofTimetableCursor = new MatrixCursor(cols);
				cursor.moveToFirst();
				do
				{
					// uri holds transport id, route num and
					// route type; the stop id is at index 5
					final String[] splt = TextUtils.split(cursor.getString(cursor.getColumnIndexOrThrow("uri")), ";");
					// get route name from database(and to
					// validate favorites array)
					final StringBuffer query = StringBufferUtil.newBuffer("SELECT _id, routename, routestops FROM tbl_routes WHERE (transport='").append(splt[0]).append("' AND routenum='").append(splt[1]).append("' AND routetype='").append(splt[2]).append("') ORDER BY transport, _id");
					final Cursor routeCursor = database.database.rawQuery(query.toString(), null);
					// A favorite can match several tbl_routes rows with the same transport, number
					// and type. Each row is checked, so one favorite can produce several list
					// rows, and one that matches no row any more produces none.
					if (routeCursor.moveToFirst()) do
					{
						final String stopId = splt[5];
						// prejungem stoteles
						final String[] routestops = TextUtils.split(routeCursor.getString(routeCursor.getColumnIndexOrThrow("routestops")), ";");
						// ieskom nurodyto stotelio maršrute
						int i = 0;
						// get stopoffset and validate it
						while (i < routestops.length && !routestops[i].equals(stopId))
							i++;
						// When the stop is no longer on this route, i equals the length and no row
						// is added, so that route row does not show the favorite.
						if (i < routestops.length)
						{
							// The stored offset is the match index minus one: a stop at index 3
							// gives stopOffset 2, and a match on the first stop gives -1.
							--i;
							final int routeId = routeCursor.getInt(routeCursor.getColumnIndexOrThrow(BaseColumns._ID));
							// Values follow the order of cols, with the route row's own _id as
							// routeid and the favorite's _id as the row id.
							spoofTimetableCursor.newRow().add(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))).add(splt[0]).add(splt[1]).add(splt[2]).add(routeId).add(i).add(stopId).add(routeCursor.getString(routeCursor.getColumnIndexOrThrow("routename"))).add(database.getStopName(stopId));
						}
					} while (routeCursor.moveToNext());
					routeCursor.close();
				} while (cursor.moveToNext());
				cursor.close();
				// Create adapter
				final TimetableAdapter adapter = new TimetableAdapter(FavoritesActivity.this, spoofTimetableCursor);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						final Bundle bundle = new Bundle();
						final TimetableRowHolder rowHolder = (TimetableRowHolder) view.getTag();
						// These keys and values are what TimetableActivity receives for the chosen
						// route, direction and stop.
						bundle.putInt("transportType", rowHolder.transport);
						bundle.putString("routeNum", rowHolder.routeNum);
						bundle.putInt("routeID", rowHolder.routeId);
						bundle.putInt("stopOffset", rowHolder.stopOffset);
						bundle.putString("stopID", rowHolder.stopId);
						bundle.putString("routeType", rowHolder.routeType);
						final Intent intent = new Intent(view.getContext(), TimetableActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
				});
				registerForContextMenu(listView);
			}
			// The page is attached to the pager container before being returned as the page key
			// for isViewFromObject.
			container.addView(listView, 0);
			return listView;
		}

		/**
		 * No pager state is saved or restored; saveState returns null and this method ignores what
		 * it is given.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		/**
		 * Neither update hook does any work.
		 */
		@Override
		public void startUpdate(View container)
		{
		}

		@Override
		public void finishUpdate(View container)
		{
		}
	}

	/**
	 * Loads the favorites screen: onPreExecute resets the layout to the progress view,
	 * doInBackground reads the category list, and onPostExecute builds the pager or the
	 * empty-state message on the UI thread.
	 */
	public class LoadFavoritesTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		public Void doInBackground(Void... arg0)
		{
			// Only do DB checks here, no UI changes
			favoritesCursor = database.database.query(true, "tbl_favorites", new String[] { BaseColumns._ID, "cat" }, null, null, "cat", null, "cat ASC", null);
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			final RelativeLayout wrapper = findViewById(R.id.progressWrapper);
			// With no favorites at all the progress bar is hidden and a hint text is added in its
			// place.
			if (favoritesCursor.getCount() > 0)
			{
				final List<Integer> categories = new ArrayList<>();
				favoritesCursor.moveToFirst();
				do
					categories.add(favoritesCursor.getInt(favoritesCursor.getColumnIndex("cat")));
				while (favoritesCursor.moveToNext());
				pagerAdapter = new SectionsPagerAdapter(categories);
				viewPager = findViewById(R.id.pager);
				viewPager.setAdapter(pagerAdapter);
				// A limit of 2 keeps up to two pages on each side of the current one built, so
				// with at most three categories every page stays alive.
				viewPager.setOffscreenPageLimit(2);
				final PagerTabStrip pagerStrip = findViewById(R.id.pager_title_strip);
				pagerStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator));
				pagerStrip.setDrawFullUnderline(true);
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this);
				// Index saved by saveLastTab, defaulting to the first tab.
				int lastSavedItem = preferences.getInt("favoritesLastTab", 0);
				viewPager.setCurrentItem(lastSavedItem); // set last saved tab
				// Flips the switcher from its progress child to the pager.
				viewSwitcher.showNext(); // goto page
			}
			else
			{
				// no favorites found
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				final TextView message = new TextView(FavoritesActivity.this);
				message.setText(R.string.add_favorites_info);
				// Gives the created hint view a fixed id of 5.
				message.setId(5);
				message.setTextSize(18);
				message.setPadding(8, 8, 8, 8);
				message.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				wrapper.addView(message);
			}
			// Closed here because the category values have already been copied into the list.
			favoritesCursor.close();
		}

		@Override
		public void onPreExecute()
		{
			// Runs on every load, so a reload discards the previous pager and views and starts
			// again from the progress layout.
			setContentView(R.layout.actionbar_viewpager_progress);
			viewSwitcher = findViewById(R.id.viewSwitcher);
			// Set action bar settings
			actionBar.setTitle(getResources().getString(R.string.home_favorites), true);
		}
	}

	/**
	 * Reloads only for results from activities started with request code 1 from these lists, and
	 * only when favoritesChanged is set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1)
			if (favoritesChanged)
				loadTask = new LoadFavoritesTask().execute();
	}

	/**
	 * Does nothing before the first successful load has created the pager; commit writes the
	 * preference synchronously.
	 */
	public final void saveLastTab()
	{
		if (viewPager != null)
		{
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this);
			final Editor editor = preferences.edit();
			final int lastUsedPage = viewPager.getCurrentItem();
			editor.putInt("favoritesLastTab", lastUsedPage);
			editor.commit();
		}
	}

	/**
	 * Item id 0, the remove action, finds the favorite's row id through the tapped row's holder
	 * type and deletes it from tbl_favorites.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Stays -1 when the tag is none of the three holder types, and then nothing is deleted.
		int rowNum = -1;
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case 0:
				final Object rowHolder = info.targetView.getTag();
				if (rowHolder instanceof StopRowHolder)
					rowNum = ((StopRowHolder) rowHolder).rowId;
				else if (rowHolder instanceof TimetableRowHolder)
					rowNum = ((TimetableRowHolder) rowHolder).rowId;
				else if (rowHolder instanceof RouteRowHolder)
					rowNum = ((RouteRowHolder) rowHolder).rowId;
				// delete from database
				if (rowNum > -1)
				{
					// The id is passed as a string bind argument matching _id.
					database.database.delete("tbl_favorites", BaseColumns._ID + "=?", new String[] { "" + rowNum });
					Toast.makeText(getApplicationContext(), R.string.removed_from_favorites, Toast.LENGTH_LONG).show();
					// save tab
					saveLastTab();
					// Rebuilds every page so the removed favorite disappears.
					loadTask = new LoadFavoritesTask().execute();
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Language is applied before any resources are read; the layout itself is set later by
	 * LoadFavoritesTask.onPreExecute.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		HomeActivity.applyLanguage(this);
		database = new DatabaseHelper(FavoritesActivity.this);
		database.openDatabase();
		loadTask = new LoadFavoritesTask().execute();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		// Adds one item with id 0, the id onContextItemSelected acts on.
		menu.add(0, 0, 0, R.string.context_remove_item);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A load still running is cancelled, so its result is never shown from the closed
		// database. This is the single place where the database opened in onCreate is closed.
		if (loadTask != null)
			loadTask.cancel(true);
		database.close();
	}

	/**
	 * Storing the tab on every pause lets the next load reopen it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveLastTab();
	}
}
