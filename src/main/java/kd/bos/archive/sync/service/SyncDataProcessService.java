/*
 * Runs the sync-move node of an archive task by executing its pending split subtasks. doArchive
 * loads the unexecuted split tasks and tries to mark each one executing. Only when that update
 * reports a changed row does it start a SyncSplitTaskContainer with the shared writer
 * configuration. If any split task is still unclosed afterwards, the node fails with a
 * RuntimeException; otherwise it returns false.
 */
package kd.bos.archive.sync.service;

import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;

public class SyncDataProcessService extends TaskServiceAbst {
	private WriterConfiguration configuration;

	public SyncDataProcessService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.SYNCMOVE);

		this.configuration = configuration;
	}

	@Override
	protected boolean doArchive() throws Exception {
		List<ArchiveSplitTaskEntity> splitTaskEntities = ArchiveSplitTaskRepository.get()
				.loadUnexecutedSplitTaskList(taskEntity.getId());
		if (splitTaskEntities.isEmpty()) {
			// With nothing left to execute, split tasks that are still open, such as ones already
			// marked executing, make the node fail.
			if (ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId()) > 0) {
				throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务"));
			}
		} else {
			for (ArchiveSplitTaskEntity splitTaskEntity : splitTaskEntities) {
				// A split task whose status update changes no row is skipped, so no container is
				// started for it.
				int c = ArchiveSplitTaskRepository.get().updateSplitTaskExecuting(splitTaskEntity.getId());
				if (c > 0) {
					new SyncSplitTaskContainer(splitTaskEntity, configuration).start();
				}
			}
		}

		// This check runs after every container has been started, and any subtask not yet closed
		// at this point fails the node.
		if (ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId()) > 0) {
			throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务"));
		}
		return false;
	}
}
