// Stand-in for the ViewFlow banner widget (org.taptwo.android.widget.ViewFlow, outside library): shows the
// adapter's view for the current position and, once started, moves on one item every time span.
package org.taptwo.android.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows the adapter's view at the current position and swaps it on each selection, without the
 * library ViewFlow's scrolling or swiping; positions wrap modulo the adapter count, and the timer
 * advances one item per span until stopped or detached.
 */
public class ViewFlow extends FrameLayout {
	private Adapter mAdapter;
	private int mCurrentPosition;
	/** 实际的条目数，指示器按它取余 */
	private int mSideBuffer;
	private long mTimeSpan = 3000;
	private CircleFlowIndicator mIndicator;
	private Handler mHandler = new Handler();

	private Runnable mAutoFlow = new Runnable() {

		@Override
		public void run() {
			setSelection(mCurrentPosition + 1);
			mHandler.postDelayed(this, mTimeSpan);
		}
	};

	public ViewFlow(Context context) {
		super(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		setSelection(0);
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
		if (mIndicator != null) {
			mIndicator.requestLayout();
			mIndicator.invalidate();
		}
	}

	public int getmSideBuffer() {
		return mSideBuffer;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setViewFlow(this);
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	/** 显示第position项；超出适配器条目数时从头循环 */
	public void setSelection(int position) {
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		removeAllViews();
		if (count > 0) {
			mCurrentPosition = position % count;
			View view = mAdapter.getView(mCurrentPosition, null, this);
			addView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		} else {
			mCurrentPosition = 0;
		}
		if (mIndicator != null) {
			mIndicator.invalidate();
		}
	}

	public int getSelectedItemPosition() {
		return mCurrentPosition;
	}

	public void startAutoFlowTimer() {
		mHandler.removeCallbacks(mAutoFlow);
		mHandler.postDelayed(mAutoFlow, mTimeSpan);
	}

	public void stopAutoFlowTimer() {
		mHandler.removeCallbacks(mAutoFlow);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAutoFlowTimer();
	}
}
