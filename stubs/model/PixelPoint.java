// Stand-in for the map library: a point in view pixels.
package model;

public class PixelPoint {
	public final int x;
	public final int y;

	public PixelPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
