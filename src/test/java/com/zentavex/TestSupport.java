package com.zentavex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubservice.QuestionBankServer;

/**
 * 测试辅助：启动替身服务；工作线程把结果发给主线程的 Handler，Robolectric 的主 looper 暂停着，
 * 所以一边等一边执行主线程上排队的消息。
 */
public final class TestSupport {
	private TestSupport() {
	}

	public static QuestionBankServer server() {
		return QuestionBankServer.start();
	}

	/** 执行主线程上已到期的消息。 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 等到条件成立（最多 timeoutMs），期间不断执行主线程消息；超时抛出 AssertionError。 */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
