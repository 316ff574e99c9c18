/*
 * Looks up the balance of a Vilnius transport card. The card number is typed in or read from a
 * barcode by an external scanner app, which returns its answer through onActivityResult.
 * submitCard checks the number's length and the network, then starts BalanceCheckTask. The task
 * fetches the site's page to read a token, posts the card number with that token, and turns the
 * JSON reply into HTML. The static showResult displays that HTML, and the card number and answer
 * are saved to shared preferences so onCreate can show the last answer again. The static view and
 * context fields are filled in onCreate, so showResult and the task depend on onCreate having run
 * first.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.transit.ActionBarHelper;

import barcode.ScanCancelListener;
import barcode.ScanDialog;
import barcode.ScanOkListener;
import barcode.ScanResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.meldevan.busaiklaipeda.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CardVilniusActivity extends Activity {

	public final ActionBarHelper titleBar = new ActionBarHelper(this);
	/**
	 * Application context set in onCreate; the static showResult and the task's onPreExecute use
	 * it to inflate and create views.
	 */
	public static Context appContext;
	/**
	 * Static so that onActivityResult can write scanned card contents into the field before
	 * resubmitting.
	 */
	public static EditText cardUidInput;
	public SharedPreferences preferences;
	public static ViewGroup resultView;
	public static TextView infoView;
	
	/**
	 * Clears resultView, removing either the progress bar from onPreExecute or an earlier result,
	 * and hides infoView. It then inflates a single card_list_item, without attaching it yet, and
	 * adds it as the only child. Both views must already have been assigned in onCreate.
	 */
	public static void showResult(String result) {

		resultView.removeAllViews();
		infoView.setVisibility(View.GONE);

        ViewGroup viewCardInfo = (ViewGroup)((LayoutInflater)
                appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_list_item, resultView, false);
		TextView textView = (TextView)viewCardInfo.findViewById(R.id.results);

		// The text is treated as HTML so that the "<br>" and timestamp added in onPostExecute, and
		// any markup in the server reply, are rendered.
		textView.setText(Html.fromHtml(result));
		resultView.addView(viewCardInfo);
	}

    /**
     * Submit card data
     */
    public final void submitCard(View view) {

        // The view is null when a scan result triggers the submit, so the keyboard is only hidden
        // for typed input.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        ((ViewGroup) findViewById(R.id.emptyLayout)).requestFocus();

        String card_uid = ((EditText)findViewById(R.id.card_uid)).getText().toString();

        // Only a length check is made: "1234" is rejected with a toast, "12345" is sent, and the
        // text is not trimmed.
        if (card_uid.length() > 4) {

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A missing active network gives false at once; otherwise the network must be
            // connected as well as available.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting() &&
                    cm.getActiveNetworkInfo().isAvailable() &&
                    cm.getActiveNetworkInfo().isConnected();

            if (isConnected) {
                // Every accepted submit starts a new task, and earlier tasks are not cancelled.
                new BalanceCheckTask().execute(card_uid);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.need_internet_connection, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.card_no_too_short, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ScanResult scanResult;
        // This request code matches the one the scan button passes to startActivityForResult, so
        // results from other requests are ignored.
        if (requestCode == 49374) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
                byte[] rawBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTES");
                int intentOrientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                // Integer.MIN_VALUE is the sentinel for a missing orientation extra, which becomes
                // null.
                Integer orientation = intentOrientation == Integer.MIN_VALUE ? null : Integer.valueOf(intentOrientation);
                String errorCorrectionLevel = intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                scanResult = new ScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel);
            } else {
                // A result that is not RESULT_OK still produces a ScanResult, so the branch below
                // also runs for it.
                scanResult = new ScanResult();
            }
        } else {
            scanResult = null;
        }
        // For the scanner's request code, the scanned contents replace the field's text, and the
        // card is submitted with a null view.
        if (scanResult != null) {
            cardUidInput.setText(scanResult.contents);
            // Submit card data
            submitCard(null);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        HomeActivity.applyLanguage(this);
		setContentView(R.layout.card_vilnius);
		titleBar.setTitle(getString(R.string.home_card_vilnius), true);
        // Assigned before showResult can be called further down, for example when restoring saved
        // data.
        appContext = getApplicationContext();
        // The barcode button builds a scan intent and sends it to the first known scanner that is
        // installed, or offers a dialog when none is installed.
        titleBar.addActionButton(R.drawable.ic_title_barcode, R.string.app_name, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanDialog scanDialog = new ScanDialog(CardVilniusActivity.this);
                scanDialog.title = CardVilniusActivity.this.getString(R.string.barcode_integrate_title);
                scanDialog.message = CardVilniusActivity.this.getString(R.string.barcode_integrate_message);
                scanDialog.buttonYes = CardVilniusActivity.this.getString(R.string.dialog_yes);
                scanDialog.buttonNo = CardVilniusActivity.this.getString(R.string.dialog_no);

                Collection<String> formats = ScanDialog.desiredFormats;
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Formats are joined with commas: ["QR_CODE", "EAN_13"] becomes "QR_CODE,EAN_13".
                // When formats is null, no SCAN_FORMATS extra is sent.
                if (formats != null) {
                    StringBuilder joinedFormats = new StringBuilder();
                    for (String format : formats) {
                        if (joinedFormats.length() > 0) {
                            joinedFormats.append(',');
                        }
                        joinedFormats.append(format);
                    }
                    intent.putExtra("SCAN_FORMATS", joinedFormats.toString());
                }

                // Pick the first known scanner app that is installed
                List<ResolveInfo> availableApps = scanDialog.activity.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                String targetPackage = null;
                // The outer loop walks the candidates in list order, so priority comes from
                // targetApplications rather than the order of the query results. The label ends
                // both loops at the first match.
                if (availableApps != null) {
                    search:
                    for (String candidate : scanDialog.targetApplications) {
                        for (ResolveInfo availableApp : availableApps) {
                            if (candidate.equals(availableApp.activityInfo.packageName)) {
                                targetPackage = candidate;
                                break search;
                            }
                        }
                    }
                }

                // With no matching package, the user gets a yes/no dialog whose buttons are
                // handled by the scan listeners.
                if (targetPackage == null) {
                    AlertDialog.Builder downloadDialog = new AlertDialog.Builder(scanDialog.activity);
                    downloadDialog.setTitle(scanDialog.title);
                    downloadDialog.setMessage(scanDialog.message);
                    downloadDialog.setPositiveButton(scanDialog.buttonYes, new ScanOkListener(scanDialog));
                    downloadDialog.setNegativeButton(scanDialog.buttonNo, new ScanCancelListener(scanDialog));
                    downloadDialog.show();
                } else {
                    intent.setPackage(targetPackage);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // Integer, Long, Boolean, Double, Float and Bundle values keep their type. Any
                    // other value is sent as its toString() text.
                    for (Map.Entry<String, Object> entry : scanDialog.moreExtras.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof Integer) {
                            intent.putExtra(key, (Integer) value);
                            continue;
                        }
                        if (value instanceof Long) {
                            intent.putExtra(key, (Long) value);
                            continue;
                        }
                        if (value instanceof Boolean) {
                            intent.putExtra(key, (Boolean) value);
                            continue;
                        }
                        if (value instanceof Double) {
                            intent.putExtra(key, (Double) value);
                            continue;
                        }
                        if (value instanceof Float) {
                            intent.putExtra(key, (Float) value);
                            continue;
                        }
                        if (value instanceof Bundle) {
                            intent.putExtra(key, (Bundle) value);
                            continue;
                        }
                        intent.putExtra(key, value.toString());
                    }
                    // The scanner's answer comes back through onActivityResult under this same
                    // request code.
                    scanDialog.activity.startActivityForResult(intent, 49374);
                }

                // This runs after the search, so the current click searched the target list the
                // new ScanDialog held when it was created. An empty knownTargets list throws, even
                // though the intent has already been launched.
                List<String> knownTargets = ScanDialog.knownTargets;
                if (knownTargets.isEmpty()) {
                    throw new IllegalArgumentException("No target applications");
                }
                scanDialog.targetApplications = knownTargets;
            }
        });
        // These views must be found before the saved result below is shown, because showResult
        // uses them.
        resultView = (ViewGroup)findViewById(R.id.resultView);
		infoView = (TextView)findViewById(R.id.textInfo);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        cardUidInput = (EditText)findViewById(R.id.card_uid);
        // An empty string means nothing was saved. The last answer is only restored when a saved
        // card number exists.
        String saved_card_uid = preferences.getString("card_uid_vilnius", "");
        if (!saved_card_uid.equals("")) {
            cardUidInput.setText(saved_card_uid);
            cardUidInput.clearFocus();
            String saved_data = preferences.getString("card_data_vilnius", "");
            if (!saved_data.equals("")) {
                // Any exception while showing the saved HTML is ignored, so a bad saved entry does
                // not stop the screen from opening.
                try {
                    showResult(saved_data);
                } catch (Exception e) {
                }
            }
        }

        cardUidInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // A search or done action, or an Enter key press, submits the card.
                        // Returning false leaves the event to default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_ACTION_DONE
                                || (event != null
                                && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            submitCard(view);
                        }
                        return false;
                    }
                });

        ((Button) findViewById(R.id.btn_check)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitCard(view);
                    }
                });
	}

    /**
     * Runs the two-request exchange on a background thread and delivers the answer as a String,
     * typed as Object, to onPostExecute.
     */
    public class BalanceCheckTask extends AsyncTask<String, Void, Object> {
	    /** The card number that was submitted. */
	    public String cardUid;
	    
	    @Override
		public Object doInBackground(String... params) {
	    	
	    	String result;
	    	// Stored so that onPostExecute saves the number that was actually queried.
	    	cardUid = params[0];
	    	
	        try {
	            HttpClient httpclient = new DefaultHttpClient();
	            // The server can be overridden with the card_server preference; otherwise a fixed
	            // default is used for both requests.
	            String server = preferences.getString("card_server", "https://mano.vilniustransport.lt");
	            // The same client is reused for the POST, so anything it keeps from this first
	            // response stays available for the second request.
	            HttpResponse response = httpclient.execute(new HttpGet(server + "/"));
                String responseString = EntityUtils.toString(response.getEntity());
	            
                // Extract CSRF token from html
                Pattern pattern;
                Matcher matcher;
                String token = "";
                // The attribute name must come before value within the tag: <input type="hidden"
                // name="token" value="abc"> yields abc. The loop keeps the last match, and with no
                // match the token stays empty and the POST is still sent.
                pattern = Pattern.compile("<input[^>]*name=\"token\"[^>]*value=\"([^\"]*)\"", Pattern.MULTILINE);
                matcher = pattern.matcher(responseString);
                while (matcher.find()) {
                    token = matcher.group(1);
                }

                // Post request
	            HttpPost httppost = new HttpPost(server + "/lt/vilniecio-korteles-pildymas/card_balance");
	            // The form body is card=<number>&token=<token>.
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("card", params[0]));
	            nameValuePairs.add(new BasicNameValuePair("token", token));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            response = httpclient.execute(httppost);
	            responseString = EntityUtils.toString(response.getEntity());

                // Parse JSON answer
                JSONObject jsonObject = new JSONObject(responseString);
                String status = jsonObject.getString("status");
                // When the status is "ok", replace_with is used with anchor elements removed:
                // "Balance 5 <a href=x>top up</a>" becomes "Balance 5 ". Because "." does not
                // match newlines, an anchor that spans lines is kept. Any other status shows the
                // error message from errors.card.
                if (status.equals("ok")) {
                    result = jsonObject.getString("replace_with").replaceAll("<a(.*?)</a>", "");
                } else {
                    JSONObject errors = jsonObject.getJSONObject("errors");
                    result = errors.getString("card");
                }
	            
	        } catch (ClientProtocolException e) {
	        	result = "Klaida: " + e.toString();
	        } catch (IOException e) {
	        	result = "Klaida: " + e.toString();
	        } catch (JSONException e) {
	        	result = "Klaida: " + e.toString();
	        }
	        return result;
		}
		
		@Override
		public void onPostExecute(Object result) {
			String resultText = (String) result;
			// Adds a line with the current time, formatted as year, month, day, hours and minutes
			// in the device's locale.
			resultText += "<br>"+ new SimpleDateFormat("yyyy MM dd HH:mm", getResources().getConfiguration().locale).format(Calendar.getInstance().getTime());
			showResult(resultText);

            // Save data
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // The submitted number is saved with its answer, whatever the field holds by now.
            preferencesEditor.putString("card_uid_vilnius", cardUid);
            // The saved text includes the timestamp, so onCreate can later show when the answer
            // was received.
            preferencesEditor.putString("card_data_vilnius", resultText);
            // commit writes synchronously on the UI thread before this method returns.
            preferencesEditor.commit();
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();

            // The progress bar replaces the earlier result and stays until showResult clears it in
            // onPostExecute.
            resultView.removeAllViews();

			RelativeLayout rl = new RelativeLayout(appContext);
	    	rl.setGravity(Gravity.CENTER);
	    	ProgressBar progressBar = new ProgressBar(appContext, null, android.R.attr.progressBarStyleLarge);
	    	rl.addView(progressBar);

	    	// These layout parameters assume resultView is a LinearLayout; the centred bar fills
	    	// it.
	    	resultView.addView(rl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
    }
}
