// Stand-in for the host platform's DLock: an in-process lock per key that any thread may release.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

	private static final Map<String, Semaphore> locks = new ConcurrentHashMap<>();

	private final Semaphore semaphore;
	private boolean held;

	private DLock(String key) {
		this.semaphore = locks.computeIfAbsent(key, k -> new Semaphore(1));
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public synchronized boolean tryLock() {
		if (held) {
			return true;
		}
		held = semaphore.tryAcquire();
		return held;
	}

	public boolean tryLock(long waitMillis) {
		synchronized (this) {
			if (held) {
				return true;
			}
		}
		boolean got;
		try {
			got = semaphore.tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		synchronized (this) {
			if (got && held) {
				semaphore.release();
			}
			held = held || got;
			return held;
		}
	}

	/** Releases the lock if this handle holds it; any thread may call it. */
	public synchronized void unlock() {
		if (held) {
			held = false;
			semaphore.release();
		}
	}

	@Override
	public void close() {
		unlock();
	}
}
