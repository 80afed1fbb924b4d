// Stand-in for the host platform's xdb ExceptionUtil: wraps throwables and messages as unchecked exceptions.
package kd.bos.xdb.exception;

import java.lang.reflect.InvocationTargetException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	public static RuntimeException wrap(Throwable t) {
		if (t instanceof InvocationTargetException && t.getCause() != null) {
			t = t.getCause();
		}
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new KDException(t, BosErrorCode.bOS, String.valueOf(t.getMessage()));
	}

	public static RuntimeException wrap(String message) {
		return new KDException(BosErrorCode.bOS, message);
	}

	public static RuntimeException asRuntimeException(Exception e) {
		return wrap(e);
	}
}
