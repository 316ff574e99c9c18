// Stand-in for the map library: the display model (tile size, scale factor, background colour).
package model;

public class ModelSource {
	public final float scaleFactor;

	public ModelSource(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	/**
	 * This is a fixed 256, while the library scales tile size by the scale factor.
	 */
	public int getTileSize() {
		return 256;
	}

	public float getScaleFactor() {
		return this.scaleFactor;
	}

	public int getBackgroundColor() {
		return 0xFFF2EFE9;
	}
}
