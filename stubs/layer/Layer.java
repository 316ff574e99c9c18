// Stand-in for the map library: something the map view draws and offers taps to.
package layer;

import android.graphics.Canvas;

import model.LatLong;
import model.ModelSource;
import model.PixelPoint;
import overlay.PointConverter;

public abstract class Layer {
	public ModelSource displayModel;

	public void setDisplayModel(ModelSource displayModel) {
		this.displayModel = displayModel;
	}

	public abstract void draw(Canvas canvas, PointConverter converter);

	/** @return true if the tap was taken, so that layers below do not get it */
	public boolean onTap(LatLong tapLatLong, PixelPoint layerPixel, PixelPoint tapPixel) {
		return false;
	}
}
