/*
 * Serializable cascade node that links an entity number to its parent's number, with isRoot
 * telling root nodes apart.
 */
package kd.bos.archive.entity;

import java.io.Serializable;

/**
 * A cascade bill node (t_cbs_archi_cascade); a node without parent is a root.
 */
public class ArchiveCascadeConfigEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String entitynumber;
	private String parentnumber;

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getParentnumber() {
		return parentnumber;
	}

	public void setParentnumber(String parentnumber) {
		this.parentnumber = parentnumber;
	}

	public boolean isRoot() {
		// Both null and "" count as no parent, so a node saved with an empty parent column is a
		// root; a parent of only spaces is not.
		return parentnumber == null || parentnumber.isEmpty();
	}
}
