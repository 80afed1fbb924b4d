/*
 * Callback for change-task notices, with static helpers that build a key from the current request
 * and parse a key back into an ArchiveChangeTaskInfo.
 */
package kd.bos.archive.changetask;

import kd.bos.context.RequestContext;

/**
 * 归档任务变更监听。通知值格式：tenantId#accountId#recordName#序号（序号使每次通知的值都不同）。
 */
public interface ArchiveChangeTaskListener {

	void onReceiveChangeTask(ArchiveChangeTaskInfo info);

	static String currentKey(String recordName) {
		RequestContext rc = RequestContext.get();
		return rc.getTenantId() + "#" + rc.getAccountId() + "#" + recordName + "#" + System.nanoTime();
	}

	static ArchiveChangeTaskInfo fromKey(String key) {
		// The -1 limit keeps empty fields, so a key with an empty tenant or account still has its
		// fields at the expected indexes.
		String[] s = key.split("#", -1);
		return new ArchiveChangeTaskInfo(s[0], s[1]);
	}
}
