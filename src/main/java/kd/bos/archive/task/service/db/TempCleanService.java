/*
 * Drops temporary tables on the source route in two ways. doArchive drops the tables of every
 * split recorded for this task, then the task's main pk table named by the config suffix.
 * dropLeftTables, which TaskStartService calls, does not read split records; it probes sequence
 * numbers instead to find tables left behind.
 */
package kd.bos.archive.task.service.db;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.SplitTaskContainer;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.ArchiveName;

/**
 * 临时数据清理节点（TEMPCLEAN）：删除本任务在源路由上的pk中间表，以及拆分任务遗留的pk中间表和迁移表，
 * 使同一实体的下一个任务从空表开始筛选。
 */
public class TempCleanService extends TaskServiceAbst {
	private final DBConfiguration configuration;

	public TempCleanService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
		this.configuration = configuration;
	}

	/**
	 * 删除源路由上按拆分序号1,2,...遗留的pk中间表和迁移表以及主pk中间表（被终止或放弃的任务留下的），
	 * 新任务从空表开始，不会把旧任务选出的行一并迁走。序号从1连续编号，遇到主表两种表都不存在的序号即停。
	 */
	public static void dropLeftTables(DBConfiguration configuration) throws Exception {
		ArchiveName main = ArchiveName.of(configuration.getMainTable());
		// Only the main table's two tables decide when to stop. Example: pk or transfer tables for
		// seq 1 and 2 but neither for 3 drops seq 1 and 2 for every config and stops at 3; if seq
		// 1 has neither, no split tables are dropped.
		for (int seq = 1;; seq++) {
			if (!TableManager.get().existTable(configuration.getFromRoute(), main.getArchivePkmTable(seq))
					&& !TableManager.get().existTable(configuration.getFromRoute(), main.getArchiveTranTable(seq))) {
				break;
			}
			SplitTaskContainer.dropSplitTables(configuration, seq);
		}
		// The main pk table is named by the configuration suffix, not by a sequence, and is
		// dropped even when no split tables were found.
		TableManager.get().dropTable(configuration.getFromRoute(), main.getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
	}

	@Override
	protected boolean doArchive() throws Exception {
		// Sequences come only from this task's split records; tables with a sequence that has no
		// record are left for dropLeftTables.
		for (ArchiveSplitTaskEntity split : ArchiveSplitTaskRepository.get().loadSplitTaskList(taskEntity.getId())) {
			SplitTaskContainer.dropSplitTables(configuration, split.getSeq());
		}
		TableManager.get().dropTable(configuration.getFromRoute(),
				ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
		mp.setProgressDesc_1(BosRes.get("bos-archive", "TempCleanService_0", "临时数据清理完成"));
		mp.store();
		return false;
	}
}
