/*
 * Shows one route's departures from one stop as swipeable tabs, one per day group. onCreate reads
 * the route and stop from the intent extras, fills the action bar and starts LoadTimetableTask.
 * Its doInBackground collects the matching branches of the route from tbl_routes and turns their
 * times into sorted departures. It folds those into per-group MatrixCursors of hour rows plus a
 * next-departure string, stored in cursorsByDay, dayGroups and nextDepartures. onPostExecute then
 * builds SectionsPagerAdapter over those fields and selects today's tab, so the adapter must not
 * exist before the task finishes; onDestroy cancels the task and closes the database.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;
import app.transit.IndexComparator;
import app.transit.NameComparator;
import app.transit.Route;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.meldevan.busaiklaipeda.R;

/**
 * Activity that displays route timetable.
 *
 */
public class TimetableActivity extends Activity {

	/**
	 * Flags value passed to every setSpan call in TimetableRowAdapter.bindView.
	 */
	public static final int DEFAULT_FLAGS = 0;
	
	/** Action bar helper. */
    public final ActionBarHelper actionBar = new ActionBarHelper(this);
    
	/** Store departure times for each day. */
	public HashMap<Integer, MatrixCursor> cursorsByDay = new HashMap<Integer, MatrixCursor>();
	
	/** Day numbers for which separate timetables are shown. */
	public List<Integer> dayGroups;
	
    /** View switcher between progress bar and viewPager. */
	public ViewSwitcher viewSwitcher;
	
    /** View pager being displayed. */
    public ViewPager pager;
    
	/** View pager adapter. */
    public SectionsPagerAdapter pagerAdapter;

    /** Database helper. */
    public DatabaseHelper database;

    /** Timetable load, cancelled when the screen is left. */
    public AsyncTask<Void, Void, Void> loadTask;
    
    /** Transport type. */
    public int transportType;

    /** Route number. */
    public String routeNum;
    
    /** ID of the route being displayed. */
    public int routeID;
    
    /** Offset of bus stop for an array containing schedule of this route. */
    public int stopOffset;
    
    /** String containing times of this route for each bus stop. */
    public String times;
    
    /** Bus stop ID. */
    public String stopID;
    
    /** Route type. */
    public String routeType;
    
	/** Contain next departure timestamps for each day group. */
	public SparseArray<String> nextDepartures = new SparseArray<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.applyLanguage(this);
		setContentView(R.layout.actionbar_viewpager_progress);
		
		viewSwitcher = (ViewSwitcher)findViewById(R.id.viewSwitcher);
		database = new DatabaseHelper(this);
		database.openDatabase();
		Bundle extras = getIntent().getExtras();

		// Each key is read without a check, so the starting intent must carry all six extras.
		transportType = extras.getInt("transportType");
		routeNum = extras.getString("routeNum");
		routeID = extras.getInt("routeID");
		stopOffset = extras.getInt("stopOffset");
		stopID = extras.getString("stopID");
		routeType = extras.getString("routeType");
		
        actionBar.setTitle(database.getStopName(stopID), true);
        String routeName = database.getRouteName(routeID);
        // Keeps only the text after the last en dash (0x2013) of the route name; with no dash,
        // lastIndexOf gives -1 and the whole name is used.
        actionBar.setSubtitle(routeNum + "  " + routeName.substring(routeName.lastIndexOf(0x2013) + 1));
        actionBar.addActionButton(R.drawable.ic_title_maps, R.string.home_map, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                extras.putString("stopID", stopID);
                Intent intent = new Intent(TimetableActivity.this, CityMapActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        // The favourite is keyed by transportType;routeNum;routeType;routeID;stopOffset;stopID
        // joined with semicolons in this fixed order.
        actionBar.toggleFavorite(database, 1, transportType + ";" + routeNum + ";" + routeType + ";" + routeID + ";" + stopOffset + ";" + stopID);
		loadTask = new LoadTimetableTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The load may still be running; once cancelled, AsyncTask runs onCancelled instead of
		// onPostExecute, so the pager is not built on the destroyed activity.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		database.close();
	}
	
	/**
	 * Adapter used to display departure times in the listView row.
	 *
	 */
	public static class TimetableRowAdapter extends CursorAdapter {

		/** View holder pattern. */
		public static class CRowViewHolder {

			/** Text view for hour. */
			public TextView hourView;
			
			/** Text view for minutes. */
			public TextView minutesView;
		}
		
		public TimetableRowAdapter(Context context, Cursor cursor) {
			super(context, cursor);	
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// newView attaches the holder, so every row this adapter created carries a
			// CRowViewHolder tag.
			CRowViewHolder holder = (CRowViewHolder)view.getTag();
			
			String hour = cursor.getString(cursor.getColumnIndexOrThrow("hour"));
			String minutes = cursor.getString(cursor.getColumnIndexOrThrow("minutes"));
			String style = cursor.getString(cursor.getColumnIndexOrThrow("style"));
			holder.hourView.setText(hour);
			
			// An empty style string means no minute in this hour row is highlighted.
			if (style.equals("")) {
				holder.minutesView.setText(minutes);
			} else {
				TextView v = holder.minutesView;
				int begin, end;
				
				// parse style
				Pattern p = Pattern.compile("\\{(.*?),(.*?),(.*?)\\}");
				SpannableStringBuilder str = new SpannableStringBuilder(minutes);
				Matcher m = p.matcher(style);
				
				while (m.find()) {
					begin = Integer.parseInt(m.group(3));
					end = begin + 2;
					
					// font graphic style
					switch (Integer.parseInt(m.group(1))) {
					case 1:
						str.setSpan(new ForegroundColorSpan(0xffff0000), begin, end, DEFAULT_FLAGS);
                        break;
					case 2:
						str.setSpan(new ForegroundColorSpan(0xff888888), begin, end, DEFAULT_FLAGS);
						break;
					}
					
					// background style
					switch (Integer.parseInt(m.group(2))) {
					case 1:
						str.setSpan(new BackgroundColorSpan(0xaaffd700), begin, end, DEFAULT_FLAGS);
						break;
					case 2:
						str.setSpan(new BackgroundColorSpan(0xaa00d700), begin, end, DEFAULT_FLAGS);
						break;
					}
				}
				
				v.setText(str, TextView.BufferType.SPANNABLE);
			}
		}
		
		/**
		 * Creates and returns rows for listView of timetables.
		 */
		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Caches both text views in a CRowViewHolder tag so bindView skips findViewById on
			// recycled rows.
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.timetable_row, parent, false);
	        CRowViewHolder holder = new CRowViewHolder();
	        
	        // initialize views to be in use
	        holder.hourView = (TextView)v.findViewById(R.id.hour);
	        holder.minutesView = (TextView)v.findViewById(R.id.minutes);
	        v.setTag(holder);

			return v;
		}
	}

	/**
	 * Adapter for the viewPager that serves as controller for each tab.
	 */
    public class SectionsPagerAdapter extends PagerAdapter {
    	@Override
    	public void startUpdate(View arg0) {}
    	
    	@Override
    	public int getCount() { return dayGroups.size(); }

    	@Override
    	public boolean isViewFromObject(View view, Object obj) { return view == obj; }

    	/**
    	 * The page object returned by instantiateItem is the view itself, which is what
    	 * isViewFromObject compares.
    	 */
    	@Override
    	public void destroyItem(View container, int position, Object view) {
    		((ViewPager) container).removeView((View) view);
    	}

    	@Override
    	public void finishUpdate(View arg0) {}    	

    	@Override
    	public Parcelable saveState() { return null; }

    	@Override
    	public void restoreState(Parcelable savedState, ClassLoader classLoader) {}
    	
    	/**
    	 * Sets tab titles.
    	 */
    	@Override
    	public CharSequence getPageTitle(int position) {
    		// Day groups encode days as digits, Monday 1 to Sunday 7, e.g. 12345 for workdays; any
    		// combination not listed falls back to unknown_day.
    		int group = dayGroups.get(position);
    		int res = R.string.unknown_day;
    		switch(group) {
    		case 1:
    			res = R.string.monday;
    			break;
	    	case 2:
	    		res = R.string.tuesday;
	    		break;
	    	case 3:
	    		res = R.string.wednesday;
	    		break;
	    	case 4:
	    		res = R.string.thursday;
	    		break;
	    	case 5:
	    		res = R.string.friday;
	    		break;
	    	case 6:
	    		res = R.string.saturday;
	    		break;
	    	case 7:
	    		res = R.string.sunday;
	    		break;
    		case 1234:
    			res = R.string.monday_thursday;
    			break;
    		case 56:
    			res = R.string.friday_saturday;
    			break;
    		case 567:
    			res = R.string.friday_weekend;
    			break;
    		case 367:
    			res = R.string.wednesday_weekend;
    			break;
    		case 12345:
    			res = R.string.workday;
    			break;
    		case 123456:
    			res = R.string.workday_saturday;
    			break;
            case 123457:
                res = R.string.workday_sunday;
                break;
    		case 67:
    			res = R.string.weekend;
    			break;
    		case 1234567:
    			res = R.string.everyday;
    			break;
    		}
    		
    		return getResources().getString(res);
    	}
    	
    	/**
    	 * Initializes view pager page and returns it.
    	 */
    	@Override
    	public Object instantiateItem(ViewGroup container, int position) {
    		
    		// The group value keys both cursorsByDay and nextDepartures, and doInBackground stores
    		// an entry in each for every group it adds to dayGroups.
    		int dayGroup = dayGroups.get(position); 
    		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View v = inflater.inflate(R.layout.listview_timetable, null);
    		ListView listView = (ListView)v.findViewById(R.id.listView);
    		// startManagingCursor ties the cursor's lifecycle to the activity's.
    		startManagingCursor(cursorsByDay.get(dayGroup));
    		listView.setAdapter(new TimetableRowAdapter(TimetableActivity.this, cursorsByDay.get(dayGroup)));
    		
    		/* Display text */
    		TextView textView = (TextView)v.findViewById(R.id.textView);
			// An empty string means no departure later today was found for this group.
			String str = nextDepartures.get(dayGroup);
    		if (str.equals("")) {
    			textView.setText(getString(R.string.no_departures_today));
    		} else {
    			textView.setText(getString(R.string.next_departure) + ": " + str);
    		}
    		
    		((ViewPager)container).addView(v, 0);
    		return v;
    	}
    }
    
    /**
     * Asynchronously loads and updates timetable.
     *
     */
    public class LoadTimetableTask extends AsyncTask<Void, Void, Void> {
    	
    	@Override
    	public void onPreExecute() {}
    	
    	@Override
    	public Void doInBackground(Void... params) {
            // Loads the selected route's times into the times field; moveToFirst is unchecked, so
            // routeID must exist in tbl_routes.
            Cursor cursor = database.database.rawQuery("SELECT " + "_id" + ", " + "times" + " FROM tbl_routes" + " WHERE " + "_id" + "=" + routeID, null);
            cursor.moveToFirst();
            times = cursor.getString(cursor.getColumnIndex("times"));
            cursor.close();
			Route r = new Route(times, stopOffset, TimetableActivity.this);
			String type = routeType;
			
			// create a list of bus departures and sort it
			ArrayList<Route.Departure2> departures = new ArrayList<Route.Departure2>();
        	// The Route gets its own DatabaseHelper, opened here and closed at the end of this
        	// method, for the branch query below.
        	r.database = new DatabaseHelper(TimetableActivity.this);
        	// open database
        	r.database.openDatabase();
			String cols[] = {"routetype", "stopoffset", "times", "dirtag"};
			MatrixCursor mc =  new MatrixCursor(cols);
			// Finds rows with the same route number and transport whose routestops contain the
			// stop; the id is matched between semicolons, so stop 10 does not match 105.
			cursor = r.database.database.query("tbl_routes", new String[] {"_id", "routetype", "times", "routestops"}, 
			"routenum = ? AND transport = ? AND routestops LIKE ?", new String[]{routeNum, transportType+"", "%;" + stopID + ";%"}, null, null, null);
			// first and last are the parts before the first and after the last '-' of the selected
			// route type; without a '-' both are the whole type.
			String[] split = type.split("-");
			String first = split[0], last = split[split.length - 1];
			char firstChar = first.charAt(0), lastChar = last.charAt(0);
			// moveToFirst is unchecked, so the branch query must return at least one row.
			cursor.moveToFirst();
			do {
				String routetype = cursor.getString(cursor.getColumnIndex("routetype"));
				// A branch is kept outright when its type contains, or is contained in, the
				// selected type, contains -d, or the selected type has equal first and last parts.
				if (routetype.indexOf(type) >= 0 || type.indexOf(routetype) >= 0 || routetype.indexOf("-d") >= 0 || first.equals(last)) {
				} else if (routetype.indexOf(last) == 0) {
					// With type a-b, a branch starting with b is skipped; continue inside a
					// do-while still runs moveToNext, so the loop advances.
					continue;
				} else if (routetype.indexOf(first) == routetype.length() - 1) {
					// Also skipped when the first match of first is the branch type's final
					// character, e.g. x-a for type a-b.
					continue;
				} else if (routetype.indexOf("-"+lastChar) < 0 && routetype.indexOf(first + "-") < 0 &&
						routetype.indexOf(firstChar + "-") < 0 && (routetype.indexOf('c') < 0 || routetype.indexOf('c') >= routetype.length() - 2)) {
					// Also skipped when the branch has neither '-' before last's first letter nor
					// first or its first letter before '-', and no 'c' ahead of its final two
					// characters.
					continue;
				}
				String routestops = cursor.getString(cursor.getColumnIndex("routestops"));
				// routestops starts with ';', so dropping it and splitting gives the stop ids in
				// order; offset ends at stopID's index, or list.length if absent.
				String[] list = routestops.substring(1, routestops.length()).split(";");
				int offset;
				for (offset = 0; offset < list.length; offset++) {
					if (list[offset].contentEquals(stopID)) {
						break;
					}
				}
				// dirtag is 0 for the selected branch itself, 1 for other branches whose type
				// contains d, and 2 for the rest; it becomes the text colour code of their
				// minutes.
				int dirtag = 0;
				if (!routetype.equals(type)) {
					dirtag = routetype.indexOf("d") >= 0? 1 : 2;
				}
				mc.newRow().add(routetype).add(offset).add(cursor.getString(cursor.getColumnIndex("times"))).add(dirtag);
			} while (cursor.moveToNext());
			cursor.close();
			
			// for each branch, collect all departures
			mc.moveToFirst();
			do {
				// minutes holds every trip's time stop by stop, so this stop's times start at
				// stopoffset times the trip count: with 3 trips and stop index 2 they are entries
				// 6, 7 and 8, while flags and groups are indexed by trip.
				Route.Scanner sc = r.parse(mc.getString(mc.getColumnIndex("times")));
				int offset = mc.getInt(mc.getColumnIndex("stopoffset")) * sc.groups.size();
				int dirtag = mc.getInt(mc.getColumnIndex("dirtag"));
				for (int i = 0; i < sc.groups.size(); i++) {
					Route.Departure2 d = r.new Departure2();
					d.flag = sc.flags.get(i);
					d.minutes = sc.minutes.get(offset + i);
					d.group = sc.groups.get(i);
					d.dirTag = dirtag;
					departures.add(d);
				}
			} while (mc.moveToNext());
			
			// Collections.sort is stable, so NameComparator's order decides and ties keep
			// IndexComparator's order. The grouping loop needs each day group's departures
			// adjacent; a group appearing twice would be added twice and its cursor overwritten.
			Collections.sort(departures, new IndexComparator(r));
			Collections.sort(departures, new NameComparator(r));

			// arrange bus departures by group
			r.dayGroups.clear();
			// departures.get(0) throws on an empty list; at least one departure is assumed. The
			// variable hour tracks the hour of the row being built and nowMinutes holds the current
			// time.
			int hour = departures.get(0).minutes, nowMinutes;
			int dayGroup = departures.get(0).group;
			r.dayGroups.add(dayGroup);
			// hour starts at the first departure's hour, so the first iteration extends the
			// current row instead of closing an empty one.
			hour /= 60;
			Calendar c = Calendar.getInstance();
			// current time in minutes since midnight
			nowMinutes = 60 * c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE);

			cols = new String[]{"_id", "hour", "minutes", "style"};
            // Each row is one hour of one day group: _id is the loop index where the row was
            // closed, hour is taken modulo 24, minutes lists values like " 05 20 45", and style
            // lists the highlight entries read by TimetableRowAdapter.
            MatrixCursor rows = new MatrixCursor(cols);
            String minutes = "", styles = "";
            int numDepartures = 0;
            String nextDeparture = "";
            int currentGroup = dayGroup;
            int i;
            for (i = 0; i < departures.size(); i++) {
            	int time = departures.get(i).minutes;
            	dayGroup = departures.get(i).group;
            	int h = time / 60;
            	int min = time % 60;
            	// Every minute value takes three characters, a space and two digits, e.g. 5
            	// becomes " 05"; the style start indexes depend on that width.
            	String str = (min < 10? " 0" : " ") + min;
            	int style = departures.get(i).dirTag + departures.get(i).flag;

            	// A new hour or a new day group closes the current row first.
            	if (h != hour || dayGroup != currentGroup) {
					rows.newRow()
		               .add(i)
		               .add(hour % 24)
		               .add(minutes)
		               .add(styles);
                    minutes = ""; styles = "";
					// On a group change, the finished cursor and next-departure text are stored
					// under the old group and the counters reset, giving each group its own page.
					if (dayGroup != currentGroup) {
						r.dayGroups.add(dayGroup);
						r.cursorsByDay.put(currentGroup, rows);
						rows = new MatrixCursor(cols);
						r.nextDepartures.append(currentGroup, nextDeparture);
						nextDeparture = "";
						numDepartures = 0;
					}
                    // In a fresh row minutes is empty, so the start index is str.length() - 2 = 1,
                    // just after the leading space.
                    styles += style > 0? "{" + departures.get(i).dirTag + "," + departures.get(i).flag + "," + (str.length() - 2) + "}" : "";
                    minutes += str;
                    currentGroup = dayGroup;
                    hour = h;
            	} else {
                    minutes += str;
                    // The value was appended first here, so minutes.length() - 2 points at its two
                    // digits, e.g. 4 after " 05 20".
                    styles += style > 0? "{" + departures.get(i).dirTag + "," + departures.get(i).flag + "," + (minutes.length() - 2) + "}" : "";
            	}
            	
            	/* Display text */
            	if (time > nowMinutes && numDepartures < 2) {
            		int hourOfDay = h % 24;
            		nextDeparture += " " + (hourOfDay < 10? "0" : "") + hourOfDay + ":" + (min < 10? "0" : "") + min + " ";
            		numDepartures++;
            	}
            }
            // The last open row is never closed inside the loop, so it and its group's text are
            // stored here.
            rows.newRow()
            .add(i)
            .add(hour % 24)
            .add(minutes)
            .add(styles);
			r.cursorsByDay.put(dayGroup, rows);
			r.nextDepartures.append(dayGroup, nextDeparture);
			mc.close();
			r.database.close();
			
			// Hands the results to the fields SectionsPagerAdapter reads; this runs before
			// onPostExecute creates the adapter.
			cursorsByDay = r.cursorsByDay;
			dayGroups = r.dayGroups;
			nextDepartures = r.nextDepartures;
			return null;
    	}
    	
    	@Override
    	public void onPostExecute(Void param) {
    		pagerAdapter = new SectionsPagerAdapter();
            pager = (ViewPager)findViewById(R.id.pager);
        	pager.setAdapter(pagerAdapter);
        	pager.setOffscreenPageLimit(2);
        	PagerTabStrip ts = (PagerTabStrip)findViewById(R.id.pager_title_strip);
        	ts.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator));
        	ts.setDrawFullUnderline(true);
        	Time nowTime = new Time();
        	nowTime.setToNow();
        	// Time.weekDay counts Sunday as 0, so it is mapped to 7 to match the day digits in the
        	// group codes; Monday to Saturday already give 1 to 6.
        	String nowDay = nowTime.weekDay == Time.SUNDAY? "7" : String.valueOf(nowTime.weekDay);
        	int selected = 0;
        	// Searches from the last group down for a code containing today's digit, stopping at 0
        	// if none does. With groups 12345, 6, 7 on Saturday, index 2 fails and index 1 is
        	// selected.
        	if (dayGroups.size() > 1) {
	        	for (selected = dayGroups.size() - 1; selected > 0 && String.valueOf(dayGroups.get(selected)).indexOf(nowDay) < 0; 
	        		selected--);
        	}
        	pager.setCurrentItem(selected);
        	viewSwitcher.showNext();
    	}
    }
}
