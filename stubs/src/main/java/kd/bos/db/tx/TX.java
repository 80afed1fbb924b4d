// Stand-in for the host platform's TX: transaction scopes per thread (requiresNew: own connections committed at close; notSupported: auto-commit).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {

	private static final ThreadLocal<Deque<TXHandle>> scopes = ThreadLocal.withInitial(ArrayDeque::new);

	private TX() {
	}

	public static TXHandle requiresNew() {
		return requiresNew("requiresNew");
	}

	public static TXHandle requiresNew(String name) {
		return push(new TXHandle(name, true));
	}

	public static TXHandle notSupported(String name) {
		return push(new TXHandle(name, false));
	}

	private static TXHandle push(TXHandle h) {
		scopes.get().push(h);
		return h;
	}

	static void remove(TXHandle h) {
		scopes.get().remove(h);
	}

	/**
	 * The connection of the innermost scope of this thread for the database of the physical route
	 * key, or null when that scope runs without a transaction (or there is no scope).
	 */
	public static Connection currentConnection(String physicalKey) throws SQLException {
		TXHandle h = scopes.get().peek();
		return h == null ? null : h.connection(physicalKey);
	}
}
