/*
 * Per-account archive switch kept in a map that both local setAccountEnable calls and the change
 * listener registered at class load fill; an account with no entry falls back to a system
 * property.
 */
package kd.bos.archive.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.archive.changetask.ArchiveChangeTaskNotifier;
import kd.bos.context.RequestContext;

/**
 * 账套归档启用开关。初值取设置 archive.account.enable.&lt;accountId&gt;（默认启用），
 * 修改经 AccountArchiveEnableChangedNotifier 通知到各节点。
 */
public final class AccountEnable {

	private static final Map<String, Boolean> enableMap = new ConcurrentHashMap<>();

	static {
		AccountArchiveEnableChangedNotifier.registerReloadArchiveAccountEnableListener(
				info -> enableMap.put(info.getAccountId(), info.isEnable()));
	}

	private AccountEnable() {
	}

	/** 当前账套是否启用归档 */
	public static boolean isAccountEnable() {
		String accountId = RequestContext.get().getAccountId();
		Boolean enable = enableMap.get(accountId);
		if (enable == null) {
			// A missing property counts as enabled; this fallback is read again on every call and
			// never put into the map.
			enable = Boolean.parseBoolean(System.getProperty("archive.account.enable." + accountId, "true"));
		}
		return enable;
	}

	/** 修改当前账套的启用开关并通知所有节点 */
	public static void setAccountEnable(boolean enable) {
		enableMap.put(RequestContext.get().getAccountId(), enable);
		AccountArchiveEnableChangedNotifier.fireReloadAccountArchiveEnable(enable);
		if (enable) {
			// 调度可能因该账套停用而空闲等待：唤醒各节点
			ArchiveChangeTaskNotifier.fireChangeTask("accountEnable");
		}
	}
}
