/*
 * DATACLEAN node of a DB split chain. After the parent's initialisation it registers one CLEAN sub
 * task per entry of the sort key list, skipping entries already registered.
 */
package kd.bos.archive.task.service.db.split.move;

import java.sql.SQLException;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.config.DBConfiguration;

/**
 * 数据清除（DATACLEAN）：按本拆分的pk中间表删除源数据（补采任务删除目标库的旧数据），每个键配置一个CLEAN子任务。
 */
public class SplitDataCleanService extends SplitMoveServiceAbst {

	public SplitDataCleanService(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.DATACLEAN, configuration);
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		// Uses getSortKey, not getConfigs as the CROSSMOVE node does.
		SplitSubTasks.insertMissing(splitTaskEntity, configuration, configuration.getSortKey(), ArchiveSubTaskTypeEnum.CLEAN);
	}
}
