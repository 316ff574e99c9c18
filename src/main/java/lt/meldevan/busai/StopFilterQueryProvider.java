/*
 * Answers list filtering by passing the typed text to the database search of the stops activity
 * reached through the loader, and returns the search's cursor as the filtered rows.
 */
package lt.meldevan.busai;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import app.transit.DatabaseHelper;

public class StopFilterQueryProvider implements FilterQueryProvider {

	public final StopsActivity.StopListLoader stopListLoader;

	public StopFilterQueryProvider(StopsActivity.StopListLoader stopListLoader) {
		this.stopListLoader = stopListLoader;
	}

	@Override
	public Cursor runQuery(CharSequence name) {
		final String text = name.toString();
        DatabaseHelper db = stopListLoader.stopsActivity.database;
		return db.searchStops(text);
	}
}
