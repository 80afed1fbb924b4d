/*
 * Handles table structure on MySQL-family databases: it reads column, primary key and index
 * metadata for the current schema from information_schema, turns Column, PkInfo and IndexInfo
 * objects back into DDL text, and runs ALTER, DROP and RENAME statements. getColumnDesc builds
 * each column definition for createTableSql, addColumn and alterCommentSql, and the defaults it
 * writes match the ones queryColumns assigns, so a column read and written back keeps its default.
 * createIndexSql reads one table's indexes through queryIndexInfos and builds statements for
 * another through assembleCreateIndexSql, which addIndex also uses. Methods that run SQL
 * themselves pass it through ArchiveUtil.wrapSQL, while the *Sql builders return raw text for the
 * caller.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

public final class MysqlMetaImpl extends MetaAbs implements IMysqlMeta {

    /**
     * Single shared instance returned by MetaFactory for MySQL and TiDB routes; the class declares
     * no instance fields.
     */
    public static final MysqlMetaImpl instance = new MysqlMetaImpl();

    /**
     * 查询表的所有字段信息
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @return 字段信息
     */
    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String tableName) {
        // Only the current schema is searched, and the table name is matched by upper-casing both
        // sides, so callers may pass any case. Rows are ordered by ordinal_position, which keeps
        // createTableSql output in the source column order.
        String sql = "select column_name,data_type,character_maximum_length,numeric_precision,numeric_scale,is_nullable,column_default,ordinal_position,column_comment from information_schema.columns where table_schema = schema() and (upper(table_name)=?) order by ordinal_position";


        sql = ArchiveUtil.wrapSQL(sql, true, true);

        return DB.query(dbRoute, sql, new Object[]{tableName.toUpperCase(Locale.ENGLISH)},
                (rs) -> {
                    List<Column> columnList = new ArrayList<>(50);
                    while (rs.next()) {
                        Column column = new Column();

                        String column_name = rs.getString("column_name");
                        String data_type = rs.getString("data_type");
                        String column_comment = rs.getString("column_comment");
                        long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
                        int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
                        int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));

                        // Only the exact string YES counts as nullable; any other value, null
                        // included, makes the column NOT NULL.
                        boolean nullable = "YES".equals(rs.getString("is_nullable"));
                        int column_id = rs.getInt("ordinal_position");
                        column.setColumnId(column_id);
                        column.setColumnName(column_name);
                        column.setDataType(data_type);
                        column.setDataLength(data_length);
                        column.setDataPrecision(data_precision);
                        column.setDataScale(data_scale);
                        column.setNullable(nullable);
                        column.setColumnComment(column_comment);
                        // 按数据类型设置默认值
                        if ("bigint".equals(data_type) || "smallint".equals(data_type)
                                || "int".equals(data_type) || "decimal".equals(data_type)) {
                            // Integer and decimal columns get 0 and varchar gets a space, the same
                            // values getColumnDesc writes as DEFAULT clauses; types not listed
                            // here keep no default.
                            column.setDataDefault(0);
                        } else if ("varchar".equals(data_type)) {
                            column.setDataDefault(' ');
                        } else if ("char".equals(data_type)) {
                            // Only char columns use the stored default, because getColumnDesc
                            // writes it back only for char(1). Example: a stored value '1' with
                            // quotes is trimmed to 1, so the rebuilt clause reads DEFAULT '1' and
                            // not DEFAULT ''1''.
                            String dataDefault = rs.getString("column_default");
                            String data_default = dataDefault == null ? null : dataDefault.trim();
                            // A quoted char default (as MariaDB reads it) loses its quotes, and a
                            // blank or missing one becomes a space. Other types leave the default unset.
                            if (data_default != null && data_default.length() > 1 && data_default.startsWith("'") && data_default.endsWith("'")) {
                                data_default = data_default.substring(1, data_default.length() - 1);
                            }
                            column.setDataDefault(StringUtils.isEmpty(data_default) ? ' ' : data_default);
                        }

                        columnList.add(column);
                    }
                    return columnList;
                }
        );
    }

    /**
     * 表添加字段
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @param column    字段信息
     */
    @Override
    public void addColumn(DBRoute dbRoute, String tableName, Column column) {
        StringBuilder addColumnSql = new StringBuilder(1024);
        // Builds and runs the statement at once, e.g. alter table T add column FQTY decimal(23,10)
        // NOT NULL DEFAULT 0.
        addColumnSql.append("alter table ").append(tableName).append(" add column ").append(getColumnDesc(column, true));
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(addColumnSql.toString(), true, true));
    }

    /**
     * createTableSql
     *
     * @param tableName  表名
     * @param columnInfo 字段信息
     * @return String
     */
    @Override
    public String createTableSql(String tableName, List<Column> columnInfo) {
        StringBuilder createTableSQL = new StringBuilder(1024);
        // Only column definitions are emitted, comma-separated in list order; the primary key and
        // indexes come from createPkIndexSql and createIndexSql. An empty list gives CREATE TABLE
        // T().
        createTableSQL.append("CREATE TABLE ").append(tableName).append("(");
        int n = columnInfo.size();
        for (int i = 0; i < n; i++) {
            Column column = columnInfo.get(i);
            if (i > 0) {
                createTableSQL.append(",");
            }
            createTableSQL.append(getColumnDesc(column, false));
        }
        createTableSQL.append(")");

        return createTableSQL.toString();
    }

    /**
     * alterCommentSql
     *
     * @param strTableName  表名
     * @param column 字段信息
     * @return String
     */
    @Override
    public String alterCommentSql(String strTableName, Column column) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ");

        // MODIFY COLUMN restates the whole definition, so the column must carry its full current
        // type, nullability and default, or those change along with the comment.
        sql.append(strTableName).append(" MODIFY COLUMN ");

        sql.append(getColumnDesc(column, false)).append(" ");

        return sql.toString();
    }

    /**
     * 获取字段描述
     *
     * @param column 字段信息
     * @return String
     */
    @Override
    public String getColumnDesc(Column column, boolean isAddColumn) {
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        // dataType must be non-null, since a switch on a null String throws NullPointerException,
        // and the case labels match case-sensitively.
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        columnDesc.append(dataType);
        // 无需后缀设置长度 : date/datetime/text/longtext
        switch (dataType) {
            case "date":
            case "datetime":
            case "text":
            case "longtext":
                // 直接忽略,无需设置
                break;
            default:
                // Size suffix priority: a non-zero scale gives (precision,scale), else a non-zero
                // precision gives (precision), else a non-zero length gives (length), else
                // nothing. Example: decimal with precision 23 and scale 10 gives decimal(23,10);
                // varchar with length 50 and zero precision gives varchar(50).
                int dataScale = column.getDataScale();
                int dataPrecision = column.getDataPrecision();
                if (dataScale != 0) {
                    columnDesc.append("(").append(dataPrecision).append(",").append(dataScale).append(")");
                } else {
                    if (dataPrecision != 0) {
                        columnDesc.append("(").append(dataPrecision).append(")");
                    } else {
                        if (dataLength != 0) {
                            columnDesc.append("(").append(dataLength).append(")");
                        }
                    }
                }
                break;
        }
        if (!column.isNullable()) {
            columnDesc.append(" NOT NULL");
        }
        // 按数据类型设置默认值
        if ("bigint".equals(dataType) || "smallint".equals(dataType)
                || "int".equals(dataType) || "decimal".equals(dataType)) {
            columnDesc.append(" DEFAULT 0");
        } else if ("varchar".equals(dataType)) {
            columnDesc.append(" DEFAULT ' '");
        } else if ("char".equals(dataType) && dataLength == 1) {
            columnDesc.append(" DEFAULT '").append(column.getDataDefault()).append("'");
        }
        // 备注
        if (column.getColumnComment() != null) {
            columnDesc.append(" COMMENT ").append("'").append(column.getColumnComment().replace("'", "''")).append("'");
        }
        return columnDesc.toString();
    }

    /**
     * 查询表主键信息
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @return 主键信息
     */
    @Override
    public PkInfo queryPkInfo(DBRoute dbRoute, String tableName) {
        // Unlike queryColumns, the table name is compared exactly as passed. MySQL always names
        // the primary key constraint PRIMARY; the query has no ORDER BY, so column order is as the
        // rows return.
        String sql = "select column_name from information_schema.key_column_usage where table_schema = schema() and constraint_name='PRIMARY' and table_name=?";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{tableName}, (rs) -> {
            PkInfo pkInfo = new PkInfo();
            while (rs.next()) {
                String column_name = rs.getString("column_name");
                // The name is set only when a row exists, so a table without a primary key yields
                // a PkInfo with no columns and no index name.
                pkInfo.setIndexName("PRIMARY");
                pkInfo.addColumn(column_name, true);
            }
            return pkInfo;
        });
    }

    /**
     * createPkIndexSql
     *
     * @param strTableName 表名
     * @param pkInfo
     * @param strSuffix    如果根据表名创建约束,其约束名称会超过最大表的长度
     * @return String
     */
    @Override
    public String createPkIndexSql(String strTableName, PkInfo pkInfo, String strSuffix, String logicSuffix) {
        StringBuilder createTablePK = new StringBuilder(256);
        // Produces e.g. ALTER TABLE T ADD   PRIMARY KEY(FA,FB) with columns in list order; no
        // constraint name is written because MySQL names it PRIMARY. The text is returned, not
        // executed.
        createTablePK.append("ALTER TABLE ").append(strTableName).append(" ADD  ");
        createTablePK.append(" PRIMARY KEY(");
        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            IndexColumnString columnNameInfo = pkInfo.getColumnNameList().get(i);
            String column = columnNameInfo.getColumn();
            if (i > 0) {
                createTablePK.append(",");
            }
            createTablePK.append(column);
        }
        createTablePK.append(")");

        return createTablePK.toString();
    }

    /**
     * createIndexSql
     *
     * @param dbRoute  数据源
     * @param tableName    表名
     * @param pkInfo
     * @param strSuffix 用于主键时,约束与数据表同名时能区分主键创建的唯一约束
     * @return CreateIndexSqlInfo
     */
    @Override
    public List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String tableName, String likeTable, PkInfo pkInfo, String strSuffix, String logicSuffix) {
        // Indexes are read from likeTable but the statements target tableName, which copies the
        // index layout from one table onto another.
        List<IndexInfo> indexInfoList = this.queryIndexInfos(dbRoute, likeTable);
        List<CreateIndexSqlInfo> createIndexSqlInfos = new ArrayList<>(indexInfoList.size());

        for (IndexInfo indexInfo : indexInfoList) {
            String indexName = indexInfo.getIndexName();
            // 过滤主键索引
            if ("PRIMARY".equalsIgnoreCase(indexName)) {
                // The primary key is rebuilt separately through createPkIndexSql; the name check
                // ignores case.
                continue;
            }
            CreateIndexSqlInfo createIndex = this.assembleCreateIndexSql(indexInfo, tableName);
            createIndexSqlInfos.add(createIndex);
        }

        return createIndexSqlInfos;
    }

    private CreateIndexSqlInfo assembleCreateIndexSql(IndexInfo indexInfo, String tableName) {
        StringBuilder createIndexSql = new StringBuilder(256);
        String indexName = indexInfo.getIndexName();
        // FULLTEXT wins over UNIQUE, so a fulltext index is never emitted as unique. Example:
        // unique index IDX_A on FA,FB for T_NEW gives CREATE  UNIQUE INDEX IDX_A ON T_NEW (FA,FB).
        createIndexSql.append("CREATE  ");
        if ("FULLTEXT".equalsIgnoreCase(indexInfo.getIndexType())) {
            createIndexSql.append("FULLTEXT ");
        } else {
            if (indexInfo.isUnique()) {
                createIndexSql.append("UNIQUE ");
            }
        }

        // The source index name is kept; MySQL index names need only be unique within one table.
        createIndexSql.append("INDEX ").append(indexName).append(" ON ").append(tableName).append(" (");

        int n = indexInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            IndexColumnString columnNameInfo = indexInfo.getColumnNameList().get(i);
            String column = columnNameInfo.getColumn();
            if (i > 0) {
                createIndexSql.append(",");
            }
            createIndexSql.append(column);
        }
        createIndexSql.append(")");
        CreateIndexSqlInfo createIndex = new CreateIndexSqlInfo();
        createIndex.setIndexName(indexName);
        createIndex.setCreateIndexSql(createIndexSql.toString());
        return createIndex;
    }

    /**
     * 查询所有索引,每个字段一条记录
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @return 索引列表
     */
    @Override
    public List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String tableName) {
        // As in queryColumns, table names are matched case-insensitively by comparing upper-cased
        // values. Rows are sorted by index then seq_in_index, which the grouping below relies on.
        String queryIndexSql = "select index_name,column_name,non_unique,index_type  from information_schema.statistics where table_schema = schema() and upper(table_name) = ? order by index_name,seq_in_index";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexSql, true, true), new Object[]{tableName.toUpperCase()},
                (rs) -> {
                    List<IndexInfo> indexInfoList = new ArrayList<>(50);
                    // Grouping relies on the ORDER BY: a new IndexInfo starts whenever the index
                    // name differs from the previous row's. Example: rows
                    // (IDX_A,FA),(IDX_A,FB),(PRIMARY,FID) yield IDX_A with FA,FB and PRIMARY with
                    // FID.
                    IndexInfo indexInfo = null;
                    while (rs.next()) {
                        String indexName = rs.getString(1);
                        String columnName = rs.getString(2);
                        if (indexInfo == null || !indexInfo.getIndexName().equals(indexName)) {
                            indexInfo = new IndexInfo();
                            indexInfoList.add(indexInfo);
                            indexInfo.setIndexName(indexName);
                            // Uniqueness and type are read from the first row of each index only;
                            // non_unique 0 means unique.
                            int nonUnique = rs.getInt(3);
                            String indexType = rs.getString(4);
                            indexInfo.setIndexType(indexType);
                            if (0 == nonUnique) {
                                indexInfo.setUnique(true);
                            } else {
                                indexInfo.setUnique(false);
                            }
                        }
                        // 按seq_in_index顺序添加索引列
                        indexInfo.addColumn(columnName, true);
                    }
                    return indexInfoList;
                });
    }

    /**
     * 删除表的索引
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @param indexName 索引名
     */
    @Override
    public void dropIndex(DBRoute dbRoute, String tableName, String indexName) {
        // MySQL drops an index with DROP INDEX name ON table; both names go into the statement as
        // given.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("drop index " + indexName + " on  " + tableName, true, true));
    }

    /**
     * 表删除主键索引
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @param indexName 索引名称
     */
    @Override
    public void dropPkIndex(DBRoute dbRoute, String tableName, String indexName) {
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + tableName + " drop primary key ", true, true));
        // drop primary key只能删除表的唯一主键,无需指定索引名称
    }

    /**
     * 给表添加索引
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @param indexInfo 索引信息
     * @throws SQLException sql异常
     */
    @Override
    public void addIndex(DBRoute dbRoute, String tableName, IndexInfo indexInfo) throws SQLException {
        // Same builder as createIndexSql, but the statement runs at once and an index named
        // PRIMARY is not skipped here.
        CreateIndexSqlInfo createIndex = this.assembleCreateIndexSql(indexInfo, tableName);
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createIndex.getCreateIndexSql(), true, true));
    }

    /**
     * 表重命名
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @param backName  表备份名
     * @throws SQLException sql异常
     */
    @Override
    public void renameTable(DBRoute dbRoute, String tableName, String backName) throws SQLException {
        // MySQL RENAME TABLE moves the table with its data and indexes to backName and fails if
        // backName already exists.
        String sql = "rename table " + tableName + " to " + backName;
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(sql, true, true));
    }

    @Override
    public String getCreateTableSql(DBRoute dbRoute, String tableName) {
        // Only the first row is read; when none comes back a KDException names the table.
        return DB.query(dbRoute, ArchiveUtil.wrapSQL("SHOW CREATE TABLE " + tableName + ";", true, true), rs -> {
            if (rs.next()) {
                //[1]表名和[2]sql
                return rs.getString(2);
            } else {
                throw new KDException(BosErrorCode.bOS, "show create table \"" + tableName + "\" return null,please check table is exists!");
            }
        });
    }

    /**
     * 方言类型转换为KSQL数据类型，如：
     * MySQL->SMALLINT:KSQL->SMALLINT  ;
     *
     * @param column 更新字段类型
     */
    @Override
    public void convertDialectToKsqlDataType(Column column) {
        // Rewrites the column's type in place; matching ignores case, listed types come out
        // upper-case and others keep their spelling. Example: longtext becomes NCLOB, numeric
        // becomes DECIMAL, date stays date.
        String dataType = column.getDataType();
        String ksqlType = column.getDataType();

        if (dataType.equalsIgnoreCase("SMALLINT")) {
            ksqlType = "SMALLINT";
        } else if (dataType.equalsIgnoreCase("INT")) {
            ksqlType = "INT";
        }
        if (dataType.equalsIgnoreCase("BIGINT")) {
            ksqlType = "BIGINT";
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            ksqlType = "CHAR";
        } else if (dataType.equalsIgnoreCase("VARCHAR")) {
            ksqlType = "VARCHAR";
        } else if (dataType.equalsIgnoreCase("LONGTEXT")) {
            ksqlType = "NCLOB";
        } else if (dataType.equalsIgnoreCase("LONGBLOB")) {
            ksqlType = "BLOB";
        } else if (dataType.equalsIgnoreCase("DATETIME")) {
            ksqlType = "DATETIME";
        } else if (dataType.equalsIgnoreCase("NUMERIC")) {
            ksqlType = "DECIMAL";
        }
        column.setDataType(ksqlType);

    }
}
