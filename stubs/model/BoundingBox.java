// Stand-in for the map library: a latitude/longitude rectangle.
package model;

public class BoundingBox {
	public final double minLat;
	public final double minLon;
	public final double maxLat;
	public final double maxLon;

	/**
	 * No range or minimum-above-maximum check is made here, unlike the map library's BoundingBox,
	 * which throws IllegalArgumentException.
	 */
	public BoundingBox(double minLat, double minLon, double maxLat, double maxLon) {
		this.minLat = minLat;
		this.minLon = minLon;
		this.maxLat = maxLat;
		this.maxLon = maxLon;
	}

	public LatLong getCenterPoint() {
		return new LatLong((this.minLat + this.maxLat) / 2, (this.minLon + this.maxLon) / 2);
	}
}
