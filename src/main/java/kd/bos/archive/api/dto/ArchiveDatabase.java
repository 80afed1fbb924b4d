/*
 * Serializable bean describing one archive database: its id, number and name, the route key it is
 * reached by, the physical database, the logic suffix, its group, and status flags. toString
 * prints only the identifying fields and leaves out group, status, enable and master id.
 */
package kd.bos.archive.api.dto;

import java.io.Serializable;

/**
 * 归档库
 */
public class ArchiveDatabase implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String number;
	private String name;
	/**
	 * Route key of the archive database; ArchiveDatabaseUtils treats a key such as arc1$aa as
	 * carrying the logic suffix after the dollar sign.
	 */
	private String archiveRouteKey;
	private String database;
	private String logicSuffix;
	private long groupId;
	private String status;
	/**
	 * Enable flag kept as a string, not a boolean; its values are not checked here.
	 */
	private String enable;
	private long masterId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArchiveRouteKey() {
		return archiveRouteKey;
	}

	public void setArchiveRouteKey(String archiveRouteKey) {
		this.archiveRouteKey = archiveRouteKey;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getLogicSuffix() {
		return logicSuffix;
	}

	public void setLogicSuffix(String logicSuffix) {
		this.logicSuffix = logicSuffix;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public long getMasterId() {
		return masterId;
	}

	public void setMasterId(long masterId) {
		this.masterId = masterId;
	}

	@Override
	public String toString() {
		return "ArchiveDatabase{id=" + id + ", number=" + number + ", name=" + name + ", archiveRouteKey="
				+ archiveRouteKey + ", database=" + database + ", logicSuffix=" + logicSuffix + "}";
	}
}
