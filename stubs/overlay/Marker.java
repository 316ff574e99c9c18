// Stand-in for the map library: an icon drawn centred on a position, shifted by its offsets.
package overlay;

import android.graphics.Canvas;

import graphics.MarkerIcon;
import layer.Layer;
import model.LatLong;
import model.PixelPoint;
import platform.PlatformBitmap;

/**
 * Draws its icon centred on its coordinate's pixel position, shifted by its offsets, and skips
 * drawing when either is missing.
 */
public class Marker extends Layer {
	public LatLong latLong;
	public MarkerIcon icon;
	public int horizontalOffset;
	public int verticalOffset;

	public Marker(LatLong latLong, MarkerIcon icon, int horizontalOffset, int verticalOffset) {
		this.latLong = latLong;
		this.icon = icon;
		this.horizontalOffset = horizontalOffset;
		this.verticalOffset = verticalOffset;
	}

	public synchronized LatLong getLatLong() {
		return this.latLong;
	}

	/** Releases the icon it replaces. */
	public synchronized void setIcon(MarkerIcon icon) {
		if (this.icon != null) {
			this.icon.destroy();
		}
		this.icon = icon;
	}

	@Override
	public synchronized void draw(Canvas canvas, PointConverter converter) {
		PixelPoint point = converter.toPixels(this.latLong);
		if (point == null || this.icon == null) {
			return;
		}
		float left = point.x + this.horizontalOffset - this.icon.getWidth() / 2f;
		float top = point.y + this.verticalOffset - this.icon.getHeight() / 2f;
		canvas.drawBitmap(((PlatformBitmap) this.icon).bitmap, left, top, null);
	}
}
