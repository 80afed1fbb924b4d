/*
 * Reads PostgreSQL metadata for a table in the current schema: its columns, primary key and
 * indexes. It also builds or runs the DDL that recreates them on another table. Metadata queries
 * join information_schema views with pg_catalog tables, and every statement run goes through
 * ArchiveUtil.wrapSQL before DB.query or DB.execute. Most methods lowercase table names first,
 * because PostgreSQL stores unquoted names in lower case and catalog lookups compare names
 * exactly. Index copying runs queryIndexNameList, then pg_get_indexdef for each index, then
 * assembleCreateIndexSql, which swaps in an archive index name and the target table.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;

/**
 * Postgresql meta
 *
 *
 */
public final class PgMetaImpl extends MetaAbs {

    /**
     * Shared singleton; the class declares no other fields, so one instance serves every caller.
     */
    public static final PgMetaImpl instance = new PgMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        table = table.toLowerCase();
        StringBuilder sql = new StringBuilder();
        // Types come from pg_type.typname rather than information_schema's data_type, so they read
        // as internal short names such as int4, varchar or numeric, and getColumnDesc writes them
        // back as given. pg_attribute rows are matched to information_schema rows by attnum =
        // ordinal_position, and col_description supplies the column comment.
        sql.append(" select s.column_name,t.typname as data_type ," +
                "s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position ");
        sql.append(" ,col_description((table_schema||'.'||table_name)::regclass::oid, ordinal_position) as column_comment ");
        sql.append(" from information_schema.columns s,pg_attribute a, pg_class c, pg_type t ");
        sql.append(" where  table_schema = current_schema () and s.table_name = c.relname and s.ordinal_position = a.attnum ");
        sql.append(" and c.relnamespace = current_schema()::regnamespace ");
        sql.append(" and a.attrelid = c.oid and a.atttypid = t.oid and s.table_name=? order by s.ordinal_position ");
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql.toString(),true,true), new Object[]{table}, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            while (rs.next()) {
                Column column = new Column();
                String column_name = rs.getString("column_name");
                String dataType = rs.getString("data_type");

                // information_schema leaves length, precision and scale null for types without
                // them (for example, the length of int4); getColumnDesc treats 0 in these fields
                // as no type modifier.
                long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
                int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
                int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
                // is_nullable holds YES or NO; anything other than exactly YES is taken as NOT
                // NULL.
                boolean nullable = "YES".equals(rs.getString("is_nullable"));
                int column_id = rs.getInt("ordinal_position");
                String column_default = rs.getString("column_default");
                String column_comment = rs.getString("column_comment");

                column.setColumnId(column_id);
                column.setColumnName(column_name);
                column.setDataType(dataType);
                column.setDataDefault(column_default);
                column.setDataLength(data_length);
                column.setDataPrecision(data_precision);
                column.setDataScale(data_scale);
                column.setNullable(nullable);
                column.setColumnComment(column_comment);

                columnList.add(column);
            }
            return columnList;
        });

    }


    /**
     * 添加列
     *
     * @param table
     * @param column
     */
    @Override
    public void addColumn(DBRoute dbRoute, String table, Column column) {
        table = table.toLowerCase();
        StringBuilder addColumnSql = new StringBuilder(1024);
        // isAddColumn is true here, so a default's trailing cast is cut before it goes into ALTER
        // TABLE ... ADD.
        addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(addColumnSql.toString(),true,true));
    }

    @Override
    public String createTableSql(String table, List<Column> columnList) {
        table = table.toLowerCase();
        StringBuilder createTableSQL = new StringBuilder(1024);
        // Columns are written in list order, separated by commas, with full default text. Example:
        // fid int8 not null plus fname varchar length 50 nullable gives CREATE TABLE t(fid int8
        // NOT NULL,fname varchar(50) NULL).
        createTableSQL.append("CREATE TABLE ").append(table).append("(");
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            Column column = columnList.get(i);
            if (i > 0) {
                createTableSQL.append(",");
            }
            createTableSQL.append(getColumnDesc(column, false));
        }

        createTableSQL.append(")");
        return createTableSQL.toString();
    }


    @Override
    public String alterCommentSql(String table, Column column) {
        StringBuilder sql = new StringBuilder();
        sql.append("COMMENT ON COLUMN ");
        // The table name is used as given, without lowercasing. Example output: COMMENT ON COLUMN
        // t.fname  IS 'it''s'.
        sql.append(table).append(".").append(column.getColumnName());
        sql.append("  IS '");
        // escape single quotes inside the comment literal
        sql.append(String.valueOf(column.getColumnComment()).replace("'", "''")).append("'");
        return sql.toString();
    }


    /**
     * 获取列说明的sql
     *
     * @param column
     * @return
     */
    @Override
    public String getColumnDesc(Column column, boolean isAddColumn) {
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();

        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();

        columnDesc.append(dataType);
        // dataType must not be null, because switching on a null String throws
        // NullPointerException. The match is case-sensitive, so only lowercase numeric gets
        // precision and scale: scale 10 with precision 23 gives numeric(23,10), scale 0 with
        // precision 18 gives numeric(18), and both 0 gives plain numeric. Other types get (length)
        // only when the length is non-zero: varchar with 50 gives varchar(50), and int4 with 0
        // stays int4.
        switch (dataType) {
            case "numeric":
                if (dataScale != 0) {
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                } else if (dataPrecision != 0) {
                    columnDesc.append('(').append(dataPrecision).append(')');
                }
                break;
            default:
                if (dataLength != 0) {
                    columnDesc.append('(').append(dataLength).append(')');
                }
        }
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        // A DEFAULT clause is written only when the default is present and its text is non-empty.
        if (column.getDataDefault() != null && column.getDataDefault().toString().length() > 0) {
            columnDesc.append(" DEFAULT ");
            String dataDefault = String.valueOf(column.getDataDefault());
            if (isAddColumn) {
                // For ALTER ADD, a trailing cast is cut from the default. For example,
                // "'x'::character varying" becomes "'x'", while a cast inside a call, as in
                // "nextval('s'::regclass)", stays. CREATE TABLE keeps the full text.
                int castPos = dataDefault.lastIndexOf("::");
                // When the text has no '::', both lastIndexOf calls return -1, the comparison is
                // false, and the whole default is kept.
                columnDesc.append(dataDefault, 0, castPos > dataDefault.lastIndexOf(')') ? castPos : dataDefault.length());
            } else {
                // A whitespace-only default such as two spaces is written as the literal ' ', so
                // DEFAULT is always followed by a value.
                columnDesc.append(dataDefault.trim().length() == 0 ? "' '" : dataDefault);
            }
        }
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(DBRoute dbRoute, String table) {
        table = table.toLowerCase();
        // Step one finds the name of the table's primary key constraint (contype 'p') in the
        // current schema. A table has at most one primary key, so only the first row is read.
        String pkSql = "select b.conname from pg_class a,pg_constraint b where " +
                "a.oid=b.conrelid and a.relname =? and a.relnamespace = current_schema()::regnamespace and b.contype = 'p'";

        String pkName = DB.query(dbRoute, ArchiveUtil.wrapSQL(pkSql,true,true), new Object[]{table}, rs -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        });
        PkInfo pkInfo = new PkInfo();
        // Without a primary key, the returned PkInfo has a null index name and a null column list.
        if (pkName != null) {
            String columnSql = "select constraint_name,column_name from information_schema.key_column_usage " +
                    " where table_schema = current_schema () and constraint_name = ? order by ordinal_position";

            // Step two lists the key columns for that constraint name within the current schema,
            // each marked ascending.
            return DB.query(dbRoute, ArchiveUtil.wrapSQL(columnSql,true,true), new Object[]{pkName}, rs -> {
                while (rs.next()) {
                    String constraint_name = rs.getString("constraint_name");
                    String column_name = rs.getString("column_name");
                    // Every row carries the same constraint name. Columns are added in key order
                    // (ordinal_position).
                    pkInfo.setIndexName(constraint_name);
                    pkInfo.addColumn(column_name, true);
                }
                return pkInfo;
            });
        }
        return pkInfo;
    }


    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo, String strSuffix, String logicSuffix) {
        table = table.toLowerCase();
        StringBuilder createTablePK = new StringBuilder(256);
        // The constraint is renamed through ArchiveName from the source name and the two suffixes.
        // pkInfo must carry a name and at least one column: its column list stays null until the
        // first add, and size() is called on it here.
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
        String constraint_name = pkInfo.getIndexName();
        String indexName = ArchiveName.of(constraint_name).getArchiveIndex(strSuffix, logicSuffix);
        createTablePK.append(indexName).append(" PRIMARY KEY(");
        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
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
    public List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo, String strSuffix, String
            logicSuffix) {
        likeTable = likeTable.toLowerCase();
        List<String> indexNameList = queryIndexNameList(dbRoute, likeTable);
        // #indexname# is replaced with each index name; pg_get_indexdef returns that index's
        // complete CREATE INDEX statement.
        String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
        List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
        for (String indexName : indexNameList) {
            // The primary key index is skipped, matched by name ignoring case; createPkIndexSql
            // rebuilds the key as a constraint instead.
            if (indexName.equalsIgnoreCase(pkInfo.getIndexName())) {
                continue;
            }
            CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
            createIndexSqlInfo.setIndexName(indexName);
            // quoteReplacement stops a '$' or '\' in an index name from being read as a group
            // reference by replaceFirst.
            String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));
            String createIndexSql = DB.query(dbRoute, ArchiveUtil.wrapSQL(queryCreateSql,true,true), rs -> {
                if (rs.next()) {
                    String returnCreateSql = rs.getString(1);
                    return assembleCreateIndexSql(returnCreateSql, table.toLowerCase(), strSuffix, logicSuffix);
                }
                return null;
            });
            // The statement targets table, not likeTable. If pg_get_indexdef returns no row, the
            // entry keeps a null statement.
            createIndexSqlInfo.setCreateIndexSql(createIndexSql);
            createIndexSqlInfoList.add(createIndexSqlInfo);
        }
        return createIndexSqlInfoList;
    }

    private String assembleCreateIndexSql(String returnCreateSql, String table, String strSuffix, String logicSuffix) {
        //CREATE UNIQUE INDEX t_bas_material_pkey ON public.t_bas_material USING btree (fid)
        //pg如果是create index ... on 请在索引里指定tableName，否则将使用该索引所在的表名
        table = table.toLowerCase();
        // Example: CREATE UNIQUE INDEX t_a_pkey ON public.t_a USING btree (fid) keeps "CREATE
        // UNIQUE " and appends " INDEX ", the archive name built from t_a_pkey, " ON ", the given
        // table and a space, then "USING btree (fid)". The schema prefix of the source table is
        // dropped.
        StringBuilder sb = new StringBuilder(returnCreateSql.length());
        int indexKeywordPos = returnCreateSql.indexOf("INDEX");
        int onPos = returnCreateSql.indexOf("ON");
        int usingPos = returnCreateSql.indexOf("USING");

        // indexKeywordPos + 6 skips "INDEX" and the space after it. The text up to the first "ON"
        // is the index name, which is unwrapped by ArchiveUtil.unWrapSQLTableName before renaming.
        String oriIndexName = ArchiveUtil.unWrapSQLTableName(returnCreateSql.substring(indexKeywordPos + 6, onPos).trim());
        String indexName = ArchiveName.of(oriIndexName).getArchiveIndex(strSuffix, logicSuffix);

        sb.append(returnCreateSql, 0, indexKeywordPos).append(" INDEX ").append(indexName);
        sb.append(" ON ").append(table).append(' ');
        sb.append(returnCreateSql.substring(usingPos));
        return sb.toString();
    }

    @Override
    public List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String likeTable) {
        likeTable = likeTable.toLowerCase();
        List<String> indexNameList = queryIndexNameList(dbRoute, likeTable);
        String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        for (String indexName : indexNameList) {
            IndexInfo indexInfo = new IndexInfo();
            // Each IndexInfo joins the list before its definition is read, so an index whose query
            // returns no row still appears with only its name.
            indexInfoList.add(indexInfo);
            indexInfo.setIndexName(indexName);
            String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));


            DB.query(dbRoute, ArchiveUtil.wrapSQL(queryCreateSql,true,true), rs -> {
                while (rs.next()) {
                    String returnCreateSql = rs.getString(1);
                    indexInfo.setCreateIndexSql(returnCreateSql);
                    int indexKeywordPos = returnCreateSql.indexOf("INDEX");
                    // Offset 6 is the length of "CREATE". The text between it and INDEX is
                    // "UNIQUE" for unique indexes and empty otherwise.
                    String uniqueStr = returnCreateSql.substring(6, indexKeywordPos).trim();
                    if (uniqueStr.equals("UNIQUE")) {
                        indexInfo.setUnique(true);
                    }
                    // Columns are taken from the first '(' to the first ')'. Example: (fid, fdate
                    // DESC) splits into fid, marked ascending, and "fdate DESC", whose second word
                    // marks it descending.
                    int openParenPos = returnCreateSql.indexOf('(');
                    int closeParenPos = returnCreateSql.indexOf(')');
                    String columnList = returnCreateSql.substring(openParenPos + 1, closeParenPos);
                    String[] columnArray = columnList.split(",");
                    for (String columnDesc : columnArray) {
                        String[] column = columnDesc.trim().split(" ");
                        IndexColumnString columnString = column.length > 1 ? new IndexColumnString(column[0], false) : new
                                IndexColumnString(column[0], true);
                        indexInfo.addIndexColumn(columnString);
                    }
                }
                return null;
            });
        }
        return indexInfoList;
    }

    private List<String> queryIndexNameList(DBRoute dbRoute, String likeTable) {
        likeTable = likeTable.toLowerCase();
        // Lists the names of all indexes on the table in the current schema, including the primary
        // key index; relkind 'i' limits the rows to indexes.
        String queryIndexNameSql = "select i.relname,ix.indisunique,ix.indisprimary,ix.indkey from pg_class i, pg_index " +
                "ix,pg_class t " +
                "where i.relkind = 'i' and i.oid = ix.indexrelid  and t.oid = ix.indrelid and t.relname = ? and t.relnamespace = current_schema()::regnamespace ";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexNameSql,true,true), new Object[]{likeTable}, rs -> {
            List<String> indexNames = new ArrayList<>(50);
            while (rs.next()) {
                String indexName = rs.getString(1);
                indexNames.add(indexName);
            }
            return indexNames;
        });

    }


    @Override
    public void dropIndex(DBRoute dbRoute, String table, String index) {
        table = table.toLowerCase();
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("drop index " + index,true,true));
    }

    @Override
    public void dropPkIndex(DBRoute dbRoute, String table, String index) {
        table = table.toLowerCase();
        // Dropping a primary key constraint also removes the index that backs it.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + table + " drop constraint " + index,true,true));
    }

    @Override
    public void addIndex(DBRoute dbRoute, String table, IndexInfo index) throws SQLException {
        table = table.toLowerCase();
        // The stored definition is rewritten to point at table, with the index renamed through
        // ArchiveName using a null strSuffix and an empty logicSuffix.
        String createIndexSql = assembleCreateIndexSql(index.getCreateIndexSql(), table, null, "");
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createIndexSql,true,true));
    }

    @Override
    public void renameTable(DBRoute dbRoute, String tableName, String backName) throws SQLException {
        tableName = tableName.toLowerCase();
        backName = backName.toLowerCase();
        // Both names are lowercased to match the lowercase names that the catalog lookups
        // elsewhere use.
        String sql = "alter table " + tableName + " rename to " + backName;
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(sql,true,true));
    }

    @Override
    public void convertDialectToKsqlDataType(Column column) {
        String dataType = column.getDataType();
        String ksqlType = column.getDataType();
        // INT2 maps to SMALLINT, INT4 and INTEGER to INT. CHARACTER and VARCHAR become the
        // N-prefixed types. Unlisted types pass through unchanged.
        if (dataType.equalsIgnoreCase("SMALLINT") || dataType.equalsIgnoreCase("INT2")) {
            ksqlType = "SMALLINT";
        } else if (dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("INT4")) {
            ksqlType = "INT";
        } else if (dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INT8")) {
            ksqlType = "BIGINT";
        } else if (dataType.equalsIgnoreCase("CHAR") || dataType.equalsIgnoreCase("BPCHAR")) {
            ksqlType = "CHAR";
        } else if (dataType.equalsIgnoreCase("CHARACTER")) {
            ksqlType = "NCHAR";
        } else if (dataType.equalsIgnoreCase("CHARACTER VARYING")) {
            ksqlType = "VARCHAR";
        } else if (dataType.equalsIgnoreCase("VARCHAR")) {
            ksqlType = "NVARCHAR";
        } else if (dataType.equalsIgnoreCase("TEXT")) {
            ksqlType = "NCLOB";
        } else if (dataType.equalsIgnoreCase("BYTEA")) {
            ksqlType = "BLOB";
        } else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
            ksqlType = "DATETIME";
        } else if (dataType.equalsIgnoreCase("NUMERIC")) {
            ksqlType = "DECIMAL";
        }
        // Matching ignores case, so typname values from queryColumns such as int4, numeric or
        // timestamp become INT, DECIMAL and DATETIME. The column is changed in place.
        column.setDataType(ksqlType);
    }

}
