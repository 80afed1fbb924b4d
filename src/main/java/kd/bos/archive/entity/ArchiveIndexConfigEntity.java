/*
 * Serializable bean for an entity's archive index config: the indexed property names as an array
 * and their columns as a single string.
 */
package kd.bos.archive.entity;

import java.io.Serializable;

/**
 * Archive index config of an entity (t_cbs_archi_indexconfig): the properties whose values are indexed, and their columns.
 */
public class ArchiveIndexConfigEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String entitynumber;
	private String[] indicesProperties;
	private String indicesfields;

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String[] getIndicesProperties() {
		return indicesProperties;
	}

	/**
	 * Keeps the caller's array reference, not a copy, so later changes to that array also show
	 * through the getter.
	 */
	public void setIndicesProperties(String[] indicesProperties) {
		this.indicesProperties = indicesProperties;
	}

	public String getIndicesfields() {
		return indicesfields;
	}

	public void setIndicesfields(String indicesfields) {
		this.indicesfields = indicesfields;
	}
}
