// Stand-in for the host platform's route info: a business route key and its archive databases.
package kd.bos.db.archive;

import java.util.Collections;
import java.util.List;

public class RouteInfo {

	private final String routeKey;

	private final List<ArchiveInfo> archiveInfo;

	public RouteInfo(String routeKey, List<ArchiveInfo> archiveInfo) {
		this.routeKey = routeKey;
		this.archiveInfo = Collections.unmodifiableList(archiveInfo);
	}

	public String getRouteKey() {
		return routeKey;
	}

	public List<ArchiveInfo> getArchiveInfo() {
		return archiveInfo;
	}

	public boolean hasArchiveRoute() {
		return !archiveInfo.isEmpty();
	}

	@Override
	public String toString() {
		return routeKey + "->" + archiveInfo;
	}
}
