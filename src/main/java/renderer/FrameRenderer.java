package renderer;

import java.util.logging.Logger;

import core.Tile;
import graphics.MarkerIcon;
import graphics.Surface;
import platform.PlatformBitmap;
import platform.PlatformSurface;

/**
 * Synchronizes frame buffer access between render threads and canvas drawing.
 */

public class FrameRenderer {
	public static final Logger LOG = Logger.getLogger(FrameRenderer.class.getName());

	public FrameRenderer() {
	}

	public void release() {
		// Waits until the frame is no longer ready before destroying the buffer. The wait releases
		// this lock meanwhile.
		synchronized (this.frameSignal) {
			if (this.currentBuffer != null) {
				this.frameSignal.await();
				// Checked again because takeBuffer may run while the lock is released. A frame
				// still ready after an interrupted wait keeps its buffer.
				if (this.currentBuffer != null && !this.frameSignal.ready) {
					this.currentBuffer.destroy();
					this.currentBuffer = null;
				}
			}
		}
	}

	public static class RenderRequest {
		public final Surface context;
		public final int clearColor;
		public final Tile tile;
		public final boolean highQuality;

		public RenderRequest(Surface context, Tile tile, int clearColor, boolean highQuality) {
			this.context = context;
			this.tile = tile;
			this.clearColor = clearColor;
			this.highQuality = highQuality;
		}

		/**
		 * @return new bitmap (tile size), or null if the tile size is empty
		 */
		public MarkerIcon createBitmap() {
			// A zero or negative tile size gives null, which leaves takeBuffer without a buffer
			// and the frame not ready.
			if (this.tile.width > 0 && this.tile.height > 0) {
				PlatformBitmap createdBitmap;
				if (this.highQuality) {
					createdBitmap = new PlatformBitmap(this.tile.width, this.tile.height,
							PlatformSurface.HIGH_QUALITY_CONFIG);
				} else {
					createdBitmap = new PlatformBitmap(this.tile.width, this.tile.height,
							PlatformSurface.DEFAULT_CONFIG);
				}
				// A new bitmap starts filled with the clear color.
				createdBitmap.bitmap.eraseColor(clearColor);
				return createdBitmap;
			}
			return null;
		}

	}
		public static class FrameSignal {
			public boolean ready;

			public FrameSignal() {
				this.ready = false;
			}

			public synchronized void await() {
				try {
					// Blocks while a frame is ready, and signal clears the flag. On interrupt it
					// logs, keeps the thread's interrupt status and returns even if the frame is
					// still ready.
					while (this.ready) {
						wait();
					}
				} catch (InterruptedException e) {
					LOG.warning("Frame buffer interrupted");
					Thread.currentThread().interrupt();
				}
			}

			public synchronized void signal() {
				this.ready = false;
				notifyAll();
			}
		}
		public MarkerIcon currentBuffer = null;
		public RenderRequest pendingRequest = null;
		public final Object bufferLock = new Object();
		public final FrameSignal frameSignal = new FrameSignal();

		/**
		 * Acquires the render buffer for the current frame.
		 * 
		 * @return the render buffer, new if required.
		 */
		public MarkerIcon takeBuffer() {
			// Lock order is frameSignal, then bufferLock.
			synchronized (this.frameSignal) {
				synchronized (this.bufferLock) {
					// A pending request replaces the old buffer, which is destroyed first.
					if (this.pendingRequest != null) {
						if (this.currentBuffer != null) {
							this.currentBuffer.destroy();
							this.currentBuffer = null;
						}
						this.currentBuffer = this.pendingRequest.createBitmap();
						this.pendingRequest = null;
					}
				}
				if (this.currentBuffer != null) {
					synchronized (this.frameSignal) {
						// A ready frame makes release wait for signal before destroying it.
						this.frameSignal.ready = true;
					}
				}
				return this.currentBuffer;
			}
		}

}
