// Stand-in for the host platform's DisCardUtil: marks a deliberately ignored exception.
package kd.bos.util;

public final class DisCardUtil {

	private DisCardUtil() {
	}

	public static void discard() {
		// the caller ignores the exception on purpose; nothing to do
	}
}
