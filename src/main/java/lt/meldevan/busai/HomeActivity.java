/*
 * Shows the home screen: it applies the saved language, inflates the layout, and sets up the
 * action bar with a logo and an info button. Each menu button opens its own screen with
 * startActivityForResult and request code ZERO. The info button opens the timetable database,
 * reads the data provider and update text from tbl_info, closes the database again, and then shows
 * an about dialog titled with the app version. The card button is swapped in for a placeholder
 * only when the city_filename string resource is "vilnius". The static applyLanguage is also
 * called by other screens before they inflate their layouts.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;

import listener.CloseListener;

import java.util.Locale;

import lt.meldevan.busaiklaipeda.R;

/**
 * Home screen
 * 
 */
public class HomeActivity extends Activity {

    /**
     * Assigned only inside the info button handler, which also closes it, so it is null until the
     * first click and closed after it.
     */
    public DatabaseHelper database;
    /**
     * Created together with the activity and bound to it, so the action bar helper needs no
     * separate setup before onCreate uses it.
     */
    public final ActionBarHelper actionBar = new ActionBarHelper(this);
    /**
     * Used both as the request code for every screen opened from here and as the row-count
     * threshold for tbl_info.
     */
    public final static int ZERO = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set language
        applyLanguage(this);

        // Comes after applyLanguage so the layout's strings are loaded in the chosen locale.
        setContentView(R.layout.activity_home);

        // Set application title
        actionBar.setTitle(getResources().getString(R.string.app_name), false);

        // Change title logo (left side)
        ViewGroup actionbar = actionBar.getActionBarGroup(); 
        // The helper may return no action bar group, and the logo is then skipped.
        if (actionbar != null) {
            TextView txtTitle = (TextView) actionbar.findViewById(R.id.actionbar_title);
            // The value is in pixels and sets the gap between the logo and the title text.
            txtTitle.setCompoundDrawablePadding(12);
            // The logo goes in the left slot, and the zeros leave the other three sides without a
            // drawable.
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ab_logo, 0, 0, 0);
        }

        // Title button - about dialog
        actionBar.addActionButton(R.drawable.ic_title_info, R.string.app_name, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Fetch app version
                PackageInfo pInfo;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package info cannot be read, the handler returns before opening the
                    // database, so no dialog appears.
                    return;
                }

                // Open timetable database
                database = new DatabaseHelper(HomeActivity.this);
                database.openDatabase();

                // Fetch data info
                String data_provider = "";
                String data_update = "";
                // No selection or ordering is given, so only whichever row comes first is used.
                Cursor dataCursor = database.database.query("tbl_info", new String[] {"data_provider", "data_update"}, null, null, null, null, null);
                // If tbl_info is empty, both values stay empty strings and the dialog shows blank
                // fields.
                if (dataCursor.getCount() > ZERO) {
                    dataCursor.moveToFirst();
                    data_provider = dataCursor.getString(dataCursor.getColumnIndexOrThrow("data_provider"));
                    data_update = dataCursor.getString(dataCursor.getColumnIndexOrThrow("data_update"));
                }

                // Close
                dataCursor.close();
                // Both are closed before the dialog is built, because the dialog only needs the
                // two strings already copied out.
                database.close();

                // Generate content
                Spanned content = Html.fromHtml(
                        getString(R.string.about_description) + "<br /><br />" +
                        getString(R.string.developer) + ": Example Studio<br /><br />" +
                        getString(R.string.timetable_updated) + " " + data_update + "<br /><br />" +
                        getString(R.string.timetable_info) + ": " + data_provider
                );

                // Create dialog
                AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                alertDialog.setTitle(getApplicationContext().getString(R.string.app_name) + " " + pInfo.versionName);
                alertDialog.setMessage(content);
                // The positive button is the only button, and it is handled by CloseListener bound
                // to this activity.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.close), new CloseListener(HomeActivity.this));
                alertDialog.show();
                
                // The message TextView exists only once the dialog is shown, so this lookup must
                // come after show(); setTextSize(14) is in sp.
                TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                messageText.setTextSize(14);
            }

        });

        // Transport
        findViewById(R.id.home_btn_transport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent transport = new Intent(v.getContext(), TransportActivity.class);
                startActivityForResult(transport, ZERO);
            }

        });

        //Stops
        findViewById(R.id.home_btn_stops).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent stops = new Intent(v.getContext(), StopsActivity.class);
                startActivityForResult(stops, ZERO);
            }

        });

        // Settings
        findViewById(R.id.home_btn_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent settings = new Intent(v.getContext(), SettingsActivity.class);
                startActivityForResult(settings, ZERO);
            }

        });

        // Favorites
        findViewById(R.id.home_btn_favorites).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent fav = new Intent(v.getContext(), FavoritesActivity.class);
                startActivityForResult(fav, ZERO);
            }

        });

        // Map
        findViewById(R.id.home_btn_map).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent map = new Intent(v.getContext(), CityMapActivity.class);
                startActivityForResult(map, ZERO);
            }

        });

        // If Vilnius visible "Card" button
        if (getString(R.string.city_filename).equals("vilnius")) {
            // The placeholder button is hidden so the card button takes its place in the layout.
            findViewById(R.id.home_btn_empty).setVisibility(View.GONE);
            findViewById(R.id.home_btn_card_vilnius).setVisibility(View.VISIBLE);
            findViewById(R.id.home_btn_card_vilnius).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Intent card = new Intent(v.getContext(), CardVilniusActivity.class);
                    startActivityForResult(card, ZERO);
                }

            });
        }

    }

    /**
     * Reads the "language" preference, where "c" (also the default) means follow the device. The
     * system locale comes from Resources.getSystem(), because this context's own configuration may
     * already hold an earlier override. For example, a value of "lt" gives new Locale("lt"). That
     * locale becomes the JVM default and is pushed into this context's resources, which is why
     * every activity calls this for itself.
     */
    public static void applyLanguage(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = settings.getString("language", "c");
        if (lang.equals("c")) { // default
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        }

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Only this context's resources are updated, so strings loaded afterwards use the new
        // locale.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

}
