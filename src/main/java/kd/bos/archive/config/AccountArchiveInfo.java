/*
 * Immutable account id and enable flag that AccountArchiveEnableChangedListener.fromKey builds
 * from a notification key.
 */
package kd.bos.archive.config;

/**
 * 账套归档启用开关变更内容
 */
public class AccountArchiveInfo {

	private final String accountId;
	private final boolean enable;

	public AccountArchiveInfo(String accountId, boolean enable) {
		this.accountId = accountId;
		this.enable = enable;
	}

	public String getAccountId() {
		return accountId;
	}

	public boolean isEnable() {
		return enable;
	}
}
