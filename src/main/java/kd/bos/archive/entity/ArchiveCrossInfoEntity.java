/*
 * Serializable bean holding only the archive route of a task's cross-database archive info; the
 * route is null until it is set.
 */
package kd.bos.archive.entity;

import java.io.Serializable;

/**
 * Cross-database archive info of a task (t_cbs_archi_crossinfo).
 */
public class ArchiveCrossInfoEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String archiveRoute;

	public String getArchiveRoute() {
		return archiveRoute;
	}

	public void setArchiveRoute(String archiveRoute) {
		this.archiveRoute = archiveRoute;
	}
}
