/*
 * Immutable tenant and account ids that ArchiveChangeTaskListener.fromKey reads from the first two
 * fields of a notification key.
 */
package kd.bos.archive.changetask;

/**
 * 归档任务变更通知内容
 */
public class ArchiveChangeTaskInfo {

	private final String tenantId;
	private final String accountId;

	public ArchiveChangeTaskInfo(String tenantId, String accountId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}
}
