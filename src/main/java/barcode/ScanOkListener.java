package barcode;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the first known scanner app when the install offer is accepted.
 */
public class ScanOkListener implements DialogInterface.OnClickListener {

	/// The scan hand-over the offer belongs to.
	public final ScanDialog scanDialog;


	/**
	 * Constructor.
	 *
	 * @param scanDialog the scan hand-over the offer belongs to
	 */
	public ScanOkListener(ScanDialog scanDialog) {
		this.scanDialog = scanDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the first known target is offered, so the order of knownTargets decides which app's
		// store page opens.
		Uri uri = Uri.parse("market://details?id=" + ScanDialog.knownTargets.get(0));
		try {
			// Started from the activity, since the dialog interface itself cannot start one.
			scanDialog.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			// No store app: nothing to open
		}
	}
}
