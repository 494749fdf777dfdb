/*
 * Static helpers shared across screens: toasts, fixed-message dialogs, width-based bitmap scaling,
 * blank-field checks, seconds-to-mm:ss text, a VIP purchase prompt and a short-link request. The
 * purchase prompt relies on ContextManager holding the MainTabActivity, because it casts the
 * stored activity and calls its buyRenew.
 */
package com.zentavex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.Toast;

import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.service.HttpService;

import java.net.URLEncoder;

/**
 * 常用工具：提示、对话框、图片缩放、时间格式、短链接
 */
public class ZentavexUtil {

	/**
	 * 显示Toast提示
	 */
	public static void showText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 按宽度等比缩放图片
	 * @param bmp
	 * @param width 新宽度
	 * @return
	 */
	public static Bitmap getScaledBitmap(Bitmap bmp, int width) {
		// Multiplying before dividing keeps integer precision; for example height 300, old width
		// 400 and new width 200 give 300*200/400 = 150.
		int height = bmp.getHeight() * width / bmp.getWidth();
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/**
	 * 输入框是否为空（只有空白也算空）
	 */
	public static boolean isEmptyEt(EditText et) {
		return et.getText().toString().trim().length() == 0;
	}

	/**
	 * 秒数转为"mm:ss"
	 * @param seconds 秒数
	 * @return
	 */
	public static String parseTime(String seconds) {
		int total = Integer.parseInt(seconds.trim());
		// Example: "125" gives 2 and 5, so "02:05"; from 100 minutes upward the minutes take more
		// digits, so 6000 gives "100:00". Non-numeric input throws NumberFormatException.
		return String.format("%02d:%02d", total / 60, total % 60);
	}

	/**
	 * 没有数据时的提示框
	 */
	public static void showNoDataDialog(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("暂无数据")
				.setPositiveButton("确定", null)
				.show();
	}

	/**
	 * 没有搜索结果时的提示框
	 */
	public static void showNoSearchDialog(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("没有搜索到相关题目")
				.setPositiveButton("确定", null)
				.show();
	}

	/**
	 * 付费提示框：购买按钮转到"我的"页的VIP购买页面
	 */
	public static void showPayDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("该功能仅限VIP会员使用，购买VIP后即可使用")
				.setPositiveButton("购买VIP", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The stored activity is the one MainTabActivity registered in its
						// onCreate, and the cast on the next line expects exactly that type.
						Activity main = ContextManager.getContextManager().getActivity();
						((MainTabActivity) main).buyRenew();
						// 从其他页面进入时关闭该页面，回到购买页
						if (context instanceof Activity && context != main) {
							((Activity) context).finish();
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * 向短链接服务请求长链接对应的短链接
	 * @param longUrl
	 * @return 短链接，失败时返回null
	 */
	public static String getShortUrl(String longUrl) {
		try {
			// Example: "a/b/c.html" gives "a/b/short.aspx?url=" followed by the URL-encoded long
			// address. With no '/' in the input the prefix is empty, because -1 + 1 = 0.
			String path = longUrl.substring(0, longUrl.lastIndexOf('/') + 1)
					+ "short.aspx?url=" + URLEncoder.encode(longUrl, "UTF-8");
			byte[] data = new HttpService().getBytes(path, null, 1);
			return data == null ? null : new String(data, "UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
