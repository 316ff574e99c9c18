package barcode;

import listener.CloseListener;

/**
 * Closes the install offer when it is declined.
 */
public class ScanCancelListener extends CloseListener {

	/**
	 * Constructor.
	 *
	 * @param scanDialog the scan hand-over the offer belongs to
	 */
	public ScanCancelListener(ScanDialog scanDialog) {
		// Only the activity is passed on; the click itself just dismisses the dialog.
		super(scanDialog.activity);
	}
}
