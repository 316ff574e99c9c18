/*
 * Robolectric tests of the settings screen and of the data update. A language choice must change
 * the text of a newly started home screen. An update run against a local Python HTTP server over a
 * folder must either replace stops, routes and the update date, or toast and close when offline or
 * when a file is missing. AsyncTask work is held by swapping Robolectric's executor, then run on a
 * separate thread followed by the main looper. Each server process is destroyed in finally, so
 * port 8000 is free again even when an assertion fails.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.transit.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import lt.meldevan.busaiklaipeda.R;

public class SettingsUpdateTest extends AppTest {

	@Test
	public void languageChosenInSettingsSpeaksOnLaterScreens() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// Checks the scale bar option's starting state before any value is changed.
		assertFalse(((CheckBoxPreference) settings.findPreference("map_display_scalebar")).isChecked());
		ListPreference language = (ListPreference) settings.findPreference("language");
		for (String lang : new String[] { "lt", "en" }) {
			// Each value is written through the preference and then a new home screen is started,
			// so the language is read when that screen is created.
			language.setValue(lang);
			HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
			// in() reads the same resource in the chosen locale, so the expected text comes from
			// the resources and not from literals.
			assertEquals(in(lang, R.string.home_transport),
					((Button) home.findViewById(R.id.home_btn_transport)).getText().toString());
		}
	}

	@Test
	public void updateFromTheServerShowsNewStopsRoutesAndDate() throws Exception {
		// Robolectric's clock starts in 1970: set it to now, as a device's is
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// The folder path is relative, so the test must run from the directory that holds stubs.
		Process server = serve(new File("stubs/updateserver"));
		try {
			SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
			idle();
			ListView prefs = settings.getListView();
			// The update entry is the last row of the preference list; the click passes the
			// adapter's own view and item id.
			int last = prefs.getCount() - 1;
			prefs.performItemClick(prefs.getAdapter().getView(last, null, prefs), last, prefs.getItemIdAtPosition(last));
			Intent intent = shadowOf(settings).getNextStartedActivity();
			assertEquals(DataUpdateActivity.class.getName(), intent.getComponent().getClassName());
			// Tasks are held before the update screen starts, so its download has not run when the
			// first message is read.
			List<Runnable> held = holdTasks();
			DataUpdateActivity update = Robolectric.buildActivity(DataUpdateActivity.class, intent).setup().get();
			TextView message = update.findViewById(R.id.dialog_message);
			assertEquals(update.getString(R.string.update_downloading), message.getText().toString());
			// After the held tasks and the looper have run, the message has moved on to the
			// database step, a success toast has shown and the screen is finishing.
			runOffMainThread(held);
			assertEquals(update.getString(R.string.update_database), message.getText().toString());
			assertEquals(update.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
			assertTrue(update.isFinishing());
			// Neither downloaded file is left in the cache folder once the update finishes.
			assertFalse(new File(update.getCacheDir(), "stops.txt").exists() || new File(update.getCacheDir(), "routes.txt").exists());
		} finally {
			server.destroy();
			// waitFor after destroy makes sure the server has exited and released the port before
			// the next test starts another one.
			server.waitFor();
		}

		StopsActivity stops = Robolectric.setupActivity(StopsActivity.class);
		idle();
		ListView list = stops.getListView();
		int row = 0;
		while (!"Naujoji sodyba".equals(((Cursor) list.getItemAtPosition(row)).getString(2))) row++;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		Intent direction = shadowOf(stops).getNextStartedActivity();
		StopsDirectionActivity directions = Robolectric.buildActivity(StopsDirectionActivity.class, direction).setup().get();
		idle();
		ListView dirList = directions.getListView();
		// The new stop has exactly one direction.
		assertEquals(1, dirList.getCount());
		ViewGroup dirRow = (ViewGroup) dirList.getAdapter().getView(0, null, dirList);
		assertEquals(directions.getString(R.string.stop_to) + " McDonald's",
				((TextView) dirRow.findViewById(R.id.nextstop)).getText().toString());
		// trim drops the padding around the route numbers.
		assertEquals("15", ((TextView) dirRow.findViewById(R.id.routenums)).getText().toString().trim());

		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ViewGroup bar = home.findViewById(R.id.actionbar_compat);
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
		// The expected date is today's in yyyy-MM-dd form, because the clock was set to the real
		// time before the update ran.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		// The trailing space requires more text to follow the date.
		assertTrue(text, text.contains(home.getString(R.string.timetable_updated) + " " + today + " "));
	}

	@Test
	public void noNetworkOrAFailedDownloadToastsAndCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved so it can be restored after the offline case; the second
		// part needs a network to reach the local server.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network is the offline case the update screen has to report.
		shadowOf(cm).setActiveNetworkInfo(null);
		DataUpdateActivity offline = Robolectric.buildActivity(DataUpdateActivity.class).setup().get();
		assertEquals(offline.getString(R.string.update_needs_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(offline.isFinishing());
		shadowOf(cm).setActiveNetworkInfo(network);

		// routes.txt is missing on the server: the error toasts and the update stops, leaving the data as it was
		File dir = Files.createTempDirectory("update").toFile();
		// Only stops.txt is served, so the server answers the routes download with an error.
		Files.write(new File(dir, "stops.txt").toPath(), "_id\tname\n1\tSmiltynė\n".getBytes("UTF-8"));
		Process server = serve(dir);
		try {
			List<Runnable> held = holdTasks();
			DataUpdateActivity update = Robolectric.buildActivity(DataUpdateActivity.class).setup().get();
			runOffMainThread(held);
			// showedToast searches every toast shown, so the error is found even if another toast
			// came after it.
			assertTrue(ShadowToast.showedToast(update.getString(R.string.update_download_error)));
			assertFalse(ShadowToast.showedToast(update.getString(R.string.update_success)));
			assertTrue(update.isFinishing());
		} finally {
			server.destroy();
			server.waitFor();
		}
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.openDatabase();
		// Six stops, six routes and the old update date show that the stops file, though
		// downloaded, was not applied either.
		assertEquals("6 6 2026-11-30", one(db, "SELECT (SELECT count(*) FROM tbl_stops) || ' ' || (SELECT count(*) FROM tbl_routes) || ' ' || data_update FROM tbl_info"));
		db.close();
	}

	@Test
	public void updateTablesKeepLithuanianTextAndQuotes() throws Exception {
		File dir = Files.createTempDirectory("tables").toFile();
		File stopsFile = new File(dir, "stops.txt");
		// The rows carry Lithuanian letters, typographic quotes and an apostrophe; the second
		// stop's street is empty, which the concatenation below shows as a trailing space.
		Files.write(stopsFile.toPath(), ("_id\tsid\tname\tstreet\n1\t107\tNaujoji sodyba\tVyturio „Naujoji“ g.\n"
				+ "2\t108\tMcDonald's\t\n").getBytes("UTF-8"));
		File routesFile = new File(dir, "routes.txt");
		Files.write(routesFile.toPath(), "_id\troutenum\troutename\n1\t15\tŠilutės pl. – „Akropolis“\n".getBytes("UTF-8"));

		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.openDatabase();
		// The update methods take file paths to tab-separated files whose first line names the
		// columns.
		db.updateStops(stopsFile.getPath());
		db.updateRoutes(routesFile.getPath());
		assertEquals("107 Naujoji sodyba Vyturio „Naujoji“ g.;108 McDonald's ",
				one(db, "SELECT group_concat(sid || ' ' || name || ' ' || street, ';') FROM tbl_stops"));
		assertEquals("15 Šilutės pl. – „Akropolis“", one(db, "SELECT routenum || ' ' || routename FROM tbl_routes"));
		db.close();
	}

	/**
	 * Returns the first column of the first row; the result of moveToFirst is not checked, so the
	 * query must yield a row.
	 */
	private static String one(DatabaseHelper db, String sql) {
		Cursor c = db.database.rawQuery(sql, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	private static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<>();
		// From here, AsyncTask work is added to the list instead of running, until the executor is
		// set again.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held AsyncTasks on a worker thread, as a device does, then the main looper. */
	private static void runOffMainThread(List<Runnable> held) throws Exception {
		// A one-element array lets the worker lambda hand its failure back to the test thread.
		Throwable[] failure = new Throwable[1];
		Thread worker = new Thread(() -> {
			try {
				held.forEach(Runnable::run);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		worker.start();
		// join waits for every held task to finish before the looper runs, so all results posted
		// back to the main thread are already queued.
		worker.join();
		// The executor is reset to run tasks at once, so later tasks are not held in a list nobody
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A failure on the worker is rethrown here, on the test thread where JUnit sees it, after
		// the executor has been reset.
		if (failure[0] != null) throw new AssertionError(failure[0]);
		idle();
	}

	private static String in(String lang, int id) {
		Configuration config = new Configuration();
		config.setLocale(new Locale(lang));
		// createConfigurationContext gives resources for that locale without changing the
		// application's own configuration.
		return RuntimeEnvironment.getApplication().createConfigurationContext(config).getString(id);
	}

	/** Starts the update server stand-in over a folder and waits until port 8000 answers. */
	private static Process serve(File dir) throws Exception {
		// The server's output is discarded, so its request log cannot fill a pipe and stall the
		// process.
		Process server = new ProcessBuilder("python3", "-m", "http.server", "8000", "--bind", "127.0.0.1",
				"--directory", dir.getPath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 100 times, 100 ms apart, about 10 s in all, until a connection succeeds;
		// after that the process is returned whether or not the port answers.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8000)) {
				return server;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		return server;
	}
}
