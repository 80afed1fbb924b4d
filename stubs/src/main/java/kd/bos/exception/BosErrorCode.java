// Stand-in for the host platform's BosErrorCode: the platform's error codes.
package kd.bos.exception;

public final class BosErrorCode {

	public static final ErrorCode bOS = new ErrorCode("bos", "%s");

	public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");

	private BosErrorCode() {
	}
}
