// Stand-in for the ViewFlow page indicator (org.taptwo.android.widget.CircleFlowIndicator, outside library):
// one dot per real item of the ViewFlow, the current one filled.
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot for each item the attached ViewFlow reports through getmSideBuffer, and fills the
 * dot at its selected position modulo that count; with no ViewFlow or a zero count, nothing is
 * drawn.
 */
public class CircleFlowIndicator extends View {
	private ViewFlow mViewFlow;
	private float mRadius;
	private Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context) {
		super(context);
		init();
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mActivePaint.setStyle(Paint.Style.FILL);
		mActivePaint.setColor(Color.WHITE);
		mInactivePaint.setStyle(Paint.Style.STROKE);
		mInactivePaint.setStrokeWidth(1);
		mInactivePaint.setColor(Color.WHITE);
	}

	public void setViewFlow(ViewFlow viewFlow) {
		mViewFlow = viewFlow;
		requestLayout();
		invalidate();
	}

	private int getDotCount() {
		return mViewFlow == null ? 0 : mViewFlow.getmSideBuffer();
	}

	/** 当前高亮的圆点 */
	public int getCurrentDot() {
		int count = getDotCount();
		return count > 0 ? mViewFlow.getSelectedItemPosition() % count : -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight() + (int) (getDotCount() * mRadius * 4);
		int height = getPaddingTop() + getPaddingBottom() + (int) (mRadius * 2) + 2;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getDotCount();
		int current = getCurrentDot();
		// 圆点间距为两个直径，整体居中
		float step = mRadius * 4;
		float left = (getWidth() - count * step) / 2 + mRadius * 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, cy, mRadius, i == current ? mActivePaint : mInactivePaint);
		}
	}
}
