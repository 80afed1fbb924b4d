// Stand-in for the host platform's ThreadLifeCycleManager: wraps work so the thread's contexts are put back afterwards.
package kd.bos.thread;

import java.util.TimerTask;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadLifeCycleManager {

	private static final Log log = LogFactory.getLog(ThreadLifeCycleManager.class);

	private ThreadLifeCycleManager() {
	}

	/** Runs the runnable, then restores the request and operation contexts the thread had before. */
	public static Runnable wrapRunnable(Runnable runnable) {
		return () -> {
			RequestContext rc = RequestContext.peek();
			OperationContext oc = OperationContext.get();
			try {
				runnable.run();
			} finally {
				RequestContext.set(rc);
				OperationContext.set(oc);
			}
		};
	}

	/** A timer task running the runnable; a failure is logged so the timer keeps running. */
	public static TimerTask wrapTimerTask(Runnable runnable) {
		Runnable wrapped = wrapRunnable(runnable);
		return new TimerTask() {
			@Override
			public void run() {
				try {
					wrapped.run();
				} catch (RuntimeException e) {
					log.error("Timer task failed", e);
				}
			}
		};
	}
}
