/*
 * CROSSMOVE node of a DB split chain. Its only step of its own comes after the parent's
 * initialisation: it registers one CROSS sub task per configured table and skips tables already
 * registered.
 */
package kd.bos.archive.task.service.db.split.move;

import java.sql.SQLException;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.config.DBConfiguration;

/**
 * 跨库转储（CROSSMOVE）：把源库迁移表的数据写入目标库（归档为逻辑表，反归档为原表），每张表一个CROSS子任务。
 */
public class SplitCrossMoveService extends SplitMoveServiceAbst {

	public SplitCrossMoveService(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.CROSSMOVE, configuration);
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		// Registers from getConfigs, while the DATAMOVE and DATACLEAN nodes register from
		// getSortKey.
		SplitSubTasks.insertMissing(splitTaskEntity, configuration, configuration.getConfigs(), ArchiveSubTaskTypeEnum.CROSS);
	}
}
