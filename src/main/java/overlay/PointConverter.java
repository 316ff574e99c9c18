package overlay;

import model.LatLong;
import core.MapState;
import model.PixelPoint;
import projection.MercatorProjection;
import model.ModelHolder;
import model.ViewPosition;
import renderer.RenderTarget;

/**
 * Converts between pixel and geographical coordinates.
 */
public class PointConverter {

	public final RenderTarget view;

	public PointConverter(RenderTarget view) {
		this.view = view;
	}

	/**
	 * Converts given pixels (distance from left/top of canvas) to LatLong
	 * 
	 * @param x
	 *            Pixel distance from left of canvas
	 * @param y
	 *            Pixel distance from top of canvas
	 * @return LatLong
	 */
	public LatLong fromPixels(double x, double y) {
		// A view without a size has no center to work from, so this returns null.
		if(view.getWidth() <= 0 || view.getHeight() <= 0) return null;
		ModelHolder holder = view.getModel().modelHolder;
		MapState state;
		// The holder's lock guards only the state reference, and its fields are read after the
		// lock is released.
		synchronized (holder) {
			state = holder.state;
		}
		if(state==null) return null;
		long worldSize = MercatorProjection.getMapSize(state.zoomLevel, view.getModel().displayModel.getTileSize());
		double pixelX = MercatorProjection.longitudeToPixelX(state.latLong.longitude, worldSize);
		double pixelY = MercatorProjection.latitudeToPixelY(state.latLong.latitude, worldSize);
		int viewWidth = view.getWidth();
		int halfWidth = viewWidth >> 1;
		// The state position is the canvas center, so subtracting half the size gives the world
		// pixel of the top-left corner. Odd sizes round down, so a width of 801 gives 400.
		pixelX -= halfWidth;
		pixelY -= (view.getHeight() >> 1);
		try {
			return new LatLong(MercatorProjection.pixelYToLatitude(pixelY + y, worldSize), MercatorProjection.pixelXToLongitude(pixelX + x, worldSize));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Converts LatLong to pixels (distance from left/top of canvas)
	 * 
	 * @param latLong
	 *            Geographical coordinates
	 * @return Pixel offset from top left of canvas
	 */
	public PixelPoint toPixels(LatLong latLong) {
		if(latLong == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
		// Here the state comes from the view position, not from the holder.
		MapState state = ((ViewPosition) view.getModel().viewPosition).getMapState();
		long worldSize = MercatorProjection.getMapSize(state.zoomLevel, view.getModel().displayModel.getTileSize());
		double pixelX = MercatorProjection.longitudeToPixelX(state.latLong.longitude, worldSize);
		double pixelY = MercatorProjection.latitudeToPixelY(state.latLong.latitude, worldSize);

		int viewWidth = view.getWidth();
		int halfWidth = viewWidth >> 1;
		pixelX -= halfWidth;
		pixelY -= (view.getHeight() >> 1);

		pixelX = MercatorProjection.longitudeToPixelX(latLong.longitude, worldSize) - pixelX;
		pixelY = MercatorProjection.latitudeToPixelY(latLong.latitude, worldSize) - pixelY;
		// Casting truncates toward zero, so -0.5 becomes 0.
		return new PixelPoint((int) pixelX, (int) pixelY);
	}
}
