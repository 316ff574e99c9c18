// Stand-in for the map library: spherical Mercator conversions between degrees and world pixels.
package projection;

/**
 * Converts degrees to and from world pixels on a square map whose side is tileSize shifted left by
 * the zoom level; pixel inputs outside the map throw.
 */
public final class MercatorProjection {
	public static final double LATITUDE_MAX = 85.05112877980659;

	private MercatorProjection() {
	}

	public static long getMapSize(byte zoomLevel, int tileSize) {
		if (zoomLevel < 0) {
			throw new IllegalArgumentException("zoom level must not be negative: " + zoomLevel);
		}
		return (long) tileSize << zoomLevel;
	}

	public static double longitudeToPixelX(double longitude, long mapSize) {
		return (longitude + 180) / 360 * mapSize;
	}

	public static double latitudeToPixelY(double latitude, long mapSize) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mapSize;
	}

	public static double pixelXToLongitude(double pixelX, long mapSize) {
		if (pixelX < 0 || pixelX > mapSize) {
			throw new IllegalArgumentException("invalid pixelX: " + pixelX);
		}
		return 360 * (pixelX / mapSize - 0.5);
	}

	public static double pixelYToLatitude(double pixelY, long mapSize) {
		if (pixelY < 0 || pixelY > mapSize) {
			throw new IllegalArgumentException("invalid pixelY: " + pixelY);
		}
		double y = 0.5 - pixelY / mapSize;
		return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
	}

	public static void validateLatitude(double latitude) {
		if (Double.isNaN(latitude) || latitude < -LATITUDE_MAX || latitude > LATITUDE_MAX) {
			throw new IllegalArgumentException("invalid latitude: " + latitude);
		}
	}

	public static void validateLongitude(double longitude) {
		if (Double.isNaN(longitude) || longitude < -180 || longitude > 180) {
			throw new IllegalArgumentException("invalid longitude: " + longitude);
		}
	}
}
