/*
 * Callback for account archive-switch notices, with static helpers that build a key from the
 * current request and parse it back.
 */
package kd.bos.archive.config;

import kd.bos.context.RequestContext;

/**
 * 账套归档启用开关变更监听。通知值格式：tenantId#accountId#enable#序号。
 */
public interface AccountArchiveEnableChangedListener {

	void onAccountArchiveEnableChanged(AccountArchiveInfo info);

	static String currentKey(boolean enable) {
		RequestContext rc = RequestContext.get();
		return rc.getTenantId() + "#" + rc.getAccountId() + "#" + enable + "#" + System.nanoTime();
	}

	static AccountArchiveInfo fromKey(String key) {
		String[] s = key.split("#", -1);
		// Only the account at index 1 and the flag at index 2 are read; parseBoolean gives false
		// for anything but "true", ignoring case.
		return new AccountArchiveInfo(s[1], Boolean.parseBoolean(s[2]));
	}
}
