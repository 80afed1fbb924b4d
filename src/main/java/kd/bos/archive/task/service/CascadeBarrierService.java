/*
 * When the second part of a cascade task is dispatched before the barrier has cleared, this node
 * puts the task back into cascade waiting through updateCascade and returns true. In every other
 * case it returns false. The barrier check reads the barrier tasks under the same root from the
 * repository.
 */
package kd.bos.archive.task.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;

/**
 * 级联等待节点（CASCADEBARRIER）。级联任务分两段执行：第一段以本节点收尾（无后续节点，TaskServiceAbst置为级联等待），
 * 到达本节点时子任务已为父任务减少barriercount；调度在等待结束后再派发第二段，第二段从本节点出发进入数据归档。
 */
public class CascadeBarrierService extends TaskServiceAbst {

	public CascadeBarrierService(ArchiveTaskEntity taskEntity) {
		super(taskEntity, ArchiveTaskNodeEnum.CASCADEBARRIER);
	}

	@Override
	protected boolean doArchive() throws Exception {
		// 第二段在等待未结束时被派发（如失败重试后以未执行状态派发）：重新进入级联等待，由调度在等待结束后再派发
		if (getNext() != null && !isBarrierClear()) {
			ArchiveTaskRepository.get().updateCascade(taskEntity.getId());
			return true;
		}
		return false;
	}

	/**
	 * 与调度的判断一致：同一根下没有任务还在等子任务；根任务还要等其余任务都已结束。
	 */
	private boolean isBarrierClear() {
		// A task that is still waiting on its own children is never clear.
		if (taskEntity.getBarriercount() > 0) {
			return false;
		}
		for (ArchiveTaskEntity t : ArchiveTaskRepository.get().loadBarrierTask(taskEntity.getRootid())) {
			if (t.getBarriercount() > 0) {
				return false;
			}
			// Only the root task (parentid 0) also needs every other task under the root to be at
			// TASKEND; a child task checks barrier counts alone.
			if (taskEntity.getParentid() == 0 && t.getId() != taskEntity.getId() && t.getTasknode() != ArchiveTaskNodeEnum.TASKEND) {
				return false;
			}
		}
		return true;
	}
}
