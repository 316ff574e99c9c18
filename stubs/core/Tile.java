// Stand-in for the map library: the size of the frame to render.
package core;

public class Tile {
	public final int width;
	public final int height;

	public Tile(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Tile && ((Tile) other).width == this.width && ((Tile) other).height == this.height;
	}

	@Override
	public int hashCode() {
		return 31 * this.width + this.height;
	}
}
