/*
 * Hana dialect. The table-existence and column queries read the system catalog of the current
 * schema, with the table name upper-cased. The primary-key statement and column definitions are
 * rendered from generic column metadata. getDialectColumnDesc uses decorateDataDefault to clean
 * the default value before appending it.
 */
package kd.bos.archive.sync.spi.destination.impl;

import com.google.common.base.Preconditions;

import java.util.Locale;

import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.PkInfo;

public class HanaDestinationImpl implements Destination {
	
	private static final String EXIST_TABLE_SQL = "select 1 from sys.tables where schema_name=current_schema and table_name='%s'";
	/**
	 * Columns are aliased to the same names as in the MySQL query, so callers read one result
	 * shape. Hana's length feeds both data_length and data_precision.
	 */
	private static final String QUERY_COLUMN_SQL = "select position as column_id, column_name as column_name, data_type_name as data_type,default_value as data_default, length as data_length, length as data_precision, scale as data_scale, is_nullable as nullable from sys.table_columns where schema_name = current_schema and table_name = '%s'";

	@Override
	public String getExistTableSql(String tableName) {
		Preconditions.checkNotNull(tableName, "tableName can not be null");
        // Upper-casing uses the English locale, so the result does not depend on locale-specific
        // case rules. The name is placed directly inside the quoted literal.
        return String.format(EXIST_TABLE_SQL, tableName.toUpperCase(Locale.ENGLISH));	
	}
	
    @Override
    public String getCreatePkIndexSql(String tableName, PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(tableName.toUpperCase(Locale.ENGLISH )).append(" ADD ");
        createTablePK.append(" PRIMARY KEY(");
        // Key columns are joined with commas: [FID, FSEQ] on table t gives "ALTER TABLE T ADD
        // PRIMARY KEY(FID,FSEQ)".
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
    public String getQueryColumnsSql(String tableName) {
		Preconditions.checkNotNull(tableName, "tableName can not be null");
        return String.format(QUERY_COLUMN_SQL, tableName.toUpperCase(Locale.ENGLISH));
    }
    
    @Override
    public String decorateDataDefault(Object dataDefaultStr) {
    	// A null or empty default returns null, which makes getDialectColumnDesc omit the DEFAULT
    	// clause.
    	if(dataDefaultStr == null || dataDefaultStr.toString().length() <= 0) {
    		return null;
    	}
    	String dataDefault = String.valueOf(dataDefaultStr);
    	// Cuts off a "::" cast suffix, so "0::numeric" becomes "0". castPos must be above 0, so a
    	// value starting with "::" is kept whole.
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
        // Maps generic type names to Hana types. CHAR becomes VARCHAR while NCHAR becomes CHAR,
        // and INT becomes INTEGER.
        if (dataType.equalsIgnoreCase("SMALLINT")) {
            columnDesc.append("SMALLINT");
        } else if (dataType.equalsIgnoreCase("INT")) {
            columnDesc.append("INTEGER");
        } else if (dataType.equalsIgnoreCase("BIGINT")) {
            columnDesc.append("BIGINT");
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            columnDesc.append("VARCHAR (");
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
            columnDesc.append("NVARCHAR (");
            columnDesc.append(dataLength);
            columnDesc.append(")");
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            // NCLOB, BLOB and CLOB keep Hana's own names. Unlisted types pass through under their
            // source name.
            columnDesc.append("NCLOB");
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            columnDesc.append("BLOB");
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            columnDesc.append("CLOB");
        } else if (dataType.equalsIgnoreCase("DATETIME")) {
            columnDesc.append("TIMESTAMP");
        } else if (dataType.equalsIgnoreCase("DECIMAL")) {
            columnDesc.append("DECIMAL (");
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
            // A whitespace-only default is written as "' '". For example, NVARCHAR column FNAME
            // with length 50, not nullable, default " " renders "FNAME NVARCHAR (50) NOT NULL
            // DEFAULT ' '". Other defaults are appended untrimmed.
            columnDesc.append(dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault);
        }
        return columnDesc.toString();
    }
}
