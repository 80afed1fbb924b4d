package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.IndexInfo;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * Table与Index的更新/创建
 */
public interface TableManager {

    /**
     * Returns the single shared TableManagerImpl instance, so every caller uses the same
     * implementation and the same lock-guarded creation paths.
     */
    public static TableManager get() {
        return TableManagerImpl.instance;
    }

    /**
     * 根据路由判断存在表
     *
     */
    public boolean existTable(DBRoute dbRoute, String tableName) throws SQLException;


    /**
     * 创建迁移映射表
     *
     * @param dbRoute
     * @param tableName 原始表名
     * @param isMain    isMain = true:创建entry类型,否则创建sub类型
     * @param suffix
     * @param type      PK类型
     * @return
     * @throws SQLException
     */
    public String createTranMvTable(DBRoute dbRoute, String tableName, boolean isMain, long suffix, PkTypeEnum type) throws SQLException;


    /**
     * 创建迁移表
     *
     * @param dbRoute      归档库路由
     * @param originTable  原始表名称
     * @param suffix       分片key后缀
     * @param logicSuffix  全局逻辑表后缀
     * @param isUnarchive  是否以全局逻辑表为模板创建
     */
    public String createTranTable(DBRoute dbRoute, String originTable, long suffix, String logicSuffix, boolean isUnarchive) throws SQLException;

    /**
     * 创建全局逻辑表
     *
     * @param dbRoute        源表/逻辑表路由
     * @param archiveRoute   归档库路由
     * @param oriTable       源表名称
     * @param logicTable     逻辑表名称
     * @param logicSuffix    全局逻辑表后缀
     */
    public void createCrossTable(DBRoute dbRoute, DBRoute archiveRoute, String oriTable, String logicTable, String logicSuffix) throws SQLException;

    /**
     * 获取table的meta data
     *
     * @param dbRoute
     * @param table
     * @return Column列表
     * @throws SQLException
     */
    public List<Column> getColumns(DBRoute dbRoute, String table) throws SQLException;

    /**
     * 获取pk的meta data
     *
     * @param dbRoute
     * @param table
     * @return pk信息
     */
    public PkInfo getPkInfo(DBRoute dbRoute, String table) throws SQLException;

    /**
     * 获取非pk的meta data
     *
     * @param dbRoute
     * @param table
     * @return 非pk信息
     */
    public List<IndexInfo> getIndexInfos(DBRoute dbRoute, String table) throws SQLException;

    /**
     * 在指定的表上创建pk索引
     *
     * @param dbRoute
     * @param table
     * @param pkInfo
     * @param fseq
     * @param logicSuffix
     * @throws SQLException
     */
    public void createPkIndex(DBRoute dbRoute, String table, PkInfo pkInfo, long fseq, String logicSuffix) throws SQLException;

    /**
     * 在指定的表上drop pk索引
     *
     * @param dbRoute
     * @param table
     * @param index
     * @throws SQLException
     */
    public void dropPkIndex(DBRoute dbRoute, String table, String index) throws SQLException;


    /**
     * 在指定的表上drop字段
     *
     * @param dbRoute
     * @param table
     * @param column
     * @throws SQLException
     */
    public void dropColumn(DBRoute dbRoute, String table, String column) throws SQLException;

    /**
     * 在指定的表上add字段
     *
     * @param dbRoute
     * @param table
     * @param column
     * @throws SQLException
     */
    public void addColumn(DBRoute dbRoute, String table, Column column) throws SQLException;


    /**
     * 在指定的表上drop 索引
     *
     * @param dbRoute
     * @param table
     * @param index
     * @throws SQLException
     */
    public void dropIndex(DBRoute dbRoute, String table, String index) throws SQLException;

    /**
     * 在指定的表上add 索引
     *
     * @param dbRoute
     * @param tableName
     * @param indexInfo
     * @throws SQLException
     */
    public void addIndex(DBRoute dbRoute, String tableName, IndexInfo indexInfo) throws SQLException;

    /**
     * 在指定的库上 drop 表
     *
     * @param route
     * @param tableName
     * @throws SQLException
     */
    public void dropTable(DBRoute route, String tableName) throws SQLException;

    /**
     * Creates the archive map table named from originTable by ArchiveName; it does nothing if that
     * table already exists.
     */
    public void createMapTable(DBRoute dbRoute, String originTable) throws SQLException;

    /**
     * Creates the pk table with an fpk column of the given type, plus one extra column and index
     * per ArchiveIndexDefine; a null or empty array yields only the fpk/farchiveroute columns.
     */
    public void createPkTable(DBRoute dbRoute, String originTable, PkTypeEnum type, ArchiveIndexDefine[] archiveIndexDefines) throws SQLException;

    /**
     * Renames oldTable to backTable; on DM, Oracle and PostgreSQL the primary key and other
     * indexes are dropped first. A missing oldTable is a no-op.
     */
    public void backTable(DBRoute route, String oldTable, String backTable) throws SQLException;

    /**
     * Same as the five-argument form with an empty logicSuffix.
     */
    public default void copyStructureTable(DBRoute route, String newTableName, String likeTableName, String suffix) throws SQLException {
        copyStructureTable(route, newTableName, likeTableName, suffix, "");
    }

    /**
     * Copies columns, primary key and indexes of likeTableName into newTableName; MySQL uses a
     * plain LIKE copy. Does nothing if newTableName already exists.
     */
    public void copyStructureTable(DBRoute route, String newTableName, String likeTableName, String suffix, String logicSuffix) throws SQLException;

    /**
     * Returns the part of the name before the first '$', or the whole name when there is no '$'.
     */
    public String interceptOriTable(String table);

    /**
     * 找出归档迁移数据表中,缺失的列
     *
     * @param oriColumns    生产库的待迁移的数据表的字段总集合
     * @param archiColumns  归档迁移数据表的当前的字段集合
     * @return 返回归档迁移数据表中,缺失的字段
     */
    List<Column> findLackedColumn(List<Column> oriColumns, List<Column> archiColumns);

    /**
     * 找出归档迁移数据表中,多余的列
     *
     * @param oriColumns    生产库的待迁移的数据表的字段集合
     * @param archiColumns  归档迁移数据表的当前的字段集合
     * @return  返回归档迁移数据表中,多余的字段
     */
    List<Column> findSurplusColumn(List<Column> oriColumns, List<Column> archiColumns);
}
