/*
 * Builds ES index names from the current request's account id and the configuration's main table.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.util.Locale;

import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.context.RequestContext;

/**
 * 日志实体的ES索引名：&lt;账套&gt;_&lt;实体主表&gt;_&lt;yyyyMMdd&gt;，全部小写（ES索引名不允许大写）。
 * 归档索引在归档集群里沿用源索引的名字，isArchive 只说明名字用在哪一边。
 */
public final class IndexNameUtil {

	private IndexNameUtil() {
	}

	public static String getTableIndexPrefix(ESConfiguration configuration, boolean isArchive) {
		String accountId = RequestContext.get().getAccountId();
		// isArchive is not read. Example: account A1 and main table T_LOG give the prefix
		// "a1_t_log_", and with suffix 20240102 the index name "a1_t_log_20240102".
		return (accountId + '_' + configuration.getMainTable() + '_').toLowerCase(Locale.ROOT);
	}

	/**
	 * @param dateSuffix 8位日期 yyyyMMdd（分片任务的 index 字段）
	 */
	public static String getTableIndex(ESConfiguration configuration, String dateSuffix, boolean isArchive) {
		return getTableIndexPrefix(configuration, isArchive) + dateSuffix;
	}
}
