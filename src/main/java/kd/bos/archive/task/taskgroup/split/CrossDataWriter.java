/*
 * Writes batches of row records into a table on the target route when data moves across databases.
 * The constructor settles once which table receives the rows, whether MySQL replace into may be
 * used, and the parameterized insert; under XDB unarchive it also creates the sharding table when
 * it is missing. doBatchInsert then may delete keys already present, batch-executes the insert and
 * stores progress. The progress object is shared with the caller, and its delete flag is cleared
 * here after a few batches.
 */
package kd.bos.archive.task.taskgroup.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 跨库数据写入者
 */
public class CrossDataWriter extends DBWriterAbst {

    private DBConfiguration configuration;                           //配置
    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig config;                                    //归档配置
    private String shardTable;                                       //分表表名,不同库需要创建分表
    private String pkField;                                          //主键字段
    private boolean isLang;                                          //是否多语聚合表
    private boolean isReplace;                                       //是否可以直接替换
    private String columnFields;                                     //列字段
    private String crossInsertSql;                                    //跨库的写语句
    private boolean isShardHandle;                                   //是否分表处理
    private boolean unArchive;                                       //反归档
    /**
     * Counts the batches written while progress asks for deletion; doBatchInsert clears that flag
     * once this passes 3.
     */
    private int loop = 0;

    public CrossDataWriter(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, ArchiveConfig config,
                           String columnFields, IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.config = config;
        this.columnFields = columnFields;
        this.pkField = config.getPrimaryKey();
        // True only for a ChildrenArchiveConfig flagged as a lang table; such rows are keyed by
        // getPkId and deleted by fpkid instead of the primary key.
        this.isLang = config instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) config).isLangTableConfig();
        this.unArchive = this.configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE;
        //跨库分表只有在反归档场景处理
        this.isShardHandle = this.configuration.isXdb() && unArchive;
        // Replace into is chosen only for MySQL; on other databases doBatchInsert depends on its
        // delete step to avoid duplicate keys.
        this.isReplace = DBType.MySQL == dbType;
        if (isShardHandle && this.config == this.configuration.getMainArchiveConfig()) {
            //分表处理时主表不使用replace into
            isReplace = false;
        }
        // Example: an XDB unarchive of a child config with split index 3 writes to the index-3
        // sharding table of config.getTable(). The main config in that case, and any plain
        // unarchive, write config.getTable(). Every other task writes the logic table.
        this.shardTable = (isShardHandle && this.config != this.configuration.getMainArchiveConfig())
                ? TableName.of(config.getTable()).getShardingTable(splitTaskEntity.getIndex())
                : unArchive ? config.getTable() : config.getLogicTable();
        this.crossInsertSql = getCrossInsertSql(columnFields, shardTable);
        // The main table under shard handling is wrapped with both wrapSQL flags false, and its
        // delete below also omits the dialect hints; all other cases use both flags true.
        if (isShardHandle && this.config == this.configuration.getMainArchiveConfig()) {
            this.crossInsertSql = ArchiveUtil.wrapSQL(crossInsertSql, false, false);
        } else {
            this.crossInsertSql = ArchiveUtil.wrapSQL(crossInsertSql, true, true);
        }
        //跨库分表时判断分表是否存在,不存在先创建分表
        if (isShardHandle) {
            // The existence check and creation run in the XDB table-manager context of the target
            // route; any exception is rethrown unchecked, so construction fails rather than
            // leaving a writer without its table.
            try (XDBExternal xdbe = XDBExternal.notSupportedAlways("CrossDataWriter.createShardingTable")) {
                try (Cache cc = CacheContext.get().createExecutorCache()) {
                    DB.__setupExtContextForUsingXdbTableManager(this.configuration.getToRoute(), false, () -> {
                        // Creation happens only when the table is absent, so an existing sharding
                        // table for this index is kept.
                        if (!XDBConfig.getTableManager().existTable(shardTable)) {
                            XDBConfig.getTableManager().createShardingTable(shardTable, splitTaskEntity.getIndex());
                        }
                        return null;
                    });
                }
            } catch (Exception e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }
    }


    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        // The buffer must not be empty: an empty list throws IndexOutOfBoundsException. Its first
        // and last keys only label the progress log here.
        Object fromPK = writerBuffer.get(0).getPk();
        Object toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
        int bufferSize = writerBuffer.size();

        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        //跨库迁移--防止出现重复数据,先按主键删除--mysql 使用 replace into，其他数据库按主键条件删除
        if (!isReplace && (progress.isNeedDel() || (isLang && existsPK(configuration.getToRoute(), shardTable, pkField, fromPK)))) {
            List<Object> pks;
            if (isLang) {
                pks = writerBuffer.stream().map(RowRecord::getPkId).collect(Collectors.toList());
            } else {
                pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
            }
            // Each range returned by deleteSplitList becomes one delete statement on the target
            // route.
            List<List> splitList = deleteSplitList(pks);
            for (List range : splitList) {
                //使用物理表
                SqlBuilder delSqlBuilder = new SqlBuilder();
                // The hints point the delete at the named physical table; they are left out only
                // for the main table under shard handling.
                if (!isShardHandle || config != configuration.getMainArchiveConfig()) {
                    //分表语法，指定物理表处理
                    delSqlBuilder.append("/*dialect*/");
                    delSqlBuilder.append("/*XDB:NO_SHARDING*/");
                }
                delSqlBuilder.append("delete from ").append(shardTable);
                if (isLang) {
                    delSqlBuilder.append(" where ").appendIn("fpkid", range);
                } else {
                    delSqlBuilder.append(" where ").appendIn(pkField, range);
                }
                ArchiveUtil.wrapSqlBuilderExecute(configuration.getToRoute(), delSqlBuilder);
            }
            progress.setProgressDesc_2(BosRes.get(
                    "bos-archive", "CrossMoveWork_2",
                    "跨库数据迁移异常恢复,清除异常数据,mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",
                    new Object[]{shardTable, splitTaskEntity.getIndex(), fromPK, toPK, bufferSize}));
            progress.setExecSql(sql.toString());
            progress.store();//存放日志
        }

        List<Object[]> fieldValuesList = writerBuffer.stream().map(RowRecord::getColumns).collect(Collectors.toList());
        // All rows go in one batch; each Object[] from getColumns must follow the column order of
        // columnFields, which fixes the placeholder order.
        DB.executeBatch(configuration.getToRoute(), crossInsertSql, fieldValuesList);

        // Example: with deletion requested, calls 1 to 3 keep the flag and call 4 makes loop 4 and
        // clears it, so later batches skip the delete.
        if (progress.isNeedDel()) {
            loop++;
            if (loop > 3) {
                progress.setNeedDel(false);
            }
        }

        progress.setProgressDesc_2(BosRes.get("bos-archive", "CrossMoveWork_3",
                "跨库迁移,mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",
                new Object[] {shardTable, splitTaskEntity.getIndex(), fromPK, toPK,bufferSize}));
        progress.setExecSql(crossInsertSql);
        // toPK is recorded only after executeBatch returns; a failed batch throws before this
        // point and leaves the stored last key unchanged.
        progress.setToPk(toPK);
        progress.store();//存放日志
    }

    //跨库插入SQL
    private String getCrossInsertSql(String fieldsString, String shardTable) {
        //拼接insert语句
        StringBuilder sql = new StringBuilder();
        sql.setLength(0);
        if (isReplace) {
            sql.append("replace into ").append(shardTable);
        } else {
            sql.append("insert into ").append(shardTable);
        }
        sql.append(" (").append(fieldsString).append(") values (");
        // Placeholder count follows the comma-separated field list: "fid,fname,fdate" gives n=3
        // and "insert into T (fid,fname,fdate) values (?,?,?)".
        int n = fieldsString.split(",").length;
        for (int i = 0; i < n; i++) {
            sql.append("?");
            if (i != n - 1) {
                sql.append(",");
            }
        }
        sql.append(")");
        return sql.toString();
    }

}
