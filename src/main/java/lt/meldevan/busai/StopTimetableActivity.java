/*
 * Shows the next departures from one stop toward a given next stop for the current weekday.
 * onCreate reads the two stop ids, titles the screen with their names, wires a map button and a
 * favorite toggle, and starts LoadTimetableTask. The task finds routes whose stop list contains
 * the pair back to back, parses each route's times with Route, and keeps departures from today's
 * trips at or after the current minute. It then sorts them and writes up to 25 rows of transport,
 * route number, final stop name and HH:MM into a MatrixCursor. onPostExecute binds that cursor to
 * TimetableAdapter.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;
import app.transit.ItemIdComparator;
import app.transit.Route;
import app.transit.Route.Departure;

import java.util.ArrayList;
import java.util.Collections;

import lt.meldevan.busaiklaipeda.R;

public class StopTimetableActivity extends ListActivity {

	/**
	 * Kept open from onCreate to onDestroy, and used by the background task for its queries and
	 * stop name lookups.
	 */
	public DatabaseHelper database;
	public final ActionBarHelper actionBar = new ActionBarHelper(this);
	public String stopId;
	/**
	 * Defines the direction; only routes where this stop directly follows stopId are listed.
	 */
	public String nextStopId;
	public AsyncTask<Void, Void, Void> loadTask;
	/**
	 * Set at the end of doInBackground and read by onPostExecute.
	 */
	public Cursor timetableCursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Set language
        HomeActivity.applyLanguage(this);
        
		setContentView(R.layout.actionbar_listview);
        getListView().setFastScrollEnabled(true);
		
        // Open timetable database
        database = new DatabaseHelper(this);
        database.openDatabase();
        
        // Fetch data from bundle
        final Bundle extras = getIntent().getExtras();
        // The extra keys here are "stopId" and "nextStopId".
        stopId = extras.getString("stopId");
        nextStopId = extras.getString("nextStopId");
        
        // Set stop name
        actionBar.setTitle(database.getStopName(stopId), true);
        
        // Set stop name where you going
        actionBar.setSubtitle(getString(R.string.stop_to) + " " + database.getStopName(nextStopId));
        
        // Map button
        actionBar.addActionButton(R.drawable.ic_title_maps, R.string.home_map, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
		        Bundle bundle = new Bundle();
		        // The map screen is given this stop under the key "stopID".
		        bundle.putString("stopID", stopId);
				
		        Intent intent = new Intent(StopTimetableActivity.this, CityMapActivity.class);
		        intent.putExtras(bundle);
				startActivity(intent);
			}
		});
        
        // Favorite button
        actionBar.toggleFavorite(database, 2, stopId + ";" + nextStopId);
        
        // Load timetable in async task
        loadTask = new LoadTimetableTask().execute();
        
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    	if (loadTask != null) {
    		loadTask.cancel(true);
    	}
        database.close();
    }
    
	/**
	 * Adapter for departure timetable
	 *
	 */
    public static class TimetableAdapter extends CursorAdapter {

        public final String validText;
    	/**
    	 * Indexed by each row's transport value, so every transport code must fall inside the
    	 * array.
    	 */
    	public int[] transportColors;
    	
        public TimetableAdapter(Context t_context, Cursor t_data_cursor) {
            super(t_context, t_data_cursor);
            
            transportColors = t_context.getResources().getIntArray(R.array.transport_colors);
            validText = t_context.getResources().getString(R.string.valid);
        }

        public void bindView(View view, Context context, Cursor cursor) {
        	
            // Item views
        	TextView viewRoutenum = (TextView) view.findViewById(R.id.routenum); // route number
        	TextView viewDestination = (TextView) view.findViewById(R.id.destination); // last stop

        	TextView viewTime = (TextView) view.findViewById(R.id.time); // time
        	
        	// Fetch data from cursor
            String strRoutenum = cursor.getString(cursor.getColumnIndexOrThrow("routenum"));
            String strDestination = cursor.getString(cursor.getColumnIndexOrThrow("destination"));
            String strTime = cursor.getString(cursor.getColumnIndexOrThrow("time"));
            
            int intTransport = cursor.getInt(cursor.getColumnIndexOrThrow("transport"));
            
            // Split valid text from route num
    		final String[] routeNumSplit = strRoutenum.split("[\\(\\)]");
    		strRoutenum = routeNumSplit[0];
    		
            // Set data
            viewRoutenum.setText(strRoutenum);
            
            // Append valid period
            if (routeNumSplit.length > 1) {
            	// The validity note is added as a red second line, so the destination must be
            	// rendered through Html.
            	strDestination += "<br /><font color='#ff0000'>* " + validText + " " + routeNumSplit[1] + "</font>";
            	viewDestination.setText(Html.fromHtml(strDestination));
            } else {
            	viewDestination.setText(strDestination);
            }
            
            // Set arrival time
            viewTime.setText(strTime);
            
            // Transport color
            viewRoutenum.setTextColor(transportColors[intTransport]);
            
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.stoptimetable_row, parent, false);
            bindView(view, context, cursor);

            return view;
        }

    }
	
    /**
	 * Load departure timetable data in background
	 * 
	 */
	public class LoadTimetableTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() { }

		@Override
		public Void doInBackground(Void... params) {
			
			// Read data
			Cursor routesCursor = database.database.query("tbl_routes",
					new String[] {"_id", "routenum", "transport", "routestops", "times"},
					"routestops LIKE ?",
					new String[] {"%;" + stopId + ";" + nextStopId + ";%"}, null, null, null);
			
			// Fetch now time (1-7)
			final Time nowTime = new Time();
			nowTime.setToNow();
			// Minutes since midnight, so 14:05 gives 845.
			final int nowMinutes = (nowTime.hour * 60) + nowTime.minute; // get minutes
			int nowDay = nowTime.weekDay; // get week day
			// weekDay counts Sunday as 0, so Sunday is remapped to make the days 1 (Monday) to 7
			// (Sunday), the digits searched for in each group.
			if (nowDay == Time.SUNDAY) nowDay = 7;

			// Store columns
            String[] tempCols = new String[] {
            		"_id", "transport", "routenum", "destination", "time"
            	};
    		
            // Store rows
            MatrixCursor timetableCursor = new MatrixCursor(tempCols);

            // Store departure times
        	final ArrayList<Departure> departureList = new ArrayList<Departure>();

        	// Store route info
        	final ArrayList<String[]> arrayRoutes = new ArrayList<String[]>();

			// Iterate all rows
			int routeCounter = 0;
			// If no route matches, no row is read and the list stays empty.
			if (routesCursor.moveToFirst()) do {

				// Fetch stops
				final String strStopIds = routesCursor.getString(routesCursor.getColumnIndex("routestops"));
				// The leading separator is dropped before splitting, as in the route stops screen.
				final String[] arrayStops = strStopIds.substring(1, strStopIds.length()).split(";");
				
				// Fetch departures data
				final String strTimes = routesCursor.getString(routesCursor.getColumnIndex("times"));

				// Find stop
				int stopOffset = 0;
				// Stops at the first entry equal to stopId.
				while ((stopOffset < arrayStops.length) && !arrayStops[stopOffset].contentEquals(stopId)) {
					stopOffset++;
				}

				if (stopOffset < arrayStops.length) { // if stop in current route

					// Parse route
					final Route curRoute = new Route(strTimes, stopOffset, database.context);
					
					// The number of groups is taken as the number of trips on this route.
					final int tripCount = curRoute.timetable.groups.size();

					// The departure times for this stop start at index trip count × stop offset,
					// and each trip then adds its own index i.
					final int firstDeparture = tripCount * curRoute.offset;
					
					// Check valid weekdays
					int startValid = -1;
					int endValid = -1;
					// Each group's text is searched for today's digit. startValid is the first
					// match and endValid the last, and every trip between them is taken, so one
					// day's trips must be contiguous.
					for (int i = 0; i < curRoute.timetable.groups.size(); i++) {
						int met = String.valueOf(curRoute.timetable.groups.get(i)).indexOf(""+nowDay);
						if (met >= 0) {
							if (startValid < 0) startValid = i;
							endValid = i;
						}
					}
					
					if (startValid >= 0 && endValid >= 0) {
						
						// Iterate valid departures 
						for (int i = startValid; i <= endValid; i++) {

							// For example, 10 trips, stop offset 3 and trip 4 read index 34.
							final int mTime = curRoute.timetable.minutes.get(firstDeparture + i);
							
							// Earlier departures are dropped, so trips that left before now never
							// appear.
							if (mTime >= nowMinutes) {
								// Save departure
								Departure d = curRoute.new Departure(mTime, routeCounter);
								departureList.add(d);
							}
							
						}
						
					}

					// Store current route number
					final String[] routeRaw = new String[3];
					routeRaw[0] = routesCursor.getString(routesCursor.getColumnIndex("transport"));
					routeRaw[1] = routesCursor.getString(routesCursor.getColumnIndex("routenum"));
					// The destination shown is the name of the route's last stop.
					routeRaw[2] = database.getStopName(arrayStops[arrayStops.length - 1]);

					// routeCounter grows only for routes containing the stop, keeping it equal to
					// the index in arrayRoutes.
					arrayRoutes.add(routeCounter, routeRaw);

					routeCounter++;
				}

			} while (routesCursor.moveToNext());

			routesCursor.close(); // close cursor

			// Sort departures by time
			Collections.sort(departureList, new ItemIdComparator(database));

			// For each departure
        	for (int i = 0; i < departureList.size(); i++) {

        		// Breaking once i passes 24 keeps at most 25 rows.
        		if (i > 24) break; // limit max departures

        		// Get data
        		int routeOffset = departureList.get(i).routeIndex;

        		// Append to cursor
        		timetableCursor.newRow()
        			.add(i)
					.add(arrayRoutes.get(routeOffset)[0])
					.add(arrayRoutes.get(routeOffset)[1])
					.add(arrayRoutes.get(routeOffset)[2])
					.add(
							((departureList.get(i).time / 60) % 24 < 10 ? "0" : "") +
							((departureList.get(i).time / 60) % 24) + ":" +
							((departureList.get(i).time % 60) < 10 ? "0" : "") +
							(departureList.get(i).time % 60)
							);

        	}
        	
			// The local cursor is published to the activity field that onPostExecute binds.
			StopTimetableActivity.this.timetableCursor = timetableCursor;
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			
			// Start managing cursor
	        startManagingCursor(timetableCursor);
			
			// Adapter from cursor
	        final TimetableAdapter adapter = new TimetableAdapter(StopTimetableActivity.this, timetableCursor);
	        setListAdapter(adapter);
	        
			// Hide progress bar
	        findViewById(R.id.progressBar).setVisibility(View.GONE);
	        
	        // Empty text
	        final TextView emptyText = (TextView)findViewById(R.id.emptyText);
	        final int padding = 8;
	        // The padding is in pixels.
	        emptyText.setPadding(padding, padding, padding, padding);
	        
	        // Display no departures for today
	        emptyText.setText(R.string.no_departures_today);
	        
	        // Show empty text
	        emptyText.setVisibility(View.VISIBLE);
		}
		

	}
}
