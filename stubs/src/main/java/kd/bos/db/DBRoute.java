// Stand-in for the host platform's DBRoute: a route key naming a database (settings db.route.<key>.*).
package kd.bos.db;

import java.io.Serializable;

public final class DBRoute implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The system database holding the module's own tables. */
	public static final DBRoute base = new DBRoute("base");

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		if (routeKey == null || routeKey.trim().isEmpty()) {
			throw new IllegalArgumentException("empty route key");
		}
		return "base".equals(routeKey) ? base : new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}

	/** The key whose settings hold the database: the part before a logic suffix ("arc1$aa" gives "arc1"). */
	public String getPhysicalKey() {
		int at = routeKey.indexOf('$');
		return at < 0 ? routeKey : routeKey.substring(0, at);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DBRoute && ((DBRoute) o).routeKey.equals(routeKey);
	}

	@Override
	public int hashCode() {
		return routeKey.hashCode();
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
