/*
 * Immutable holder for one archive result notification: tenant and account, the result text, the
 * entity and its root entity, two task ids, the archive route and a row count. Every value is set
 * once in the constructor and only read back through getters. DBArchiveResultListener.fromKey
 * builds it from the nine fields of a '#'-joined key, in this constructor's order.
 */
package kd.bos.archive.task.resultnotify;

/**
 * 归档结果通知内容
 */
public class DBArchiveResultInfo {

	private final String tenantId;
	private final String accountId;
	private final String result;
	private final String entityName;
	private final String rootEntityName;
	private final long taskId;
	private final long schedulercdid;
	private final String archiveRoute;
	private final long count;

	/**
	 * No null checks are made; when built by fromKey, a root entity or route that was null in
	 * currentKey arrives as an empty string.
	 */
	public DBArchiveResultInfo(String tenantId, String accountId, String result, String entityName,
			String rootEntityName, long taskId, long schedulercdid, String archiveRoute, long count) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.result = result;
		this.entityName = entityName;
		this.rootEntityName = rootEntityName;
		this.taskId = taskId;
		this.schedulercdid = schedulercdid;
		this.archiveRoute = archiveRoute;
		this.count = count;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getResult() {
		return result;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getRootEntityName() {
		return rootEntityName;
	}

	public long getTaskId() {
		return taskId;
	}

	public long getSchedulercdid() {
		return schedulercdid;
	}

	public String getArchiveRoute() {
		return archiveRoute;
	}

	public long getCount() {
		return count;
	}

	/**
	 * Leaves out tenantId and accountId, so text built from it does not carry them.
	 */
	@Override
	public String toString() {
		return "result=" + result + ", entityName=" + entityName + ", rootEntityName=" + rootEntityName + ", taskId="
				+ taskId + ", schedulercdid=" + schedulercdid + ", archiveRoute=" + archiveRoute + ", count=" + count;
	}
}
