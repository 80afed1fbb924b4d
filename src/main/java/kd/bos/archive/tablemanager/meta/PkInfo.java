/*
 * Holds a primary key's constraint name and its key columns in insertion order; queryPkInfo fills
 * it and createPkIndexSql reads it. The column list is created on the first add, so
 * getColumnNameList returns null until then.
 */
package kd.bos.archive.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

public class PkInfo {
    protected String indexName;
    protected List<IndexColumnString> columnNameList;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<IndexColumnString> getColumnNameList() {
        return columnNameList;
    }

    public void addColumn(String column, boolean asc) {
        IndexColumnString columnString = new IndexColumnString(column, asc);
        addIndexColumn(columnString);
    }

    public void addIndexColumn(IndexColumnString columnString) {
        if (columnNameList == null) {
            columnNameList = new ArrayList<>(50);
        }
        columnNameList.add(columnString);
    }
}
