/*
 * Copies the rows of every table grouped under one key config into per-split transfer tables in
 * the same database, one buffer of keys at a time. For each value config it chooses the source
 * table, skips sharding tables that do not exist, and runs an insert…select that joins the key's
 * pkm table on FID over the buffer's key range. MySQL uses replace into; other databases first
 * delete the buffer's keys from the transfer table when progress asks. Progress is stored after
 * each config and again with the last key once all configs are done.
 */
package kd.bos.archive.task.taskgroup.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 同库,多表数据归档者
 */

public class DataMoveWriter extends DBWriterAbst {

    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig keyConfig;
    private List<ArchiveConfig> valueConfigs;
    /**
     * Pkm table of the key config for this split seq; the rows whose FID falls in the batch range
     * are the ones copied.
     */
    private String keyMvTable;
    private boolean isShardHandle;
    /**
     * True for every task type except UNARCHIVE; together with XDB it turns on sharding-table
     * handling.
     */
    private boolean isArchive;
    private int loop = 0;

    public DataMoveWriter(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, ArchiveConfig keyConfig, IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.keyConfig = keyConfig;
        this.valueConfigs = (List) this.configuration.getMultimap().get(this.keyConfig);
        this.keyMvTable = ArchiveName.of(this.keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
        this.isArchive = this.configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
        this.isShardHandle = this.configuration.isXdb() && isArchive;
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {

        Object fromPK = writerBuffer.get(0).getPk();
        Object toPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
        int bufferSize = writerBuffer.size();

        for (ArchiveConfig archiveConfig : valueConfigs) {
            String pkField = archiveConfig.getPrimaryKey();
            String logicTable = archiveConfig.getLogicTable();

            String oriTable = archiveConfig.getTable();
            // Example: an XDB archive with split index 2 reads the index-2 sharding table of
            // getTable(); a non-XDB archive reads getTable(); an unarchive reads the logic table.
            String shardTable = isShardHandle
                    ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())
                    : isArchive ? oriTable : logicTable;
            // A config whose sharding table for this index is absent is skipped, including its
            // progress entry.
            if (isShardHandle) {
                //适配无分表情况
                boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), shardTable);
                if (!isExist) continue;
            }

            String tranTable = ArchiveName.of(oriTable).getArchiveTranTable(splitTaskEntity.getSeq());
            // Columns are read from the transfer table on every batch, with the primary key moved
            // to the front.
            String fieldsString = getColumns(tranTable, pkField);
            StringBuilder sql = new StringBuilder(128);
            sql.setLength(0);
            if (DBType.MySQL == dbType) {
                sql.append("replace into ").append(tranTable);
            } else {
                //非MySQL先删除重复的数据
                if (progress.isNeedDel()){
                    // This delete by primary key runs only while progress asks for it, so rows
                    // left by an interrupted run are not inserted twice.
                    deleteDuplicate(tranTable,pkField,writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
                    progress.setProgressDesc_2(BosRes.get(
                            "bos-archive", "DataMoveWork_2",
                            "同库数据迁移异常恢复,清除异常数据,mvtable:{0},fromPK={1},toPK={2},size={3}",
                            new Object[]{tranTable, fromPK, toPk, bufferSize}));
                    progress.store();
                }
                sql.append("insert into ").append(tranTable);
            }
            // Example: fields fid,fname give "insert into tranTable (fid,fname) select
            // B.fid,B.fname from keyMvTable A inner join shardTable B on B.fid=A.FID where
            // A.FID>=? and A.FID<=?".
            sql.append(" (").append(fieldsString).append(") ")
                    .append(" select ").append(packJoinField(fieldsString))
                    .append(" from ").append(keyMvTable).append(" A inner join ").append(shardTable).append(" B on B.").append(pkField)
                    .append("=A.FID where A.FID>=? and A.FID<=? ");
            // The bounds are the first and last buffer keys, so the copy matches the buffer only
            // when records arrive in ascending key order.
            DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPk});

            progress.setProgressDesc_2(BosRes.get(
                    "bos-archive", "DataMoveWork_3",
                    "同库迁移,mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",
                    new Object[]{shardTable, splitTaskEntity.getIndex(), fromPK, toPk,bufferSize}));
            progress.setExecSql(sql.toString());
            progress.store();//存放日志
        }

        // Example: the flag stays on for three batches, and the fourth makes loop 4 and clears it.
        if (progress.isNeedDel()){
            loop++;
            if(loop > 3){
                progress.setNeedDel(false);
            }
        }

        // toPk is set only after every config's copy succeeds; a failure above leaves the earlier
        // value.
        progress.setToPk(toPk);
        progress.setExecSql(null);

        progress.setProgressDesc_2(BosRes.get(
                "bos-archive", "DataMoveWork_4",
                "同库迁移,任务表:{0},index={1},fromPK={2}前数据迁移完成,继续下一段迁移",
                new Object[]{keyConfig.getTable(), splitTaskEntity.getIndex(), toPk}));
        progress.store();//存放日志
    }


    //同库字段
    private String getColumns(String table, String pkField) throws SQLException {
        // Example: columns [fname, fid, fdate] with pk fid give "fname,fdate", then
        // "fid,fname,fdate". [fname, fdate, fid] reaches the same result because the trailing
        // comma is cut.
        List<Column> columnList = TableManager.get().getColumns(configuration.getFromRoute(), table);
        StringBuilder columnStr = new StringBuilder();
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            String columnName = columnList.get(i).getColumnName();
            if (columnName.equalsIgnoreCase(pkField)) {
                //主键是最后一列时去掉末尾的逗号
                if (i == n - 1 && columnStr.length() > 0) {
                    columnStr.setLength(columnStr.length() - 1);
                }
                continue;
            }
            columnStr.append(columnList.get(i).getColumnName());
            if (i != n - 1) {
                columnStr.append(',');
            }
        }
        columnStr.insert(0, pkField + ',');
        return columnStr.toString();
    }

    /**
     * Prefixes every column with B, so the source table must have each transfer-table column under
     * the same name.
     */
    private String packJoinField(String fieldsString) {
        StringBuilder sql = new StringBuilder();
        String[] columnList = fieldsString.split(",");
        int n = columnList.length;
        for (int i = 0; i < n; i++) {
            sql.append('B').append('.').append(columnList[i]);
            if (i != n - 1) {
                sql.append(',');
            }
        }
        return sql.toString();
    }

}
