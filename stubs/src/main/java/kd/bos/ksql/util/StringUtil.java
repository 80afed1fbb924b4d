// Stand-in for the host platform's KSQL StringUtil: emptiness check.
package kd.bos.ksql.util;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
