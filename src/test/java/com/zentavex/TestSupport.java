/*
 * Helpers shared by the Robolectric tests. They start the stub service and drain the paused main
 * looper while polling a condition. They also cut off chosen hosts by replacing the default
 * ProxySelector until the returned handle is closed, which puts the previous selector back.
 */
package com.zentavex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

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
		// The condition is checked at least once after a drain, even with a zero timeout, and then
		// every 20 ms. An exception from the condition is wrapped in an AssertionError, while the
		// timeout's own AssertionError passes through unchanged.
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

	/**
	 * 让这些主机（不给则所有主机）不可达：连接经由一个已关闭的端口，调用随即失败。close() 恢复。
	 */
	public static AutoCloseable unreachable(String... hosts) throws IOException {
		return unreachableAfter(0, hosts);
	}

	/** 同 unreachable，但对这些主机的前 calls 次连接照常进行。 */
	public static AutoCloseable unreachableAfter(final int calls, String... hosts) throws IOException {
		final AtomicInteger seen = new AtomicInteger();
		// A free port is bound and closed at once, so nothing listens there and any connection
		// sent through the proxy is refused.
		ServerSocket closed = new ServerSocket(0);
		final int port = closed.getLocalPort();
		closed.close();
		final List<String> names = Arrays.asList(hosts);
		final ProxySelector normal = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Only connections to matching hosts bump the counter, because && short-circuits.
				// With calls = 1, the first match sees 1 > 1 and connects directly; the second
				// sees 2 > 1 and is routed to the dead port.
				return Collections.singletonList((names.isEmpty() || names.contains(uri.getHost()))
						&& seen.incrementAndGet() > calls ? new Proxy(
						Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)) : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return () -> ProxySelector.setDefault(normal);
	}
}
