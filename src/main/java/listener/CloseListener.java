/*
 * A dialog button listener that dismisses the dialog whatever button was pressed, and keeps the
 * given activity in a public field.
 */
package listener;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the dialog whose button was pressed.
 */
public class CloseListener implements DialogInterface.OnClickListener {

	public final Activity activity;

	public CloseListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
