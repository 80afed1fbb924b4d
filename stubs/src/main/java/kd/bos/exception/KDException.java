// Stand-in for the host platform's KDException: the unchecked platform exception carrying an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * This stub drops the error code in both constructors; the platform's KDException keeps it and
	 * returns it from getErrorCode().
	 */
	public KDException(ErrorCode errorCode, String message) {
		super(message);
	}

	public KDException(Throwable cause, ErrorCode errorCode, String message) {
		super(message, cause);
	}
}
