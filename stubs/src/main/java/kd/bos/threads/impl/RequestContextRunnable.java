// Stand-in for the host platform's RequestContextRunnable: runs a runnable under given request and operation contexts.
package kd.bos.threads.impl;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {

	private final Runnable runnable;
	private final RequestContext requestContext;
	private final OperationContext operationContext;

	public RequestContextRunnable(Runnable runnable, RequestContext requestContext, OperationContext operationContext) {
		this.runnable = runnable;
		this.requestContext = requestContext == null ? null : requestContext.copy();
		this.operationContext = operationContext;
	}

	@Override
	public void run() {
		RequestContext previousRc = RequestContext.peek();
		OperationContext previousOc = OperationContext.get();
		if (requestContext != null) {
			RequestContext.set(requestContext.copy());
		}
		OperationContext.set(operationContext);
		try {
			runnable.run();
		} finally {
			RequestContext.set(previousRc);
			OperationContext.set(previousOc);
		}
	}
}
