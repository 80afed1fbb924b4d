/*
 * Checks that an archive filter for per-day log indexes uses only AND-joined createtime
 * comparisons against date values. It also holds the helpers that LogEntityQFilterMatch reuses:
 * flattening the filter, normalising operators, and turning values into yyyymmdd ints. Null, an OR
 * join, another property, an unsupported operator or a value that is not a date all fail verify.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 日志实体（ES按天分索引）的归档条件校验：整天的索引只能按创建时间筛选，
 * 条件须全部是 createtime 与日期值的比较（=、&gt;、&gt;=、&lt;、&lt;=），且只用 AND 连接。
 */
public final class LogEntityQFilterUtil {

	/** 日志实体的创建时间属性，索引的日期即文档的创建日期 */
	public static final String DATE_PROPERTY = "createtime";

	private static final Set<String> COMPARES = new HashSet<>(Arrays.asList("=", ">", ">=", "<", "<="));

	private LogEntityQFilterUtil() {
	}

	public static boolean verify(QFilter filter) {
		if (filter == null) {
			return false;
		}
		List<QFilter> leaves = new ArrayList<>();
		if (!collectAnd(filter, leaves)) {
			return false;
		}
		for (QFilter leaf : leaves) {
			// The property name is matched ignoring case; a single value that toDay cannot read as
			// a date rejects the whole filter.
			if (!DATE_PROPERTY.equalsIgnoreCase(leaf.getProperty()) || !COMPARES.contains(normalizeCP(leaf.getCP()))
					|| toDay(leaf.getValue()) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 把只由 AND 连接的条件拆成单个比较；遇到 OR 返回 false。
	 */
	static boolean collectAnd(QFilter filter, List<QFilter> leaves) {
		// Adds the filter itself first, then recurses into each nested filter. On a non-AND join
		// it returns false and leaves in the list whatever was gathered so far.
		leaves.add(filter);
		for (QFilter.QFilterNest nest : filter.getNests(true)) {
			// The join operator is trimmed and compared ignoring case.
			if (!"AND".equalsIgnoreCase(nest.getOp().trim()) || !collectAnd(nest.getFilter(), leaves)) {
				return false;
			}
		}
		return true;
	}

	static String normalizeCP(String cp) {
		// Removes every space, so " > = " becomes ">="; null becomes "", which matches no
		// supported operator.
		return cp == null ? "" : cp.trim().replace(" ", "");
	}

	/**
	 * 比较值的日期，yyyyMMdd 形式的整数；不是日期返回 -1。
	 */
	static int toDay(Object value) {
		// Date values and parsed strings go through a Calendar in the default time zone; LocalDate
		// and LocalDateTime use their own fields.
		Calendar c = Calendar.getInstance();
		if (value instanceof Date) {
			c.setTime((Date) value);
		} else if (value instanceof LocalDate) {
			LocalDate d = (LocalDate) value;
			return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
		} else if (value instanceof LocalDateTime) {
			return toDay(((LocalDateTime) value).toLocalDate());
		} else if (value instanceof String) {
			Date d = parse(((String) value).trim());
			if (d == null) {
				return -1;
			}
			c.setTime(d);
		} else {
			return -1;
		}
		// Example: 2024-01-02 10:00 gives 2024*10000 + (0+1)*100 + 2 = 20240102, because
		// Calendar.MONTH counts from zero.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	private static Date parse(String s) {
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" }) {
			// Only patterns with the same length as the string are tried; "2024-01-02" (10 chars)
			// tries yyyy-MM-dd and then yyyy/MM/dd. Strict parsing rejects dates such as
			// 2024-02-30.
			if (s.length() != pattern.length()) {
				continue;
			}
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setLenient(false);
			try {
				return f.parse(s);
			} catch (ParseException e) {
				// 试下一种格式
			}
		}
		return null;
	}
}
