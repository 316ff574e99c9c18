// Stand-in for the map library: makes tile caches.
package androidutil;

import android.content.Context;

import cache.TileCache;

public final class AndroidTileCaches {
	private AndroidTileCaches() {
	}

	/**
	 * Unlike the library, this ignores every argument and caches nothing.
	 */
	public static TileCache createTileCache(Context context, String id, int tileSize, float screenRatio, double overdraw) {
		return new TileCache();
	}
}
