/*
 * Tests BeanLoader's singleton and prototype lookups and the caps that PoolUtil puts on keyed
 * pools built from a StringKeyBeanFactory. A pool's wait is detected by borrowing on a separate
 * thread and checking after 300 ms whether the borrow is still pending. The cached executor is
 * shut down after each test, which interrupts borrows left waiting.
 */
package com.obrerix.zxub.utils2.bean;

import static org.junit.Assert.*;

import com.obrerix.zxub.utils2.bean.pool.PoolUtil;
import com.obrerix.zxub.utils2.bean.pool.factory.StringKeyBeanFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.KeyedObjectPool;
import org.junit.After;
import org.junit.Test;

/** Beans and keyed object pools. */
public class BeanLoaderTest {
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Has no no-argument constructor, and the test expects BeanLoader to give null for it rather
	 * than throw.
	 */
	public static class NoDefault {
		public NoDefault(String value) {
		}
	}

	/**
	 * Each new object holds its key as text, so a borrowed object shows which key it was made for.
	 */
	static class Names extends StringKeyBeanFactory<StringBuilder> {
		@Override
		public StringBuilder newInstance(String key) {
			return new StringBuilder(key);
		}
	}

	@After
	public void stop() {
		executor.shutdownNow();
	}

	@Test
	public void singletonIsSharedPrototypeIsMadeAndUnmakeableIsNull() {
		BeanLoader loader = BeanLoader.self();
		assertSame(loader.singleton(StringBuilder.class), loader.singleton(StringBuilder.class));
		assertEquals(StringBuilder.class, loader.prototype(StringBuilder.class).getClass());
		assertNotSame(loader.prototype(StringBuilder.class), loader.prototype(StringBuilder.class));
		assertNull(loader.singleton(NoDefault.class));
		assertNull(loader.prototype(NoDefault.class));
	}

	/** Whether a borrow of the key still waits after a while. */
	private boolean blocks(KeyedObjectPool<String, StringBuilder> pool, String key) throws Exception {
		// The borrow runs on another thread because a blocked borrowObject would otherwise hang
		// the test; cancel(true) interrupts it once the answer is known.
		Future<StringBuilder> borrow = executor.submit(() -> pool.borrowObject(key));
		Thread.sleep(300);
		boolean waiting = !borrow.isDone();
		borrow.cancel(true);
		return waiting;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void poolsKeepThePerKeyAndTotalCaps() throws Exception {
		// One object per key: a second borrow of "a" waits until the first is returned and then
		// gets that same object, while key "b" is served at once.
		KeyedObjectPool<String, StringBuilder> singletons = PoolUtil.create(new Names(), true);
		StringBuilder a = singletons.borrowObject("a");
		assertEquals("b", singletons.borrowObject("b").toString());
		Future<StringBuilder> again = executor.submit(() -> singletons.borrowObject("a"));
		Thread.sleep(300);
		assertFalse(again.isDone());
		singletons.returnObject("a", a);
		assertSame(a, again.get(5, TimeUnit.SECONDS));

		// Asks for a total of 1 and 2 per key; the assertions need two distinct objects for "a"
		// and then a wait on "b", so the total must have been raised to the per-key cap of 2.
		KeyedObjectPool<String, StringBuilder> raised = PoolUtil.create(new Names(), false, 1, 2);
		assertNotSame(raised.borrowObject("a"), raised.borrowObject("a"));
		assertTrue(blocks(raised, "b"));

		// Total 3, 2 per key: two borrows fill key "a" so a third waits, while "b" still fits
		// within the total.
		KeyedObjectPool<String, StringBuilder> perKey = PoolUtil.create(new Names(), false, 3, 2);
		perKey.borrowObject("a");
		perKey.borrowObject("a");
		assertTrue(blocks(perKey, "a"));
		assertFalse(blocks(perKey, "b"));
	}
}
