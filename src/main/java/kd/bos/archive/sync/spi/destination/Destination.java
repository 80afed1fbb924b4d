/*
 * Database-dialect SQL builders for destination tables: checking that a table exists, reading its
 * columns, adding a primary key and rendering column definitions. Implementations are picked per
 * connection type by DestinationFactory.
 */
package kd.bos.archive.sync.spi.destination;

import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.PkInfo;

public interface Destination {
	
	/**
	 * 生成表是否存在sql
	 */
	public String getExistTableSql(String tableName);
	
	/**
	 * 生成创建主键索引的sql
	 */
	public String getCreatePkIndexSql(String tableName, PkInfo pkInfo);
	
	/**
	 * 查询表所有列名的sql
	 */
	public String getQueryColumnsSql(String tableName);
	
	
	/**
	 * 装饰默认值
	 */
	public String decorateDataDefault(Object dataDefaultStr);
	
	/**
	 * 数据库方言获取列描述
	 */
	public String getDialectColumnDesc(Column column);
}
