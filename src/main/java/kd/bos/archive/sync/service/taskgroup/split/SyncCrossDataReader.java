/*
 * Builds the source clause for CrossDataReader: the table name, plus a filter that keeps only the
 * rows whose primary key appears in a split pk table.
 */
package kd.bos.archive.sync.service.taskgroup.split;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.split.CrossDataReader;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 从源库原表读取一个拆分任务某张表要同步的行：键在keyConfig的拆分pk中间表中的行（多语言、分组、lk表用父表的键），
 * 列按fieldsString（pk在前），按pk升序。多语言行带fpkid：pk列不是fpkid时按(pk, fpkid)排序，续传时从记录的pk重新读（写入者按fpkid先删）。
 */
public class SyncCrossDataReader extends CrossDataReader {

	public SyncCrossDataReader(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration, ArchiveConfig config,
			ArchiveConfig keyConfig, String fieldsString, Object prePk) {
		// Under xdb the table is the shard for the split's index, otherwise the plain table. For
		// example, with primary key fid, key table t_main and seq 3, the clause becomes "<table>
		// where fid in (select fid from <pk table of t_main for seq 3>)". The subquery reads the
		// key table's pk table, not this table's own.
		super(configuration.getRoute(),
				(configuration.isXdb() ? TableName.of(config.getTable()).getShardingTable(splitTaskEntity.getIndex()) : config.getTable())
						+ " where " + config.getPrimaryKey() + " in (select fid from "
						+ ArchiveName.of(keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq()) + ')',
				true, config, fieldsString, prePk);
	}
}
