package listeners;

import android.view.View;

import lt.meldevan.busai.CityMapActivity;
import model.LatLong;

/**
 * Centres the activity's map on the stop when the stop icon is clicked.
 */
public class StopIconClickListener implements View.OnClickListener {
	public final CityMapActivity activity;
	public final LatLong location;

	public StopIconClickListener(CityMapActivity activity, LatLong location) {
		this.activity = activity;
		this.location = location;
	}

	@Override
	public void onClick(View view) {
		// The location is final, so another stop needs another listener.
		this.activity.mapView.setCenter(this.location);
	}
}
