// Stand-in for the host platform's ExceptionUtils: the readable text of an exception with its causes.
package kd.bos.util;

public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	public static String parseException(Exception e) {
		StringBuilder sb = new StringBuilder();
		Throwable t = e;
		int depth = 0;
		while (t != null && depth++ < 10) {
			if (sb.length() > 0) {
				sb.append(" <- ");
			}
			sb.append(t.getClass().getName()).append(": ").append(t.getMessage());
			t = t.getCause() == t ? null : t.getCause();
		}
		return sb.toString();
	}
}
