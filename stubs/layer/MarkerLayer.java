// Stand-in for the map library: a layer of markers.
package layer;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;

import model.LatLong;
import model.ModelSource;
import model.PixelPoint;
import overlay.Marker;
import overlay.PointConverter;

public class MarkerLayer extends Layer {
	public final List<Marker> markers = new ArrayList<Marker>();

	@Override
	public void setDisplayModel(ModelSource displayModel) {
		super.setDisplayModel(displayModel);
		for (Marker marker : this.markers) {
			marker.setDisplayModel(displayModel);
		}
	}

	@Override
	public void draw(Canvas canvas, PointConverter converter) {
		for (Marker marker : this.markers) {
			marker.draw(canvas, converter);
		}
	}

	/** Offers the tap to each marker from the top one down, until one takes it. */
	@Override
	public boolean onTap(LatLong tapLatLong, PixelPoint layerPixel, PixelPoint tapPixel) {
		for (int i = this.markers.size() - 1; i >= 0; i--) {
			if (this.markers.get(i).onTap(tapLatLong, layerPixel, tapPixel)) {
				return true;
			}
		}
		return false;
	}
}
