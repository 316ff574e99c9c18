package lt.meldevan.busai.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls when it is longer than the view.
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The marquee works only on a single line.
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
	}

	/** The marquee runs only in a focused view, so the title always counts as focused. */
	@Override
	public boolean isFocused() {
		return true;
	}

}
