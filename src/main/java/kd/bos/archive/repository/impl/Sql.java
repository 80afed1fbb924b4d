package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Small SQL helpers of the repositories: everything runs on the base route with ? parameters.
 */
final class Sql {

	/**
	 * Called with the cursor already on a row; an implementation must not move the cursor.
	 */
	interface RowMapper<T> {
		T map(ResultSet rs) throws SQLException;
	}

	private Sql() {
	}

	static <T> List<T> list(String sql, Object[] params, RowMapper<T> mapper) {
		return DB.query(DBRoute.base, sql, params, rs -> {
			List<T> ret = new ArrayList<>();
			while (rs.next()) {
				ret.add(mapper.map(rs));
			}
			return ret;
		});
	}

	static <T> T one(String sql, Object[] params, RowMapper<T> mapper) {
		// Only the first row is mapped; null is returned when there is none.
		return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? mapper.map(rs) : null);
	}

	static long count(String sql, Object[] params) {
		// A SQL NULL read with getLong gives 0 (for example max() over no rows), and no row at all
		// also gives 0.
		Long n = DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
		return n == null ? 0L : n;
	}

	static int execute(String sql, Object[] params) {
		return DB.execute(DBRoute.base, sql, params);
	}

	/** Sets the status of the row (any status when from is null, else only from that one); returns the changed row count. */
	static int setStatus(String table, long id, String from, String to) {
		if (from == null) {
			return execute("update " + table + " set ftaskstatus = ?, fmodifytime = ? where fid = ?", new Object[] { to, new Date(), id });
		}
		return execute("update " + table + " set ftaskstatus = ?, fmodifytime = ? where fid = ? and ftaskstatus = ?",
				new Object[] { to, new Date(), id, from });
	}

	/** Compare-and-set of the node of the row. */
	static int setNode(String table, long id, String from, String to) {
		return execute("update " + table + " set ftasknode = ?, fmodifytime = ? where fid = ? and ftasknode = ?",
				new Object[] { to, new Date(), id, from });
	}

	/** Stores the progress of the row (serialized progress and its description). */
	static int updateProgress(String table, long id, String progresssign, String progressdesc) {
		return execute("update " + table + " set fprogresssign = ?, fprogressdesc = ?, fmodifytime = ? where fid = ?",
				new Object[] { progresssign, progressdesc, new Date(), id });
	}

	static void executeBatch(String sql, List<Object[]> rows) {
		if (rows != null && !rows.isEmpty()) {
			DB.executeBatch(DBRoute.base, sql, rows);
		}
	}

	/** "select ... where " + the optional caller condition (a where fragment with ? placeholders). */
	static String where(String base, String condition) {
		if (condition == null || condition.trim().isEmpty()) {
			return base;
		}
		// An existing where is detected by a case-insensitive " where " substring. The parentheses
		// keep an or in the condition inside the base filter: "a = ? or b = ?" becomes "... where
		// ftaskstatus = ? and (a = ? or b = ?)".
		return base + (base.toLowerCase().contains(" where ") ? " and (" : " where (") + condition + ")";
	}

	static Object[] params(List<Object> params) {
		return params == null ? new Object[0] : params.toArray();
	}

	/** "?,?,?" for n values. */
	static String marks(int n) {
		// n = 0 gives an empty string, so callers must skip empty lists.
		return String.join(",", Collections.nCopies(n, "?"));
	}
}
