package lt.meldevan.busai;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.transit.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import lt.meldevan.busaiklaipeda.R;

public class DataUpdateActivity extends Activity {
    public DatabaseHelper dbHelper;
	public TextView messageView;
	public String[] fileNames = new String[]{"routes.txt", "stops.txt"};
	
	
	/**
	 * Runs the download and database rebuild off the UI thread; each string argument is a file
	 * name appended to the update URL and saved under the cache directory.
	 */
	public class DataUpdateTask extends AsyncTask<String, String, String> {
		
		 /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    public String doInBackground(String... fileNames) {
	    	int count;
	    	
	    	byte[] buffer = new byte[1024];
	    	String dataUrl = getResources().getString(R.string.update_url);
	    	String[] etag = getResources().getStringArray(R.array.update_file_etags);
	    	// downloading files
	    	for (int i=0; i < fileNames.length; i++) {
	         try {
	        	URL url = new URL(dataUrl+fileNames[i]);
	        	URLConnection connection = url.openConnection(); 
	            connection.connect();
	            // A file whose ETag text equals the stored one is not downloaded again.
	            if(!etag[i].equals(connection.getHeaderField("ETag"))) {
	                // Opens a second connection through url.openStream(); the connection used for
	                // the header check is not the one read here.
	                InputStream input = new BufferedInputStream(url.openStream(), 8192);
	                OutputStream output = new FileOutputStream(getCacheDir()+"/"+fileNames[i]);
	                try {
	                    while ((count = input.read(buffer)) != -1) {
	                      output.write(buffer, 0, count);
	                    }
	                    output.flush();
	                } finally {
	                    output.close();
	                    input.close();
	                }
	            }
	         } catch (Exception e) {
	            Log.e("TransportActivity", e.getMessage());
	            // A toast needs the UI thread; this runs on the worker thread.
	            runOnUiThread(new Runnable() {
	                public void run() {
	                    Toast.makeText(DataUpdateActivity.this, R.string.update_download_error, Toast.LENGTH_SHORT).show();
	                }
	            });
	            // The update stops here: the database keeps its data and date, and cancel makes
	            // the task skip onPostExecute, so no success is shown.
	            finish(); 
	            cancel(false);
	            return null;
	         }
	        }
	     
	        // End of download, start db update
	        publishProgress(getResources().getString(R.string.update_database));
	    	// The stops and routes files are read from the cache directory by fixed name, so they
	    	// must match the names passed to execute().
	    	dbHelper = new DatabaseHelper(DataUpdateActivity.this);
	    	dbHelper.openDatabase();
	    	
	    	// populate stops table
	        String fileName = getCacheDir()+"/stops.txt";
	        dbHelper.updateStops(fileName);
	        
	        // populate routes tables
	        fileName = getCacheDir()+"/routes.txt";
	        dbHelper.updateRoutes(fileName);
	        
	        // update data update date
	        Time now = new Time(Time.getCurrentTimezone());
	        now.setToNow();
	        // Stored as local time in the form "2024-03-05 14:07".
	        dbHelper.updateDataUpdateDate(now.format("%Y-%m-%d %H:%M"));
	        

	    	// VACUUM runs after both tables are rebuilt so the space freed by replaced rows is
	    	// reclaimed before closing.
	    	dbHelper.execSQL("VACUUM");
	        dbHelper.close();
	        // delete files
	        for (int i=0; i < fileNames.length; i++) {
	        	File file = new File(getCacheDir()+"/"+fileNames[i]);
	        	file.delete();
	        }
	     // End of db update
	    	finish();
	        return null;
	    }

	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    public void onPostExecute(String result) {
	      Toast.makeText(DataUpdateActivity.this, R.string.update_success, Toast.LENGTH_SHORT).show();
	    }
	    
	    public void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    public void onProgressUpdate(String... message) {
	    	// Only the first message is shown; each progress call replaces the text.
	    	messageView.setText(message[0]);
	    }
	    
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // check if any network connection
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
	    boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
	    
	    // With no active network, or one that is neither connected nor connecting, the update is
	    // not attempted and the activity closes.
	    if (!isConnected) {
	    	Toast.makeText(this, R.string.update_needs_internet, Toast.LENGTH_SHORT).show();
	    	finish(); 
	    }
	    else {
	    
	    	setContentView(R.layout.dialog_data_update);
        
	    	messageView = (TextView) findViewById(R.id.dialog_message);
	    	messageView.setText(R.string.update_downloading);

        
	    	// The task runs only after messageView is set, because onProgressUpdate writes to it.
	    	new DataUpdateTask().execute(fileNames);
	    }

    }
	

}
