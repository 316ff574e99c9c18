// Stand-in for the map library: a marker icon backed by an Android bitmap, recycled when its last reference is destroyed.
package platform;

import android.graphics.Bitmap;

import graphics.MarkerIcon;

public class PlatformBitmap implements MarkerIcon {
	public final Bitmap bitmap;
	public int refCount = 1;

	public PlatformBitmap(int width, int height, Bitmap.Config config) {
		this.bitmap = Bitmap.createBitmap(width, height, config);
	}

	@Override
	public int getWidth() {
		return this.bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return this.bitmap.getHeight();
	}

	@Override
	public synchronized void incrementRefCount() {
		this.refCount++;
	}

	@Override
	public synchronized void destroy() {
		this.refCount--;
		if (this.refCount <= 0 && !this.bitmap.isRecycled()) {
			this.bitmap.recycle();
		}
	}
}
