/*
 * Serializable result of one archive task within a schedule: the task id, a result text, the
 * entity and root entity names, the schedule record id, a row count and the archive route used.
 */
package kd.bos.archive.api.dto;

import java.io.Serializable;

/**
 * 调度中一个归档任务的结果
 */
public class TaskResultInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long taskId;
	/**
	 * Result kept as free text; no fixed set of values is enforced here.
	 */
	private String result;
	private String entityName;
	private String rootEntityName;
	private long scheduleRcdId;
	/**
	 * Number of rows reported for the task, held in a long so large runs do not overflow an int.
	 */
	private long count;
	/**
	 * Archive route of the task, a key such as arc1$aa that may carry a logic suffix.
	 */
	private String archiveRoute;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getRootEntityName() {
		return rootEntityName;
	}

	public void setRootEntityName(String rootEntityName) {
		this.rootEntityName = rootEntityName;
	}

	public long getScheduleRcdId() {
		return scheduleRcdId;
	}

	public void setScheduleRcdId(long scheduleRcdId) {
		this.scheduleRcdId = scheduleRcdId;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public String getArchiveRoute() {
		return archiveRoute;
	}

	public void setArchiveRoute(String archiveRoute) {
		this.archiveRoute = archiveRoute;
	}

	@Override
	public String toString() {
		return "TaskResultInfo{" + "taskId=" + taskId + ", " + "result=" + result + ", " + "entityName=" + entityName + ", " + "rootEntityName=" + rootEntityName + ", " + "scheduleRcdId=" + scheduleRcdId + ", " + "count=" + count + ", " + "archiveRoute=" + archiveRoute + "}";
	}
}
