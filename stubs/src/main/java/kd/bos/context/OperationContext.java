// Stand-in for the host platform's OperationContext: the operation data of the current thread (here the app id).
package kd.bos.context;

import java.io.Serializable;

public class OperationContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<OperationContext> current = new ThreadLocal<>();

	private String appId;

	public static OperationContext get() {
		return current.get();
	}

	public static void set(OperationContext oc) {
		if (oc == null) {
			current.remove();
		} else {
			current.set(oc);
		}
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
