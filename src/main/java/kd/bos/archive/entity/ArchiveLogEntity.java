package kd.bos.archive.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A task log row (t_cbs_archi_log).
 */
public class ArchiveLogEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String entitynumber;
	private String message;
	private String type;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
