/*
 * Fills the pk-mapping tables of one split task, named by the task's seq. First the batch's keys
 * go into the main mapping table. Then, for each child config in sort-key order, that child's
 * mapping table is filled by an insert-select. The insert-select joins the parent's mapping rows
 * to the child data table and records the child pk, the split index and the owning bill id. Deeper
 * levels read their parent's mapping table, so a child finds rows only if its parent was filled
 * earlier in the same loop.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * PK写入器
 * 
 */
public class PkSplitWriter extends DBWriterAbst {

	private ArchiveSplitTaskEntity splitTaskEntity;
	
	private int loop = 0;

	public PkSplitWriter(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, IProgress progress) {
		super(configuration, progress);
		this.splitTaskEntity = splitTaskEntity;
	}

	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
		// The mapping tables are named by the split task's seq, not the config suffix used by the
		// forward and reverse writers.
		String splitMainMvTable = mainTN.getArchivePkmTable(splitTaskEntity.getSeq());
		int size = writerBuffer.size();
		// Requires a non-empty buffer; fromPk and lastPk bound the bill ids that each child insert
		// below selects.
		Object fromPk = writerBuffer.get(0).getPk();
		Object lastPk = writerBuffer.get(size - 1).getPk();
		List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());
		StringBuilder sql = new StringBuilder(128);

		sql.setLength(0);
		if (DBType.MySQL == dbType) {
			sql.append("replace into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
		} else {
			if (progress.isNeedDel()) {
				deleteDuplicate(splitMainMvTable, "fid",
						writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
			}
			sql.append("insert into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
		}
		DB.executeBatch(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);

		// Any config other than the main one is cast to ChildrenArchiveConfig.
		for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
			if (archiveConfig == configuration.getMainArchiveConfig()) {
				continue;
			}
			String entryPKField = archiveConfig.getPrimaryKey();
			ChildrenArchiveConfig childrenConfig = (ChildrenArchiveConfig) archiveConfig;
			ArchiveName entryTN = ArchiveName.of(childrenConfig.getTable());
			String entryPkmTable = entryTN.getArchivePkmTable(splitTaskEntity.getSeq());
			ArchiveConfig parentConfig = childrenConfig.getParent();
			boolean isFirstLevel = parentConfig instanceof MainArchiveConfig;
			String joinField = childrenConfig.getJoinField();
			boolean isArchive = configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
			// 获取目标表名
			boolean isShardHandle = configuration.isXdb() && isArchive;
			String oriTable = childrenConfig.getTable();
			String logicTable = childrenConfig.getLogicTable();
			// With xdb archiving, the data comes from the shard table for this split index; plain
			// archiving uses the physical table and un-archiving uses the logic table.
			String shardTable = isShardHandle ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())
					: isArchive ? oriTable : logicTable;

			// 分库分表时，需要检查表是否存在
			if (isShardHandle) {
				// A child whose shard table is missing is skipped, so any child level below it
				// finds no parent rows in its mapping table.
				boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), shardTable);
				if (!isExist) {
					continue;
				}
			}

			// A resumed run first deletes the keys an interrupted run may have written for this range.
			if (progress.isNeedDel()) {
				DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL("delete from " + entryPkmTable + " where fbillid >= ? and fbillid <= ?", true, true), new Object[] { fromPk, lastPk });
			}
			sql.setLength(0);
			sql.append("/*dialect*/");
			sql.append("/*XDB:NO_SHARDING*/");
			sql.append("insert into ").append(entryPkmTable).append("(findex,fid,fbillid)");
			// Every inserted row gets the split task's index as a literal value.
			sql.append(" select ").append(splitTaskEntity.getIndex()).append(", C.").append(entryPKField);
			if (isFirstLevel) {
				sql.append(", C.").append(joinField);
				sql.append(" from ").append(splitMainMvTable).append(" A");
				sql.append(" inner join ").append(shardTable).append(" C").append(" on A.FID=C.").append(joinField);
				// For a batch with pks 100..199, every main id mapped between 100 and 199 is
				// joined, and the joined field is stored as fbillid.
				sql.append(" where A.FID >= ? and A.FID <=?");
			} else {
				String parentTable = ArchiveName.of(parentConfig.getTable())
						.getArchivePkmTable(splitTaskEntity.getSeq());
				// Deeper levels copy the parent mapping's fbillid, so every level keeps the id of
				// the top-level bill.
				sql.append(", A.fbillid");
				sql.append(" from ").append(parentTable).append(" A").append(" inner join ").append(shardTable)
						.append(" C").append(" on A.FID=C.").append(joinField);
				sql.append(" where A.fbillid >= ? and A.fbillid <=?");
			}
			DB.execute(configuration.getFromRoute(), sql.toString(), new Object[] { fromPk, lastPk });
		}

		// After the fourth batch with duplicate removal on, the flag is cleared, which also stops
		// the range deletes on the child tables.
		if (progress.isNeedDel()) {
			loop++;
			if (loop > 3) {
				progress.setNeedDel(false);
			}
		}

		progress.setProgressDesc_1(
				BosRes.get("bos-archive", "ArchivePkInsertService_2", "pk中间表数据生成:fromPK={0}, toPK={1}, pks={2}", new Object[] { // {0},{1},{2}
						fromPk, lastPk, size }));
		// The resume point moves only after the main insert and all child inserts have run.
		progress.setToPk(lastPk);
		progress.store();
	}

}
