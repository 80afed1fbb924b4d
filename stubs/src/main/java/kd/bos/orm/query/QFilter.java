// Stand-in for the host platform's QFilter: a condition "property operator value" with nested AND/OR conditions, run by the ORM as SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A filter is its own condition followed by nested conditions, each joined by AND or OR. It reads
 * like SQL with every nested condition in brackets: a.and(b).or(c) is "(a) AND (b) OR (c)", that is
 * (a AND b) OR c, AND binding before OR.
 * <p>
 * Operators: =, &lt;&gt; (also !=), &gt;, &gt;=, &lt;, &lt;=, like, not like, in, not in (value: a
 * Collection or an array), is null, is not null (value ignored). Property names are entity
 * properties; "ref.prop" goes through a basedata reference or an entry.
 */
public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String AND = "AND";

	public static final String OR = "OR";

	private final String property;

	private final String cp;

	private final Object value;

	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		if (property == null || property.trim().isEmpty()) {
			throw new IllegalArgumentException("QFilter property is empty");
		}
		this.property = property.trim();
		this.cp = normalize(cp);
		this.value = value;
	}

	private static String normalize(String cp) {
		if (cp == null) {
			throw new IllegalArgumentException("QFilter operator is null");
		}
		String c = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		switch (c) {
			case "==":
				return "=";
			case "!=":
				return "<>";
			case "=":
			case "<>":
			case ">":
			case ">=":
			case "<":
			case "<=":
			case "like":
			case "not like":
			case "in":
			case "not in":
			case "is null":
			case "is not null":
				return c;
			default:
				throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
		}
	}

	public String getProperty() {
		return property;
	}

	/** The operator in its normal form (lower case: "=", "<>", "like", "in", "is null", ...). */
	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The nested conditions in order (read only). */
	public List<QFilterNest> getNests() {
		return Collections.unmodifiableList(nests);
	}

	/** Same as {@link #getNests()}; the flag (recursive in the host) is ignored. */
	public List<QFilterNest> getNests(boolean recursive) {
		return getNests();
	}

	public QFilter and(QFilter filter) {
		nests.add(new QFilterNest(AND, filter));
		return this;
	}

	public QFilter or(QFilter filter) {
		nests.add(new QFilterNest(OR, filter));
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean bracket = !nests.isEmpty();
		if (bracket) {
			sb.append('(');
		}
		sb.append(property).append(' ').append(cp);
		if (!"is null".equals(cp) && !"is not null".equals(cp)) {
			sb.append(' ').append(format(value));
		}
		if (bracket) {
			sb.append(')');
		}
		for (QFilterNest n : nests) {
			sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
		}
		return sb.toString();
	}

	private static String format(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof String) {
			return "'" + ((String) v).replace("'", "''") + "'";
		}
		if (v instanceof Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
		}
		if (v instanceof Collection) {
			StringBuilder sb = new StringBuilder("(");
			for (Object o : (Collection<?>) v) {
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append(format(o));
			}
			return sb.append(')').toString();
		}
		if (v.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0, n = java.lang.reflect.Array.getLength(v); i < n; i++) {
				list.add(java.lang.reflect.Array.get(v, i));
			}
			return format(list);
		}
		return v.toString();
	}

	/** A nested condition and the word (AND/OR) that joins it. */
	public static class QFilterNest implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String op;

		private final QFilter filter;

		public QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}

		@Override
		public String toString() {
			return op + " (" + filter + ")";
		}
	}
}
