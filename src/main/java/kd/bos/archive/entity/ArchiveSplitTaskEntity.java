/*
 * Serializable bean for one page of a main task: the entity, the node and status enums, its order,
 * the shard index and page size, and the bounds of its primary-key range kept as strings. The
 * progress sign holds the page's serialized progress, which the progress classes read to resume
 * and rewrite on store.
 */
package kd.bos.archive.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;

/**
 * A split (page) task of a main task (t_cbs_archi_splittask): the pk range [headpk, tailpk] of one page of shard index.
 */
public class ArchiveSplitTaskEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String entitynumber;
	private ArchiveTaskNodeEnum tasknode;
	private ArchiveTaskStatusEnum taskstatus;
	private int seq;
	private long index;
	private long pagesize;
	/**
	 * The bounds are inclusive and stored as text, so keys of any type fit; nothing in this bean
	 * compares or checks them.
	 */
	private String headpk;
	private String tailpk;
	/**
	 * A blank sign means no stored progress, so MainTaskProgress.of starts the page over; a stored
	 * sign makes it resume after its last pk.
	 */
	private String progresssign;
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

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public long getPagesize() {
		return pagesize;
	}

	public void setPagesize(long pagesize) {
		this.pagesize = pagesize;
	}

	public String getHeadpk() {
		return headpk;
	}

	public void setHeadpk(String headpk) {
		this.headpk = headpk;
	}

	public String getTailpk() {
		return tailpk;
	}

	public void setTailpk(String tailpk) {
		this.tailpk = tailpk;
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
