// Stand-in for the map library: a map centre and zoom level.
package core;

import model.LatLong;

public class MapState {
	public final LatLong latLong;
	public final byte zoomLevel;

	public MapState(LatLong latLong, byte zoomLevel) {
		this.latLong = latLong;
		this.zoomLevel = zoomLevel;
	}
}
