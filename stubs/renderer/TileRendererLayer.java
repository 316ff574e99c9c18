// Stand-in for the map library: the tile layer. Tiles are not rendered, so it draws nothing.
package renderer;

import android.graphics.Canvas;

import androidgraphics.GraphicFactory;
import cache.TileCache;
import layer.Layer;
import mapfile.MapFile;
import mapview.MapModel;
import overlay.PointConverter;
import rendertheme.RenderMode;

public class TileRendererLayer extends Layer {
	public RenderMode renderMode;

	/**
	 * Arguments dropped here, unlike the library.
	 */
	public TileRendererLayer(TileCache tileCache, MapFile mapFile, MapModel mapModel, GraphicFactory graphicFactory) {
	}

	public void applyRenderMode() {
		// No render theme is loaded, so there is nothing to apply.
	}

	@Override
	public void draw(Canvas canvas, PointConverter converter) {
	}
}
