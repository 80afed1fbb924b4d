// Stand-in for the host platform's BosRes: gives the default text of a resource, formatted with its arguments.
package kd.bos.bundle;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public final class BosRes {

	private static final Pattern PRINTF = Pattern.compile("%(\\d+\\$)?[sdf]");

	private BosRes() {
	}

	/**
	 * Ignores bundle and resKey, unlike the platform, which loads the text by key.
	 */
	public static String get(String bundle, String resKey, String defaultText, Object... args) {
		return format(defaultText, args);
	}

	/** MessageFormat for {n} placeholders, String.format for %s ones; the text as it is without arguments. */
	public static String format(String text, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		try {
			if (PRINTF.matcher(text).find()) {
				return String.format(text, args);
			}
			if (text.indexOf('{') >= 0) {
				// plain {n} shows numbers (ids, counts) without grouping
				Object[] values = args.clone();
				if (!text.contains(",number")) {
					for (int i = 0; i < values.length; i++) {
						if (values[i] instanceof Number) {
							values[i] = values[i].toString();
						}
					}
				}
				return MessageFormat.format(text.replace("'", "''"), values);
			}
		} catch (IllegalArgumentException e) {
			// a text that does not fit its arguments is given as it is
		}
		return text;
	}
}
