/*
 * Serializable bean for a main archive task row: what is moved (entity, task type, rule id), where
 * it stands (node, status, progress sign), which schedule run created it, where it sits in a task
 * tree (parent and root ids), and retry and run bookkeeping. It holds no logic; callers set every
 * value, and the enum fields stay null until set.
 */
package kd.bos.archive.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;

/**
 * A main archive task (t_cbs_archi_task). parentid 0 marks a top task; a top task has rootid == id.
 */
public class ArchiveTaskEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String entitynumber;
	/**
	 * ArchiveTaskTypeEnum.from returns null for an unknown or null key, so a type mapped through
	 * it can leave this field null.
	 */
	private ArchiveTaskTypeEnum tasktype;
	private ArchiveTaskNodeEnum tasknode;
	private ArchiveTaskStatusEnum taskstatus;
	private long configid;
	private long scheduleid;
	private long schedulercdid;
	private String batchnum;
	/**
	 * A primitive long, so a parent that was never set reads as 0 and looks the same as a top
	 * task.
	 */
	private long parentid;
	private long rootid;
	private int barriercount;
	private String host;
	private String runinstance;
	/**
	 * Starts at 0 on a new bean; the matching lastretrytime is a Date that stays null until it is
	 * set.
	 */
	private int retrytimes;
	private Date lastretrytime;
	private long totalcount;
	/**
	 * A blank sign makes MainTaskProgress.of start afresh; a stored sign makes it count a new run
	 * round and resume, deleting rows written past the stored pk.
	 */
	private String progresssign;
	private String prepk;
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

	public ArchiveTaskTypeEnum getTasktype() {
		return tasktype;
	}

	public void setTasktype(ArchiveTaskTypeEnum tasktype) {
		this.tasktype = tasktype;
	}

	public ArchiveTaskNodeEnum getTasknode() {
		return tasknode;
	}

	public void setTasknode(ArchiveTaskNodeEnum tasknode) {
		this.tasknode = tasknode;
	}

	public ArchiveTaskStatusEnum getTaskstatus() {
		return taskstatus;
	}

	public void setTaskstatus(ArchiveTaskStatusEnum taskstatus) {
		this.taskstatus = taskstatus;
	}

	public long getConfigid() {
		return configid;
	}

	public void setConfigid(long configid) {
		this.configid = configid;
	}

	public long getScheduleid() {
		return scheduleid;
	}

	public void setScheduleid(long scheduleid) {
		this.scheduleid = scheduleid;
	}

	public long getSchedulercdid() {
		return schedulercdid;
	}

	public void setSchedulercdid(long schedulercdid) {
		this.schedulercdid = schedulercdid;
	}

	public String getBatchnum() {
		return batchnum;
	}

	public void setBatchnum(String batchnum) {
		this.batchnum = batchnum;
	}

	public long getParentid() {
		return parentid;
	}

	public void setParentid(long parentid) {
		this.parentid = parentid;
	}

	public long getRootid() {
		return rootid;
	}

	public void setRootid(long rootid) {
		this.rootid = rootid;
	}

	public int getBarriercount() {
		return barriercount;
	}

	public void setBarriercount(int barriercount) {
		this.barriercount = barriercount;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getRuninstance() {
		return runinstance;
	}

	public void setRuninstance(String runinstance) {
		this.runinstance = runinstance;
	}

	public int getRetrytimes() {
		return retrytimes;
	}

	public void setRetrytimes(int retrytimes) {
		this.retrytimes = retrytimes;
	}

	public Date getLastretrytime() {
		return lastretrytime;
	}

	public void setLastretrytime(Date lastretrytime) {
		this.lastretrytime = lastretrytime;
	}

	public long getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(long totalcount) {
		this.totalcount = totalcount;
	}

	public String getProgresssign() {
		return progresssign;
	}

	public void setProgresssign(String progresssign) {
		this.progresssign = progresssign;
	}

	public String getPrepk() {
		return prepk;
	}

	public void setPrepk(String prepk) {
		this.prepk = prepk;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
