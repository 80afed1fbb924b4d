// Stand-in for the host platform's multi-language text: one value per locale id ("zh_CN", "en_US", ..., "GLang" = the general value).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String GLANG = "GLang";

	public static final String ZH_CN = "zh_CN";

	private final LinkedHashMap<String, String> items = new LinkedHashMap<>();

	public LocaleString() {
	}

	/** A text in the current locale. */
	public LocaleString(String value) {
		setLocaleValue(value);
	}

	/** The current locale: setting {@code locale}, default zh_CN. */
	public static String currentLocaleId() {
		return System.getProperty("locale", ZH_CN);
	}

	/** The value in the current locale (no fallback). */
	public String getLocaleValue() {
		return items.get(currentLocaleId());
	}

	public void setLocaleValue(String value) {
		setItem(currentLocaleId(), value);
	}

	public String getLocaleValue_zh_CN() {
		return items.get(ZH_CN);
	}

	public String getItem(String localeId) {
		return items.get(localeId);
	}

	public void setItem(String localeId, String value) {
		if (value == null) {
			items.remove(localeId);
		} else {
			items.put(localeId, value);
		}
	}

	/** All items, locale id to value (read only). */
	public Map<String, String> getItems() {
		return Collections.unmodifiableMap(items);
	}

	/** The value shown when one text is needed: current locale, then GLang, then any item. */
	public String getDefaultValue() {
		String v = getLocaleValue();
		if (v == null || v.isEmpty()) {
			v = items.get(GLANG);
		}
		if ((v == null || v.isEmpty()) && !items.isEmpty()) {
			v = items.values().iterator().next();
		}
		return v;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LocaleString && items.equals(((LocaleString) o).items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		String v = getDefaultValue();
		return v == null ? "" : v;
	}
}
