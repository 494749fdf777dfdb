/*
 * Shows a question image above a scratch area where the user draws lines with a finger. onCreate
 * binds the views and the back button and takes the image from the static QuestionShow.questionbt
 * field. It then adds a DrawView to the frame layout. DrawView keeps one Path that grows with
 * every touch, and each invalidate repaints that path over a white background.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zentavex.constant.QuestionShow;

/**
 * 答题：上方显示题目截图，下方为草稿区
 */
public class AnswerQuestionActivity extends Activity {
	private ImageView ivQuestion;
	private FrameLayout layoutDraw;
	private Button btnBack;

	private void setupView() {
		ivQuestion = (ImageView) findViewById(R.id.iv_answer_question);
		layoutDraw = (FrameLayout) findViewById(R.id.flayout_answer_draw);
		btnBack = (Button) findViewById(R.id.btn_answer_back);
	}

	private void addListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_question);
		setupView();
		addListener();
		// The bitmap is read from a static field, so it has to be set before this activity starts.
		ivQuestion.setImageBitmap(QuestionShow.questionbt);
		layoutDraw.addView(new DrawView(this));
	}

	/**
	 * 草稿区：用手指画线
	 */
	private static class DrawView extends View {
		private Path path = new Path();
		private Paint paint = new Paint();

		public DrawView(Context context) {
			super(context);
			paint.setColor(0xFF333333);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4f);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setAntiAlias(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each finger-down starts a new subpath at the touch point, so separate strokes
				// are not joined by a straight line.
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(event.getX(), event.getY());
				break;
			default:
				break;
			}
			// Invalidating after every event, including up and cancel, makes onDraw repaint the
			// whole accumulated path.
			invalidate();
			// Returning true claims the gesture, so MOVE events keep arriving after the DOWN.
			return true;
		}
	}
}
