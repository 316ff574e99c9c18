// Stand-in for the map library: the map's screen scale.
package mapview;

public class MapDimension {
	public double scale = 1.0;
}
