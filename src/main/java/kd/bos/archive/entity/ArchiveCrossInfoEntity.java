package kd.bos.archive.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Cross-database archive info of a task (t_cbs_archi_crossinfo).
 */
public class ArchiveCrossInfoEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String entitynumber;
	private String archiveRoute;
	private long totalcount;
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

	public long getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(long totalcount) {
		this.totalcount = totalcount;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
