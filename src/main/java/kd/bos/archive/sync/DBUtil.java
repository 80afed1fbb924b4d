/*
 * Opens JDBC connections to a sync destination directly through DriverManager and runs SQL on
 * them. Callers own the connection and release it with closeDBResources. execute wraps
 * SQLException through ExceptionUtil with the SQL text, while executeBatch and query let it
 * propagate. Both parameterised calls bind values through bind, in array order.
 */
package kd.bos.archive.sync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.sync.spi.connection.ConnectionType;

/**
 * 直连同步目标库的JDBC工具（平台路由之外的库）：SQL原样执行，参数按?顺序绑定。
 */
public class DBUtil implements ArchiveLogable {

	private DBUtil() {
	}

	public static Connection getConnection(ConnectionType connectionType, String jdbcUrl, String username, String password) {
		try {
			// 驱动一般由JDBC4自动注册；按类型显式加载一次，缺少驱动时交由DriverManager报错
			Class.forName(connectionType.getDriverClass());
		} catch (ClassNotFoundException e) {
			// 没有该驱动类：DriverManager按url再找
		}
		Properties info = new Properties();
		// User and password are added only when non-null, so the Properties carry only what was
		// given.
		if (username != null) {
			info.setProperty("user", username);
		}
		if (password != null) {
			info.setProperty("password", password);
		}
		try {
			return DriverManager.getConnection(jdbcUrl, info);
		} catch (SQLException e) {
			// The message carries the URL and the driver's own message.
			throw ExceptionUtil.wrap("sync destination connect failed, url:" + jdbcUrl + ", " + e.getMessage(), e);
		}
	}

	/**
	 * 查询结果集；语句随连接关闭。
	 */
	public static ResultSet query(Connection connection, String sql) throws SQLException {
		Statement stmt = connection.createStatement();
		return stmt.executeQuery(sql);
	}

	/**
	 * 执行一条SQL，返回更新行数；失败抛出运行时异常（带SQL）。
	 */
	public static int execute(Connection connection, String sql, Object[] params) {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw ExceptionUtil.wrap("sync destination execute failed, sql:" + sql + ", " + e.getMessage(), e);
		}
	}

	public static int[] executeBatch(Connection connection, String sql, List<Object[]> paramsList) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// All rows share one prepared statement and go in a single batch; an empty list adds
			// nothing.
			for (Object[] params : paramsList) {
				bind(ps, params);
				ps.addBatch();
			}
			return ps.executeBatch();
		}
	}

	/**
	 * Each close sits in its own try, so a failure on the result set still closes the statement
	 * and connection; failures are only logged.
	 */
	public static void closeDBResources(ResultSet rs, Statement stmt, Connection connection) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			log.warn("DBUtil close ResultSet error", e);
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			log.warn("DBUtil close Statement error", e);
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			log.warn("DBUtil close Connection error", e);
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			// JDBC indexes start at 1, so params[0] binds the first ?.
			ps.setObject(i + 1, params[i]);
		}
	}
}
