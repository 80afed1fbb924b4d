package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Small SQL helpers of the repositories: everything runs on the base route with ? parameters.
 */
final class Sql {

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
		return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? mapper.map(rs) : null);
	}

	static long count(String sql, Object[] params) {
		Long n = DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
		return n == null ? 0L : n;
	}

	static int execute(String sql, Object[] params) {
		return DB.execute(DBRoute.base, sql, params);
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
		return base + (base.toLowerCase().contains(" where ") ? " and (" : " where (") + condition + ")";
	}

	static Object[] params(List<Object> params) {
		return params == null ? new Object[0] : params.toArray();
	}

	/** "?,?,?" for n values. */
	static String marks(int n) {
		return String.join(",", Collections.nCopies(n, "?"));
	}
}
