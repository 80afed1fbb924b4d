/*
 * MySQL dialect. The existence and column queries read INFORMATION_SCHEMA for the current schema
 * and compare table names case-insensitively. The primary-key statement keeps the table name as
 * given. The column definition maps national character types to CHAR/VARCHAR and large objects to
 * LONGTEXT/LONGBLOB. Defaults are cleaned by decorateDataDefault before rendering.
 */
package kd.bos.archive.sync.spi.destination.impl;

import java.util.Locale;

import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.PkInfo;

public class MysqlDestinationImpl implements Destination {

	@Override
	public String getExistTableSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        // The derived table exposes name, type and schema. The outer query filters on schema and
        // name and returns 1 for a match.
        sql.append("SELECT 1 FROM (");
        sql.append(" select TABLE_NAME, case when TABLE_TYPE = 'BASE TABLE' then 'U' else 'V' end TABLE_XTYPE, TABLE_SCHEMA ");
        sql.append(" from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = SCHEMA()");
        sql.append(" )AS KSQL_USERTABLES WHERE TABLE_SCHEMA = SCHEMA() ");
        // Both sides are upper-cased, so the match does not depend on the server's name case rules.
        sql.append("  AND (UPPER(TABLE_NAME)='").append(tableName.toUpperCase(Locale.ENGLISH)).append("')");
        return sql.toString();	
	}

	@Override
	public String getQueryColumnsSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        // Columns are aliased to the same names as in the Hana query and ordered by position, so
        // the definitions come back in table order.
        sql.append(" select ordinal_position as column_id, column_name as column_name,data_type as data_type ,column_default as data_default,  ");
        sql.append(" character_maximum_length as data_length,numeric_precision as data_precision,numeric_scale as data_scale,is_nullable as nullable ");
        sql.append(" from information_schema.columns ");
        sql.append(" where  table_schema = schema() and (upper(table_name)= ").append("'").append(tableName.toUpperCase(Locale.ENGLISH)).append("') ");
        sql.append(" order by ordinal_position ");
        return sql.toString();
	}

	@Override
	public String getCreatePkIndexSql(String tableName, PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        // Unlike the table-name lookups above, the name is not upper-cased here.
        createTablePK.append("ALTER TABLE ").append(tableName).append(" ADD ");
        createTablePK.append(" PRIMARY KEY(");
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
	public String decorateDataDefault(Object dataDefaultStr) {
    	if(dataDefaultStr == null || dataDefaultStr.toString().length() <= 0) {
    		return null;
    	}
    	String dataDefault = String.valueOf(dataDefaultStr);
    	// Cuts off a "::" cast suffix, so "0::numeric" becomes "0". A null or empty value returns
    	// null, and no DEFAULT clause is written.
    	int castPos = dataDefault.indexOf("::");
    	return dataDefault.substring(0, castPos > 0 ? castPos : dataDefault.length());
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
        // Maps generic type names to MySQL types. Both NCHAR and NVARCHAR lose the national prefix
        // and keep their length.
        if (dataType.equalsIgnoreCase("SMALLINT")) {
            columnDesc.append("SMALLINT");
        } else if (dataType.equalsIgnoreCase("INT")) {
            columnDesc.append("INT");
        } else if (dataType.equalsIgnoreCase("BIGINT")) {
            // BIGINT always gets display width 20, whatever the source length.
            columnDesc.append("BIGINT(20)");
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            columnDesc.append("CHAR (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        } else if (dataType.equalsIgnoreCase("NCHAR")) {
            columnDesc.append("CHAR (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        } else if (dataType.equalsIgnoreCase("VARCHAR")) {
            columnDesc.append("VARCHAR (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        } else if (dataType.equalsIgnoreCase("NVARCHAR")) {
            columnDesc.append("VARCHAR (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            columnDesc.append("LONGTEXT");
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            columnDesc.append("LONGBLOB");
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            columnDesc.append("LONGTEXT");
        } else if (dataType.equalsIgnoreCase("DATETIME")) {
            columnDesc.append("DATETIME");
        } else if (dataType.equalsIgnoreCase("DECIMAL")) {
            // DECIMAL becomes NUMERIC with precision and scale: 18 and 2 give "NUMERIC (18, 2)".
            columnDesc.append("NUMERIC (");
            columnDesc.append(dataPrecision);
            columnDesc.append(", ");
            columnDesc.append(dataScale);
            columnDesc.append(")");
        } else {
            //其他类型按原类型名输出
            columnDesc.append(dataType);
        }
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        dataDefault = this.decorateDataDefault(dataDefault);
        if (dataDefault != null) {
            columnDesc.append(" DEFAULT ");
            // A whitespace-only default is written as "' '". For example, VARCHAR column FNUMBER
            // with length 30, nullable, default " " renders "FNUMBER VARCHAR (30) NULL DEFAULT '
            // '".
            columnDesc.append(dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault);
        }
        return columnDesc.toString();
	}

}
