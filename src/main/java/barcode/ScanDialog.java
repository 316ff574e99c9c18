package barcode;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds what the barcode button needs to hand a scan over to a scanner app, or to offer to
 * install one when none is there.
 */
public class ScanDialog {

	/// Scanner apps that take the SCAN intent, in the order they are tried.
	public static final List<String> knownTargets = Collections.unmodifiableList(Arrays.asList(
			"com.google.zxing.client.android",
			"com.srowen.bs.android",
			"com.srowen.bs.android.simple"));

	/// Formats asked of the scanner (number barcodes, as on a transport card); null would leave the
	/// choice to the scanner.
	public static final Collection<String> desiredFormats = Collections.unmodifiableList(Arrays.asList(
			"CODE_128", "CODE_39", "ITF", "QR_CODE"));

	public Activity activity;
	public String title;
	public String message;
	public String buttonYes;
	public String buttonNo;
	/**
	 * Starts as knownTargets, which is unmodifiable: replace the list rather than adding to it.
	 */
	public List<String> targetApplications;
	public Map<String, Object> moreExtras;


	/**
	 * Constructor.
	 *
	 * @param activity the activity that starts the scan and gets its result
	 */
	public ScanDialog(Activity activity) {
		this.activity = activity;
		// Set before the search for an installed scanner, which reads it
		this.targetApplications = knownTargets;
		// A new map for each instance, so extras put in for one scan never reach another.
		this.moreExtras = new HashMap<String, Object>();
	}
}
