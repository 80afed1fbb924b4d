/*
 * Removes rows that have already been moved from every table grouped under one key config, one
 * buffer of keys at a time, and keeps the index (archive pk) table in step for the main table. The
 * constructor resolves the value configs and, when an index config with non-empty indicesfields
 * exists, the index table; for ARCHIVE tasks it also resolves the key's pkm table, the main key
 * field and the index columns. For each config, doBatchInsert picks the physical table and copies
 * main-table rows into the index table when archiving. It then deletes the buffer's keys, plus
 * PK-table rows under sharding and index rows on unarchive. Progress is stored per config and
 * again per batch.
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
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 数据库清理者
 */

public class DataCleanWriter extends DBWriterAbst {

    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig keyConfig;
    /**
     * Configs mapped to keyConfig in the configuration multimap; each one is cleaned for every
     * batch.
     */
    private List<ArchiveConfig> valueConfigs;
    /**
     * True only for XDB tasks that are not UNARCHIVE; each config is then cleaned through its
     * sharding table for the split index.
     */
    private boolean isShardHandle;
    private boolean isNotUnarchive;
    /**
     * Counts the batches processed while progress asks for deletion; the flag is cleared once this
     * passes 3.
     */
    private int loop = 0;
    /**
     * keyMvTable, mainKeyField and fieldsString are set only for ARCHIVE tasks with non-empty
     * indicesfields, and apkTable whenever indicesfields is non-empty; otherwise they stay null.
     */
    private String keyMvTable;
    private String mainKeyField;
    private String apkTable;
    private String fieldsString;

    public DataCleanWriter(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, ArchiveConfig keyConfig, IProgress progress) throws SQLException {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.keyConfig = keyConfig;
        this.valueConfigs = (List) this.configuration.getMultimap().get(this.keyConfig);
        this.isNotUnarchive = this.configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
        this.isShardHandle = this.configuration.isXdb() && isNotUnarchive;
        // The early return leaves the index fields null; doBatchInsert reads them only behind the
        // same index-config checks.
        if (configuration.getIndexConfigEntity() == null){//索引配置为空不进行索引表的处理
            return;
        }
        String indicesfields = configuration.getIndexConfigEntity().getIndicesfields();
        if(indicesfields != null && indicesfields.length() > 0){
            ArchiveName keyArchiveName = ArchiveName.of(this.configuration.getMainTable());
            this.apkTable = keyArchiveName.getArchivePkTable();
            if (ArchiveTaskTypeEnum.ARCHIVE == this.configuration.getTaskEntity().getTasktype()){
                // Pkm table of the key config for this split seq; its FID column drives the join
                // in the index copy.
                this.keyMvTable = ArchiveName.of(this.keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
                this.mainKeyField = configuration.getMainArchiveConfig().getPrimaryKey();
                // Columns are read from the source route at construction, so the index table must
                // already exist there.
                this.fieldsString = getColumns(this.apkTable);
            }
        }

    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {

        Object fromPK = writerBuffer.get(0).getPk();
        Object toPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
        int bufferSize = writerBuffer.size();

        for (ArchiveConfig archiveConfig : valueConfigs) {
            String pkField = archiveConfig.getPrimaryKey();
            String oriTable = archiveConfig.getTable();
            //分表时使用物理表处理数据
            String shardTable = isShardHandle
                    ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())
                    : isNotUnarchive ? oriTable : archiveConfig.getLogicTable();
            // Under sharding, a config whose physical table for this index is absent is skipped
            // entirely: no index copy, no delete and no progress entry.
            if (isShardHandle) {
                //适配无分表情况
                boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), shardTable);
                if (!isExist) continue;
            }

            //归档时将主表数据写入索引表
            if(archiveConfig == configuration.getMainArchiveConfig() && configuration.getIndexConfigEntity() != null){
                String indicesfields = configuration.getIndexConfigEntity().getIndicesfields();
                if(indicesfields != null && indicesfields.length() > 0) {
                    if (ArchiveTaskTypeEnum.ARCHIVE == configuration.getTaskEntity().getTasktype()){
                        StringBuilder sql = new StringBuilder(128);
                        sql.setLength(0);
                        // MySQL overwrites duplicates with replace into. Other databases first
                        // delete the buffer's keys from the index table by fpk, but only when
                        // progress asks for it.
                        if (DBType.MySQL == dbType) {
                            sql.append("replace into ").append(apkTable);
                        } else {
                            //非MySQL先删除重复的数据,再拷贝数据到索引表
                            if (progress.isNeedDel()){
                                deleteDuplicate(apkTable,"fpk",
                                        writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
                            }
                            sql.append("insert into ").append(apkTable);
                        }
                        // Example: fieldsString farchiveroute,fpk,fbillno with main key fid gives
                        // "insert into apkTable (farchiveroute,fpk,fbillno) select
                        // '<route+suffix>',B.fid,B.fbillno from keyMvTable A inner join shardTable
                        // B on B.pk=A.FID where A.FID>=? and A.FID<=?". The literal fills
                        // farchiveroute, which getColumns places first.
                        sql.append(" (").append(fieldsString).append(") ")
                                .append(" select '").append(configuration.getConfigEntity().getArchiveRoute()).append(configuration.getConfigEntity().getLogicSuffix()).append("',")
                                .append(packJoinField(fieldsString,this.mainKeyField))
                                .append(" from ").append(keyMvTable).append(" A inner join ").append(shardTable).append(" B on B.").append(pkField)
                                .append("=A.FID where A.FID>=? and A.FID<=? ");
                        // The bounds are the first and last buffer keys, so the copied range
                        // matches the buffer only when records arrive in ascending key order.
                        DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPk});
                    }
                }
            }

            // Every config is deleted by the buffer's getPk values in its own primary-key column.
            List<Object> pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
            List<List> splitList = deleteSplitList(pks);

            for (List range : splitList) {
                //使用物理表
                SqlBuilder delSqlBuilder = new SqlBuilder();
                // The hints send the delete straight to the named physical table.
                delSqlBuilder.append("/*dialect*/");
                delSqlBuilder.append("/*XDB:NO_SHARDING*/");
                delSqlBuilder.append("delete from ").append(shardTable).append(" where ");
                delSqlBuilder.appendIn(pkField, range);
                //数据同步时删除目标库,其他情况删除源库
                if (ArchiveTaskTypeEnum.DATASYNC ==  configuration.getTaskEntity().getTasktype()){
                    ArchiveUtil.wrapSqlBuilderExecute(configuration.getToRoute(), delSqlBuilder);
                }else {
                    ArchiveUtil.wrapSqlBuilderExecute(configuration.getFromRoute(), delSqlBuilder);
                    if (archiveConfig == configuration.getMainArchiveConfig()){
                        //分表归档时删除主表的PK表数据
                        if (isShardHandle && ArchiveTaskTypeEnum.ARCHIVE == configuration.getTaskEntity().getTasktype()){
                            TableName tableName = TableName.of(configuration.getMainTable());
                            SqlBuilder pkDelSql = new SqlBuilder();
                            pkDelSql.append("/*dialect*/");
                            pkDelSql.append("/*XDB:NO_SHARDING*/");
                            pkDelSql.append("delete from ").append(tableName.getPKTable()).append(" where ");
                            pkDelSql.appendIn("fpk", range);
                            ArchiveUtil.wrapSqlBuilderExecute(configuration.getFromRoute(), pkDelSql);
                        }

                        //反归档时删除索引表中迁移的数据
                        if (configuration.getIndexConfigEntity() != null){
                            String indicesfields = configuration.getIndexConfigEntity().getIndicesfields();
                            if(indicesfields != null && indicesfields.length() > 0) {
                                // On UNARCHIVE the moved keys' rows are removed from the index
                                // table on the target route.
                                if (ArchiveTaskTypeEnum.UNARCHIVE == configuration.getTaskEntity().getTasktype()){
                                    SqlBuilder pkDelSql = new SqlBuilder();
                                    pkDelSql.append("/*dialect*/");
                                    pkDelSql.append("/*XDB:NO_SHARDING*/");
                                    pkDelSql.append("delete from ").append(apkTable).append(" where ");
                                    pkDelSql.appendIn("fpk", range);
                                    ArchiveUtil.wrapSqlBuilderExecute(configuration.getToRoute(), pkDelSql);
                                }
                            }
                        }

                    }
                }

            }


            progress.setProgressDesc_2(BosRes.get(
                    "bos-archive", "DataCleanWork_2",
                    "数据清理,mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",
                    new Object[]{shardTable, splitTaskEntity.getIndex(), fromPK, toPk, bufferSize}));
            progress.setExecSql(null);
            progress.store();
        }

        if (progress.isNeedDel()){
            loop++;
            if(loop > 3){
                progress.setNeedDel(false);
            }
        }

        // toPk is stored only after every config in the batch succeeds; an exception above leaves
        // the earlier value in place.
        progress.setToPk(toPk);
        progress.setExecSql(null);
        progress.setProgressDesc_2(BosRes.get(
                "bos-archive", "DataCleanWork_3",
                "数据清理,任务表:{0},index={1},fromPK={2}前数据迁移完成,继续下一段清理",
                new Object[]{keyConfig.getTable(), splitTaskEntity.getIndex(), toPk}));
        progress.store();

    }

    //索引表字段
    private String getColumns(String table) throws SQLException {
        // Example: columns [fpk, farchiveroute, fbillno] give "fpk," and then "fbillno", so
        // "fpk,fbillno"; with the prefix this becomes "farchiveroute,fpk,fbillno". A farchiveroute
        // column anywhere is moved to the front.
        List<Column> columnList = TableManager.get().getColumns(configuration.getFromRoute(), table);
        StringBuilder columnStr = new StringBuilder();
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            String columnName = columnList.get(i).getColumnName();
            if (columnName.equalsIgnoreCase("farchiveroute")) {
                // When farchiveroute is the last column, the comma written after the previous
                // column is removed.
                if (i == n - 1 && columnStr.length() > 0) {
                    columnStr.setLength(columnStr.length() - 1);
                }
                continue;
            }
            columnStr.append(columnName);
            if (i != n - 1) {
                columnStr.append(',');
            }
        }
        //保证farchiveroute在最前
        columnStr.insert(0, "farchiveroute,");
        return columnStr.toString();
    }

    /**
     * Builds the select list that follows the route literal. farchiveroute is skipped because the
     * literal supplies it, fpk becomes the main key column of B, and other columns keep their
     * names. It depends on farchiveroute coming first, as getColumns arranges, so that skipping it
     * leaves no stray comma.
     */
    private String packJoinField(String fieldsString, String mainKeyField) {
        StringBuilder sql = new StringBuilder();
        String[] columnList = fieldsString.split(",");
        int n = columnList.length;
        for (int i = 0; i < n; i++) {
            String columnName = columnList[i];
            if (columnName.equalsIgnoreCase("fpk")) {
                columnName = mainKeyField;
            }else if (columnName.equalsIgnoreCase("farchiveroute")){
                continue;
            }
            sql.append('B').append('.').append(columnName);
            if (i != n - 1) {
                sql.append(',');
            }
        }
        return sql.toString();
    }

}
