// Stand-in for the support library's PagerTabStrip, which support-v4 r7 lacks: a PagerTitleStrip
// that draws an indicator under the current title, and a thin full-width underline when asked.
package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PagerTabStrip extends PagerTitleStrip {

	public final Paint indicatorPaint = new Paint();
	public boolean drawFullUnderline;

	public PagerTabStrip(Context context) {
		this(context, null);
	}

	public PagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setTabIndicatorColor(int color) {
		indicatorPaint.setColor(color);
		invalidate();
	}

	public void setDrawFullUnderline(boolean drawFull) {
		drawFullUnderline = drawFull;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Indicator and underline heights are raw pixels here, while the support library scales
		// them by screen density.
		int bottom = getHeight();
		if (drawFullUnderline) {
			canvas.drawRect(0, bottom - 2, getWidth(), bottom, indicatorPaint);
		}
		// The strip holds the previous, current and next titles in that order.
		View current = getChildAt(1);
		if (current != null) {
			canvas.drawRect(current.getLeft(), bottom - 6, current.getRight(), bottom, indicatorPaint);
		}
	}

}
