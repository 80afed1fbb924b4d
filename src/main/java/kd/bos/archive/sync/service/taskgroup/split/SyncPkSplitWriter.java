/*
 * Fills the per-split key tables for one batch of main-table keys. The main table's keys and split
 * index are written first. Then, for each child table in sort-key order, its keys are inserted by
 * joining a parent key table with the child data table over the batch's key range. First-level
 * children join the main key table. Deeper children join their parent's key table and carry its
 * fbillid forward, so they rely on the parent's rows being written earlier in the same loop. While
 * progress reports a resume, previously written keys are deleted before each insert, for the first
 * four batches.
 */
package kd.bos.archive.sync.service.taskgroup.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.sync.service.taskgroup.SyncWriterAbst;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

public class SyncPkSplitWriter extends SyncWriterAbst {
    private ArchiveSplitTaskEntity splitTaskEntity;
    // 删除重复数据判断
    private int loop = 0;
    
    public SyncPkSplitWriter(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration,
            IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
    }
    
    
    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException  {
    	//主表主键同步表
    	ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
    	String splitMainMvTable = mainTN.getArchivePkmTable(splitTaskEntity.getSeq());
    	
    	int size = writerBuffer.size();
    	// The buffer must be non-empty. The child inserts select every main key between fromPk and
    	// lastPk in the key table, not only this batch's keys.
    	Object fromPk = writerBuffer.get(0).getPk();
    	Object lastPk = writerBuffer.get(size - 1).getPk();
    	//主表主键同步表的插入参数
    	List<Object[]> paramsList = writerBuffer.stream().map((item) ->item.getPkAndIndex()).collect(Collectors.toList());
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        // MySQL "replace into" overwrites existing keys. Other databases need the explicit
        // duplicate delete when resuming.
        if(DBType.MySQL == this.dbType) {
        	sql.append("replace into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
        }else {
        	//需要删除
			if (progress.isNeedDel()) {
				deleteDuplicate(splitMainMvTable, "fid", writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
			}
        	sql.append("insert into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
        }
		DB.executeBatch(configuration.getRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList );
		
		for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
			// The main table was handled above, so it is skipped here by identity.
			if(archiveConfig == configuration.getMainArchiveConfig()) {
				continue;
			}
			String entryPKField = archiveConfig.getPrimaryKey();
			// The cast requires every non-main entry in the sort keys to be a
			// ChildrenArchiveConfig.
			ChildrenArchiveConfig childrenConfig = (ChildrenArchiveConfig)archiveConfig;
			ArchiveName entryTN = ArchiveName.of(childrenConfig.getTable());
			String entryPkmTable = entryTN.getArchivePkmTable(splitTaskEntity.getSeq());
			ArchiveConfig parentConfig = childrenConfig.getParent();
			boolean isFirstLevel = parentConfig instanceof MainArchiveConfig;
			//关联主键
			String joinField = childrenConfig.getJoinField();
			/**
			 * 执行方法需要，如执行方法为同步归档、归档，则到归档分表上进行生成 ，反归档在逻辑表上进行
			 */
			boolean isArchive = configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
			/**
			 * 执行方法需要XDB分库
			 */
			boolean isShardHandle = configuration.isXdb() && isArchive;// 任务支持分库且非反归档时，使用分片表
			String oriTable = childrenConfig.getTable();
			// 同步归档操作原表数据，归档以及非XDB分库使用同步表，XDB同步表不分库，操作逻辑表
			String logicTable = childrenConfig.getLogicTable();
			// A sharded archive task reads the shard table for this split index. An archive
			// without XDB reads the original table. An unarchive task reads the logic table.
			String shardTable = isShardHandle ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())// 使用ShardingTable
					: isArchive ? oriTable : logicTable;
			if (isShardHandle) {
				// When the shard table does not exist, this child is skipped for the batch and its
				// key table gets no rows from it.
				boolean isExist = TableManager.get().existTable(this.configuration.getRoute(), shardTable);
				if (!isExist) {
					continue;
				}
			}
			// A resumed run first deletes the keys an interrupted run may have written for this range.
			if (progress.isNeedDel()) {
				DB.execute(configuration.getRoute(), ArchiveUtil.wrapSQL("delete from " + entryPkmTable + " where fbillid >= ? and fbillid <= ?", true, true), new Object[] { fromPk, lastPk });
			}
			sql.setLength(0);
			sql.append("/*dialect*/");
			sql.append("/*XDB:NO_SHARDING*/");
			sql.append("insert into ").append(entryPkmTable).append("(findex,fid,fbillid)");
			// The split index is concatenated into the select as a literal, so each inserted row
			// carries it as findex.
			sql.append(" select ").append(splitTaskEntity.getIndex()).append(", C.").append(entryPKField);
			// At the first level, fbillid is the child's join field, which holds the main key.
			// Deeper levels copy fbillid from the parent key table and filter on it, so every
			// level records its top-level main key.
			if(isFirstLevel) {
				sql.append(", C.").append(joinField);
				sql.append(" from ").append(splitMainMvTable).append(" A");
				sql.append(" inner join ").append(shardTable).append(" C on A.FID=C.").append(joinField);
				sql.append(" where A.FID >= ? and A.FID <=?");
			}else {
				String parentTable = ArchiveName.of(parentConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
				sql.append(", A.fbillid") ;
				sql.append(" from ").append(parentTable).append(" A").append(" inner join ").append(shardTable).append(" C on A.FID=C.").append(joinField);
				sql.append(" where A.fbillid >= ? and A.fbillid <=?");
			}
			DB.execute(configuration.getRoute(), sql.toString(), new Object[] { fromPk, lastPk });
		}
		
        //需要删除
		if (progress.isNeedDel()) {
			loop++;
			//超过三批后不再删除重复数据
			if(loop > 3) {
				progress.setNeedDel(false);
			}
		}
        // Stores the key range and count, and advances the resume key to the batch's last key.
        progress.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_2", "pk中间表数据生成:fromPK={0}, toPK={1}, pks={2}",  new Object[]{fromPk, lastPk, size}));
        progress.setToPk(lastPk);
        progress.store();
    }
}
