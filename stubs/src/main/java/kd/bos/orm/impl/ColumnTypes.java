// Stand-in for the host platform's ORM column handling: the JDBC types of a table's columns (read once) and value conversion to and from them.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class ColumnTypes {

	private static final Map<String, Map<String, Integer>> CACHE = new ConcurrentHashMap<>();

	private static final Map<String, Set<String>> NOT_NULL = new ConcurrentHashMap<>();

	private ColumnTypes() {
	}

	/** Column name (lower case) to java.sql.Types of a table on a route. */
	private static Map<String, Integer> of(String routeKey, String table) {
		String key = DBRoute.of(routeKey).getPhysicalKey() + "/" + table.toLowerCase(Locale.ROOT);
		Map<String, Integer> m = CACHE.get(key);
		if (m == null) {
			Set<String> notNull = new HashSet<>();
			m = DB.query(DBRoute.of(routeKey), "select * from " + table + " where 1=0", rs -> {
				ResultSetMetaData md = rs.getMetaData();
				Map<String, Integer> types = new HashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String col = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
					types.put(col, md.getColumnType(i));
					if (md.isNullable(i) == ResultSetMetaData.columnNoNulls) {
						notNull.add(col);
					}
				}
				return types;
			});
			NOT_NULL.put(key, notNull);
			CACHE.put(key, m);
		}
		return m;
	}

	/**
	 * A value for writing to a column: converted to its type, and null in a NOT NULL column given
	 * as the type's empty value (' ', 0, false), as the host's tables default to.
	 */
	public static Object forColumn(String routeKey, String table, String column, Object v) {
		Integer t = require(routeKey, table, column);
		Object ret = toDb(t, v);
		if (ret == null) {
			String key = DBRoute.of(routeKey).getPhysicalKey() + "/" + table.toLowerCase(Locale.ROOT);
			Set<String> notNull = NOT_NULL.get(key);
			if (notNull != null && notNull.contains(column.toLowerCase(Locale.ROOT))) {
				ret = emptyValue(t);
			}
		}
		return ret;
	}

	private static Object emptyValue(int sqlType) {
		switch (sqlType) {
			case Types.BOOLEAN:
			case Types.BIT:
				return Boolean.FALSE;
			case Types.CHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
				return " ";
			case Types.BIGINT:
				return 0L;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return 0;
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return BigDecimal.ZERO;
			default:
				return null;
		}
	}

	/** The JDBC type of a column, or null when the table has no such column. */
	public static Integer typeOf(String routeKey, String table, String column) {
		return of(routeKey, table).get(column.toLowerCase(Locale.ROOT));
	}

	/** The JDBC type of a column; a missing column fails. */
	public static Integer require(String routeKey, String table, String column) {
		Integer t = typeOf(routeKey, table, column);
		if (t == null) {
			throw new IllegalStateException("table " + table + " on route " + routeKey + " has no column " + column);
		}
		return t;
	}

	/** Converts a value for binding to a column of the given JDBC type (null type: unchanged but plain). */
	public static Object toDb(Integer sqlType, Object v) {
		if (v instanceof LocaleString) {
			v = ((LocaleString) v).getDefaultValue();
		} else if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || sqlType == null) {
			return plain(v);
		}
		switch (sqlType) {
			case Types.BOOLEAN:
			case Types.BIT:
				return toBoolean(v);
			case Types.CHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				if (v instanceof Boolean) {
					return (Boolean) v ? "1" : "0";
				}
				if (v instanceof Date) {
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
				}
				return v.toString();
			case Types.BIGINT:
				return toNumber(v).longValue();
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return toNumber(v).intValue();
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				Number n = toNumber(v);
				return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
			case Types.DATE:
			case Types.TIME:
				return new Timestamp(toDate(v).getTime());
			default:
				return plain(v);
		}
	}

	private static Object plain(Object v) {
		if (v instanceof Date && !(v instanceof Timestamp)) {
			return new Timestamp(((Date) v).getTime());
		}
		return v;
	}

	private static Boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s) || "t".equalsIgnoreCase(s);
	}

	private static Number toNumber(Object v) {
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	/** A date from a Date, a millisecond count or a text "yyyy-MM-dd[ HH:mm[:ss]]". */
	public static Date toDate(Object v) {
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim().replace('T', ' ');
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String p : patterns) {
			if (s.length() == p.length() || (p.length() == 19 && s.length() > 19)) {
				try {
					SimpleDateFormat f = new SimpleDateFormat(p);
					f.setLenient(false);
					return f.parse(s.length() > 19 ? s.substring(0, 19) : s);
				} catch (ParseException e) {
					// next pattern
				}
			}
		}
		throw new IllegalArgumentException("not a date: " + v);
	}
}
