// Stand-in for the map library: the map view. It draws the frame buffer (background only, no tiles), the layers and the scale bar, and offers taps to the layers.
package org.mapsforge.map.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import core.MapState;
import core.Tile;
import graphics.MarkerIcon;
import layer.Layer;
import layer.LayerManager;
import mapview.MapScaleBar;
import mapview.MutableMapModel;
import model.LatLong;
import model.ModelProvider;
import model.PixelPoint;
import overlay.PointConverter;
import platform.PlatformBitmap;
import platform.PlatformPaint;
import platform.PlatformSurface;
import projection.MercatorProjection;
import renderer.FrameRenderer;
import renderer.LabelPaints;
import renderer.ModelRenderer;
import renderer.RenderTarget;

public class MapView extends View implements RenderTarget {
	public final ModelProvider model;
	public final ModelRenderer frameBuffer;
	public final PointConverter converter;
	public final LayerManager layerManager;
	public final MapScaleBar mapScaleBar = new MapScaleBar();
	public final LabelPaints labelPaints;
	public boolean builtInZoomControls;
	public float downX;
	public float downY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		PlatformSurface surface = new PlatformSurface();
		this.model = new ModelProvider(this, getResources().getDisplayMetrics().density);
		this.frameBuffer = new ModelRenderer(this.model.modelHolder, this.model.displayModel, surface);
		this.converter = new PointConverter(this);
		this.layerManager = new LayerManager(this, this.model.displayModel);
		this.labelPaints = new LabelPaints(surface, this.model.displayModel);
		MutableMapModel mapModel = (MutableMapModel) this.model.mapModel;
		mapModel.observer = new Runnable() {
			@Override
			public void run() {
				onModelChanged();
			}
		};
		mapModel.notifyObservers();
	}

	/** Puts the map model's centre and zoom into one state, gives it to the frame buffer and redraws. */
	public void onModelChanged() {
		MutableMapModel mapModel = (MutableMapModel) this.model.mapModel;
		MapState state;
		synchronized (mapModel) {
			state = new MapState(new LatLong(mapModel.latitude, mapModel.longitude), mapModel.zoomLevel);
		}
		synchronized (this.model.modelHolder) {
			this.model.modelHolder.state = state;
		}
		this.frameBuffer.setModel(state);
		this.frameBuffer.drawTile(new Tile(getWidth(), getHeight()));
		invalidate();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		this.frameBuffer.drawTile(new Tile(width, height));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		FrameRenderer renderer = this.frameBuffer.currentRenderer;
		MarkerIcon buffer = renderer.takeBuffer();
		try {
			if (buffer != null) {
				canvas.drawBitmap(((PlatformBitmap) buffer).bitmap, 0, 0, null);
			}
		} finally {
			renderer.frameSignal.signal();
		}
		for (Layer layer : this.layerManager.layers) {
			layer.draw(canvas, this.converter);
		}
		if (this.mapScaleBar.visible) {
			drawScaleBar(canvas);
		}
	}

	/** Writes the ground length of a bar about 100 scaled pixels long, and draws the bar under it. */
	public void drawScaleBar(Canvas canvas) {
		MapState state = this.model.viewPosition.getMapState();
		float scaleFactor = this.model.displayModel.getScaleFactor();
		long mapSize = MercatorProjection.getMapSize(state.zoomLevel, this.model.displayModel.getTileSize());
		double metresPerPixel = Math.cos(Math.toRadians(state.latLong.latitude)) * 2 * Math.PI * 6378137 / mapSize;
		double maxMetres = metresPerPixel * 100 * scaleFactor;
		double metres = Math.pow(10, Math.floor(Math.log10(maxMetres)));
		if (metres * 5 <= maxMetres) {
			metres *= 5;
		} else if (metres * 2 <= maxMetres) {
			metres *= 2;
		}
		String label = metres >= 1000 ? Math.round(metres / 1000) + " km" : Math.round(metres) + " m";
		android.graphics.Paint white = ((PlatformPaint) this.labelPaints.whitePaint).paint;
		android.graphics.Paint red = ((PlatformPaint) this.labelPaints.redPaint).paint;
		float x = 10 * scaleFactor;
		float y = getHeight() - 20 * scaleFactor;
		float barEnd = x + (float) (metres / metresPerPixel);
		canvas.drawText(label, x, y, white);
		canvas.drawText(label, x, y, red);
		canvas.drawLine(x, y + 8 * scaleFactor, barEnd, y + 8 * scaleFactor, white);
		canvas.drawLine(x, y + 8 * scaleFactor, barEnd, y + 8 * scaleFactor, red);
	}

	/** A tap is an up near its down. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		// Only taps are handled here, while the library's view also moves and zooms the map on
		// drags and pinches.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			this.downX = event.getX();
			this.downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.hypot(event.getX() - this.downX, event.getY() - this.downY) <= slop) {
				onTap(event.getX(), event.getY());
			}
		}
		return true;
	}

	/** Offers the tap to each layer from the top one down, until one takes it. */
	public boolean onTap(float x, float y) {
		LatLong tapLatLong = this.converter.fromPixels(x, y);
		if (tapLatLong == null) {
			return false;
		}
		PixelPoint layerPixel = this.converter.toPixels(tapLatLong);
		PixelPoint tapPixel = new PixelPoint((int) x, (int) y);
		for (int i = this.layerManager.layers.size() - 1; i >= 0; i--) {
			if (this.layerManager.layers.get(i).onTap(tapLatLong, layerPixel, tapPixel)) {
				return true;
			}
		}
		return false;
	}

	public MapScaleBar getMapScaleBar() {
		return this.mapScaleBar;
	}

	/** Only kept: no zoom controls are drawn. */
	public void setBuiltInZoomControls(boolean builtInZoomControls) {
		this.builtInZoomControls = builtInZoomControls;
	}

	public void setCenter(LatLong center) {
		MutableMapModel mapModel = (MutableMapModel) this.model.mapModel;
		mapModel.setCenterPosition(center.latitude, center.longitude);
		mapModel.notifyObservers();
	}

	public void setZoomLevel(byte zoomLevel) {
		MutableMapModel mapModel = (MutableMapModel) this.model.mapModel;
		mapModel.setZoomLevel(zoomLevel, false);
		mapModel.notifyObservers();
	}

	/** Raises the current zoom level to the new minimum if it is below it. */
	public void setZoomLevelMin(byte zoomLevelMin) {
		MutableMapModel mapModel = (MutableMapModel) this.model.mapModel;
		synchronized (mapModel) {
			mapModel.zoomLevelMin = zoomLevelMin;
			mapModel.setZoomLevel(mapModel.zoomLevel, false);
		}
		mapModel.notifyObservers();
	}

	/** Releases the view: clears the layers and destroys the frame buffers that no frame holds. */
	public void destroyAll() {
		this.layerManager.layers.clear();
		release(this.frameBuffer.currentRenderer);
		release(this.frameBuffer.pendingRenderer);
	}

	/** release() would wait while a frame is out; onDraw signals at the end of each frame, so this skips only a frame being drawn. */
	private static void release(FrameRenderer renderer) {
		synchronized (renderer.frameSignal) {
			if (!renderer.frameSignal.ready) {
				renderer.release();
			}
		}
	}

	public LayerManager getLayerManager() {
		return this.layerManager;
	}

	public PointConverter getMapViewProjection() {
		return this.converter;
	}

	@Override
	public ModelProvider getModel() {
		return this.model;
	}

	@Override
	public ModelRenderer getFrameBuffer() {
		return this.frameBuffer;
	}
}
