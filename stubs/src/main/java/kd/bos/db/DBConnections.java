// Stand-in for the host platform's data sources: JDBC connections per route key, from settings db.route.<key>.url/.user/.password.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * A small pool of auto-commit connections per physical route key, plus opening of dedicated
 * connections for transactions (kd.bos.db.tx.TX).
 */
public final class DBConnections {

	private static final int MAX_IDLE = 16;
	private static final long VALIDATE_AFTER_MS = 30000L;

	private static final Map<String, ConcurrentLinkedDeque<Idle>> idle = new ConcurrentHashMap<>();

	private static final class Idle {
		final Connection con;
		final long since = System.currentTimeMillis();

		Idle(Connection con) {
			this.con = con;
		}
	}

	static {
		for (String driver : new String[] { "org.postgresql.Driver", "org.mariadb.jdbc.Driver" }) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				// the driver is simply not on the class path
			}
		}
	}

	private DBConnections() {
	}

	public static String url(String physicalKey) {
		String url = System.getProperty("db.route." + physicalKey + ".url");
		if (url == null || url.trim().isEmpty()) {
			throw new KDException(BosErrorCode.sQL, "No database is set for route key '" + physicalKey
					+ "' (setting db.route." + physicalKey + ".url).");
		}
		return url.trim();
	}

	public static DBType dbType(String physicalKey) {
		return DBType.fromJdbcUrl(url(physicalKey));
	}

	/** Opens a new connection, not pooled; the caller closes it. */
	public static Connection open(String physicalKey) throws SQLException {
		String url = url(physicalKey);
		return DriverManager.getConnection(url, System.getProperty("db.route." + physicalKey + ".user"),
				System.getProperty("db.route." + physicalKey + ".password"));
	}

	/** An auto-commit connection from the pool; give it back with {@link #giveBack}. */
	public static Connection borrow(String physicalKey) throws SQLException {
		ConcurrentLinkedDeque<Idle> q = idle.computeIfAbsent(physicalKey, k -> new ConcurrentLinkedDeque<>());
		Idle i;
		while ((i = q.pollFirst()) != null) {
			try {
				if (!i.con.isClosed()
						&& (System.currentTimeMillis() - i.since < VALIDATE_AFTER_MS || i.con.isValid(2))) {
					return i.con;
				}
			} catch (SQLException e) {
				// broken: drop it
			}
			closeQuietly(i.con);
		}
		Connection con = open(physicalKey);
		con.setAutoCommit(true);
		return con;
	}

	public static void giveBack(String physicalKey, Connection con) {
		try {
			if (con.isClosed()) {
				return;
			}
			if (!con.getAutoCommit()) {
				con.rollback();
				con.setAutoCommit(true);
			}
		} catch (SQLException e) {
			closeQuietly(con);
			return;
		}
		ConcurrentLinkedDeque<Idle> q = idle.computeIfAbsent(physicalKey, k -> new ConcurrentLinkedDeque<>());
		if (q.size() < MAX_IDLE) {
			q.offerFirst(new Idle(con));
		} else {
			closeQuietly(con);
		}
	}

	public static void closeQuietly(Connection con) {
		try {
			con.close();
		} catch (SQLException e) {
			// nothing left to do
		}
	}
}
