package com.zentavex.constant;

/**
 * 全局配置和状态，WelcomeActivity 启动时从 strings.xml 读入配置
 */
public class Constants {
	/** 年级名称（高中/初中） */
	public static String CLASSNAME;
	/** 学科名称 */
	public static String SUBJECTNAME;
	/** 默认题库按钮的文字 */
	public static String BANK_TEXT;
	/** 版本文件名，UpdateManager 使用 */
	public static String XMLNAME;
	/** 应用包名 */
	public static String PACKAGENAME;
	/** 专题题库的编号，FragmentExeExcellent 从 GetAppQbank 的结果中取得 */
	public static String Excellent_Qbank;

	/** 推荐按钮文字大小 */
	public static int BTN_TEXT_SIZE;
	/** 首页 banner 高度，取自最后加载的 banner 图片 */
	public static int BANNER_HEIGHT;

	/** 线上支付是否成功 */
	public static boolean PAY_OFF = false;
	/** 是否为正版用户 */
	public static boolean USER_IS_VIP = false;
	/** 是否已登录 */
	public static boolean USER_ISLOGIN = false;
	/** 试用标记，VIP 检查时使用 */
	public static boolean USER_LOGIN_FIRST = false;
	/** 手动检查更新时为 true，已是最新版本时给出提示 */
	public static boolean isNeedCheckUpdate = false;
}
