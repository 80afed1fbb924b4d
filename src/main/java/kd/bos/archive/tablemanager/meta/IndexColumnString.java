/*
 * A column name with a direction, rendered as index DDL text.
 */
package kd.bos.archive.tablemanager.meta;

/**
 * 索引中的一个字段及其排序方向。
 */
public class IndexColumnString {

    private String column;
    private boolean asc;

    public IndexColumnString(String column, boolean asc) {
        this.column = column;
        this.asc = asc;
    }

    public String getColumn() {
        return column;
    }

    public boolean isAsc() {
        return asc;
    }

    @Override
    public String toString() {
        // Ascending columns take no suffix, because ascending is the default order; "fdate" with
        // asc false prints "fdate DESC".
        return asc ? column : column + " DESC";
    }
}
