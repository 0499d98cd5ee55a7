/*
 * Runs test code on the Swing event dispatch thread and returns its result, polls a condition
 * there until it holds or time runs out, and collects components of a type by walking the
 * container tree depth first in layout order.
 */
package org.dorvarix.httpsniffer;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

/**
 * テストから Swing コンポーネントを扱うための補助クラスです。
 */
final class SwingHelper {

	private SwingHelper() {
	}

	/**
	 * イベントスレッドで処理を実行し、その結果を返します。
	 */
	static <T> T edt(final Callable<T> task) throws Exception {
		final FutureTask<T> future = new FutureTask<T>(task);
		// invokeAndWait blocks until the task has run, and get() rethrows any exception the task
		// threw, wrapped in an ExecutionException.
		SwingUtilities.invokeAndWait(future);
		return future.get();
	}

	/**
	 * 条件がイベントスレッドで成立するまで最大 10 秒待ちます。
	 */
	static void await(final String what, final Callable<Boolean> condition) throws Exception {
		// Checks every 20 ms on the event thread, and fail throws an AssertionError carrying the
		// label if 10 seconds pass.
		for( final long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20) ) {
			if( edt(condition) ) return;
		}
		fail("timed out: " + what);
	}

	/**
	 * 指定の型のコンポーネントを配置順にすべて取得します。
	 */
	static <T> List<T> all(final Component root, final Class<T> type) {
		final List<T> list = new ArrayList<T>();
		// The root is added before its children, so list indexes follow a pre-order walk of the
		// tree.
		if( type.isInstance(root) ) list.add(type.cast(root));
		if( root instanceof Container ) {
			for( final Component child : ((Container)root).getComponents() ) list.addAll(all(child, type));
		}
		return list;
	}

}
