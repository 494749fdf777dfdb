package com.zentavex.constant;

import android.graphics.Bitmap;

/**
 * 做题页面共用的屏幕尺寸和题目截图
 */
public class QuestionShow {
	/** 屏幕宽度 */
	public static int screenWidth;
	/** 屏幕高度 */
	public static int screenHeight;
	/** 题目截图的高度 */
	public static int questionHeight;
	/** 题目截图，AnswerQuestionActivity 显示 */
	public static Bitmap questionbt;
}
