package kd.bos.archive.task.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;

/**
 * 级联等待节点（CASCADEBARRIER）。级联任务分两段执行：第一段以本节点收尾（无后续节点，TaskServiceAbst置为级联等待），
 * 到达本节点时子任务已为父任务减少barriercount；调度在等待全部完成后再派发第二段，第二段从本节点出发进入数据归档。
 */
public class CascadeBarrierService extends TaskServiceAbst {

	public CascadeBarrierService(ArchiveTaskEntity taskEntity) {
		super(taskEntity, ArchiveTaskNodeEnum.CASCADEBARRIER);
	}

	@Override
	protected boolean doArchive() throws Exception {
		return false;
	}
}
