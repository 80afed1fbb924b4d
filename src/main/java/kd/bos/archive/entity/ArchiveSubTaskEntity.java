/*
 * Serializable bean for the work on one table within a split task: the entity, the table moved,
 * the sub-task type and the serialized progress sign.
 */
package kd.bos.archive.entity;

import java.io.Serializable;

import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;

/**
 * A per-table sub task of a split task (t_cbs_archi_subtask).
 */
public class ArchiveSubTaskEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String entitynumber;
	private String mvtable;
	private ArchiveSubTaskTypeEnum tasktype;
	private String progresssign;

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

	public String getProgresssign() {
		return progresssign;
	}

	/**
	 * SubTaskProgress.of resumes this table from the stored sign; a blank sign starts a new
	 * progress that takes its parent's progress type.
	 */
	public void setProgresssign(String progresssign) {
		this.progresssign = progresssign;
	}
}
