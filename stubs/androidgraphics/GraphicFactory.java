// Stand-in for the map library: makes marker icons from Android drawables.
package androidgraphics;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import graphics.MarkerIcon;
import platform.PlatformBitmap;
import platform.PlatformSurface;

public class GraphicFactory {
	public static GraphicFactory instance;

	public final Application application;

	public GraphicFactory(Application application) {
		this.application = application;
	}

	public static MarkerIcon convertToBitmap(Drawable drawable) {
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		PlatformBitmap icon = new PlatformBitmap(width, height, PlatformSurface.HIGH_QUALITY_CONFIG);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(icon.bitmap));
		return icon;
	}

	public static void clearResources() {
		// Nothing is cached: each icon is released through its own reference count.
	}
}
