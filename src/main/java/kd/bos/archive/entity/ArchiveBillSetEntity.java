package kd.bos.archive.entity;

import java.io.Serializable;

/**
 * A bill registered as archivable (t_cbs_archi_billset).
 */
public class ArchiveBillSetEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String entitynumber;
	private String name;
	private String enable;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}
}
