/*
 * Checks CardVilniusActivity against a card server run as a separate Java process, and the barcode
 * button's hand-over to a scanner app. The server starts once per class on a free port and is
 * killed afterwards; before each test the card_server preference is pointed at it. A test fills
 * the card field and clicks the check button; awaitResult then polls the saved card_data_vilnius
 * preference as the sign that the background task finished, and reads the results text. Barcode
 * tests either register a scanner with the package manager or leave none, then follow the started
 * intent or the install offer.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import barcode.ScanDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import lt.meldevan.busaiklaipeda.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The card balance check against the card server stand-in (stubs/cardserver), started
 * here on a free port of this machine, and the barcode hand-over.
 */
public class CardVilniusActivityTest extends AppTest {

	static Process server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		// Runs the test's own JVM (java.home) on the server source with the port as argument, from
		// the project directory (user.dir) so the relative source path resolves; server output is
		// merged into the test's output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/cardserver/CardServer.java", "" + port)
				.directory(new File(System.getProperty("user.dir")))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		// Retries a connection every 200 ms for up to 60 s; the first accepted connection means
		// the server listens, and the assertion fails early if the process has exited.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				assertTrue("card server did not start", server.isAlive() && System.currentTimeMillis() < deadline);
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// waitFor makes sure the process is gone before the class finishes.
		server.destroy();
		server.waitFor();
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return, leaving that port
		// unused, which the error test also relies on to get an address nobody listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	SharedPreferences preferences;

	@Before
	public void pointAtServer() {
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the activity built next reads this server address.
		preferences.edit().putString("card_server", "http://127.0.0.1:" + port).commit();
	}

	CardVilniusActivity open() {
		return Robolectric.buildActivity(CardVilniusActivity.class).setup().get();
	}

	void check(CardVilniusActivity activity, String card) {
		((EditText) activity.findViewById(R.id.card_uid)).setText(card);
		activity.findViewById(R.id.btn_check).performClick();
	}

	/** Idles until the task has saved its answer (bounded), and returns the shown text. */
	String awaitResult(CardVilniusActivity activity) throws InterruptedException {
		// The empty default means no answer yet; each pass sleeps 20 ms, then runs the main looper
		// so the task's posted result is delivered, and gives up after 30 s.
		long deadline = System.currentTimeMillis() + 30000;
		while (preferences.getString("card_data_vilnius", "").isEmpty()) {
			assertTrue("no answer from the task", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			idle();
		}
		return ((TextView) activity.findViewById(R.id.results)).getText().toString();
	}

	/**
	 * (?s) lets the dot cross line breaks, so the text may span lines but must end in four digits,
	 * then three pairs of two digits, the last two joined by a colon.
	 */
	static final String DATE = "(?s).*\\d{4} \\d{2} \\d{2} \\d{2}:\\d{2}$";

	@Test
	public void balanceShowsWithDateIsSavedAndRestored() throws Exception {
		CardVilniusActivity activity = open();
		check(activity, "1234567890");
		// Right after the click, the first child of resultView is a group whose first child is a
		// ProgressBar.
		ViewGroup progress = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.resultView)).getChildAt(0);
		assertTrue(progress.getChildAt(0) instanceof ProgressBar);

		String shown = awaitResult(activity);
		assertTrue(shown, shown.contains("12,50 €"));
		// The answer for this card holds link text that must not reach the shown result.
		assertFalse("links are stripped: " + shown, shown.contains("Papildyti"));
		assertTrue(shown, shown.matches(DATE));
		assertEquals("1234567890", preferences.getString("card_uid_vilnius", ""));

		// A fresh activity must restore the number and the result from preferences alone, showing
		// the same text without a new request.
		CardVilniusActivity reopened = open();
		assertEquals("1234567890", ((EditText) reopened.findViewById(R.id.card_uid)).getText().toString());
		assertEquals(shown, ((TextView) reopened.findViewById(R.id.results)).getText().toString());
	}

	@Test
	public void serverErrorAndUnreachableServerShowTheirText() throws Exception {
		CardVilniusActivity activity = open();
		check(activity, "55555");
		String shown = awaitResult(activity);
		// An error answer from the server is shown as the server's text, not with the local error
		// prefix.
		assertTrue(shown, shown.contains("55555") && shown.contains("nerasta") && !shown.startsWith("Klaida"));

		// Removing card_data_vilnius resets awaitResult's signal; a fresh free port has no
		// listener, so this request fails and the activity shows its own error text, still ending
		// with the date.
		preferences.edit().remove("card_data_vilnius")
				.putString("card_server", "http://127.0.0.1:" + freePort()).commit();
		check(activity, "1234567890");
		shown = awaitResult(activity);
		assertTrue(shown, shown.startsWith("Klaida: ") && shown.matches(DATE));
	}

	@Test
	public void shortNumberAndNoNetworkOnlyToast() {
		CardVilniusActivity activity = open();
		// Four digits is rejected with a toast before any request.
		check(activity, "1234");
		assertEquals(activity.getString(R.string.card_no_too_short), ShadowToast.getTextOfLatestToast());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network stands for being offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		check(activity, "1234567890");
		assertEquals(activity.getString(R.string.need_internet_connection), ShadowToast.getTextOfLatestToast());
		// Exactly two toasts and no saved data show that neither check reached the server.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("", preferences.getString("card_data_vilnius", ""));
	}

	void clickBarcodeButton(Activity activity) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.actionbar_compat);
		// The barcode button is the last child added to the action bar.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		idle();
	}

	@Test
	public void scannerGetsTheScanAndItsResultIsChecked() throws Exception {
		CardVilniusActivity activity = open();
		// A resolvable activity for the SCAN intent in the first known target package makes a
		// scanner look installed.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = ScanDialog.knownTargets.get(0);
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

		clickBarcodeButton(activity);
		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		assertEquals(ScanDialog.knownTargets.get(0), started.intent.getPackage());
		// The request code the activity started the scan with; receiveResult below finds it again
		// from started.intent.
		assertEquals(49374, started.requestCode);

		// The scanner's reply carries the read text and its format; the activity puts the text in
		// the card field and runs a check with it.
		Intent scan = new Intent().putExtra("SCAN_RESULT", "0987654321").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, scan);
		assertEquals("0987654321", ((EditText) activity.findViewById(R.id.card_uid)).getText().toString());
		assertTrue(awaitResult(activity).contains("0,80 €"));
	}

	@Test
	public void withoutScannerOffersToInstallOne() {
		CardVilniusActivity activity = open();
		clickBarcodeButton(activity);
		// With no scanner resolvable, the button shows the install offer instead of starting a
		// scan.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + ScanDialog.knownTargets.get(0), store.getDataString());
		// Accepting starts exactly one activity: the store page of the first known target.
		assertNull(shadowOf(activity).getNextStartedActivity());

		clickBarcodeButton(activity);
		offer = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button only dismisses the offer, starting nothing.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(offer.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
