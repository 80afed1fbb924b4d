/*
 * DATAMIGRATE node for DB routes. It extends the parent's initialisation: for ARCHIVE and
 * UNARCHIVE tasks whose index configuration lists index fields, it creates the pk index table
 * before the split tasks run.
 */
package kd.bos.archive.task.service.db;

import java.sql.SQLException;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;

/**
 * 数据归档节点（DATAMIGRATE，DB路由）：逐个执行PKINSERT生成的拆分任务。
 */
public class DataMigrateService extends DataProcessService {
	private final DBConfiguration configuration;

	public DataMigrateService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.DATAMIGRATE, configuration);
		this.configuration = configuration;
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		// 配置了索引字段时，清理节点把归档的主表主键写入业务库的索引表（反归档时从中删除），须先建好
		ArchiveTaskTypeEnum type = taskEntity.getTasktype();
		// Other task types, a missing index configuration, and null or empty index fields all skip
		// the creation.
		if ((type == ArchiveTaskTypeEnum.ARCHIVE || type == ArchiveTaskTypeEnum.UNARCHIVE) && configuration.getIndexConfigEntity() != null) {
			String fields = configuration.getIndexConfigEntity().getIndicesfields();
			if (fields != null && !fields.isEmpty()) {
				// Created on getRoute(), not getFromRoute(), for the main table, with the entity's
				// pk type and the configured index defines.
				TableManager.get().createPkTable(configuration.getRoute(), configuration.getMainTable(),
						ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber()), configuration.getArchiveIndexDefines());
			}
		}
	}
}
