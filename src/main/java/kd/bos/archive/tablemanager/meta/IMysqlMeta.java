package kd.bos.archive.tablemanager.meta;

import kd.bos.db.DBRoute;

/**
 * MySQL 特有的元数据操作。
 */
public interface IMysqlMeta extends Imeta {

    /**
     * 返回 SHOW CREATE TABLE 的建表语句; 表不存在时抛出异常
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @return 建表语句
     */
    String getCreateTableSql(DBRoute dbRoute, String tableName);
}
