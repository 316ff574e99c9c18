/*
 * Holds the model, display model and canvas that renderers share, plus the current tile, which is
 * read and written under the paintState lock.
 */
package renderer;

import core.MapState;
import core.Tile;
import graphics.Surface;
import model.ModelHolder;
import model.ModelSource;
import platform.PaintState;

public class RenderSource {
	public Tile tile;
	public final ModelHolder model;
	public final ModelSource displayModel;
	public final Surface canvasContext;
	public final PaintState paintState;

	public RenderSource(ModelHolder model,
					 ModelSource displayModel,
					 Surface canvasContext) {
		this.model = model;
		this.displayModel = displayModel;
		this.canvasContext = canvasContext;
		this.paintState = new PaintState();
	}

	public Tile getTile() {
		synchronized (this.paintState) {
			return this.tile;
		}
	}

	public void setModel(MapState model) {
		// throw null raises NullPointerException, so subclasses must override this and drawTile.
		throw null;
	}

	public void drawTile(Tile tile) {
		throw null;
	}

}
