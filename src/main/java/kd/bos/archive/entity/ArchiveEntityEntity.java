/*
 * Serializable bean recording that an entity has archived data in an archive route, with its row
 * id and creation time.
 */
package kd.bos.archive.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * An entity that has archived data in an archive route (t_cbs_archi_entity).
 */
public class ArchiveEntityEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String entitynumber;
	private String archiveRoute;
	private Date createtime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getArchiveRoute() {
		return archiveRoute;
	}

	public void setArchiveRoute(String archiveRoute) {
		this.archiveRoute = archiveRoute;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	@Override
	public String toString() {
		// Joins entity and route with "@": entity "bill" in route "arc1" prints as "bill@arc1",
		// and an unset field prints as "null".
		return entitynumber + "@" + archiveRoute;
	}
}
