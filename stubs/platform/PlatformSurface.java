// Stand-in for the map library: the Android canvas context, its bitmap configs and colours.
package platform;

import android.graphics.Bitmap;
import android.graphics.Color;

import graphics.PaintColor;
import graphics.Surface;

public class PlatformSurface implements Surface {
	public static final Bitmap.Config HIGH_QUALITY_CONFIG = Bitmap.Config.ARGB_8888;
	public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;

	/**
	 * Non-red becomes white, unlike library.
	 */
	public static int getColor(PaintColor color) {
		return color == PaintColor.RED ? Color.RED : Color.WHITE;
	}
}
