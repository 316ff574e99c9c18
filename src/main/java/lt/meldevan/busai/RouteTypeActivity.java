/*
 * Lists the variants of one route number for one transport type, grouped under "main" and
 * "secondary" headers. onCreate reads the extras, sets the title, and wires the favorite toggle
 * with the key "transportType;routeNum". It then starts LoadRoutesTask, which queries tbl_routes
 * on a worker thread and binds RouteTypeAdapter on the UI thread. The adapter shows a header
 * wherever a row's routetag differs from the previous row's, and caches that decision for each
 * position. Tapping a variant passes its row _id and type text to RouteStopsActivity.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;

import lt.meldevan.busaiklaipeda.R;

/**
 * Show selected route description and variants to choose
 * 
 */
public class RouteTypeActivity extends ListActivity {

	/**
	 * Open from onCreate until onDestroy, and used by the background query.
	 */
	public DatabaseHelper database;
	public final ActionBarHelper actionBar = new ActionBarHelper(this);
	public Cursor routesCursor;
	public AsyncTask<Void, Void, Void> loadTask;
	public int transportType;
	public String routeNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set language
		HomeActivity.applyLanguage(this);

		setContentView(R.layout.actionbar_listview);

		// Open timetable database
		database = new DatabaseHelper(this);
		database.openDatabase();

		// Fetch data from bundle
		final Bundle extras = getIntent().getExtras();
		// Used both as a query parameter and as an index into transport_list_single.
		transportType = extras.getInt("transportType");
		routeNum = extras.getString("routeNum");

		// Transport types
		final String[] transport = getResources().getStringArray(R.array.transport_list_single);

		// Set Title
		actionBar.setTitle(routeNum + " "+ transport[transportType], true);

		// Favorite button
		actionBar.toggleFavorite(database, 0, transportType + ";" + routeNum);

		// Load data in async task
		loadTask = new LoadRoutesTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (loadTask != null) {
			loadTask.cancel(true);
		}
		// The task is cancelled before the database is closed.
		database.close();
	}

	/**
	 * On list item click 
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Get route type
		final TextView routeType = ((TextView) v.findViewById(R.id.routetype));

		// Pass data
		final Bundle bundle = new Bundle();
		bundle.putInt("transportType", transportType);
		bundle.putString("routeNum", routeNum);
		// id is the _id column of the clicked tbl_routes row, supplied by the cursor adapter.
		bundle.putInt("routeID", (int) id);
		bundle.putString("routeType", (String) routeType.getText());

		// Goto route stops tab
		final Intent intent = new Intent(this, RouteStopsActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	/**
	 * Routes list adapter
	 *
	 */
	public static class RouteTypeAdapter extends CursorAdapter {

		/**
		 * Cache for each cursor position: 0 means not yet decided, 1 means show the header, and 2
		 * means hide it.
		 */
		public int[] separatorFlags;
		
		public RouteTypeAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			// Sized to the cursor's row count so every position has a slot; it is null when there
			// is no cursor.
			separatorFlags = (cursor == null) ? null : new int[cursor.getCount()];
		}

		@Override
	    public void changeCursor(Cursor cursor) {
	        super.changeCursor(cursor);
	        // A new cursor can differ in length or order, so the cache is rebuilt empty.
	        separatorFlags = (cursor == null) ? null : new int[cursor.getCount()];
	    }

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			final RouteViewHolder holder = (RouteViewHolder) view.getTag();
			final int position = cursor.getPosition();
			
			// The name is copied into the holder's reusable char buffer instead of allocating a
			// String for each bind.
			cursor.copyStringToBuffer(cursor.getColumnIndexOrThrow("routename"), holder.nameBuffer);
			holder.routeTag = cursor.getInt(cursor.getColumnIndex("routetag"));
	
	        boolean showSeparator;
	        // Cached decisions skip moving the cursor for rows already bound once.
	        switch (separatorFlags[position]) {
	        case 1:
	        	showSeparator = true;
	        	break;
	        case 2:
	        	showSeparator = false;
	        	break;
	        default:
	        	// The first row always starts a section.
	        	if (position == 0) {
	        		showSeparator = true;
	        	} else {
	        		// Past cursor position
		        	cursor.moveToPosition(position - 1);
		        	showSeparator = (cursor.getInt(cursor.getColumnIndex("routetag")) != holder.routeTag);
		        	// Set cursor back to current position
		        	cursor.moveToPosition(position);
	        	}
	            separatorFlags[position] = (showSeparator ? 1 : 2);
	            break;
	        }

	        if (showSeparator) {
	        	// Tag 1 gets the secondary header and any other tag the main one; rows with tag 0
	        	// are already excluded by the query.
	        	if (holder.routeTag == 1) {
	        		holder.separator.setText(R.string.routes_secondary);
	        	} else {
	        		holder.separator.setText(R.string.routes_main);
	        	}
	            holder.separator.setVisibility(View.VISIBLE);
	        } else {
	            holder.separator.setVisibility(View.GONE);
	        }
	        
			// Only sizeCopied characters are used, since the buffer may hold leftovers from a
			// longer earlier name.
			holder.routeName.setText(holder.nameBuffer.data, 0, holder.nameBuffer.sizeCopied);
			holder.routeType.setText(cursor.getString(cursor.getColumnIndex("routetype")));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.routetype_row, parent, false);

			final RouteViewHolder holder = new RouteViewHolder();
			holder.separator = (TextView) view.findViewById(R.id.separator);
			holder.routeName = (TextView) view.findViewById(R.id.routename);
			holder.routeType = (TextView) view.findViewById(R.id.routetype);
			// The holder is stored in the view tag so bindView can reuse the child views without
			// looking them up again.
			view.setTag(holder);

			return view;
		}

	}

	public static class RouteViewHolder {
		/**
		 * 128 is only the starting capacity of the buffer.
		 */
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public TextView routeName;
		public TextView routeType;
		public TextView separator;
		public int routeTag;
	}

	/**
	 * Load data in background
	 * 
	 */
	public class LoadRoutesTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() { }

		@Override
		public Void doInBackground(Void... params) {

			// Read data
			routesCursor = database.database.query("tbl_routes", new String[] {"_id", "routetype", "routename", "routetag"},
					"transport=? AND routenum=? AND routetag<>0",
					new String[] {transportType+"", routeNum},
					null, null, "_id ASC");

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			// Start managing cursor
			startManagingCursor(routesCursor);

			// The adapter is built here, after the query, so separatorFlags is sized to the loaded
			// cursor.
			final RouteTypeAdapter adapter = new RouteTypeAdapter(RouteTypeActivity.this, routesCursor);
			setListAdapter(adapter);

			// Hide progress bar
			findViewById(R.id.progressBar).setVisibility(View.GONE);

			// Show empty text
			findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
		}


	}

}
