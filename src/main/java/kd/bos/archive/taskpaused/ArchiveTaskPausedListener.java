/*
 * Builds, for the tenant and account of the current request context, the notification key that
 * pauses or resumes archiving of one table, inside a listener extending the shard pause listener.
 */
package kd.bos.archive.taskpaused;

import kd.bos.context.RequestContext;
import kd.bos.db.sharding.taskpaused.ShardTaskPausedListener;

/**
 * 归档任务暂停监听。通知值格式：tenantId#accountId#tableName#paused，
 * 由平台 ShardTaskPausedListener.fromKey 解析。
 */
public interface ArchiveTaskPausedListener extends ShardTaskPausedListener {

	static String currentKey(String tableName, boolean paused) {
		RequestContext rc = RequestContext.get();
		return rc.getTenantId() + "#" + rc.getAccountId() + "#" + tableName + "#" + paused;
	}
}
