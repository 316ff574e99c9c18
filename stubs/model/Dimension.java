// Stand-in for the map library: a width and height in pixels.
package model;

public class Dimension {
	public final int width;
	public final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
