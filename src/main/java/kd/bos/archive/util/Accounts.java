/*
 * Turns the tenantId and accountIds system properties into one request context per listed account,
 * and on class load registers a listener that passes each task-change notice to the archive
 * service's heartbeat.
 */
package kd.bos.archive.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.changetask.ArchiveChangeTaskNotifier;
import kd.bos.archive.service.ArchiveService;
import kd.bos.context.RequestContext;

/**
 * 本集群需要归档的账套：设置 accountIds（逗号分隔），租户取设置 tenantId。
 */
public final class Accounts {

	static {
		// 归档调度在空闲等待前总先取账套，此时登记任务变更监听：任一节点提交任务变更即唤醒本节点的调度
		ArchiveChangeTaskNotifier.registerChangeTaskListener(info -> ArchiveService.get().fireHeartBeat(info));
	}

	private Accounts() {
	}

	public static List<RequestContext> getAccountRequestContext() {
		String tenantId = System.getProperty("tenantId", "tenant1");
		// When accountIds is unset, accountId is used; blank entries, as in "a,,b", are skipped,
		// so an empty setting gives an empty list.
		String ids = System.getProperty("accountIds", System.getProperty("accountId", ""));
		List<RequestContext> list = new ArrayList<>();
		for (String accountId : ids.split(",")) {
			accountId = accountId.trim();
			if (accountId.isEmpty()) {
				continue;
			}
			RequestContext rc = new RequestContext();
			rc.setTenantId(tenantId);
			rc.setAccountId(accountId);
			list.add(rc);
		}
		return list;
	}
}
