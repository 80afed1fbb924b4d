package kd.bos.archive.framework.plugin;

import java.util.List;

/**
 * 自定义归档插件：由插件给出要归档的主键。实现类须有公共无参构造方法。
 */
public interface ArchivePlugin {

	/**
	 * 归档任务开始时告知本次调度信息（仅归档任务）
	 *
	 * @param entityNumber 实体编码
	 * @param taskId 任务id
	 * @param schedulercdid 调度执行记录id
	 * @param archiveRoute 归档库路由（含逻辑后缀）
	 */
	default void callScheduleInfo(String entityNumber, long taskId, long schedulercdid, String archiveRoute) {
	}

	/**
	 * 返回本次要归档的单据主键
	 *
	 * @param entityNumber 实体编码
	 * @param archiveRoute 归档库路由（含逻辑后缀）
	 */
	List<Object> getArchivePks(String entityNumber, String archiveRoute);
}
