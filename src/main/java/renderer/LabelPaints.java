/*
 * Builds two bold text paints sized by the display model's scale factor: a white paint that
 * strokes outlines and a red paint that fills text.
 */
package renderer;

import java.util.concurrent.TimeUnit;

import graphics.FontFamily;
import graphics.FontStyle;
import graphics.Paint;
import graphics.PaintColor;
import graphics.PaintStyle;
import graphics.Surface;
import model.ModelSource;
import platform.PlatformPaint;
import platform.PlatformSurface;

public class LabelPaints {
	private static final long TEXT_CYCLE = TimeUnit.SECONDS.toNanos(1);

	public final Paint whitePaint;
	public final Paint redPaint;

	public LabelPaints(Surface canvasContext, ModelSource displayModel) {
		// stroked white text
		PlatformPaint white = new PlatformPaint();
		white.paint.setColor(PlatformSurface.getColor(PaintColor.WHITE));
		white.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		// Text size is 25 times the scale factor and stroke width is 2 times it, so 50 and 4 at
		// factor 2.
		white.paint.setTextSize(25 * displayModel.getScaleFactor());
		white.paint.setStrokeWidth(2 * displayModel.getScaleFactor());
		white.paint.setStyle(PlatformPaint.toPaintStyle(PaintStyle.STROKE));
		this.whitePaint = white;

		// filled text
		PlatformPaint red = new PlatformPaint();
		red.paint.setColor(PlatformSurface.getColor(PaintColor.RED));
		red.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		// Red uses the same face and size as white, so both measure text alike.
		red.paint.setTextSize(25 * displayModel.getScaleFactor());
		this.redPaint = red;
	}

}
