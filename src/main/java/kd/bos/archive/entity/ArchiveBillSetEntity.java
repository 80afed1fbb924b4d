/*
 * Serializable holder of the id of a bill registered as archivable; id stays 0 until it is set.
 */
package kd.bos.archive.entity;

import java.io.Serializable;

/**
 * A bill registered as archivable (t_cbs_archi_billset).
 */
public class ArchiveBillSetEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
