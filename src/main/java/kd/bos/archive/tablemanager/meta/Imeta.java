package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.List;

import kd.bos.db.DBRoute;

/**
 * Per-dialect table structure operations used to copy, alter and rename tables; obtain an
 * implementation through MetaFactory rather than choosing one directly.
 */
public interface Imeta {
    /**
     * 查询表的所有字段信息
     *
     * @param dbRoute   数据源
     * @param tabelName 表名
     * @return 字段信息
     */
    List<Column> queryColumns(DBRoute dbRoute, String tabelName);

    /**
     * 删除表的对应字段
     *
     * @param dbRoute    数据源
     * @param tabelName  表名
     * @param columnName 表字段名
     */
    void dropColumn(DBRoute dbRoute, String tabelName, String columnName);

    /**
     * 表添加字段
     *
     * @param dbRoute   数据源
     * @param tabelName 表名
     * @param column    字段信息
     */
    void addColumn(DBRoute dbRoute, String tabelName, Column column);

    /**
     * createTableSql
     *
     * @param tableName    表名
     * @param columnInfo   字段信息
     * @return String
     */
    String createTableSql(String tableName, List<Column> columnInfo);

    /**
     * 添加备注:columnComment不为null时
     *
     * @param strTableName  表名
     * @param column 字段信息
     * @return sql
     */
    String alterCommentSql(String strTableName, Column column);

    /**
     * 查询主键:每个字段一条记录
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @return 主键信息
     */
    PkInfo queryPkInfo(DBRoute dbRoute, String tableName);

    /**
     * 查询所有索引:每个字段一条记录
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @return 索引列表
     */
    List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String tableName);

    /**
     * createPkIndexSql
     *
     * @param table     表名
     * @param pkInfo
     * @param suffix    如果根据表名创建约束,其约束名称会超过最大表的长度
     * @return String
     */
    default String createPkIndexSql(String table, PkInfo pkInfo, String suffix) {
        // An empty logical-table suffix means the plain table name is used unchanged.
        return createPkIndexSql(table, pkInfo, suffix, "");
    }

    /**
     * createIndexSql
     *
     * @param dbRoute  数据源
     * @param table    表名
     * @param likeTable
     * @param pkInfo
     * @param suffix   用于主键时,约束与数据表同名时能区分主键创建的唯一约束
     * @return CreateIndexSqlInfo
     */
    default List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo, String suffix) {
        // Delegates with an empty logical-table suffix; likeTable is the table whose existing
        // indexes are read, while table is the one the statements target.
        return createIndexSql(dbRoute, table, likeTable, pkInfo, suffix, "");
    }

    /**
     * createPkIndexSql
     *
     * @param table  表名
     * @param pkInfo
     * @param suffix 如果根据表名创建约束,其约束名称会超过最大表的长度
     * @param logicSuffix 逻辑表后缀
     * @return String
     */
    String createPkIndexSql(String table, PkInfo pkInfo, String suffix, String logicSuffix);

    /**
     * createIndexSql
     *
     * @param dbRoute  数据源
     * @param table    表名
     * @param likeTable
     * @param pkInfo
     * @param suffix   用于主键时,约束与数据表同名时能区分主键创建的唯一约束
     * @param logicSuffix 逻辑表后缀
     * @return CreateIndexSqlInfo
     */
    List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo, String suffix, String logicSuffix);

    /**
     * 删除表的索引
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @param indexName 索引名
     */
    void dropIndex(DBRoute dbRoute, String tableName, String indexName);

    /**
     * 表删除主键索引
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @param indexName 索引名称
     */
    void dropPkIndex(DBRoute dbRoute, String tableName, String indexName);

    /**
     * 给表添加索引
     *
     * @param dbRoute      数据源
     * @param tableName    表名
     * @param indexInfo    索引信息
     * @throws SQLException sql异常
     */
    void addIndex(DBRoute dbRoute, String tableName, IndexInfo indexInfo) throws SQLException;

    /**
     * 表重命名
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @param backName  表备份名
     * @throws SQLException sql异常
     */
    void renameTable(DBRoute dbRoute, String tableName, String backName) throws SQLException;

    /**
     * 获取字段描述
     *
     * @param column        字段信息
     * @param isAddColumn   是否添加字段
     * @return 字段信息描述
     */
    String getColumnDesc(Column column, boolean isAddColumn);

    /**
     * 方言类型转换为KSQL数据类型，如：
     * MySQL->SMALLINT:KSQL->SMALLINT  ;
     *
     * @param column 更新字段类型
     */
    void convertDialectToKsqlDataType(Column column);
}
