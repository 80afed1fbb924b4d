// Stand-in for the host platform's RequestContextInfo: a tenant/account pair that can be installed as the thread's request context.
package kd.bos.db;

import java.io.Serializable;

import kd.bos.context.RequestContext;

public class RequestContextInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String tenantId;
	private final String accountId;

	public RequestContextInfo(String tenantId, String accountId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
	}

	/** The tenant and account of the current thread's request context. */
	public static RequestContextInfo get() {
		RequestContext rc = RequestContext.get();
		return new RequestContextInfo(rc.getTenantId(), rc.getAccountId());
	}

	/** The current thread's request context. */
	public static Object getRequestContext() {
		return RequestContext.get();
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	/** Installs a context with this tenant and account (user kept); close() puts the previous one back. */
	public AutoCloseable setupThreadRequestContext() {
		RequestContext previous = RequestContext.peek();
		RequestContext rc = RequestContext.get().copy();
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		RequestContext.set(rc);
		return () -> RequestContext.set(previous);
	}
}
