/*
 * Lists the stops of one route variant in route order. onCreate reads the transport type, route
 * number, route id and route type from the intent and keeps the database open for the activity's
 * lifetime. It then starts LoadStopsTask, which reads the route's stop id string from tbl_routes,
 * splits it, and looks up each stop's name. The rows are built into a MatrixCursor whose _id is
 * the stop's position along the route. onPostExecute binds that cursor to the list on the UI
 * thread. A click forwards all the route extras, plus the stop's position and id, to
 * TimetableActivity.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;

import lt.meldevan.busaiklaipeda.R;

/**
 * Show list of stops on particular route
 * 
 */
public class RouteStopsActivity extends ListActivity {

	/**
	 * Shared by onCreate, the background task and the map button, and closed in onDestroy.
	 */
	public DatabaseHelper database;
	public final ActionBarHelper actionBar = new ActionBarHelper(this);
	/**
	 * Written by doInBackground on a worker thread and read in onPostExecute on the UI thread.
	 */
	public Cursor stopsCursor;
	/**
	 * Index into the transport_list_single string array, so it must be within that array's bounds.
	 */
	public int transportType;
	public String routeNum;
	public int routeId;
    public String routeType;
	public AsyncTask<Void, Void, Void> loadTask;
	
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
        Bundle extras = getIntent().getExtras();
        transportType = extras.getInt("transportType");
        routeNum = extras.getString("routeNum");
        // The key is "routeID"; a missing key yields 0.
        routeId = extras.getInt("routeID");
        routeType = extras.getString("routeType");
        
		// Transport types
		final String[] transport = getResources().getStringArray(R.array.transport_list_single);
		
		// Set title (transport, route num)
        actionBar.setTitle(routeNum + " "+ transport[transportType], true);
        
        // Set subtitle (route name)
        actionBar.setSubtitle(database.getRouteName(routeId));
		
		// Map button
		actionBar.addActionButton(R.drawable.ic_title_maps, R.string.home_map, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final Intent intent = new Intent(getApplicationContext(), CityMapActivity.class);
				
				// Pass data (route id)
		        Bundle bundle = new Bundle();
		        // The map screen receives only the route id, not the stop list.
		        bundle.putInt("routeID", routeId);
				intent.putExtras(bundle);

				startActivity(intent);
			}
		});
		
        // Load data in async task
        loadTask = new LoadStopsTask().execute();
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    	if (loadTask != null) {
    		// Once cancelled, onPostExecute is not delivered, so the adapter is never bound after
    		// destruction.
    		loadTask.cancel(true);
    	}
        database.close();
    }
	
    /**
	 * On list item click 
	 */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Get stop id
        final TextView stopId = ((TextView) v.findViewById(R.id.stop_id));
		// The adapter fills this view from the "sid" column, so it holds the stop's id as text.
		final String strStopId = (String) stopId.getText();
        
		// Pass data
        Bundle bundle = new Bundle();
        bundle.putInt("transportType", transportType);
        bundle.putString("routeNum", routeNum);
        bundle.putInt("routeID", routeId);
        // id is the MatrixCursor _id, which is the stop's zero-based position in the route, not a
        // database key.
        bundle.putInt("stopOffset", (int) id);
        bundle.putString("stopID", strStopId);
        bundle.putString("routeType", routeType);
        
        final Intent intent = new Intent(this, TimetableActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        
    }
	
    /**
	 * Load stops data in background
	 */
    public class LoadStopsTask extends AsyncTask<Void, Void, Void> {
    	
		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		public Void doInBackground(Void... params) {
			
			// Query stops id list
			String querystr = "SELECT _id, routestops FROM tbl_routes WHERE _id=" + routeId;
			Cursor routesCursor = database.database.rawQuery(querystr, null);
			// One row is expected for the route id taken from the intent.
			routesCursor.moveToFirst();
			
			// Load stop ids
			String stopIds = routesCursor.getString(routesCursor.getColumnIndex("routestops"));
			// The stored list begins with a separator that is dropped here; for example ";12;34;"
			// becomes "12;34;".
			stopIds = stopIds.substring(1, stopIds.length()); // skip first
			routesCursor.close(); // close cursor
			
			// Parse stop ids
			String[] stopsArray = stopIds.split(";");
			String[] tableColumns = new String[] {"_id", "sid", "name"};
			// The _id column is included because a cursor-backed list adapter needs it.
			stopsCursor = new MatrixCursor(tableColumns);
			for (int i = 0; i < stopsArray.length; i++) {
	
				// Query stops name
				querystr = "SELECT _id, sid, name FROM tbl_stops WHERE sid=?";
				// One query is run per stop, with the id bound as a parameter.
				Cursor tempCursor = database.database.rawQuery(querystr, new String[] {stopsArray[i]});
				tempCursor.moveToFirst();
	
				// Load stop name
				final String stopName = tempCursor.getString(tempCursor.getColumnIndex("name"));
				
				tempCursor.close(); // close cursor
				
				// Store to cursor
				((MatrixCursor) stopsCursor)
					.newRow()
					.add(i)
					.add(stopsArray[i])
					.add(stopName);
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
	        
			// Start managing cursor
	        startManagingCursor(stopsCursor);
			
	        // Cursor columns
			final String[] from = new String[] {
					"name", "sid"};
			// name goes to the stop name view and sid to the stop_id view, which onListItemClick
			// reads back.
			final int[] to = new int[] {R.id.stopname, R.id.stop_id};
			
			// Adapter from cursor
	        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(RouteStopsActivity.this,
	                R.layout.routestop_row, stopsCursor, from, to);
	        setListAdapter(adapter);
			
			// Hide progress bar
	        findViewById(R.id.progressBar).setVisibility(View.GONE);
	        
	        // Show empty text
	        findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
		}

		
    }
    
}
