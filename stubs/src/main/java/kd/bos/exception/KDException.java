// Stand-in for the host platform's KDException: the unchecked platform exception carrying an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public KDException(Throwable cause, ErrorCode errorCode, String message) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
