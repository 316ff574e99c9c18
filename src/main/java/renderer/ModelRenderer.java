/*
 * Passes map states and tile requests to two FrameRenderer buffers under one shared model signal.
 * setModel stores the state, wakes threads waiting on the current renderer's frame, then marks the
 * model ready. drawTile skips a repeated tile and queues a new RenderRequest on both renderers,
 * which takeBuffer later turns into bitmaps.
 */
package renderer;

import core.MapState;
import core.Tile;
import graphics.Surface;
import model.ModelHolder;
import model.ModelSource;

public class ModelRenderer extends RenderSource {
	public MapState mapState;
	public final FrameRenderer currentRenderer = new FrameRenderer();
	public final FrameRenderer pendingRenderer = new FrameRenderer();
	public final FrameRenderer.FrameSignal modelSignal = new FrameRenderer.FrameSignal();

	public ModelRenderer(ModelHolder model,
					 ModelSource displayModel,
					 Surface canvasContext) {
		super(model, displayModel, canvasContext);
		// signal clears ready, so the renderer starts with no model pending.
		this.modelSignal.signal();
	}

	@Override
	public void setModel(MapState model) {
		synchronized (this.modelSignal) {
			this.mapState = model;
			synchronized (this.currentRenderer.frameSignal) {
				this.currentRenderer.frameSignal.signal();
			}
			synchronized (this.modelSignal) {
				this.modelSignal.ready = true;
			}
		}
	}

	@Override
	public void drawTile(Tile tile) {
		synchronized (this.paintState) {
			// An equal tile returns early and leaves the queued requests as they are.
			if (this.tile != null && this.tile.equals(tile)) return;
			this.tile = tile;
		}
		synchronized (this.modelSignal) {
			synchronized (this.pendingRenderer.bufferLock) {
				// Each renderer gets its own request, so each builds a separate bitmap.
				this.pendingRenderer.pendingRequest = new FrameRenderer.RenderRequest(this.canvasContext, tile, displayModel.getBackgroundColor(), false);
			}
			synchronized (this.currentRenderer.bufferLock) {
				this.currentRenderer.pendingRequest = new FrameRenderer.RenderRequest(this.canvasContext, tile, displayModel.getBackgroundColor(), false);
			}
		}
	}

}
