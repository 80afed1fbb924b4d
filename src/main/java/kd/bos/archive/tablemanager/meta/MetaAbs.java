/*
 * Gives the dialect implementations a shared DROP COLUMN statement and parsers that read
 * dictionary numbers, treating null as 0.
 */
package kd.bos.archive.tablemanager.meta;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 各库元数据实现的公共部分。
 */
public abstract class MetaAbs implements Imeta {

    @Override
    public void dropColumn(DBRoute dbRoute, String tabelName, String columnName) {
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + tabelName + " drop column " + columnName, true, true));
    }

    /**
     * 字典中没有长度/精度的类型返回null, 按0处理
     */
    protected long parseLongNullAsZero(String s) {
        // Trims before parsing, so " 20 " gives 20; text that is not a number throws
        // NumberFormatException.
        return s == null ? 0 : Long.parseLong(s.trim());
    }

    protected int parseIntNullAsZero(String s) {
        return s == null ? 0 : Integer.parseInt(s.trim());
    }
}
