/*
 * Reads column, primary key and index definitions of a table from the current Oracle schema's data
 * dictionary and builds the DDL needed to recreate that structure on another table, with
 * identifiers upper-cased. Each query and statement goes through ArchiveUtil.wrapSQL before
 * DB.query or DB.execute runs it on the given route. Index DDL comes back as text from
 * DBMS_METADATA.GET_DDL and is parsed by the positions of "INDEX", " ON " and the parentheses.
 * Index and constraint names for the new table are derived from the originals through
 * ArchiveName.getArchiveIndex with the supplied suffixes.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;

public final class OracleMetaImpl extends MetaAbs {

    /**
     * 实例
     */
    public final static OracleMetaImpl instance = new OracleMetaImpl();

    @Override
    public List<Column> queryColumns(final DBRoute dbRoute, String table) {
        // Oracle stores unquoted identifiers in upper case, so the dictionary lookup on table_name
        // only matches the upper-cased name.
        table = table.toUpperCase();
        final StringBuilder sql = new StringBuilder();
        sql.append(" select c.column_name,c.data_type,c.char_length,c.data_precision,c.data_scale,c.nullable,c.data_default,c.column_id,co.comments ");
        sql.append(" from user_tab_columns  c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name ");
        sql.append(" where c.table_name= ? order by c.column_id ");
        // The left join keeps columns that have no comment, with comments null, and ordering by
        // column_id keeps the list in the table's physical column order.
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql.toString(), true, true),
            new Object[] {table}, rs -> {
                List<Column> columnList = new ArrayList<>(50);
                while (rs.next()) {
                    Column column = new Column();
                    String data_default = rs.getString("data_default");
                    String column_name = rs.getString("column_name");
                    String data_type = rs.getString("data_type");
                    // char_length is the length in characters rather than bytes, and numeric
                    // dictionary values are read as strings so that nulls go through the parse
                    // helpers; getColumnDesc treats 0 as "no length or precision".
                    long data_length = parseLongNullAsZero(rs.getString("char_length"));
                    int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                    int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
                    // The dictionary reports 'Y' or 'N', so any other value, including null,
                    // counts as not nullable.
                    boolean nullable = "Y".equals(rs.getString("nullable"));
                    int column_id = rs.getInt("column_id");
                    String comments = rs.getString("comments");

                    column.setColumnId(column_id);
                    column.setColumnName(column_name);
                    column.setDataType(data_type);
                    column.setDataLength(data_length);
                    column.setDataPrecision(data_precision);
                    column.setDataScale(data_scale);
                    column.setNullable(nullable);
                    column.setDataDefault(data_default);
                    column.setColumnComment(comments);

                    columnList.add(column);
                }
                return columnList;
            });
    }

    @Override
    public void addColumn(final DBRoute dbRoute, String table, final Column column) {
        table = table.toUpperCase();
        StringBuilder addColumnSql = new StringBuilder(1024);

        addColumnSql.append("alter table ").append(table).append(" add ");
        // Passing true keeps ENABLE out of the clause, which the ALTER TABLE ... ADD form does not
        // take here.
        addColumnSql.append(getColumnDesc(column, true));
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(addColumnSql.toString(), true, true));
    }

    @Override
    public String createTableSql(final String table_, final List<Column> columnList) {
        final String table = table_.toUpperCase();
        StringBuilder createTableSQL = new StringBuilder(1024);
        createTableSQL.append("CREATE TABLE ").append(table).append("(");
        // The comma goes before every column except the first, so no trailing separator is
        // produced.
        for (int i = 0, n = columnList.size(); i < n; i++) {
            Column column = columnList.get(i);
            if (i > 0) {
                createTableSQL.append(",");
            }
            createTableSQL.append(getColumnDesc(column, false));
        }
        createTableSQL.append(")");
        return createTableSQL.toString();
    }

    /**
     * 修改字段注释语句 COMMENT ON COLUMN TEST.ID  IS '测试注释'
     */
    @Override
    public String alterCommentSql(String table, final Column column) {
        StringBuilder sql = new StringBuilder();
        sql.append("COMMENT ON COLUMN ");
        sql.append(table).append(".").append(column.getColumnName());
        sql.append("  IS '");
        // 注释中的单引号需转义
        Object comment = column.getColumnComment();
        // Each single quote is doubled, so a comment like it's becomes 'it''s' inside the literal.
        sql.append(comment == null ? null : comment.toString().replace("'", "''")).append("'");
        return sql.toString();
    }

    @Override
    public String getColumnDesc(final Column column, final boolean isAddColumn) {
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        // 字段类型，长度
        columnDesc.append(dataType);
        // dataType must not be null, because a switch on a String dereferences it.
        switch (dataType) {
            case "DATE":
                // DATE 类型不带长度
                break;
            default:
                int dataScale = column.getDataScale();
                int dataPrecision = column.getDataPrecision();
                // Scale wins over precision, precision over length: NUMBER with precision 10 and
                // scale 2 gives NUMBER(10,2), precision 19 and scale 0 gives NUMBER(19), VARCHAR2
                // with length 50 gives VARCHAR2(50), and all zeros give the bare type such as
                // CLOB.
                if (dataScale != 0) {
                    columnDesc.append("(").append(dataPrecision).append(",").append(dataScale).append(")");
                } else if (dataPrecision != 0) {
                    columnDesc.append("(").append(dataPrecision).append(")");
                } else {
                    if (dataLength != 0) {
                        columnDesc.append("(").append(dataLength).append(")");
                    }
                }
                break;

        }
        Object dataDefault = column.getDataDefault();
        // A default read from the dictionary is expression text and is appended as is; only a
        // blank default on a character type is replaced, so "   " becomes ' '. Without any
        // default, NUMBER and DECIMAL get 0, VARCHAR2 and NVARCHAR2 get a space, and one-character
        // CHAR or NCHAR gets '0'.
        if (dataDefault != null && dataDefault.toString().length() > 0) {
            columnDesc.append(" DEFAULT ");
            if ("CHAR".equals(dataType)
                    || "NCHAR".equals(dataType)
                    || "VARCHAR2".equals(dataType)
                    || "NVARCHAR2".equals(dataType)) {
                columnDesc.append(dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault);
            } else {
                columnDesc.append(dataDefault);
            }
        } else if ("NUMBER".equals(dataType)
                || "DECIMAL".equals(dataType)) {
            // 数字类型加入缺省值"0"
            columnDesc.append(" DEFAULT 0");
        } else if ("VARCHAR2".equals(dataType)
                || "NVARCHAR2".equals(dataType)) {// 字符类型加入空格缺省值' '
            columnDesc.append(" DEFAULT ' '");
        } else if ("CHAR".equals(dataType) && dataLength == 1
                || "NCHAR".equals(dataType) && dataLength == 1) {
            // 单字符类型加入缺省值'0'
            columnDesc.append(" DEFAULT '0'");
        }
        // NOT NULL is emitted only for non-nullable columns; ENABLE is added only when building
        // CREATE TABLE.
        if (!column.isNullable()) {
            columnDesc.append(" NOT NULL ");
            // 增加字段时，不能设置enable，此处判断下
            if (!isAddColumn) {
                columnDesc.append(" ENABLE ");
            }
        }
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(final DBRoute dbRoute, String table) {
        table = table.toUpperCase();
        // constraint_type 'P' selects the primary key; a composite key returns one row per column,
        // each row adding its column and setting the same constraint name again. With no key, the
        // returned PkInfo has no columns and no name set.
        String sql = "select cu.constraint_name,cu.column_name from user_cons_columns cu,user_constraints au where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and au.table_name = ?";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql, true, true), new Object[] {table}, rs -> {
            PkInfo pkInfo = new PkInfo();
            while (rs.next()) {
                String constraint_name = rs.getString("constraint_name");
                String column_name = rs.getString("column_name");
                pkInfo.setIndexName(constraint_name);
                pkInfo.addColumn(column_name, true);
            }
            return pkInfo;
        });
    }

    @Override
    public String createPkIndexSql(final String table_, final PkInfo pkInfo,
                                   final String strSuffix, final String logicSuffix) {
        final String table = table_.toUpperCase();
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");

        String constraint_name = pkInfo.getIndexName();// 原主键名称
        // The new constraint name is derived from the source key's name, so the copy does not
        // clash with the source constraint in the same schema.
        String indexName = ArchiveName.of(constraint_name).getArchiveIndex(strSuffix, logicSuffix);
        createTablePK.append(indexName).append(" PRIMARY KEY(");
        for (int i = 0, n = pkInfo.getColumnNameList().size(); i < n; i++) {
            String column = pkInfo.getColumnNameList().get(i).getColumn();
            if (i > 0) {
                createTablePK.append(",");
            }
            createTablePK.append(column);
        }
        createTablePK.append(")");
        return createTablePK.toString();
    }

    @Override
    public List<CreateIndexSqlInfo> createIndexSql(final DBRoute dbRoute, final String table,
                                                   final String likeTable_, final PkInfo pkInfo,
                                                   final String suffix, final String logicSuffix) {

        final String likeTable = likeTable_.toUpperCase();
        final String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexSql, true, true),
            new Object[] {likeTable}, rs -> {
                List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
                while (rs.next()) {
                    CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();

                    String createIndexSQL = rs.getString(1);
                    // The test matches the quoted name followed by the quoted ON clause exactly as
                    // GET_DDL renders it.
                    if (createIndexSQL.indexOf("$$\" ON \"") != -1) {
                        // 跳过名称以 $$ 结尾的索引
                        continue;
                    }

                    // Only the text up to the first ')' is kept, which ends at the column list and
                    // drops the storage and tablespace clauses GET_DDL adds after it.
                    String buf = createIndexSQL.substring(0, createIndexSQL.indexOf(")") + 1);
                    StringBuilder sb = new StringBuilder(buf.length());

                    // oracle获取的索引有时会带表所有者名和双引号.
                    // 例如: CREATE INDEX "OWNER"."IDX1" ON need_add_col3 (name);
                    int p1 = buf.indexOf("INDEX");
                    int p2 = buf.indexOf(" ON ");
                    // p1 + 6 skips "INDEX" and the following space; for CREATE INDEX
                    // "OWNER"."IDX1" ON ... this yields the owner-qualified name, and the last
                    // dot-separated part is taken as the index name.
                    String indexNameStr = buf.substring(p1 + 6, p2);
                    String[] indexNameArr = indexNameStr.split("\\.");
                    String oriIndexName = ArchiveUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
                    // The index backing the primary key is skipped, since createPkIndexSql
                    // recreates it as a constraint.
                    if (oriIndexName.equalsIgnoreCase(pkInfo.getIndexName())) {
                        continue;
                    }

                    sb.append(buf, 0, (p1 + 6));// INDEX前的字符串
                    String indexName = ArchiveName.of(oriIndexName).getArchiveIndex(suffix, logicSuffix);
                    // The source owner and table after ON are replaced by the upper-cased target
                    // table, and the column list from '(' onward is copied unchanged.
                    sb.append(indexName).append(" ON ").append(table.toUpperCase()).append(' ');

                    // 后半段
                    sb.append(buf.substring(buf.indexOf('(')));

                    createIndexSqlInfo.setIndexName(oriIndexName);
                    createIndexSqlInfo.setCreateIndexSql(sb.toString());
                    createIndexSqlInfoList.add(createIndexSqlInfo);
                }
                return createIndexSqlInfoList;
            });
    }

    @Override
    public List<IndexInfo> queryIndexInfos(final DBRoute dbRoute, final String likeTable_) {
        final String likeTable = likeTable_.toUpperCase();
        final String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexSql, true, true),
            new Object[] {likeTable.toUpperCase()}, rs -> {
                // 从源表直接获取。注意oracle获取的索引有时会带表所有者名和双引号.
                // 例如: CREATE INDEX "OWNER"."IDX1" ON need_add_col3 (name);
                List<IndexInfo> indexInfoList = new ArrayList<>(50);
                while (rs.next()) {
                    IndexInfo indexInfo = new IndexInfo();
                    String returnCreateSQL = rs.getString(1);

                    if (returnCreateSQL.indexOf("$$\" ON \"") != -1) {
                        // 跳过名称以 $$ 结尾的索引
                        continue;
                    }
                    // The object is added before being filled in; the steps below set its fields
                    // through the same reference.
                    indexInfoList.add(indexInfo);

                    int p1 = returnCreateSQL.indexOf(")");
                    String createIndexSQL = returnCreateSQL.substring(0, p1 + 1);
                    indexInfo.setCreateIndexSql(createIndexSQL);

                    int p2 = createIndexSQL.indexOf("INDEX");// 唯一索引可能为CREATE UNIQUE
                    // INDEX "BOS_SET_ATTRANGE"."IDX_COMPANY_SCHEME" ON "BOS_SET_ATTRANGE"
                    // ("ATTRIBUTESPACE", "ATTRIBUTE", NUMBER)

                    String uniqueStr = createIndexSQL.substring(6, p2).trim();
                    if (uniqueStr.equals("UNIQUE")) {
                        indexInfo.setUnique(true);
                    }

                    int p3 = createIndexSQL.indexOf(" ON ");// ON 关键字位置
                    // INDEX "BOS_SET_ATTRANGE"."IDX_COMPANY_SCHEME" ON "BOS_SET_ATTRANGE"
                    // ("ATTRIBUTESPACE", "ATTRIBUTE", NUMBER)
                    String indexNameStr = createIndexSQL.substring(p2 + 6, p3);
                    String[] indexNameArr = indexNameStr.split("\\.");
                    String oriIndexName = ArchiveUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
                    indexInfo.setIndexName(oriIndexName);

                    // 截取获取字段信息
                    int p4 = createIndexSQL.indexOf('(');// 字段列表左括号
                    // The column list runs from the first '(' to the first ')'; quotes are removed
                    // and it is split on commas.
                    String columnList = createIndexSQL.substring(p4 + 1, p1);
                    String[] columnArray = columnList.replace("\"", "").split(",");
                    for (String columnDesc : columnArray) {
                        // An entry with a second word, such as ATTRIBUTESPACE DESC, is added with
                        // false, and a single-word entry with true.
                        String[] column = columnDesc.trim().trim().split(" ");// [ "ATTRIBUTESPACE","DESC"]
                        IndexColumnString columnString = column.length > 1 ? new IndexColumnString(
                                column[0], false) : new IndexColumnString(column[0], true);
                        indexInfo.addIndexColumn(columnString);
                    }
                }
                return indexInfoList;
            });
    }

    @Override
    public void dropIndex(final DBRoute dbRoute, final String table_, final String index) {
        // An Oracle index is dropped by name alone, so the table argument is not used.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("drop index " + index, true, true));
    }

    @Override
    public void dropPkIndex(final DBRoute dbRoute, final String table_, final String index) {
        final String table = table_.toUpperCase();
        // The primary key is a constraint, so it is removed through ALTER TABLE rather than DROP
        // INDEX.
        DB.execute(dbRoute,
            ArchiveUtil.wrapSQL("alter table " + table + " drop constraint " + index, true, true));
    }

    @Override
    public void addIndex(final DBRoute dbRoute, final String table_, final IndexInfo index)
            throws SQLException {
        final String table = table_.toUpperCase();
        String createIndexSql = index.getCreateIndexSql();
        StringBuilder sb = new StringBuilder(createIndexSql.length());
        // The statement is rebuilt as in createIndexSql: the prefix through "INDEX " is kept, the
        // stored index name and the given table are put in, and the text from '(' onward is
        // reused.
        int p1 = createIndexSql.indexOf("INDEX");
        sb.append(createIndexSql, 0, (p1 + 6));// INDEX前的字符串
        sb.append(index.getIndexName()).append(" ON ");
        sb.append(table).append(' ');// 表名
        sb.append(createIndexSql.substring(createIndexSql.indexOf('(')));// 字段及后面内容

        DB.execute(dbRoute, ArchiveUtil.wrapSQL(sb.toString(), true, true));
    }

    @Override
    public void renameTable(final DBRoute dbRoute, final String tableName_, final String backName_)
            throws SQLException {
        final String tableName = tableName_.toUpperCase();
        final String backName = backName_.toUpperCase();
        // Both names are upper-cased so they match Oracle's stored unquoted identifiers.
        String sql = "alter table " + tableName + " rename to " + backName;
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(sql, true, true));
    }

    @Override
    public void convertDialectToKsqlDataType(final Column column) {
        String dataType = column.getDataType();// 方言数据类型
        // "NUMBER", "CHAR", "NCHAR", "VARCHAR2", "NVARCHAR2", "NCLOB", "BLOB", "CLOB", "TIMESTAMP",
        // "DATE"
        String ksqlType = column.getDataType();
        int dataPrecision = column.getDataPrecision();
        int dataScale = column.getDataScale();
        // Types are compared case-insensitively. NUMBER maps by scale and precision: scale 2 gives
        // DECIMAL, precision 19 with scale 0 gives BIGINT, precision 10 gives INT, and any other,
        // such as precision 5, gives DECIMAL.
        if (dataType.equalsIgnoreCase("NUMBER")) {
            if (dataScale > 0) {
                ksqlType = "DECIMAL";
            } else if (dataPrecision == 19) {
                ksqlType = "BIGINT";
            } else if (dataPrecision == 10) {
                ksqlType = "INT";
            } else {
                ksqlType = "DECIMAL"; // 其它，当成decimal处理
            }
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            ksqlType = "CHAR";
        } else if (dataType.equalsIgnoreCase("NCHAR")) {
            ksqlType = "NCHAR";
        } else if (dataType.equalsIgnoreCase("VARCHAR2")) {
            ksqlType = "VARCHAR";
        } else if (dataType.equalsIgnoreCase("NVARCHAR2")) {
            ksqlType = "NVARCHAR";
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            ksqlType = "NCLOB";
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            ksqlType = "BLOB";
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            ksqlType = "CLOB";
        } else if (dataType.equalsIgnoreCase("TIMESTAMP") || dataType.equalsIgnoreCase("DATE")) {
            ksqlType = "DATETIME";
        }
        column.setDataType(ksqlType);
    }

}
