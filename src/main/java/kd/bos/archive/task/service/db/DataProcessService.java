/*
 * Runs the split subtasks already recorded for this archive task and requires all of them to be
 * closed afterwards. doArchive loads the subtasks not yet executed, marks each one as executing
 * through the repository and starts a SplitTaskContainer with the shared configuration only when
 * that mark succeeds. Both when there is nothing to run and after running, any unclosed subtask
 * fails the step with a runtime exception.
 */
package kd.bos.archive.task.service.db;

import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.service.SplitTaskContainer;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;

public abstract class DataProcessService extends TaskServiceAbst{

	
	private BaseConfiguration configuration;

	public DataProcessService(ArchiveTaskEntity taskEntity, ArchiveTaskNodeEnum taskNodeEnum,BaseConfiguration configuration) {
		super(taskEntity, taskNodeEnum);
		this.configuration=configuration;
	}
	
	
	@Override
	protected boolean doArchive() throws Exception {
		
		List<ArchiveSplitTaskEntity> splitTaskEntitys = ArchiveSplitTaskRepository.get().loadUnexecutedSplitTaskList(this.taskEntity.getId());
		// No subtask is left to start, yet some may still be open, so the step fails here instead
		// of reporting success.
		if (splitTaskEntitys.isEmpty()) {
			if (ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(this.taskEntity.getId()) > 0) {
				throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务"));
			}
		}
		else {
			for (ArchiveSplitTaskEntity splitTaskEntity : splitTaskEntitys) {
				// The update works as a claim: only when it changes a row (c > 0) is the subtask
				// run here, so one already marked executing elsewhere is skipped.
				int c = ArchiveSplitTaskRepository.get().updateSplitTaskExecuting(splitTaskEntity.getId());
				if (c > 0) {
					SplitTaskContainer container = new SplitTaskContainer(splitTaskEntity, configuration);
					container.start();
				}
			}
		}
		
		// Checked again after the loop, so a subtask that did not reach the closed state still
		// fails the step.
		if (ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(this.taskEntity.getId()) > 0) {
			throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务"));
		}
		return false;

	}
	
	
	

}
