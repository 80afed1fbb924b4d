// Stand-in for the host platform's RequestContext: tenant, account and user of the current thread (defaults from settings tenantId/accountId/userId).
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

	private String tenantId;
	private String accountId;
	private String userId;

	public RequestContext() {
	}

	private RequestContext(RequestContext other) {
		this.tenantId = other.tenantId;
		this.accountId = other.accountId;
		this.userId = other.userId;
	}

	/** The thread's context; a thread without one gets the default context of the settings. */
	public static RequestContext get() {
		RequestContext rc = current.get();
		if (rc == null) {
			rc = new RequestContext();
			rc.tenantId = System.getProperty("tenantId");
			rc.accountId = System.getProperty("accountId");
			rc.userId = System.getProperty("userId");
			current.set(rc);
		}
		return rc;
	}

	/** The thread's context or null, without creating the default one. */
	public static RequestContext peek() {
		return current.get();
	}

	/** Installs the given context (null removes it). */
	public static void set(RequestContext rc) {
		if (rc == null) {
			current.remove();
		} else {
			current.set(rc);
		}
	}

	/** Installs a copy of the given context as this thread's context and returns the copy. */
	public static RequestContext copyAndSet(RequestContext rc) {
		RequestContext copy = rc.copy();
		current.set(copy);
		return copy;
	}

	public RequestContext copy() {
		return new RequestContext(this);
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The user id as a number, 0 when there is none. */
	public long getCurrUserId() {
		if (userId == null || userId.trim().isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(userId.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	@Override
	public String toString() {
		return "RequestContext[tenantId=" + tenantId + ", accountId=" + accountId + ", userId=" + userId + "]";
	}
}
