// Stand-in for the host platform's MC archive settings: per business route its archive databases, from settings mc.archive.route.<route>=a,b and mc.archive.name.<key>.
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public final class MCArchive {

	public static final String ROUTE_PREFIX = "mc.archive.route.";

	public static final String NAME_PREFIX = "mc.archive.name.";

	private MCArchive() {
	}

	/** The archive databases of a business route (empty when it has none). */
	public static RouteInfo get(String routeKey) {
		List<ArchiveInfo> list = new ArrayList<>();
		String value = routeKey == null ? null : System.getProperty(ROUTE_PREFIX + routeKey);
		if (value != null) {
			for (String k : value.split(",")) {
				String key = k.trim();
				if (!key.isEmpty()) {
					list.add(new ArchiveInfo(key, System.getProperty(NAME_PREFIX + key, key)));
				}
			}
		}
		return new RouteInfo(routeKey, list);
	}

	/** Every business route that has archive databases, ordered by route key. */
	public static List<RouteInfo> get() {
		TreeSet<String> keys = new TreeSet<>();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith(ROUTE_PREFIX) && name.length() > ROUTE_PREFIX.length()) {
				keys.add(name.substring(ROUTE_PREFIX.length()));
			}
		}
		List<RouteInfo> ret = new ArrayList<>();
		for (String key : keys) {
			RouteInfo info = get(key);
			if (info.hasArchiveRoute()) {
				ret.add(info);
			}
		}
		return Collections.unmodifiableList(ret);
	}

	/**
	 * Whether the key (or its physical part, "arc1" of "arc1$aa") is an archive database of some
	 * business route.
	 */
	public static boolean isArchiveRoute(String routeKey) {
		if (routeKey == null) {
			return false;
		}
		String real = LogicArchiveRoute.of(routeKey).getRealArchiveKey();
		for (RouteInfo info : get()) {
			for (ArchiveInfo a : info.getArchiveInfo()) {
				if (a.getKey().equals(real) && !a.getKey().equals(info.getRouteKey())) {
					return true;
				}
			}
		}
		return false;
	}
}
