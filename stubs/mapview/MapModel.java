// Stand-in for the map library: the map's centre and zoom level, as the view reads them.
package mapview;

public class MapModel {
	public double latitude;
	public double longitude;
	public byte zoomLevel;
}
