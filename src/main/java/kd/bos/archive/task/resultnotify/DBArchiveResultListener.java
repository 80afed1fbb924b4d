/*
 * Callback for archive result notifications, plus the encoding of their '#'-joined string form:
 * currentKey writes the current request's tenant and account and the given values, and fromKey
 * splits such a string back into a DBArchiveResultInfo.
 */
package kd.bos.archive.task.resultnotify;

import kd.bos.context.RequestContext;

/**
 * 归档结果监听。通知值格式（'#'分隔，路由中可含'$'）：
 * tenantId#accountId#result#entityName#rootEntityName#taskId#schedulercdid#archiveRoute#count
 */
public interface DBArchiveResultListener {

	void onReceiveResultNotify(DBArchiveResultInfo info);

	static String currentKey(String result, String entityName, String rootEntityName, long taskId,
			long schedulercdid, String archiveRoute, long count) {
		RequestContext rc = RequestContext.get();
		// A null rootEntityName or archiveRoute is written as an empty string, so fromKey gives
		// back "" for it rather than null.
		return rc.getTenantId() + "#" + rc.getAccountId() + "#" + result + "#" + entityName + "#"
				+ (rootEntityName == null ? "" : rootEntityName) + "#" + taskId + "#" + schedulercdid + "#"
				+ (archiveRoute == null ? "" : archiveRoute) + "#" + count;
	}

	static DBArchiveResultInfo fromKey(String key) {
		// Limit -1 keeps trailing empty fields; no value may contain '#', since the indexes below
		// expect exactly these nine fields in order.
		String[] s = key.split("#", -1);
		return new DBArchiveResultInfo(s[0], s[1], s[2], s[3], s[4], Long.parseLong(s[5]), Long.parseLong(s[6]),
				s[7], Long.parseLong(s[8]));
	}
}
