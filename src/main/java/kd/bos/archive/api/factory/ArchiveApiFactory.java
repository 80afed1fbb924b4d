/*
 * Static entry that hands out the database, rule and result archive APIs by calling each
 * implementation's get() on every request, so this class caches no instance.
 */
package kd.bos.archive.api.factory;

import kd.bos.archive.api.service.ArchiveDatabaseApi;
import kd.bos.archive.api.service.ArchiveResultApi;
import kd.bos.archive.api.service.ArchiveRuleApi;
import kd.bos.archive.api.service.impl.ArchiveDatabaseApiImpl;
import kd.bos.archive.api.service.impl.ArchiveResultApiImpl;
import kd.bos.archive.api.service.impl.ArchiveRuleApiImpl;

/**
 * 归档API入口（每次调用取实例，归档库API会检查是否已配置归档库）
 */
public final class ArchiveApiFactory {

	/**
	 * Not instantiable; all access goes through the static getters.
	 */
	private ArchiveApiFactory() {
	}

	public static ArchiveDatabaseApi getArchiveDatabaseApi() {
		return ArchiveDatabaseApiImpl.get();
	}

	public static ArchiveRuleApi getArchiveRuleApi() {
		return ArchiveRuleApiImpl.get();
	}

	public static ArchiveResultApi getArchiveResultApi() {
		return ArchiveResultApiImpl.get();
	}
}
