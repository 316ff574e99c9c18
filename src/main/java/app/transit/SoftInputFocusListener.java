package app.transit;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows the soft keyboard for the attached editor when it gains focus.
 */
public class SoftInputFocusListener implements View.OnFocusChangeListener {

	/// The action bar helper.
	public final ActionBarHelper actionBar;

	/// The associated editor view.
	public final EditText editText;


	/**
	 * Constructor.
	 *
	 * @param actionBar the action bar helper
	 * @param editText the associated editor view
	 */
	public SoftInputFocusListener(ActionBarHelper actionBar, EditText editText) {
		this.actionBar = actionBar;
		this.editText = editText;
	}
	
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager)actionBar.activity
            		.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
