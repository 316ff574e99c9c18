// Stand-in for the map library: a paint backed by an Android paint.
package platform;

import android.graphics.Typeface;

import graphics.FontFamily;
import graphics.FontStyle;
import graphics.Paint;
import graphics.PaintStyle;

/**
 * Wraps an anti-aliased Android paint; the stub's typeface ignores the font family.
 */
public class PlatformPaint implements Paint {
	public final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

	public void setTypeface(FontFamily family, FontStyle style) {
		this.paint.setTypeface(Typeface.create(Typeface.DEFAULT, style == FontStyle.BOLD ? Typeface.BOLD : Typeface.NORMAL));
	}

	public static android.graphics.Paint.Style toPaintStyle(PaintStyle style) {
		return style == PaintStyle.STROKE ? android.graphics.Paint.Style.STROKE : android.graphics.Paint.Style.FILL;
	}
}
