/*
 * Collects a journey search: start and finish stops typed with database-backed suggestions, plus a
 * date and time chosen in picker dialogs, then sends them as extras to
 * FastestRouteResultsActivity. The hour, minute, year, month and day fields are the shared state.
 * onCreate seeds them from the clock, the dialog callbacks overwrite them, and both the button
 * labels and the search click read them. The database is opened in onCreate so the suggestion
 * cursors can query it, and it stays open until onDestroy.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import lt.meldevan.busaiklaipeda.R;

public class FastestRouteActivity extends Activity {
	public final ActionBarHelper actionBarHelper = new ActionBarHelper(this);
	/**
	 * These ids are passed to showDialog and matched in onCreateDialog to pick which picker to
	 * build.
	 */
	private static final int TIME_DIALOG_ID = 1;
	private static final int DATE_DIALOG_ID = 0;
	public DatabaseHelper dbHelper;
	public AutoCompleteTextView startStopView;
	public AutoCompleteTextView finishStopView;
	
	public int hour;
	public int minute;
	public int year;
	/**
	 * Zero-based, as both Calendar and DatePicker report it: January is 0.
	 */
	public int month;
	public int day;
	
	public Button dateButton;
	public Button timeButton;

	
	// the callback received when the user "sets" the time in the dialog
	public TimePickerDialog.OnTimeSetListener mTimeSetListener =
	    new TimePickerDialog.OnTimeSetListener() {
	        // Runs after the user confirms the time picker; it stores the values and refreshes the
	        // label at once.
	        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
	            hour = hourOfDay;
	            minute = minuteOfHour;

	            updateTimeButton();
	        }
	    };
	    
	// the callback received when the user "sets" the date in the dialog
	public DatePickerDialog.OnDateSetListener mDateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int yearSet, int monthSet, int dayOfMonth) {
	        	year = yearSet;
	        	month = monthSet;
	        	day = dayOfMonth;
	        	
	        	updateDateButton();
		}
	};
	 
	// updates the date we display on the date button
	public final void updateDateButton() {
		// One is added because month is zero-based, so month 0 and day 5 show as "-01-05". This
		// text is later sent as the "date" extra.
		dateButton.setText(new StringBuilder()
		.append(year).append("-")
		.append(padTwoDigits(month+1)).append("-")
		.append(padTwoDigits(day))
		);
	}
	
	public final void updateTimeButton() {
		timeButton.setText(new StringBuilder()
	    .append(padTwoDigits(hour)).append(":")
	    .append(padTwoDigits(minute)));
	}
	    
    /** Pads the time values so that they always have two digits displayed. */
    public static String padTwoDigits(int number) {
         // A number below 10 gets a leading zero, so 7 becomes "07" while 12 stays "12".
         return (number >= 10) ? String.valueOf(number) : "0" + String.valueOf(number);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		HomeActivity.applyLanguage(this);
        
        setContentView(R.layout.fastest_route);
    	actionBarHelper.setTitle(getString(R.string.home_fastest_route), true);
    	
    	 // capture our View elements
        dateButton = (Button) findViewById(R.id.btn_date);
        timeButton = (Button) findViewById(R.id.btn_time);
        
         // add a click listener to the button
        dateButton.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		// The first call builds the dialog through onCreateDialog. The Activity keeps that
        		// dialog, so later clicks reuse it instead of building a new one.
        		showDialog(DATE_DIALOG_ID);
        	}
        });
         
         // add a click listener to the button
        timeButton.setOnClickListener(new Button.OnClickListener() {
        	    public void onClick(View v) {
        	            showDialog(TIME_DIALOG_ID);
        	    }
        });
        
        // get the current time
        Calendar c = Calendar.getInstance();
        // The fields start at the current moment, so both buttons show "now" before any dialog is
        // used.
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        year  = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day   = c.get(Calendar.DAY_OF_MONTH);
        
        // display the current date
        updateDateButton();		
        // display the current time
        updateTimeButton();
        
        // initiate database connection
        dbHelper = new DatabaseHelper(this);
    	// Opened here because the suggestion adapter queries it on every keystroke; onDestroy
    	// closes it.
    	dbHelper.openDatabase();
        
        startStopView = (AutoCompleteTextView) findViewById(R.id.start_stop);
		finishStopView = (AutoCompleteTextView) findViewById(R.id.finish_stop);
		
		// initiate autocomplete fields
		Cursor stopsCursor = dbHelper.searchStops("");
		
		String[] from = new String[] {"name"};
		int[] to = new int[] {R.id.text1};

		// initiate adapters
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.stops_row, stopsCursor, from, to);
		// Both fields share one adapter, so filtering in either field replaces the cursor that
		// both of them draw from.
		startStopView.setAdapter(adapter);
		finishStopView.setAdapter(adapter);
		
		// Makes a chosen suggestion put the stop's name into the field rather than the cursor
		// row's default text.
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			  @Override
			  public CharSequence convertToString(Cursor cursor) {
			    // Throws IllegalArgumentException if the stops cursor has no "name" column.
			    final int columnIndex = cursor.getColumnIndexOrThrow("name");
			    return cursor.getString(columnIndex);
			  }
			});
		
		// The Filter calls this on a background thread with the typed text, and a null constraint
		// is passed on as null.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			  @Override
			  public Cursor runQuery(CharSequence constraint) {
				//  Custom query when user types anything in  AutoCompleteTextView
			    return dbHelper.searchStops(constraint != null ? constraint.toString() : null);
			  }
			});
		
		
		// Execute search button
		Button executeSearch = (Button) findViewById(R.id.execute_search);
		executeSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This month is zero-based like the stored field, and DAY_OF_WEEK gives 1 for
				// Sunday through 7 for Saturday.
				GregorianCalendar gcal = new GregorianCalendar(year,month,day);
				int weekDay = gcal.get(Calendar.DAY_OF_WEEK);
				
				Intent intentActivity = new Intent(FastestRouteActivity.this, FastestRouteResultsActivity.class);
				
				Bundle b = new Bundle();
				b.putString("start_stops", startStopView.getText().toString());
				b.putString("finish_stops", finishStopView.getText().toString());
				// The spinner item's text is sent unchanged, and the results screen parses it as
				// an integer.
				b.putString("reverse", ((Spinner) findViewById(R.id.fastest_route_search_type)).getSelectedItem().toString());
				b.putString("date", dateButton.getText().toString());
				b.putInt("weekday", weekDay);
				// Minutes since midnight, so 08:30 is sent as 510.
				b.putInt("start_time", hour*60+minute);
				intentActivity.putExtras(b);
				
				startActivity(intentActivity);
			}
		});
		
    }
	
	/** Called when leaving the activity */
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	@Override
	public Dialog onCreateDialog(int id) {
	    switch (id) {
	    case TIME_DIALOG_ID:
            // false selects the 12-hour picker layout.
            return new TimePickerDialog(this,
                    mTimeSetListener, hour, minute, false);
	    case DATE_DIALOG_ID:
	    	return new DatePickerDialog( this,
	                   mDateSetListener,
	                   year, month, day);	
	    }
	    // Any other id yields null, so no dialog is shown.
	    return null;
	}
}
