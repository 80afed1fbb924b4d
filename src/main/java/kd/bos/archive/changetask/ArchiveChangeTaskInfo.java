package kd.bos.archive.changetask;

/**
 * 归档任务变更通知内容
 */
public class ArchiveChangeTaskInfo {

	private final String tenantId;
	private final String accountId;
	private final String recordName;

	public ArchiveChangeTaskInfo(String tenantId, String accountId, String recordName) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.recordName = recordName;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getRecordName() {
		return recordName;
	}

	@Override
	public String toString() {
		return "tenantId=" + tenantId + ", accountId=" + accountId + ", recordName=" + recordName;
	}
}
