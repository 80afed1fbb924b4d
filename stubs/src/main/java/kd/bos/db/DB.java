// Stand-in for the host platform's DB: runs SQL over JDBC on the database of a route, inside the thread's TX scope if any.
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class DB {

	private static final Pattern HINTS = Pattern.compile("/\\*\\s*(dialect|XDB:NO_SHARDING)\\s*\\*/", Pattern.CASE_INSENSITIVE);
	private static final Pattern TOP = Pattern.compile("^(\\s*select\\s+)top\\s+(\\d+)(\\s*,\\s*(\\d+))?\\s+", Pattern.CASE_INSENSITIVE);

	private DB() {
	}

	private interface Work<T> {
		T run(Connection con) throws Exception;
	}

	// ---------------------------------------------------------------- queries

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		String nativeSql = toNative(sql);
		return withConnection(route, nativeSql, con -> {
			if (params == null || params.length == 0) {
				try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(nativeSql)) {
					return handler.handle(rs);
				}
			}
			try (PreparedStatement ps = con.prepareStatement(nativeSql)) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			}
		});
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSQL(), sql.getParams(), handler);
	}

	// ---------------------------------------------------------------- updates

	public static int execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static int execute(DBRoute route, String sql, Object[] params) {
		String nativeSql = toNative(sql);
		return withConnection(route, nativeSql, con -> {
			if (params == null || params.length == 0) {
				try (Statement st = con.createStatement()) {
					st.execute(nativeSql);
					return Math.max(st.getUpdateCount(), 0);
				}
			}
			try (PreparedStatement ps = con.prepareStatement(nativeSql)) {
				bind(ps, params);
				ps.execute();
				return Math.max(ps.getUpdateCount(), 0);
			}
		});
	}

	public static int execute(DBRoute route, SqlBuilder sql) {
		return execute(route, sql.getSQL(), sql.getParams());
	}

	/** One JDBC batch, one parameter row per element; outside a transaction the batch commits as a whole. */
	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		if (paramsList == null || paramsList.isEmpty()) {
			return new int[0];
		}
		String nativeSql = toNative(sql);
		return withConnection(route, nativeSql, con -> {
			boolean autoCommit = con.getAutoCommit();
			if (autoCommit) {
				con.setAutoCommit(false);
			}
			try (PreparedStatement ps = con.prepareStatement(nativeSql)) {
				for (Object[] params : paramsList) {
					bind(ps, params);
					ps.addBatch();
				}
				int[] result = ps.executeBatch();
				if (autoCommit) {
					con.commit();
				}
				return result;
			} catch (Exception e) {
				if (autoCommit) {
					con.rollback();
				}
				throw e;
			} finally {
				if (autoCommit) {
					con.setAutoCommit(true);
				}
			}
		});
	}

	// ---------------------------------------------------------------- metadata

	public static DBType getDBType(DBRoute route) {
		return DBConnections.dbType(physicalKey(route));
	}

	/** Sharding is off in the stand-in host. */
	public static boolean isXDBEnable() {
		return false;
	}

	public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean notUseCache, Callable<T> call) throws Exception {
		return call.call();
	}

	/** Whether the table exists in the route's database (names compared case-insensitively). */
	public static boolean exitsTableForManager(DBRoute route, String table) {
		DBType type = getDBType(route);
		String sql;
		switch (type) {
		case PostgreSQL:
			sql = "select count(*) from information_schema.tables where table_schema = current_schema() and lower(table_name) = lower(?)";
			break;
		case MySQL:
		case TiDB:
			sql = "select count(*) from information_schema.tables where table_schema = database() and lower(table_name) = lower(?)";
			break;
		default:
			sql = "select count(*) from user_tables where upper(table_name) = upper(?)";
			break;
		}
		return query(route, sql, new Object[] { table }, rs -> rs.next() && rs.getLong(1) > 0);
	}

	/** No table is sharded here, so every name is its own original. */
	public static String getOriginalsnapTableNameIfShardingTable(String table) {
		return table;
	}

	// ---------------------------------------------------------------- internals

	private static String physicalKey(DBRoute route) {
		return (route == null ? DBRoute.base : route).getPhysicalKey();
	}

	/**
	 * Drops the hints /*dialect*&#47; and /*XDB:NO_SHARDING*&#47; and trailing semicolons, and turns
	 * KSQL "select top n" / "select top n,m" (n rows after skipping m) into LIMIT/OFFSET.
	 */
	static String toNative(String sql) {
		String s = HINTS.matcher(sql).replaceAll("").trim();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		Matcher m = TOP.matcher(s);
		if (m.find()) {
			s = m.group(1) + s.substring(m.end()) + " limit " + m.group(2) + (m.group(4) == null ? "" : " offset " + m.group(4));
		}
		return s;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object v = params[i];
			if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)
					&& !(v instanceof java.sql.Time)) {
				v = new Timestamp(((java.util.Date) v).getTime());
			} else if (v instanceof BigInteger) {
				v = new BigDecimal((BigInteger) v);
			} else if (v instanceof Character || v instanceof Enum) {
				v = v.toString();
			}
			ps.setObject(i + 1, v);
		}
	}

	private static <T> T withConnection(DBRoute route, String sql, Work<T> work) {
		String key = physicalKey(route);
		try {
			Connection txCon = TX.currentConnection(key);
			if (txCon != null) {
				return work.run(txCon);
			}
			Connection con = DBConnections.borrow(key);
			try {
				return work.run(con);
			} finally {
				DBConnections.giveBack(key, con);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, "SQL failed on route " + (route == null ? "base" : route.getRouteKey())
					+ ": " + e.getMessage() + " [" + abbreviate(sql) + "]");
		}
	}

	private static String abbreviate(String sql) {
		String s = sql.replaceAll("\\s+", " ");
		return s.length() > 500 ? s.substring(0, 500) + "..." : s;
	}
}
