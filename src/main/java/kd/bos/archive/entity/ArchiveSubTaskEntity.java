package kd.bos.archive.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;

/**
 * A per-table sub task of a split task (t_cbs_archi_subtask).
 */
public class ArchiveSubTaskEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private long parentid;
	private String entitynumber;
	private String mvtable;
	private ArchiveSubTaskTypeEnum tasktype;
	private ArchiveTaskStatusEnum taskstatus;
	private String progresssign;
	private Date createtime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentid() {
		return parentid;
	}

	public void setParentid(long parentid) {
		this.parentid = parentid;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getMvtable() {
		return mvtable;
	}

	public void setMvtable(String mvtable) {
		this.mvtable = mvtable;
	}

	public ArchiveSubTaskTypeEnum getTasktype() {
		return tasktype;
	}

	public void setTasktype(ArchiveSubTaskTypeEnum tasktype) {
		this.tasktype = tasktype;
	}

	public ArchiveTaskStatusEnum getTaskstatus() {
		return taskstatus;
	}

	public void setTaskstatus(ArchiveTaskStatusEnum taskstatus) {
		this.taskstatus = taskstatus;
	}

	public String getProgresssign() {
		return progresssign;
	}

	public void setProgresssign(String progresssign) {
		this.progresssign = progresssign;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
