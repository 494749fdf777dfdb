/*
 * A single-line TextView that scrolls overlong text as an endless marquee without needing real
 * focus: every constructor applies the marquee settings, and the view always reports itself as
 * focused.
 */
package com.zentavex.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标题过长时滚动显示的 TextView（跑马灯），不需要获得焦点
 */
public class ScrollTextView extends TextView {

	public ScrollTextView(Context context) {
		super(context);
		init();
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 makes the marquee repeat indefinitely.
		setMarqueeRepeatLimit(-1);
	}

	// 跑马灯只在有焦点时滚动，这里始终当作有焦点
	@Override
	public boolean isFocused() {
		return true;
	}
}
