/*
 * Serializable bean of a task log row that carries only its creation time, a Date that stays null
 * until it is set.
 */
package kd.bos.archive.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A task log row (t_cbs_archi_log).
 */
public class ArchiveLogEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date createtime;

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
