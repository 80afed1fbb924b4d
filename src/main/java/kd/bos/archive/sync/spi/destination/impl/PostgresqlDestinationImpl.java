/*
 * Produces the PostgreSQL forms of the destination SQL strings: an existence check and a column
 * query limited to the current schema, a primary-key ALTER TABLE, and a column definition mapped
 * from a generic type name. The column query joins information_schema with the pg_catalog tables
 * so that each column reports PostgreSQL's own type name. getDialectColumnDesc passes each stored
 * default through decorateDataDefault to drop a trailing cast before reusing it.
 */
package kd.bos.archive.sync.spi.destination.impl;

import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.db.archive.ArchiveName;

/**
 * 用于创建存放归档数据库 表的对象
 * 备注：此对象中定义的内容均为PostgreSQL平台方言
 */
public class PostgresqlDestinationImpl implements Destination {

    /**
     * 查询存放归档数据库 此表是否存在 sql
     */
    @Override
    public String getExistTableSql(String tableName){
        // PostgreSQL folds unquoted identifiers to lower case, so the name is lower-cased to
        // match. Only the current schema is searched, as for the columns.
        return "SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() and table_name = '" + tableName.toLowerCase() + "' ";
    }

    /**
     * 查询 表字段信息 sql
     */
    @Override
    public String getQueryColumnsSql(String tableName){
        StringBuilder sql = new StringBuilder();
        // t.typname comes from pg_type, so data_type holds PostgreSQL's internal type names, such
        // as int4 or varchar, rather than the information_schema spelling.
        sql.append(" select s.ordinal_position as column_id, s.column_name as column_name,t.typname as data_type ,s.column_default as data_default,  ");
        sql.append(" s.character_maximum_length as data_length,s.numeric_precision as data_precision,s.numeric_scale as data_scale,s.is_nullable as nullable ");
        sql.append(" from information_schema.columns s,pg_attribute a, pg_class c, pg_type t ");
        // Rows of information_schema.columns are matched to pg_attribute by table name and by
        // ordinal_position equal to attnum, and pg_type then supplies each attribute's type.
        sql.append(" where  table_schema = current_schema () and s.table_name = c.relname and s.ordinal_position = a.attnum ");
        // Restricting pg_class to the current schema keeps a same-named table in another schema
        // from adding extra rows to the join.
        sql.append(" and c.relnamespace = current_schema()::regnamespace ");
        sql.append(" and a.attrelid = c.oid and a.atttypid = t.oid and s.table_name= ").append("'").append(tableName.toLowerCase()).append("' ");
        sql.append("  order by s.ordinal_position ");
        return sql.toString();
    }

    /**
     * 创建 主键 语句
     */
    @Override
    public String getCreatePkIndexSql(String tableName, PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        // Only the ALTER TABLE target is lower-cased. With table T_A and columns fid and fentryid
        // under a PRIMARY index, the result is ALTER TABLE t_a ADD CONSTRAINT pk_T_A PRIMARY
        // KEY(fid,fentryid).
        createTablePK.append("ALTER TABLE ").append(tableName.toLowerCase()).append(" ADD CONSTRAINT ");
        String constraint_name = pkInfo.getIndexName();
        String indexName = null;
        if(constraint_name.equalsIgnoreCase("PRIMARY")) {
            indexName = "pk_" + tableName;
        } else {
            // Non-PRIMARY index names are turned into the constraint name through ArchiveName.
            indexName = ArchiveName.of(constraint_name).getArchiveIndex("", "");
        }
        createTablePK.append(indexName).append(" PRIMARY KEY(");
        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            String column = pkInfo.getColumnNameList().get(i).getColumn();
            if(i > 0) {
                createTablePK.append(",");
            }
            createTablePK.append(column);
        }
        createTablePK.append(")");

        return createTablePK.toString();
    }

    /**
     * 装饰 数据默认 值，去掉 :: 及其后的类型转换部分
     */
    @Override
    public String decorateDataDefault(Object dataDefaultStr){
        // Null or empty input gives null, which getDialectColumnDesc treats as having no default.
        if(dataDefaultStr == null || dataDefaultStr.toString().length() <= 0) {
            return null;
        }

        String dataDefault = String.valueOf(dataDefaultStr);
        int castPos = dataDefault.indexOf("::");
        // The cut is made only when "::" is past position 0. 'abc'::character varying becomes
        // 'abc', and a plain 0 stays 0.
        return dataDefault.substring(0, (castPos > 0? castPos : dataDefault.length()));
    }

    /**
     * 获取配置表字段数据类型 在 当前数据库 的 对应数据类型 语句
     */
    @Override
    public String getDialectColumnDesc(Column column){
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength  = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        Object dataDefault = column.getDataDefault();
        // Names are matched case-insensitively, and unlisted ones such as DATE pass through
        // unchanged.
        if(dataType.equalsIgnoreCase("SMALLINT")){
            columnDesc.append("SMALLINT");
        }else if(dataType.equalsIgnoreCase("INT")){
            columnDesc.append("INTEGER");
        }else if(dataType.equalsIgnoreCase("BIGINT")){
            columnDesc.append("BIGINT");
        }else if(dataType.equalsIgnoreCase("CHAR")){
            columnDesc.append("CHAR (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        }else if(dataType.equalsIgnoreCase("NCHAR")){
            columnDesc.append("CHARACTER (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        }else if(dataType.equalsIgnoreCase("VARCHAR")){
            columnDesc.append("CHARACTER VARYING (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        }else if(dataType.equalsIgnoreCase("NVARCHAR")){
            //nvarchar转为varchar
            columnDesc.append("VARCHAR (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        }else if(dataType.equalsIgnoreCase("NCLOB")){
            //NCLOB转为TEXT
            columnDesc.append("TEXT");
        }else if(dataType.equalsIgnoreCase("BLOB")){
            // BLOB maps to BYTEA, PostgreSQL's binary type.
            columnDesc.append("BYTEA");
        }else if(dataType.equalsIgnoreCase("CLOB")){
            //CLOB转为TEXT
            columnDesc.append("TEXT");
        }else if(dataType.equalsIgnoreCase("DATETIME")){
            //时间类型不带时区
            columnDesc.append("TIMESTAMP WITHOUT TIME ZONE");
        }else if(dataType.equalsIgnoreCase("DECIMAL")){
            // A precision of 0 (an unconstrained NUMBER) gives a bare NUMERIC, as on Oracle.
            columnDesc.append("NUMERIC");
            if (dataPrecision > 0) {
                columnDesc.append(" (").append(dataPrecision).append(", ").append(dataScale).append(")");
            }

        }else{
            columnDesc.append(dataType);
        }

        // NULL or NOT NULL is written before DEFAULT here, because PostgreSQL accepts column
        // constraints in either order.
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");

        dataDefault = this.decorateDataDefault(dataDefault);
        // Defaults are emitted only for numeric and string types.
        if(dataDefault != null && dataDefault.toString().length() > 0){
            // Integer and DECIMAL defaults are written as they are, so a stored 0::numeric becomes
            // DEFAULT 0.
            if("BIGINT".equalsIgnoreCase(dataType) || "SMALLINT".equalsIgnoreCase(dataType)
                    || "INT".equalsIgnoreCase(dataType) || "DECIMAL".equalsIgnoreCase(dataType)){
                columnDesc.append(" DEFAULT ");
                columnDesc.append(dataDefault);
            }else if("CHAR".equalsIgnoreCase(dataType) || "NCHAR".equalsIgnoreCase(dataType) || "VARCHAR".equalsIgnoreCase(dataType) || "NVARCHAR".equalsIgnoreCase(dataType)){
                columnDesc.append(" DEFAULT ");
                // A default that is empty after trimming is replaced by the quoted literal ' ', so
                // DEFAULT is never followed by a bare blank.
                columnDesc.append((dataDefault.toString().trim().length() == 0 ? "' '" :dataDefault));
            }
        }
        // A NOT NULL VARCHAR fname of length 50 with default 'abc'::character varying yields fname
        // CHARACTER VARYING (50) NOT NULL DEFAULT 'abc'.
        return columnDesc.toString();
    }

}
