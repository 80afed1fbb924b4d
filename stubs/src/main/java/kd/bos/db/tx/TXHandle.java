// Stand-in for the host platform's TXHandle: one transaction scope; closing it commits its connections.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DBConnections;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
	private final String name;
	private final boolean transactional;
	private final Map<String, Connection> connections = new LinkedHashMap<>();
	private boolean closed;

	TXHandle(String name, boolean transactional) {
		this.name = name;
		this.transactional = transactional;
	}

	Connection connection(String physicalKey) throws SQLException {
		if (!transactional || closed) {
			return null;
		}
		Connection con = connections.get(physicalKey);
		if (con == null) {
			con = DBConnections.open(physicalKey);
			con.setAutoCommit(false);
			connections.put(physicalKey, con);
		}
		return con;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		TX.remove(this);
		SQLException failure = null;
		for (Connection con : connections.values()) {
			try {
				if (failure == null) {
					con.commit();
				} else {
					con.rollback();
				}
			} catch (SQLException e) {
				failure = e;
			} finally {
				DBConnections.closeQuietly(con);
			}
		}
		connections.clear();
		if (failure != null) {
			throw new KDException(failure, BosErrorCode.sQL, "Commit of transaction " + name + " failed: " + failure.getMessage());
		}
	}
}
