/*
 * Reads the search extras and puts the "reverse" value and the start minute into a SortState,
 * which then configures a ListMerger.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.os.Bundle;

import app.transit.ListMerger;
import app.transit.SortState;

public class FastestRouteResultsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SortState sortState = new SortState();
		
		Bundle extras = getIntent().getExtras();
		String start_stops = extras.getString("start_stops");
		String finish_stops = extras.getString("finish_stops");
		// The extra must be integer text, because parseInt throws NumberFormatException otherwise.
		sortState.sign = Integer.parseInt(extras.getString("reverse"));
		String date = extras.getString("date");
		int weekday = extras.getInt("weekday");
		sortState.order = extras.getInt("start_time");
				
		ListMerger merger = new ListMerger(sortState);
		
	}

	
	
}
