package kd.bos.archive.task.config;

/**
 * 归档索引字段定义: 字段所在的表(实体表或分组表 alias_group)、字段名和字段类型。
 */
public class ArchiveIndexDefine {

    /**
     * Immutable once built. Neither value is null-checked.
     */
    private final String field;
    private final ArchiveFieldType type;

    /** The table is not kept (nothing reads it); the callers still name it. */
    public ArchiveIndexDefine(String table, String field, ArchiveFieldType type) {
        this.field = field;
        this.type = type;
    }

    public String getField() {
        return field;
    }

    public ArchiveFieldType getType() {
        return type;
    }
}
