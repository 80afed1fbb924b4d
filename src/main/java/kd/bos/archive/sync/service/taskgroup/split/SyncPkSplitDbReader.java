/*
 * Pages one split's pks from the suffix-0 pk table of the main table, on the source route. The pk
 * type comes from the entity's metadata, so the values come back in the entity's pk type.
 */
package kd.bos.archive.sync.service.taskgroup.split;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.pk.PkSplitDbReader;
import kd.bos.db.archive.ArchiveName;

/**
 * 从同步主任务的pk中间表（后缀0，源库）读取一个拆分任务的页：该分片号下头pk到尾pk之间的pk及分片号。
 */
public class SyncPkSplitDbReader extends PkSplitDbReader {

	public SyncPkSplitDbReader(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration, Object prePk) {
		// This table name must match the one SyncTempCleanService drops, so both use
		// getArchivePkmTable(0).
		super(splitTaskEntity, configuration.getRoute(), ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(0),
				ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber()), prePk);
	}
}
