// Stand-in for the map library: a geographic position in degrees.
package model;

public class LatLong {
	public final double latitude;
	public final double longitude;

	public LatLong(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
