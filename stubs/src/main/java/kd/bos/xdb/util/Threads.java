// Stand-in for the host platform's xdb Threads: carries the caller's request context into pool threads.
package kd.bos.xdb.util;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;

public final class Threads {

	private Threads() {
	}

	/** Runs the callable under a copy of the request context of the thread that wraps it. */
	public static <T> Callable<T> wrapCallable(Callable<T> callable) {
		RequestContext rc = RequestContext.get().copy();
		return () -> {
			RequestContext previous = RequestContext.peek();
			RequestContext.set(rc.copy());
			try {
				return callable.call();
			} finally {
				RequestContext.set(previous);
			}
		};
	}
}
