// Stand-in for the map library: whether the map view shows its scale bar.
package mapview;

public class MapScaleBar {
	public boolean visible;
}
