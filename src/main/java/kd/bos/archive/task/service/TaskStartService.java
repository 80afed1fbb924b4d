package kd.bos.archive.task.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.bundle.BosRes;

/**
 * 任务开始节点（TASKSTART）：只记录开始；任务停在此节点时尚未动过任何数据。
 */
public class TaskStartService extends TaskServiceAbst {

	public TaskStartService(ArchiveTaskEntity taskEntity) {
		super(taskEntity, ArchiveTaskNodeEnum.TASKSTART);
	}

	@Override
	protected boolean doArchive() throws Exception {
		mp.setProgressDesc_1(BosRes.get("bos-archive", "TaskStartService_0", "任务开始执行"));
		mp.store();
		return false;
	}
}
