package barcode;

import android.content.DialogInterface;

/**
 * Closes the install offer when it is declined.
 */
public class ScanCancelListener implements DialogInterface.OnClickListener {

	/**
	 * Constructor.
	 *
	 * @param scanDialog the scan hand-over the offer belongs to; declining needs nothing of it
	 */
	public ScanCancelListener(ScanDialog scanDialog) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
