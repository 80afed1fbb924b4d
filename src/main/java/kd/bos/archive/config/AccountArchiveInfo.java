package kd.bos.archive.config;

/**
 * 账套归档启用开关变更内容
 */
public class AccountArchiveInfo {

	private final String tenantId;
	private final String accountId;
	private final boolean enable;

	public AccountArchiveInfo(String tenantId, String accountId, boolean enable) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.enable = enable;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public boolean isEnable() {
		return enable;
	}

	@Override
	public String toString() {
		return "tenantId=" + tenantId + ", accountId=" + accountId + ", enable=" + enable;
	}
}
