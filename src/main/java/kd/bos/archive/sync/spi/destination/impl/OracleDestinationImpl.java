/*
 * Builds Oracle SQL text for an archive destination: a probe for whether a table or view exists, a
 * column-metadata query over user_tab_columns, an ALTER TABLE that adds a primary key, and a
 * column definition translated from a generic type name. Each method only returns a string, and
 * the caller runs it. getDialectColumnDesc calls decorateDataDefault to strip a "::" cast from a
 * default before appending it. Table names are upper-cased with Locale.ENGLISH to match how Oracle
 * stores unquoted identifiers.
 */
package kd.bos.archive.sync.spi.destination.impl;

import java.util.Locale;

import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.db.archive.ArchiveName;

/**
 * 用于创建存放归档数据库 表的对象
 */
public class OracleDestinationImpl implements Destination {

    @Override
    public String getExistTableSql(String tableName) {
        // The query returns one row holding 1 when a table or view of that name exists in the
        // current user's schema, and no rows otherwise, so callers test for an empty result.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT 1 FROM (");
        sql.append("SELECT OBJECT_NAME TABLE_NAME,CREATED CREATE_TIME ");
        sql.append(" FROM USER_OBJECTS WHERE OBJECT_TYPE='TABLE' OR OBJECT_TYPE='VIEW' ");
        sql.append(" ) WHERE TABLE_NAME='").append(tableName.toUpperCase(Locale.ENGLISH)).append("' ");
        return sql.toString();
    }

    @Override
    public String getQueryColumnsSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select column_id as column_id, column_name as column_name,data_type as data_type ,data_default as data_default,  ");
        sql.append(" char_length as data_length,data_precision as data_precision,data_scale as data_scale,nullable as nullable ");
        // char_length is aliased as data_length, so lengths are counted in characters rather than
        // bytes, and ordering by column_id keeps the columns in table order.
        sql.append(" from user_tab_columns where  table_name = ").append("'").append(tableName.toUpperCase(Locale.ENGLISH)).append("' ");
        sql.append("  order by column_id ");
        return sql.toString();
    }

    @Override
    public String getCreatePkIndexSql(String tableName, PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(tableName.toUpperCase(Locale.ENGLISH)).append(" ADD CONSTRAINT ");
        String constraint_name = pkInfo.getIndexName();
        String indexName;
        // A key whose index name is PRIMARY, in any case, gets the constraint name pk_ plus the
        // table name as passed, which is not upper-cased. Any other name is derived through
        // ArchiveName.
        if (constraint_name.equalsIgnoreCase("PRIMARY")) {
            indexName = "pk_" + tableName;
        } else {
            indexName = ArchiveName.of(constraint_name).getArchiveIndex("", "");
        }
        createTablePK.append(indexName).append(" PRIMARY KEY(");
        int n = pkInfo.getColumnNameList().size();
        // Columns are joined by commas in list order. For table t_a with fid and fentryid this
        // gives ALTER TABLE T_A ADD CONSTRAINT pk_t_a PRIMARY KEY(fid,fentryid).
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
    public String decorateDataDefault(Object dataDefaultStr) {
        // Null or empty input returns null, which getDialectColumnDesc treats as having no DEFAULT
        // clause.
        if (dataDefaultStr == null || dataDefaultStr.toString().length() <= 0) {
            return null;
        }
        String dataDefault = String.valueOf(dataDefaultStr);
        // Text from "::" on is dropped, so 'abc'::character varying becomes 'abc'. A value with no
        // "::", or one that starts with it, is returned whole, because only positions above 0 cut.
        int castPos = dataDefault.indexOf("::");
        return dataDefault.substring(0, (castPos > 0 ? castPos : dataDefault.length()));
    }


    @Override
    public String getDialectColumnDesc(Column column) {
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        Object dataDefault = column.getDataDefault();
        // Type names are matched case-insensitively, and any name not listed here, such as DATE,
        // is written unchanged.
        if (dataType.equalsIgnoreCase("SMALLINT")) {
            columnDesc.append("NUMBER (10)");
        } else if (dataType.equalsIgnoreCase("INT")) {
            columnDesc.append("NUMBER (10)");
        } else if (dataType.equalsIgnoreCase("BIGINT")) {
            columnDesc.append("NUMBER (19)");
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            columnDesc.append("CHAR (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        } else if (dataType.equalsIgnoreCase("NCHAR")) {
            columnDesc.append("NCHAR (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        } else if (dataType.equalsIgnoreCase("VARCHAR")) {
            columnDesc.append("VARCHAR2 (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        } else if (dataType.equalsIgnoreCase("NVARCHAR")) {
            columnDesc.append("NVARCHAR2 (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            columnDesc.append("NCLOB");
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            columnDesc.append("BLOB");
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            columnDesc.append("CLOB");
        } else if (dataType.equalsIgnoreCase("DATETIME")) {
            columnDesc.append("TIMESTAMP");
        } else if (dataType.equalsIgnoreCase("DECIMAL")) {
            // A precision above 0 gives NUMERIC (p, s), so 18 and 4 give NUMERIC (18, 4).
            // Otherwise the type is a bare NUMERIC.
            if(dataPrecision > 0){
                columnDesc.append("NUMERIC (");
                columnDesc.append(dataPrecision);
                columnDesc.append(", ");
                columnDesc.append(dataScale);
                columnDesc.append(")");
            }else{
                columnDesc.append("NUMERIC");
            }
        } else {
            columnDesc.append(dataType);
        }
        dataDefault = this.decorateDataDefault(dataDefault);
        // Defaults are written only for the integer types, DECIMAL and the four string types,
        // whose names are matched case-sensitively here. A default that is empty after trimming
        // becomes the literal ' '. DEFAULT is placed before NULL or NOT NULL, the order Oracle's
        // column syntax expects.
        if (dataDefault != null && dataDefault.toString().length() > 0) {
            if ("BIGINT".equalsIgnoreCase(dataType) || "SMALLINT".equalsIgnoreCase(dataType) || "INT".equalsIgnoreCase(dataType) || "DECIMAL".equalsIgnoreCase(dataType)) {
                columnDesc.append(" DEFAULT ");
                columnDesc.append(dataDefault);
            } else if ("CHAR".equals(dataType) || "NCHAR".equals(dataType) || "VARCHAR".equals(dataType) || "NVARCHAR".equals(dataType)) {
                columnDesc.append(" DEFAULT ");
                columnDesc.append((dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault));
            }
        }
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        return columnDesc.toString();
    }

}
