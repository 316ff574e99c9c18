package app.transit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import lt.meldevan.busaiklaipeda.R;

/** Main class to fetch data of bus/trolleybus line. */
public class DatabaseHelper extends SQLiteOpenHelper {  	
	
	/// Context of Android app.
	public final Context context;
	
	/// Writable database.
	public SQLiteDatabase database;
	
	/// Name of current local database.
	public static String dbFileName;

	/// Directory where database is located.
	public String dbPath;
	
	/// Version of database, defined as integer resource
	public int dbVersion;
	
	/// Transport colors resource
	public int[] transportColors;
	

	/**
	 * Constructor. Creates class instance to take data from DB's tables.
	 *
	 * @param context context of <code>android.app.Activity</code>
	 */
	public DatabaseHelper(Context context) {
		// The file name and version both come from resources, so a new db_version in a build is
		// what triggers the favorites migration in prepareDatabase.
		super(context, 
				context.getResources().getString(R.string.city_filename) + ".db", 
				null, 
				context.getResources().getInteger(R.integer.db_version));

		this.context = context;
		// Static, so the last helper built sets it for every instance.
		dbFileName = context.getResources().getString(R.string.city_filename) + ".db";
		
		dbPath = Environment.getDataDirectory().getAbsolutePath() + "/data/" 
				+ context.getPackageName() + "/databases/";
		
		dbVersion = context.getResources().getInteger(R.integer.db_version);
				
		transportColors = context.getResources().getIntArray(R.array.transport_colors);
	}

	
	/**
	 * Copies database from local 'assets' resource folder to application's 
	 * database folder on Android system.
	 *
	 * @throws IOException if database cannot be found. 
	 */
	public final void copyDatabaseFromAssets() throws IOException {
		// Open local
		InputStream myInput = context.getAssets().open(dbFileName);

		// Path to the just created empty db
		String outFileName = dbPath + dbFileName;
		
		// Make sure the directory exists
		new File(dbPath).mkdirs();

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		
		// Transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at the end, and 0 is also treated as the end.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	
	/**
	 * Decide wether to install database or to attempt merge favorites
	 * with old database
	 */
	public void prepareDatabase() {
		// path to local database
		String filePath = dbPath + dbFileName;

		// File exists
		if (new File(filePath).exists()) {
			// Now local database exists, cannot copy from 'assets' folder anymore
			SQLiteDatabase curDb = SQLiteDatabase.openDatabase(dbPath + dbFileName, 
					null, SQLiteDatabase.OPEN_READONLY);
			
			// A version that differs in either direction causes a reinstall. Favorites are read
			// first because installDatabase overwrites the file.
			if (curDb.getVersion() != dbVersion) {
				// Migrate favorites into new database version
				ArrayList<ContentValues> oldFavorites = new ArrayList<ContentValues>();
				
				// Fetch current DB favorites
				Cursor cursor = curDb.query("tbl_favorites", 
						new String[] { "cat", "uri" }, 
						null, null, null, null, null);
				// An empty table gives a cursor with no rows, so the do-while runs only when there
				// is a first row.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						 ContentValues values = new ContentValues();
						 DatabaseUtils.cursorRowToContentValues(cursor, values);
						 oldFavorites.add(values);
					} while (cursor.moveToNext());
				}
				
				// Close cursor and DB
				cursor.close();
				// The read-only handle must be closed before installDatabase rewrites the same
				// file.
				curDb.close();
				
				// First need to reinstall database from assets
				installDatabase();
				
				// Now try to move favorites from old database to this one
				SQLiteDatabase newDb = SQLiteDatabase.openDatabase(dbPath + dbFileName, 
						null, SQLiteDatabase.OPEN_READWRITE);
				
				// For each favorite
				for (ContentValues values : oldFavorites) {
					// Create where statement based on favorite type
					int type = values.getAsInteger("cat");
					String fid = values.getAsString("uri");
					
					// Parse favorite ID
					String[] uri = TextUtils.split(fid, ";");
					
					Cursor routeCursor = null;
					switch (type) {
						case 0: // route
							routeCursor = newDb.query("tbl_routes", new String[] { "_id" },
									"transport=? AND routenum=?", 
									new String[] { uri[0], uri[1] }, null, null, null);
							break;
							
						case 1: // timetable
							routeCursor = newDb.query("tbl_routes", new String[] { "_id", "routestops" },
									"transport=? AND routenum=? AND routetype=?", 
									new String[] { uri[0], uri[1], uri[2] }, null, null, null);
							// Check if stop is inside given route
							if (routeCursor.getCount() >= 1) {
								routeCursor.moveToFirst();
								String stops = routeCursor.getString(routeCursor.getColumnIndexOrThrow("routestops"));
								// A plain substring test, so one stop id that is contained in
								// another also counts as a match.
								int index = stops.indexOf(uri[5]);
								if (index == -1) {
									routeCursor.close();
									continue;
								}
							}
							break;
							
						case 2: // stop
							routeCursor = newDb.query("tbl_routes", new String[] { "_id" },
									"routestops LIKE ?", 
									new String[] { "%;" + fid + ";%" }, null, null, null);
							break;
							
						default:
							// Unknown categories are dropped, not copied.
							continue;
					}
					
					// Does at least one route with these params exist in new database?
					boolean found = (routeCursor.getCount() > 0); 
					routeCursor.close();

					// Found, insert it
					if (found) newDb.insert("tbl_favorites", null, values);
				}

				// Close new database
				newDb.close();
			
			} else {
				// Close current DB
				curDb.close();
			}
			
		} else {
			// Local DB doesn't even exist, do first installation
			installDatabase();
		}
	}
	
	
	/**
	 * Search stops of given search query.
	 *
	 * @param constraint query for search.
	 * @return cursor for found entries (can be empty).
	 */
	public Cursor searchStops(String constraint) {		
		// Fold characters
		constraint = constraint.toLowerCase(Locale.US)
			.replace('ą', 'a').replace('č', 'c').replace('ę', 'e')
			.replace('ė', 'e').replace('į', 'i').replace('š', 's')
			.replace('ų', 'u').replace('ū', 'u').replace('ž', 'z');

		return database.query("tbl_stops", 
				new String[] { "_id", "sid", "name", "street", "city" }, 
				"name_search like ? AND name_search != ''", 
				new String[] { "%" + constraint + "%" }, 
				"name", null, "name COLLATE LOCALIZED");
	}



	/** Closes database and the application instance. */
	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
		}
		super.close();
	}
	

	/**
	 * Fetch route name of specified route.
	 *
	 * @param routeId the route ID
	 * @return the route name
	 */
	public String getRouteName(int routeId) {
		// Get route name
        Cursor cur = database.rawQuery(
        		"SELECT _id, routename FROM tbl_routes WHERE _id=" + routeId, null);
        // Assumes the route exists; with no row, getString throws.
        cur.moveToFirst();
        String routeName = cur.getString(1);
        cur.close();
		
		return routeName;
	}
	
	
	/**
	 * Fetch stop name.
	 *
	 * @param sid the stop ID
	 * @return the stop name
	 */
	public String getStopName(String sid) {
		Cursor cursor = database.rawQuery("SELECT _id, name FROM tbl_stops " +
				"WHERE sid=?", new String[] { sid });
		// Assumes the stop exists; with no row, getString throws.
		cursor.moveToFirst();
		String name = cursor.getString(cursor.getColumnIndex("name"));
		cursor.close();
		
		return name;
	}


	/**
	 * Left empty because prepareDatabase copies the finished file from assets.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Do not create empty tables because they will be automatically copied from 'assets' folder
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


	/**
	 * Prepare the local database and open the connection to it.
	 */
	public void openDatabase() {
		// Must run before opening so that the file exists and is at the current version.
		prepareDatabase();

		database = SQLiteDatabase.openDatabase(dbPath + dbFileName, null, 
				SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Replaces the rows of tbl_stops with those of a downloaded file.
	 *
	 * @param fileName path of the tab-separated file
	 */
	public void updateStops(String fileName) {
		updateTable("tbl_stops", fileName);
	}


	/**
	 * Replaces the rows of tbl_routes with those of a downloaded file.
	 *
	 * @param fileName path of the tab-separated file
	 */
	public void updateRoutes(String fileName) {
		updateTable("tbl_routes", fileName);
	}


	/**
	 * Replaces the rows of a table with those of a tab-separated file whose first line names the
	 * columns. A file that cannot be read leaves the table as it was.
	 */
	public void updateTable(String table, String fileName) {
		database.beginTransaction();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(fileName), "UTF-8"));
			try {
				String[] columns = reader.readLine().split("\t");
				database.delete(table, null, null);
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split("\t", -1);
					ContentValues values = new ContentValues();
					for (int i = 0; i < columns.length; i++) {
						values.put(columns[i], fields[i]);
					}
					database.insert(table, null, values);
				}
				database.setTransactionSuccessful();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// Not downloaded: the table keeps its rows
		} finally {
			database.endTransaction();
		}
	}


	/**
	 * Stamps the date of the last data update.
	 *
	 * @param date the date shown in the about dialog
	 */
	public void updateDataUpdateDate(String date) {
		ContentValues values = new ContentValues();
		values.put("data_update", date);
		database.update("tbl_info", values, null, null);
	}


	/** Runs one SQL statement on the open database. */
	public void execSQL(String sql) {
		database.execSQL(sql);
	}

	/**
	 * Overwrites local database with one from 'asset' folder
	 * @throws Error if the database cannot be copied
	 */
	public void installDatabase() {
	    try {	    	
			copyDatabaseFromAssets();
		} catch (IOException e) {
			// An IOException is turned into an unchecked Error, which stops first start-up rather
			// than going on with no database.
			throw new Error("Error copying database");
		}
    		SQLiteDatabase newDb = SQLiteDatabase.openDatabase(dbPath + dbFileName, null, 
    				SQLiteDatabase.OPEN_READWRITE);
    		newDb.setLocale(Locale.getDefault());
    		newDb.setLockingEnabled(true);
    		// Stamping the version marks the copy as current, so the next prepareDatabase leaves
    		// it alone.
    		newDb.setVersion(dbVersion);
    		newDb.close();
	}

}
