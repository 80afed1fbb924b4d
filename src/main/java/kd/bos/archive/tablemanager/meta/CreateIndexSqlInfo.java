/*
 * Holds an index name together with the CREATE INDEX statement built for it; MysqlMetaImpl fills
 * both fields and returns a list of these from createIndexSql.
 */
package kd.bos.archive.tablemanager.meta;

public class CreateIndexSqlInfo {

    /**
     * 索引名称
     */
    private String indexName;
    /**
     * 创建索引SQL语句
     */
    private String createIndexSql;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }
}
