/*
 * Removes the sync task's temporary pk tables from the source route once data has been copied. It
 * loads this task's split tasks and drops each split's tables by its seq, then drops the main pk
 * table with suffix 0. It then records a completion message in the progress and stores it. The
 * drop order does not depend on anything else the node does, so the node can be run again after a
 * partial failure.
 */
package kd.bos.archive.sync.service;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.ArchiveName;

/**
 * 同步任务的临时数据清理节点（TEMPCLEAN）：删除源库上本任务的pk中间表（后缀0）及拆分遗留的pk中间表，
 * 使同一规则的下一次全量同步从空表开始筛选。
 */
public class SyncTempCleanService extends TaskServiceAbst {
	private final WriterConfiguration configuration;

	public SyncTempCleanService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
		this.configuration = configuration;
	}

	@Override
	protected boolean doArchive() throws Exception {
		// Split tables are dropped first, one call per split seq, before the suffix-0 table that
		// the split readers page from.
		for (ArchiveSplitTaskEntity split : ArchiveSplitTaskRepository.get().loadSplitTaskList(taskEntity.getId())) {
			SyncSplitTaskContainer.dropSplitTables(configuration, split.getSeq());
		}
		// Suffix 0 matches what WriterConfiguration sets on the rule, so this is the same table
		// that SyncPkSplitDbReader reads.
		TableManager.get().dropTable(configuration.getRoute(), ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(0));
		mp.setProgressDesc_1(BosRes.get("bos-archive", "TempCleanService_0", "临时数据清理完成"));
		// Storing the progress makes the completion message visible outside this node.
		mp.store();
		return false;
	}
}
