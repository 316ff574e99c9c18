/*
 * Lists route numbers in one swipeable tab per transport type. onCreate reads the distinct
 * transport values from tbl_routes and hands them to SectionsPagerAdapter. That adapter titles
 * each tab from the transport_list array and, in instantiateItem, queries that transport's routes
 * and shows them through RouteNumAdapter. Tapping a row opens RouteTypeActivity with the transport
 * type and the full route number. The database opened in onCreate serves every page query and is
 * closed in onDestroy.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import lt.meldevan.busaiklaipeda.R;

/**
 * Class that displays all transport types and their routes available.
 */
public class TransportActivity extends Activity {
	
	/** Action bar helper. */
	public final ActionBarHelper actionBar = new ActionBarHelper(this);
	/** View pager being displayed. */
	public ViewPager pager;

	/** View pager adapter. */
	public SectionsPagerAdapter pagerAdapter;

	/** Database helper. */
	public DatabaseHelper database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.applyLanguage(this);
		setContentView(R.layout.actionbar_viewpager);
		actionBar.setTitle(getResources().getString(R.string.home_transport), true);
		database = new DatabaseHelper(this);
		database.openDatabase();
		
		List<Integer> transports = new ArrayList<Integer>();
		// Grouping by transport and sorting ascending gives each transport value once, in order;
		// the do-while assumes at least one row exists.
		Cursor cursor = database.database.query(true, "tbl_routes", new String[] { "_id" , "transport"}, 
				null, null, "transport", null, "transport ASC", null);
		cursor.moveToFirst();
		do {
			transports.add(cursor.getInt(cursor.getColumnIndex("transport")));
		} while (cursor.moveToNext());
		cursor.close();
		pagerAdapter = new SectionsPagerAdapter(transports);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOffscreenPageLimit(2);
		PagerTabStrip ts = (PagerTabStrip) findViewById(R.id.pager_title_strip);
		ts.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator));
		ts.setDrawFullUnderline(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		database.close();
	}

	/**
	 * Adapter used to display routes.
	 * 
	 */
	public static class RouteNumAdapter extends CursorAdapter {

		/** Transport type, used as index into the colors array. */
		public int colorIndex;
		/**
		 * Colours from transport_colors, picked by colorIndex.
		 */
		public int[] colors;
		/**
		 * Localized label shown before a route number's bracketed note.
		 */
		public final String validText;

		public RouteNumAdapter(Context context, Cursor cursor, Integer color) {
			super(context, cursor);
			colorIndex = color;
			colors = context.getResources().getIntArray(R.array.transport_colors);
			validText = context.getResources().getString(R.string.valid);
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			TextView numView = (TextView) v.findViewById(R.id.RouteNum);
			TextView nameView = (TextView) v.findViewById(R.id.RouteName);
			ImageView lowfloorView = (ImageView) v.findViewById(R.id.lowfloor);
			// get values from cursor
			String routeNum = cursor.getString(cursor.getColumnIndexOrThrow("routenum"));
			String routeName = cursor.getString(cursor.getColumnIndexOrThrow("routename"));

			// set the values in the views
			v.setTag(routeNum);
			// Route numbers may carry a bracketed note: "7(x)" splits into "7" and "x", so 7 is
			// shown as the number and the name gets a red line "* <valid> x". The tag set above
			// keeps the full string for the click handler.
			String[] split = routeNum.split("[\\(\\)]");
			numView.setText(split[0]);
			if (split.length > 1) {
				nameView.setText(Html.fromHtml(routeName + "<br /><font color='#ff0000'>* " + validText + " " + split[1] + "</font>"));
			} else {
				nameView.setText(routeName);
			}
			numView.setTextColor(colors[colorIndex]);
			// lowfloor 1 shows the low-floor icon, 2 the small-bus icon, and any other value hides
			// the image.
			int floor = cursor.getInt(cursor.getColumnIndexOrThrow("lowfloor"));
			if (floor == 1) {
				lowfloorView.setVisibility(View.VISIBLE);
				lowfloorView.setImageResource(R.drawable.lowfloor);
			} else if (floor == 2) {
				lowfloorView.setVisibility(View.VISIBLE);
				lowfloorView.setImageResource(R.drawable.smallbus);
			} else {
				lowfloorView.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.routenum_row, parent, false);
			// Binding here fills the row as soon as it is created.
			bindView(v, context, cursor);
			return v;
		}
	}

	/**
	 * Adapter for the viewPager that serves as controller for each tab.
	 */
	public class SectionsPagerAdapter extends PagerAdapter {
		
		public List<Integer> transports;
		/**
		 * Tab titles are indexed by the transport value itself, so each transport number must be a
		 * valid index into transport_list.
		 */
		public String titles[];
		/**
		 * Holds only the list of the page most recently instantiated.
		 */
		public ListView listView;
		
		public SectionsPagerAdapter(List<Integer> trans) {
			transports = trans;
			titles = getResources().getStringArray(R.array.transport_list);
		}
		
		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return transports.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public void finishUpdate(View arg0) {
		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void restoreState(Parcelable savedState, ClassLoader classLoader) {
		}
		
		/**
		 * Sets tab titles.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[transports.get(position)];
		}

		/**
		 * Initializes view pager page and returns it.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final int transportType = transports.get(position);
			// The self-join keeps, for each route number of this transport, only the row with the
			// smallest _id. A t1 row that finds a t2 with the same number and transport and a
			// lower _id has a non-null t2.routenum and is dropped; with _id 5 and 9 for route 3,
			// only 5 remains.
			Cursor cursor = database.database.rawQuery("SELECT t1." + "_id" + ", t1." + "transport" + ", t1." + "routenum" + ", t1." + "routename" + ", t1." + "lowfloor" + ", t1." + "routetype" + " FROM tbl_routes AS t1 LEFT OUTER JOIN tbl_routes AS t2 ON t1." + "routenum" + " = " + "t2." + "routenum"
					+ " AND t1." + "_id" + " > " + "t2." + "_id" + " AND t1." + "transport" + " = " + "t2." + "transport" + " WHERE " + "t2." + "routenum" + " IS NULL AND t1."
					+ "transport" + " = " + transportType, null);
			// The cursor stays open for the adapter and is managed through the activity's
			// lifecycle.
			startManagingCursor(cursor);
			View view = getLayoutInflater().inflate(R.layout.listview_progressbar, null, false);
			listView = (ListView) view.findViewById(android.R.id.list);
			listView.setAdapter(new RouteNumAdapter(TransportActivity.this, cursor, transportType));
			listView.setFastScrollEnabled(true);
			//Set onclick listener
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tag set in bindView holds the full route number, bracketed note
					// included.
					String routeNum = (String) view.getTag();
					Bundle extras = new Bundle();
					extras.putInt("transportType", transportType);
					extras.putString("routeNum", routeNum);
					Intent intent = new Intent(TransportActivity.this, RouteTypeActivity.class);
					intent.putExtras(extras);
					startActivity(intent);
				}
			});

			((ViewPager) container).addView(view, 0);
			return view;
		}
	}
}
