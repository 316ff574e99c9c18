/*
 * Builds, for the stop name passed in by the stops list, the set of directions leading away from
 * each stop record with that name, then shows them in a list. A background task finds every route
 * whose stop list contains the stop's id, takes the stop that follows it on that route, and groups
 * route numbers by next stop and transport type. It writes one row per stop and next-stop pair
 * into an in-memory cursor, which the UI thread binds through DirectionAdapter. Clicking a row
 * sends both ids to the timetable screen. The database opens in onCreate before the task starts,
 * and onDestroy requests cancellation of the task before closing it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.meldevan.busaiklaipeda.R;

/**
 * Displays a list of stops that lead out directionally from the selected stop.
 */
public class StopsDirectionActivity extends ListActivity {
    public final ActionBarHelper actionBar = new ActionBarHelper(this);

    // Connection to the app's SQLite database
    public DatabaseHelper database;
    public AsyncTask<Void, Void, Void> loadTask;
    public Cursor directionCursor;
    public String stopName;

    /**
     * Reads the database off the UI thread and leaves its result in directionCursor for
     * onPostExecute.
     */
    public class DirectionLoader extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // CursorAdapter needs an "_id" column, which is filled from a running row counter.
            String[] columns = {"_id", "sid", "next_stop_id", "next_stop_name", "routes"};
            MatrixCursor cursor = new MatrixCursor(columns);
            // stop id -> next stop id -> transport type -> route numbers
            HashMap<String, HashMap<String, HashMap<Integer, LinkedHashSet<String>>>> directions = new HashMap<>();
            // Several stop records can share one name, so each matching sid is processed in turn.
            Cursor stops = database.database.query("tbl_stops", new String[]{"_id", "sid"}, "name = ?",
                    new String[]{stopName}, null, null, null);
            stops.moveToFirst();
            do {
                String sid = stops.getString(stops.getColumnIndex("sid"));
                // routestops is a semicolon-separated list, so matching ";sid;" avoids hitting an
                // id that only contains sid, such as 112 when looking for 12.
                Cursor routes = database.database.query("tbl_routes", new String[]{"_id", "routenum", "transport", "routestops"},
                        "routestops LIKE '%;" + sid + ";%'", null, null, null, null);
                routes.moveToFirst();
                do {
                    // When no route contains the stop, moveToFirst fails but the do body still
                    // runs once, so this count check skips that empty pass.
                    if (routes.getCount() >= 1) {
                        // The stop following this one on the route
                        Matcher matcher = Pattern.compile("(?:;" + sid + ";)(.*?);")
                                .matcher(routes.getString(routes.getColumnIndex("routestops")));
                        String nextStopId;
                        // The lazy group takes the text up to the first semicolon after ";sid;":
                        // with "...;12;34;56;" and sid 12 it yields 34. If sid is the last entry,
                        // no later semicolon exists, find fails and the id stays empty. Only the
                        // first occurrence in a route is used.
                        if (matcher.find()) {
                            nextStopId = matcher.group(1);
                        } else {
                            nextStopId = "";
                        }
                        // Routes with no following stop add nothing. If no route has one, the list
                        // stays empty and the last-stop message shows.
                        if (nextStopId != "") {
                            Integer transport = routes.getInt(routes.getColumnIndex("transport"));
                            String routeNum = routes.getString(routes.getColumnIndex("routenum"));
                            // The nested maps are created on first use. The LinkedHashSet keeps
                            // each route number once, in the order it was first read.
                            if (!directions.containsKey(sid)) {
                                directions.put(sid, new HashMap<>());
                            }
                            if (!directions.get(sid).containsKey(nextStopId)) {
                                directions.get(sid).put(nextStopId, new HashMap<>());
                            }
                            if (!directions.get(sid).get(nextStopId).containsKey(transport)) {
                                directions.get(sid).get(nextStopId).put(transport, new LinkedHashSet<>());
                            }
                            directions.get(sid).get(nextStopId).get(transport).add(routeNum);
                        }
                    }
                } while (routes.moveToNext());
                routes.close();
            } while (stops.moveToNext());
            stops.close();
            // Rows follow HashMap iteration order, so their order on screen is not defined by the
            // query order.
            int row = 0;
            for (Map.Entry<String, HashMap<String, HashMap<Integer, LinkedHashSet<String>>>> stopEntry : directions.entrySet()) {
                String sid = stopEntry.getKey();
                for (Map.Entry<String, HashMap<Integer, LinkedHashSet<String>>> nextEntry : stopEntry.getValue().entrySet()) {
                    String nextStopId = nextEntry.getKey();
                    // Route numbers as HTML, coloured by transport type
                    String routeNums = "";
                    for (Map.Entry<Integer, LinkedHashSet<String>> transportEntry : nextEntry.getValue().entrySet()) {
                        int transport = transportEntry.getKey();
                        // The transport code is used as an index into transportColors. For
                        // transport 1 with routes 5 and 8, this appends ' <font color="...">5 8
                        // </font>', and the groups for each transport are joined one after
                        // another.
                        String html = routeNums + " <font color=\"" + database.transportColors[transport] + "\">";
                        Iterator<String> iterator = transportEntry.getValue().iterator();
                        while (iterator.hasNext()) {
                            html = html + iterator.next() + " ";
                        }
                        routeNums = html + "</font>";
                    }
                    // The next stop's display name is taken from the first stop record with that
                    // sid.
                    Cursor nextStop = database.database.query("tbl_stops", new String[]{"_id", "name"}, "sid = ?",
                            new String[]{nextStopId}, null, null, null);
                    nextStop.moveToFirst();
                    String nextStopName = nextStop.getString(nextStop.getColumnIndex("name"));
                    cursor.newRow().add(row).add(sid).add(nextStopId).add(nextStopName).add(routeNums);
                    nextStop.close();
                    row++;
                }
            }
            // Set here on the worker thread and read in onPostExecute, which runs after
            // doInBackground returns.
            directionCursor = cursor;

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Managing the cursor ties it to the activity lifecycle so the activity takes care of
            // it.
            startManagingCursor(directionCursor);
            setListAdapter(new DirectionAdapter(StopsDirectionActivity.this, directionCursor));

            // Hide the progress bar and display the "No results" TextView
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            TextView emptyTextView = (TextView) findViewById(R.id.emptyText);
            // Shown only when the adapter has no rows, meaning no route continues past this stop.
            emptyTextView.setText(R.string.last_stop);
            emptyTextView.setPadding(8, 8, 8, 8);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeActivity.applyLanguage(this);
        setContentView(R.layout.actionbar_listview);

        database = new DatabaseHelper(this);
        database.openDatabase();

        // Get the intent's extras, which contain the stop name
        Bundle bundle = getIntent().getExtras();
        // StopsActivity puts the clicked stop's name under this key.
        stopName = bundle.getString("stopName");

        // Set up the action bar with the stop name
        actionBar.setTitle(stopName, true);

        loadTask = new DirectionLoader().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The load is asked to stop before the database it queries is closed.
        if(loadTask!=null)
            loadTask.cancel(true);
        database.close();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Get the ID of the clicked item (used to find data linked to the item in the next activity)
        TextView stopIdView = (TextView) v.findViewById(R.id.stop_id);
        // Both ids come from hidden row views that bindView filled from the cursor's sid and
        // next_stop_id columns.
        String stopId = (String) stopIdView.getText();
        TextView stopNextIdView = (TextView) v.findViewById(R.id.nextstop_id);
        String nextStopId = (String) stopNextIdView.getText();

        // Additional data for the next activity
        Bundle bundle = new Bundle();
        bundle.putString("stopId", stopId);
        bundle.putString("nextStopId", nextStopId);

        Intent intent = new Intent(this, StopTimetableActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Adapter to bind list items to the stop direction list model and data.
     */
    public static class DirectionAdapter extends CursorAdapter {
        public DirectionAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView stopId = (TextView) view.findViewById(R.id.stop_id);
            TextView stopNextId = (TextView) view.findViewById(R.id.nextstop_id);
            TextView nextStopView = (TextView) view.findViewById(R.id.nextstop);
            TextView routeNumsView = (TextView) view.findViewById(R.id.routenums);

            // Column names match those defined for the MatrixCursor in DirectionLoader.
            // getColumnIndexOrThrow fails loudly if one is missing.
            String sid = cursor.getString(cursor.getColumnIndexOrThrow("sid"));
            String nextStop = cursor.getString(cursor.getColumnIndexOrThrow("next_stop_id"));
            String nextStopName = cursor.getString(cursor.getColumnIndexOrThrow("next_stop_name"));
            String routeNums = cursor.getString(cursor.getColumnIndexOrThrow("routes"));

            stopId.setText(sid);
            stopNextId.setText(nextStop);
            // The visible text is the localized "to" prefix plus the next stop's name. The route
            // line renders the font-tagged HTML built in doInBackground.
            nextStopView.setText(context.getString(R.string.stop_to)+" "+nextStopName);
            routeNumsView.setText(Html.fromHtml(routeNums));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);

            // Inflating with attachToRoot false lets the list add the row itself.
            View v = inflater.inflate(R.layout.stopsdirection_row, parent, false);
            bindView(v, context, cursor);
            return v;
        }
    }
}
