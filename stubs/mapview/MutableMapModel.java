// Stand-in for the map library: a map model that can be changed and tells its observer (the view).
package mapview;

import model.BoundingBox;

public class MutableMapModel extends MapModel {
	/** Zoom levels above this give world sizes a long cannot hold. */
	public static final byte ZOOM_LEVEL_MAX = 22;

	public BoundingBox mapLimit;
	public byte zoomLevelMin;
	public Runnable observer;

	public synchronized void setCenterPosition(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Unlike the library, this ignores the animated flag and notifies no observer.
	 */
	public synchronized void setZoomLevel(byte zoomLevel, boolean animated) {
		this.zoomLevel = (byte) Math.min(Math.max(zoomLevel, this.zoomLevelMin), ZOOM_LEVEL_MAX);
	}

	public void notifyObservers() {
		if (this.observer != null) {
			this.observer.run();
		}
	}
}
