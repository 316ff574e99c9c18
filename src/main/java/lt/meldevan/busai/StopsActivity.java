package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;
import app.transit.SoftInputFocusListener;

import lt.meldevan.busaiklaipeda.R;

/**
 * Displays a list of transit stops with a filter box in the action bar.
 */
public class StopsActivity extends ListActivity {
    public final ActionBarHelper actionBar = new ActionBarHelper(this);
    // stops filter edit box
    public EditText searchField = null;
    // title bar block
    public RelativeLayout titleBlock = null;
    public boolean searchVisible = false;
    public Cursor stopCursor;
    public SimpleCursorAdapter stopAdapter;

    public DatabaseHelper database;
    public AsyncTask<Void, Void, Void> loadTask;

    /**
     * Loads every stop off the UI thread. The adapter, the filter and the text watcher are wired
     * only after the cursor exists, so typing before loading ends has no effect.
     */
    public class StopListLoader extends AsyncTask<Void, Void, Void> {
        public final StopsActivity stopsActivity = StopsActivity.this;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... unused) {
            // An empty search term is passed so that the first list holds all stops.
            stopCursor = database.searchStops("");
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // The activity takes over this cursor's lifecycle; onPause releases it again with
            // stopManagingCursor.
            startManagingCursor(stopCursor);

            // Now create a simple cursor adapter and set it to display
            String[] from = new String[] { "name" };
            int[] to = new int[] { R.id.text1 };
            stopAdapter = new SimpleCursorAdapter(StopsActivity.this, R.layout.stops_row,
                                                                    stopCursor, from, to);

            setListAdapter(stopAdapter);

            // Each filter pass runs a fresh database search for the typed text, and the adapter
            // shows the cursor that comes back.
            stopAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence queryConstraint) {
                    // Search for stops containing the search term
                    return database.searchStops(queryConstraint.toString());
                }
            });

            // Add the filter text box listener now that the adapter exists
            if (searchField != null) {
                searchField.addTextChangedListener(filterWatcher);
            }
            // Hide the progress bar and display the "No results" TextView
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            // The "not found" text is set only after loading ends, so an empty list does not claim
            // "no stop" while the progress bar is still showing.
            TextView emptyTextView = (TextView) findViewById(R.id.emptyText);
            emptyTextView.setText(R.string.stop_not_found);
            emptyTextView.setPadding(8, 8, 8, 8);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeActivity.applyLanguage(this);
        setContentView(R.layout.actionbar_listview);

        // Enable fast scrolling
        getListView().setFastScrollEnabled(true);

        // Set up the action bar
        actionBar.setTitle(getString(R.string.home_stops), true);

        // Set up the search field (without adding the listener yet)
        ViewGroup barLayout = actionBar.getActionBarGroup();
        EditText filterBox;
        // The action bar container may be null. In that case no filter box is built and
        // searchField stays null.
        if (barLayout == null) {
            filterBox = null;
        } else {
            // A zero width with weight 1 makes the box fill whatever width the action bar has
            // left.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0F;
            filterBox = new EditText(actionBar.activity);
            filterBox.setHint(R.string.stop_search);
            filterBox.setInputType(InputType.TYPE_CLASS_TEXT);
            filterBox.setMaxLines(1);
            // The box starts hidden, and searchFieldListener toggles it with the title block.
            filterBox.setVisibility(View.GONE);
            filterBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
            filterBox.setLayoutParams(params);
            filterBox.setOnFocusChangeListener(new SoftInputFocusListener(actionBar, filterBox));
            barLayout.addView(filterBox);
        }
        searchField = filterBox;

        titleBlock = (RelativeLayout) findViewById(R.id.actionbar_textblock);
        // Search action to show the filter box
        actionBar.addActionButton(R.drawable.ic_title_search, R.string.home_stops, searchFieldListener);

        // Open the database
        database = new DatabaseHelper(this);
        // The database is opened before the loader starts, because doInBackground queries it.
        database.openDatabase();

        // Initiate the async task to load the stops into the ListView in the background
        loadTask = new StopListLoader().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This removes the watcher that StopListLoader added in onPostExecute.
        if (searchField != null) {
            searchField.removeTextChangedListener(filterWatcher);
        }
        // A load still running is cancelled before the database closes under it.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // onPause stops managing the cursor, so the one the list shows, the first or a filter's,
        // is closed here.
        if (stopAdapter != null) {
            stopAdapter.changeCursor(null);
        }
        database.close();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Name of the clicked stop
        TextView stopNameView = (TextView) v.findViewById(R.id.text1);
        // The row text is the stop name. StopsDirectionActivity reads it back under the "stopName"
        // key.
        String stopName = stopNameView.getText().toString();

        // Additional data for the next activity
        Bundle bundle = new Bundle();
        bundle.putString("stopName", stopName);

        Intent intent = new Intent(this, StopsDirectionActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopManagingCursor(stopCursor);
    }

    // Handle onClick to display filter edit box
    private final OnClickListener searchFieldListener = new OnClickListener() {
        public void onClick(View v) {
            // searchVisible records which of the title block and the filter box is showing.
            // Exactly one of them is visible after each click.
            if(searchVisible) {
                // Hide the filter box and the soft keyboard
                searchField.setText("");
                // The text is cleared first, which fires the watcher and restores the full list
                // before the box hides.
                searchField.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                titleBlock.setVisibility(View.VISIBLE);
                searchVisible = false;
            } else {
                titleBlock.setVisibility(View.GONE);
                searchField.setVisibility(View.VISIBLE);
                searchField.requestFocus();
                searchVisible = true;
            }
        }
    };

    // Listener that detects text changes
    public TextWatcher filterWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Every change in the text starts a new filter pass with the whole current text.
            stopAdapter.getFilter().filter(s.toString());
        }
    };
}
