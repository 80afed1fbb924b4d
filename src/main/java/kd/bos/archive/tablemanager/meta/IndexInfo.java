/*
 * Extends PkInfo with whether the index is unique, its index type, and the CREATE INDEX text the
 * database returns.
 */
package kd.bos.archive.tablemanager.meta;

/**
 * 非主键索引信息: 在主键信息之上加唯一标识、索引类型(MySQL, 如 FULLTEXT)和库返回的建索引语句(Oracle/PG)。
 */
public class IndexInfo extends PkInfo {

    private boolean unique;
    private String indexType;
    private String createIndexSql;

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }
}
