package lt.meldevan.busai;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import lt.meldevan.busaiklaipeda.R;

/**
 * Settings: language, map scale bar and the data update.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before the preferences are inflated, so their texts are read in the chosen
		// language.
		HomeActivity.applyLanguage(this);
		addPreferencesFromResource(R.xml.settings);
	}

}
