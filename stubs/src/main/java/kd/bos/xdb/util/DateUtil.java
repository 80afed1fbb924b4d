// Stand-in for the host platform's xdb DateUtil: date formats by pattern.
package kd.bos.xdb.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DateUtil {

	private DateUtil() {
	}

	/** A new format each call, since SimpleDateFormat is not thread-safe. */
	public static DateFormat getDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}
}
