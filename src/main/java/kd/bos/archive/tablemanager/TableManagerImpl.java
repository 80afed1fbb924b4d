/*
 * Creates, copies, backs up and inspects the tables used by archiving, on whatever database type a
 * route points to. Most creation methods follow one pattern: derive the target name from
 * ArchiveName, call ArchiveLockCreateCall.lockAndCall with that name, check existence again inside
 * the callback, then run DDL through DB.execute. Metadata reads and column or index changes go to
 * the Imeta that MetaFactory returns for the route. Structure copies rebuild columns, primary key
 * and indexes from a template table's metadata. The column comparison helpers match names ignoring
 * case.
 */
package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.IndexInfo;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.MCArchive;
import kd.bos.id.ID;
import kd.bos.ksql.TransUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.PkTypeEnum;

public class TableManagerImpl implements TableManager, ArchiveLogable {

    /**
     * Shared instance returned by TableManager.get(); the class has no other fields, so every
     * caller uses it without per-instance state.
     */
    public static final TableManagerImpl instance = new TableManagerImpl();


    @Override
    public boolean existTable(DBRoute dbRoute, String tableName) throws SQLException {
        // Delegates to DB.exitsTableForManager for the given route; most create and drop methods
        // here use this check so that repeat calls skip work.
        return DB.exitsTableForManager(dbRoute, tableName);

    }

    @Override
    public String createTranMvTable(DBRoute dbRoute, String tableName, boolean isMain, long suffix, PkTypeEnum type) throws SQLException {
        // 生成pkm表的表名称(带后缀)
        ArchiveName tn = ArchiveName.of(tableName);
        // The pkm table name carries the numeric suffix, so each suffix gets its own table, and
        // the lock below is keyed by that full name.
        String pkmTable = tn.getArchivePkmTable(suffix);
        // 加锁后再判断表是否存在并建表
        ArchiveLockCreateCall.lockAndCall(pkmTable, () -> {
            if (!existTable(dbRoute, pkmTable)) {
                String sql;
                // Main tables get only fid and findex; the sub variant adds an fbillid column of
                // the same key type as fid.
                if (isMain) {
                    sql = ArchiveUtil.wrapSQL("create table " + pkmTable +
                            "(fid " + type.getValue() + " primary key," +
                            "findex bigint )", false, true);
                } else {
                    sql = ArchiveUtil.wrapSQL("create table " + pkmTable +
                            "(fid " + type.getValue() + " primary key," +
                            "fbillid " + type.getValue() + "," +
                            "findex bigint" +
                            ")", false, true);
                }
                DB.execute(dbRoute, sql);

                // Only the sub variant has fbillid, so only it gets this extra index; the index
                // name embeds the pkm table name, so each pkm table gets a distinct index name.
                if (!isMain) {
                    sql = ArchiveUtil.wrapSQL("create index " + "ix_fbillid_" + pkmTable + " on " + pkmTable +
                            "(fbillid" +
                            ")", false, true);
                    DB.execute(dbRoute, sql);
                }
            }
        });

        // Returns the table name passed in, not the pkm table name built above.
        return tableName;
    }

    /**
     * 创建迁移表
     *
     * @param dbRoute
     * @param originTable
     * @param suffix
     *
     */
    @Override
    public String createTranTable(DBRoute dbRoute, String originTable, long suffix, String logicSuffix, boolean isUnarchive) throws SQLException {
        // The template is the origin table unless isUnarchive is set, in which case the logic
        // suffix is appended; for example, origin t_a with logicSuffix _lg copies from t_a_lg.
        String likeTable = originTable;
        if (isUnarchive) {
            likeTable += logicSuffix;
        }
        ArchiveName tn = ArchiveName.of(originTable);
        String tranTable = tn.getArchiveTranTable(suffix);
        // The same suffix value also yields an index-name suffix, which only the Oracle and DM
        // path passes on when it builds the primary key.
        String strSuffix = ArchiveName.getArchiveIndexSuffix(suffix);

        createTableLike(dbRoute, tranTable, likeTable, strSuffix, logicSuffix);
        return tranTable;
    }

    /*
     * 创建全局逻辑表
     *
     */
    @Override
    public void createCrossTable(DBRoute dbRoute, DBRoute archiveRoute, String oriTable, String logicTable, String logicSuffix) throws SQLException {
        // The work is wrapped in a Callable so its checked exceptions can be sorted below: an
        // SQLException passes through unchanged, and anything else goes through
        // ExceptionUtil.wrap.
        Callable<?> call = () -> {
            __docreateCrossTableLike(dbRoute, archiveRoute, oriTable, logicTable, logicSuffix);
            return null;
        };
        ArchiveLockCreateCall.lockAndCall(logicTable, () -> {
            // Existence is checked on the archive route, because that is where the logic table is
            // built, even though its structure is read through dbRoute.
            if (!existTable(archiveRoute, logicTable)) {
                try {
                    call.call();
                } catch (Exception e) {
                    if (e instanceof SQLException) {
                        throw (SQLException) e;
                    }
                    throw ExceptionUtil.wrap(e);
                }
            }
        });
    }

    /**
     * 获取table的meta data
     *
     * @param dbRoute
     * @param table
     * @return Column列表
     * @throws SQLException
     */
    @Override
    public List<Column> getColumns(DBRoute dbRoute, String table) throws SQLException {
        // On a non-archive route, a sharded table name is first mapped through
        // DB.getOriginalsnapTableNameIfShardingTable, so metadata comes from the original snapshot
        // table; archive routes use the name as given.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            table = DB.getOriginalsnapTableNameIfShardingTable(table);
        }
        // MetaFactory chooses the Imeta for the route, which supplies the database-specific
        // metadata queries and DDL used throughout this class.
        Imeta meta = MetaFactory.getMeta(dbRoute);


        return meta.queryColumns(dbRoute, table);
    }

    /**
     * 获取pk的meta data
     *
     * @param dbRoute
     * @param table
     * @return pk信息
     */
    @Override
    public PkInfo getPkInfo(DBRoute dbRoute, String table) throws SQLException {
        // Same name mapping as in getColumns.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            table = DB.getOriginalsnapTableNameIfShardingTable(table);
        }

        Imeta meta = MetaFactory.getMeta(dbRoute);
        return meta.queryPkInfo(dbRoute, table);
    }

    /**
     * 获取非pk的meta data
     *
     * @param dbRoute
     * @param table
     * @return 非pk信息
     */
    @Override
    public List<IndexInfo> getIndexInfos(DBRoute dbRoute, String table) throws SQLException {
        // Same name mapping as in getColumns.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            table = DB.getOriginalsnapTableNameIfShardingTable(table);
        }
        Imeta meta = MetaFactory.getMeta(dbRoute);

        return meta.queryIndexInfos(dbRoute, table);
    }

    /**
     * 在指定的表上创建PK索引
     *
     * @param dbRoute
     * @param table
     * @param pkInfo
     * @throws SQLException
     */
    @Override
    public void createPkIndex(DBRoute dbRoute, String table, PkInfo pkInfo, long fseq, String logicSuffix) throws SQLException {
        Imeta meta = MetaFactory.getMeta(dbRoute);

        // The fseq value becomes the name suffix handed to createPkIndexSql, together with
        // logicSuffix; both only shape the generated statement.
        String strSuffix = ArchiveName.getArchiveIndexSuffix(fseq);
        String createTablePK = meta.createPkIndexSql(table, pkInfo, strSuffix, logicSuffix);
        // The statement is logged before it runs, so a failed primary key build can be matched to
        // its SQL.
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl createPkIndex route:{0},createTablePK,{1}", dbRoute.getRouteKey(),
                    createTablePK));
        }
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
    }

    @Override
    public void dropPkIndex(DBRoute dbRoute, String table, String index) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl dropPkIndex route:{0},table:{1},index:{2}", dbRoute.getRouteKey(), table,
                    index));
        }
        // Unlike createPkIndex, this method and the other column and index changes below let the
        // Imeta build and run the DDL itself, instead of running it through DB.execute here.
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.dropPkIndex(dbRoute, table, index);
    }

    @Override
    public void dropColumn(DBRoute dbRoute, String table, String column) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl dropColumn route:{0},table:{1},column:{2}", dbRoute.getRouteKey(), table,
                    column));
        }
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.dropColumn(dbRoute, table, column);
    }

    @Override
    public void addColumn(DBRoute dbRoute, String table, Column column) {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.addColumn(dbRoute, table, column);
    }

    @Override
    public void dropIndex(DBRoute dbRoute, String table, String index) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl dropIndex route:{0},table:{1},column:{2}", dbRoute.getRouteKey(), table,
                    index));
        }
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.dropIndex(dbRoute, table, index);
    }

    @Override
    public void addIndex(DBRoute dbRoute, String table, IndexInfo index) throws SQLException {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.addIndex(dbRoute, table, index);
    }

    @Override
    public void dropTable(DBRoute route, String tableName) throws SQLException {
        // Dropping a table that does not exist does nothing, so callers can drop without checking
        // first.
        if (existTable(route, tableName)) {
            if (log.isInfoEnabled()) {
                log.info(MessageFormat.format("TableManagerImpl dropTable route:{0},table:{1}", route.getRouteKey(), tableName));
            }
            String sql = ArchiveUtil.wrapSQL("drop table " + tableName, true, true);
            DB.execute(route, sql);
        }
    }

    /**
     * 先查询ori表构造table,然后查询是否存在,然后创建表结构
     *
     * @param dbRoute
     * @param oriTable
     * @param logicTable
     * @throws SQLException
     */
    private void __docreateCrossTableLike(DBRoute dbRoute, DBRoute archiveRoute, String oriTable, String logicTable, String logicSuffix) throws SQLException {
        // The structure is read from the snapshot name of oriTable through dbRoute, while every
        // statement below runs on archiveRoute.
        String snapTable = DB.getOriginalsnapTableNameIfShardingTable(oriTable);
        if (!existTable(archiveRoute, logicTable)) {
            Imeta meta = MetaFactory.getMeta(dbRoute);
            List<Column> columnList = meta.queryColumns(dbRoute, snapTable);
            String createTableSQL = meta.createTableSql(logicTable, columnList);
            // Order matters: the table must exist before the primary key, the other indexes and
            // the column comments can be added to it.
            DB.execute(archiveRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));

            PkInfo pkInfo = meta.queryPkInfo(dbRoute, snapTable);
            // A fixed sequence of -1 builds the index-name suffix here, instead of a value
            // supplied by the caller.
            String strSuffix = ArchiveName.getArchiveIndexSuffix(-1L);
            String createTablePK = meta.createPkIndexSql(logicTable, pkInfo, strSuffix, logicSuffix);
            DB.execute(archiveRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));

            // Index statements are generated from the snapshot table's indexes through dbRoute,
            // with pkInfo passed alongside; each one runs in list order.
            List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(dbRoute, logicTable, snapTable, pkInfo, strSuffix, logicSuffix);
            for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
                String createIndexSql = indexInfo.getCreateIndexSql();
                DB.execute(archiveRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
            }

            // Only columns with a non-null comment get an alter-comment statement. It gets the
            // no-sharding hint, is converted by KSQL.dialect, and is then wrapped with false as
            // the first wrapSQL flag, unlike the DDL above.
            List<Column> commentColumnList = columnList.stream().filter(item -> item.getColumnComment() != null).collect(Collectors.toList());
            for (Column column : commentColumnList) {
                String alterCommentSql = meta.alterCommentSql(logicTable, column);
                alterCommentSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(alterCommentSql));
                DB.execute(archiveRoute, ArchiveUtil.wrapSQL(alterCommentSql, false, true));
            }
        }
    }

    @Override
    public String interceptOriTable(String table) {
        // Keeps the part before the first '$'; for example, t_a$2 gives t_a. A name without '$'
        // comes back unchanged, and a null table throws NullPointerException.
        int indexOf = table.indexOf("$");
        if (indexOf != -1) {
            return table.substring(0, indexOf);
        }
        return table;
    }

    /**
     * 两个List中做对比,找出原表中有而归档迁移数据表中没有的字段
     * 归档迁移数据表数据时使用
     *
     * @param oriColumns
     * @param archiColumns
     * @return
     */
    @Override
    public List<Column> findLackedColumn(List<Column> oriColumns, List<Column> archiColumns) {
        // A nested scan, so the cost is the ori count times the archive count. Names match
        // ignoring case, so FNAME and fname count as one column. For example, ori [fid, fname,
        // fdate] and archive [FID, fname] give [fdate]. An empty archive list returns every ori
        // column, and duplicate ori names are each added when missing.
        List<Column> lackedColumns = new ArrayList<>();
        for (Column outer : oriColumns) {
            boolean isLacked = true;
            for (Column inner : archiColumns) {
                if (inner.getColumnName().equalsIgnoreCase(outer.getColumnName())) {
                    isLacked = false;
                    break;
                }
            }
            if (isLacked) {
                lackedColumns.add(outer);
            }
        }
        return lackedColumns;
    }

    /**
     * 两个List中做对比,找出归档迁移数据表中有而原表中没有的字段
     * 归档迁移数据表数据时使用
     *
     * @param oriColumns
     * @param archiColumns
     * @return
     */
    @Override
    public List<Column> findSurplusColumn(List<Column> oriColumns, List<Column> archiColumns) {
        //a 原表   b 归档将要数据表
        /*b 中新加了个字段  cc, 我遍历下a是否存在cc, a中不存在,那么就返回b中的cc字段
         *
         * */
        List<Column> surplusColumn = new ArrayList<>();
        // The outer loop walks the archive columns, so the result holds the archive Column
        // objects. An empty ori list returns every archive column, and matching ignores case as in
        // findLackedColumn.
        for (Column outer : archiColumns) {
            boolean isSurplus = true;
            for (Column inner : oriColumns) {
                if (inner.getColumnName().equalsIgnoreCase(outer.getColumnName())) {
                    isSurplus = false;
                    break;
                }
            }
            if (isSurplus) {
                surplusColumn.add(outer);
            }
        }
        return surplusColumn;
    }

    /**
     * 先查询ori表构造table,然后查询是否存在,然后创建表结构
     *
     * @param dbRoute
     * @param originTable
     * @throws SQLException
     */
    private void createTableLike(DBRoute dbRoute, String table, String originTable, String strSuffix, String logicSuffix) throws SQLException {
        // Applies the same snapshot-name mapping as getColumns to the template, before the
        // database type decides how the copy is made.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            originTable = DB.getOriginalsnapTableNameIfShardingTable(originTable);
        }
        DBType dbType = DB.getDBType(dbRoute);
        // Copied into an effectively final local so the lambda below can capture it, since
        // originTable is reassigned above.
        String snapTable = originTable;
        Callable<?> call = () -> {
            // Oracle and DM rebuild columns and primary key from metadata, while MySQL and
            // PostgreSQL copy with create table ... like; any other database type fails with
            // UnsupportedOperationException.
            switch (dbType) {
                case Oracle:
                case DM:
                    // 新建表
                    __doCreateTableLike_oracle(dbRoute, table, snapTable, strSuffix, logicSuffix);
                    break;
                case MySQL:
                    __doCreateTableLike(dbRoute, table, snapTable);
                    break;
                case PostgreSQL:
                    __doCreateTableLike_pg(dbRoute, table, snapTable);
                    break;
                default:
                    throw new UnsupportedOperationException(
                            BosRes.get("bos-archive", "ArchiveService_1", "尚未实现复制表结构和索引: dbType={0}", new Object[]{dbType}));
            }
            return null;
        };
        // MySQL and PostgreSQL run without the lock: "if not exists" makes a repeat run harmless.
        boolean withIfNotExists = dbType == DBType.MySQL || dbType == DBType.PostgreSQL;
        if (withIfNotExists) {
            try {
                call.call();
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }
                throw ExceptionUtil.wrap(e);
            }

        } else {
            // Oracle and DM lock the table name and check existence again before building, since
            // their create statements carry no if-not-exists guard and a repeat run would fail.
            ArchiveLockCreateCall.lockAndCall(table, () -> {
                if (!existTable(dbRoute, table)) {
                    try {
                        call.call();
                    } catch (Exception e) {
                        if (e instanceof SQLException) {
                            throw (SQLException) e;
                        }
                        throw ExceptionUtil.wrap(e);
                    }
                }
            }
            );
        }
    }

    private void __doCreateTableLike(DBRoute dbRoute, String table, String likeTable) throws SQLException {
        //mysql 支持通过like创建表结构
        String sql = "create table if not exists " + table + " like " + likeTable;
        sql = ArchiveUtil.wrapSQL(sql, /* archive */true, true);
        DB.execute(dbRoute, sql);
    }

    private void __doCreateTableLike_pg(DBRoute dbRoute, String table, String likeTable) throws SQLException {

        // including all makes PostgreSQL copy defaults, constraints, indexes and comments of
        // likeTable along with its columns.
        String sql = "create table if not exists " + table + " (like " + likeTable + " including all)";
        sql = ArchiveUtil.wrapSQL(sql, /* archive */true, true);
        DB.execute(dbRoute, sql);
    }

    private void __doCreateTableLike_oracle(DBRoute dbRoute, String table, String likeTable, String strSuffix, String logicSuffix) throws SQLException {
        Imeta meta = MetaFactory.getMeta(dbRoute);

        // Oracle and DM keep unquoted identifiers in upper case in their dictionaries, so the
        // metadata lookups below use the upper-cased name.
        likeTable = likeTable.toUpperCase();

        // This path rebuilds only the columns and the primary key; other indexes of likeTable are
        // not copied here.
        if (!existTable(dbRoute, table)) {
            List<Column> columnList = meta.queryColumns(dbRoute, likeTable);
            String createTableSQL = meta.createTableSql(table, columnList);
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));

            PkInfo pkInfo = meta.queryPkInfo(dbRoute, likeTable);
            String createTablePK = meta.createPkIndexSql(table, pkInfo, strSuffix, logicSuffix);
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
        }
    }

    /**
     * Upper-cases the name for DM and Oracle and leaves it unchanged elsewhere; for example, t_a
     * becomes T_A on Oracle.
     */
    private String adaptSchemaTableName(DBRoute dbRoute, String table) {
        DBType dbType = DB.getDBType(dbRoute);
        switch (dbType) {
            case DM:
            case Oracle:
                return table.toUpperCase();
            default:
                return table;
        }
    }

    @Override
    public void createMapTable(DBRoute dbRoute, String originTable) throws SQLException {
        ArchiveName tn = ArchiveName.of(originTable);
        // One map table per origin table, named by ArchiveName without any suffix and created
        // under its own lock with a fixed five-column layout.
        String mapTable = tn.getArchiveMapTable();
        ArchiveLockCreateCall.lockAndCall(mapTable, () -> {
            if (!existTable(dbRoute, mapTable)) {
                String sql = ArchiveUtil.wrapSQL("create table " + mapTable +
                                "(fid bigint primary key,ftaskid bigint,ftable_name varchar(50),fmap_name varchar(50),fcleanstatus varchar(1))",
                        false, true);
                DB.execute(dbRoute, sql);
            }
        });
    }


    @Override
    public void createPkTable(DBRoute dbRoute, String originTable, PkTypeEnum type, ArchiveIndexDefine[] archiveIndexDefines) throws SQLException {
        // 获取表名称
        ArchiveName tn = ArchiveName.of(originTable);
        String pkTable = tn.getArchivePkTable();
        ArchiveLockCreateCall.lockAndCall(pkTable, () -> {
            if (!existTable(dbRoute, pkTable)) {
                // The base columns are fpk, of the given key type, and farchiveroute, which
                // defaults to a single space; each index define appends one more column.
                StringBuilder sql = new StringBuilder(256).append("create table ").append(pkTable).append("(fpk ").append(type.getValue()).append(", farchiveroute varchar(50) default ' '");
                // Capacity covers one slot for the fixed (fpk, farchiveroute) index plus one per
                // define.
                List<String> indexSQLList = new ArrayList<>(archiveIndexDefines == null ? 1 : archiveIndexDefines.length + 1);
                // Index names take a fresh ID.genStringId value with '=', '+' and '/' replaced by
                // letters, since those characters cannot appear in an unquoted index name.
                indexSQLList.add("create index ix_" + ID.genStringId().replaceAll("=", "a").replaceAll("\\+", "b").replaceAll("/", "c") + "_pkarchiveroute on " + pkTable + "(fpk,farchiveroute)");
                if (archiveIndexDefines != null && archiveIndexDefines.length > 0) {
                    for (ArchiveIndexDefine def : archiveIndexDefines) {
                        sql.append(", ").append(def.getField()).append(' ');
                        // Maps each define type to a column type; for example, a LONG field forgid
                        // adds ", forgid bigint default 0" and its own single-column index. DATE
                        // columns get no default, and any other type aborts before any SQL has
                        // run.
                        switch (def.getType()) {
                            case STRING:
                                sql.append("varchar(255) default ' '");
                                break;
                            case LONG:
                                sql.append("bigint default 0");
                                break;
                            case INTEGER:
                                sql.append("int default 0");
                                break;
                            case DATE:
                                sql.append("datetime");
                                break;
                            default:
                                throw new UnsupportedOperationException("XDB unsupported index field type: " + def.getType());
                        }
                        StringBuilder indexSQL = new StringBuilder(64).append("create index ix_").append(ID.genStringId().replaceAll("=", "a").replaceAll("\\+", "b").replaceAll("/", "c")).append('_').append(def.getField()).append(" on ").append(pkTable).append('(').append(def.getField()).append(')');
                        indexSQLList.add(indexSQL.toString());
                    }
                }
                sql.append(')');
                DBType dbType = DB.getDBType(dbRoute);

                // Each statement is translated from KSQL into the route's dialect by TransUtil and
                // prefixed by hand with the dialect and no-sharding markers, rather than through
                // ArchiveUtil.wrapSQL; the table is created before its indexes.
                String ksql = "/*dialect*//*XDB:NO_SHARDING*/" + TransUtil.translate(sql.toString(), dbType.getValue());
                DB.execute(dbRoute, ksql);
                for (String otherSQL : indexSQLList) {
                    DB.execute(dbRoute, "/*dialect*//*XDB:NO_SHARDING*/" + TransUtil.translate(otherSQL, dbType.getValue()));
                }
            }
        });
    }


    @Override
    public void backTable(DBRoute route, String oldTable, String backTable) throws SQLException {
        Imeta meta = MetaFactory.getMeta(route);
        if (existTable(route, oldTable)) {
            DBType dbType = DB.getDBType(route);
            // On DM, Oracle and PostgreSQL, the primary key and every index listed by
            // queryIndexInfos are dropped before the rename, so the renamed table carries none of
            // them; other types rename directly.
            if (DBType.DM == dbType || DBType.Oracle == dbType || DBType.PostgreSQL == dbType) {
                PkInfo pkInfo = meta.queryPkInfo(route, oldTable);
                // A null pk info or an unnamed primary key skips the pk drop.
                if (null != pkInfo && null != pkInfo.getIndexName()) {
                    meta.dropPkIndex(route, oldTable, pkInfo.getIndexName());
                }
                List<IndexInfo> indexInfoList = meta.queryIndexInfos(route, oldTable);
                for (IndexInfo indexInfo : indexInfoList) {
                    meta.dropIndex(route, oldTable, indexInfo.getIndexName());
                }
            }
            // Nothing happens when oldTable is absent; otherwise the rename is delegated to the
            // Imeta.
            meta.renameTable(route, oldTable, backTable);
        }
    }


    @Override
    public void copyStructureTable(DBRoute route, String newTableName, String likeTableName, String suffix, String logicSuffix) throws SQLException {
        // Checked once before locking so that an existing table costs no lock, and checked again
        // under the lock before building.
        if (!existTable(route, newTableName)) {
            String snapTable = DB.getOriginalsnapTableNameIfShardingTable(likeTableName);
            DBType dbType = DB.getDBType(route);
            // MySQL copies straight from likeTableName with create table if not exists ... like,
            // without the lock; the snapshot name computed above is used only by the other
            // database types.
            if (dbType == DBType.MySQL) {
                __doCreateTableLike(route, newTableName, likeTableName);
            } else {
                // Oracle names are upper-cased and PostgreSQL names lower-cased to match how each
                // stores unquoted identifiers; DM and other types keep the name as given.
                if (dbType == DBType.Oracle) {
                    snapTable = snapTable.toUpperCase();
                } else if (dbType == DBType.PostgreSQL) {
                    snapTable = snapTable.toLowerCase();
                }
                String finalSnapTable = snapTable;
                Callable<?> call = () -> {
                    __docopyStructureTable(route, newTableName, finalSnapTable, suffix, logicSuffix);
                    return null;
                };
                ArchiveLockCreateCall.lockAndCall(newTableName, () -> {
                    if (!existTable(route, newTableName)) {
                        try {
                            call.call();
                        } catch (Exception e) {
                            if (e instanceof SQLException) {
                                throw (SQLException) e;
                            }
                            throw ExceptionUtil.wrap(e);
                        }
                    }
                }
                );
            }
        }

    }

    private void __docopyStructureTable(DBRoute dbRoute, String newTableName, String likeTableName, String suffix, String logicSuffix) throws SQLException {
        // Adding a char to a String concatenates, so suffix 3 gives _3; this value and logicSuffix
        // are passed to the primary key and index statement builders.
        String strSuffix = '_' + suffix;
        Imeta meta = MetaFactory.getMeta(dbRoute);
        List<Column> columnList = meta.queryColumns(dbRoute, likeTableName);
        String createTableSQL = meta.createTableSql(newTableName, columnList);
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));

        PkInfo pkInfo = meta.queryPkInfo(dbRoute, likeTableName);

        // A template without a named primary key gets none on the copy; its other indexes are
        // still built below.
        if (pkInfo.getIndexName() != null) {
            String createTablePK = meta.createPkIndexSql(newTableName, pkInfo, strSuffix, logicSuffix);
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
        }

        // Index statements run one by one after the table and primary key, in the order
        // createIndexSql returns them.
        List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(dbRoute, newTableName, likeTableName, pkInfo, strSuffix, logicSuffix);
        for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
            String createIndexSql = indexInfo.getCreateIndexSql();
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
        }
    }
}
