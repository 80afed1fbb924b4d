// Stand-in for the host platform's ThreadPools: runs work on one-off threads under the caller's request context.
package kd.bos.threads;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

	private static final Log log = LogFactory.getLog(ThreadPools.class);
	private static final AtomicInteger seq = new AtomicInteger();

	private ThreadPools() {
	}

	/** Starts a new daemon thread for the runnable, with a copy of the caller's request context. */
	public static void executeOnce(String name, Runnable runnable) {
		RequestContext rc = RequestContext.get().copy();
		Thread t = new Thread(() -> {
			RequestContext.set(rc);
			try {
				runnable.run();
			} catch (RuntimeException e) {
				log.error("Thread " + name + " failed", e);
			} finally {
				RequestContext.set(null);
			}
		}, name + "-" + seq.incrementAndGet());
		t.setDaemon(true);
		t.start();
	}
}
