/*
 * First node of a task chain. When built with a DB configuration, it first drops the temporary
 * tables left by earlier tasks of the same entity through TempCleanService.dropLeftTables, then
 * stores a start progress text and returns false.
 */
package kd.bos.archive.task.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.db.TempCleanService;
import kd.bos.bundle.BosRes;

/**
 * 任务开始节点（TASKSTART）：任务停在此节点时尚未动过任何数据。DB任务在此删除同一实体此前被终止或放弃的任务遗留的临时表。
 */
public class TaskStartService extends TaskServiceAbst {
	private final DBConfiguration configuration;

	public TaskStartService(ArchiveTaskEntity taskEntity) {
		// With no configuration, doArchive skips the table drop.
		this(taskEntity, null);
	}

	public TaskStartService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.TASKSTART);
		this.configuration = configuration;
	}

	@Override
	protected boolean doArchive() throws Exception {
		if (configuration != null) {
			TempCleanService.dropLeftTables(configuration);
		}
		mp.setProgressDesc_1(BosRes.get("bos-archive", "TaskStartService_0", "任务开始执行"));
		mp.store();
		return false;
	}
}
