/*
 * DATAMOVE node of a DB split chain. Before its sub tasks run, it makes sure that each configured
 * table has a transfer table on the source route, numbered by the split's sequence. It then
 * registers the SAME sub tasks from the sort key list.
 */
package kd.bos.archive.task.service.db.split.move;

import java.sql.SQLException;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * 同库迁移（DATAMOVE）：按本拆分的pk中间表把源表数据复制到源库的迁移表（tran表），每个键配置一个SAME子任务。
 */
public class SplitDataMoveService extends SplitMoveServiceAbst {

	public SplitDataMoveService(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.DATAMOVE, configuration);
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		boolean isUnarchive = configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE;
		// 迁移表建在源路由上，结构取自源表（反归档取自归档库的逻辑表）；已存在则保留，续跑时不丢数据
		for (ArchiveConfig config : configuration.getConfigs()) {
			TableManager.get().createTranTable(configuration.getFromRoute(), config.getTable(), splitTaskEntity.getSeq(),
					logicSuffix(config), isUnarchive);
		}
		SplitSubTasks.insertMissing(splitTaskEntity, configuration, configuration.getSortKey(), ArchiveSubTaskTypeEnum.SAME);
	}

	/** 逻辑表名 = 原表名 + 逻辑后缀 */
	static String logicSuffix(ArchiveConfig config) {
		String logicTable = config.getLogicTable();
		String table = config.getTable();
		if (logicTable != null && logicTable.length() > table.length() && logicTable.regionMatches(true, 0, table, 0, table.length())) {
			return logicTable.substring(table.length());
		}
		return "";
	}

}
