package kd.bos.archive.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

/**
 * 本集群需要归档的账套：设置 accountIds（逗号分隔），租户取设置 tenantId。
 */
public final class Accounts {

	private Accounts() {
	}

	public static List<RequestContext> getAccountRequestContext() {
		String tenantId = System.getProperty("tenantId", "tenant1");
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
