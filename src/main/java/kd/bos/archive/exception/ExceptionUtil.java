/*
 * Turns any throwable into an unchecked exception that a caller can throw.
 */
package kd.bos.archive.exception;

/**
 * 归档异常工具：统一转为运行时异常抛出
 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	public static RuntimeException wrap(Throwable e) {
		// Unwraps a reflective call's InvocationTargetException one level, so its cause is what
		// gets returned or wrapped.
		if (e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null) {
			e = e.getCause();
		}
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			// An Error is thrown here instead of returned, so the caller's own throw is never
			// reached for it.
			throw (Error) e;
		}
		return new RuntimeException(e.getMessage(), e);
	}

	public static RuntimeException wrap(String message) {
		return new RuntimeException(message);
	}

	public static RuntimeException wrap(String message, Throwable cause) {
		return new RuntimeException(message, cause);
	}

	public static RuntimeException asRuntimeException(Throwable e) {
		return wrap(e);
	}

	public static RuntimeException asRuntimeException(String message, Throwable cause) {
		return new RuntimeException(message, cause);
	}
}
