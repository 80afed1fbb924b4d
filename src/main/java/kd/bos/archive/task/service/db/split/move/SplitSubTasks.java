/*
 * Helper shared by the split move nodes. It registers one sub task per given config for a split
 * and type, and checks the repository before each insert.
 */
package kd.bos.archive.task.service.db.split.move;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * 为拆分任务登记子任务：每张表一个，已登记的跳过，中断后重跑不会重复。
 */
final class SplitSubTasks {

	private SplitSubTasks() {
	}

	static void insertMissing(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration,
			Iterable<ArchiveConfig> configs, ArchiveSubTaskTypeEnum type) {
		for (ArchiveConfig config : configs) {
			// The check and the insert are two separate repository calls, so a duplicate is
			// skipped only while a single caller registers a split's sub tasks at a time.
			if (!ArchiveSubTaskRepository.get().checkExistsSubTask(splitTaskEntity.getId(), config.getTable(), type)) {
				ArchiveSubTaskRepository.get().insertSubTask(splitTaskEntity.getId(), config.getTable(),
						configuration.getEntitynumber(), type);
			}
		}
	}
}
