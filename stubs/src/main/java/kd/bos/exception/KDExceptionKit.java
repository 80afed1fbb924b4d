// Stand-in for the host platform's KDExceptionKit: turns any exception into an unchecked one.
package kd.bos.exception;

public final class KDExceptionKit {

	private KDExceptionKit() {
	}

	public static RuntimeException wrapRuntimeException(Exception e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new KDException(e, BosErrorCode.bOS, String.valueOf(e.getMessage()));
	}
}
