package kd.bos.archive.task.config;

/**
 * 归档索引字段类型: pk索引表(ArchiveName.getArchivePkTable)上索引字段的列类型。
 */
public enum ArchiveFieldType {
    /** int default 0 */
    INTEGER,
    /** varchar(255) default ' ' */
    STRING,
    /** datetime */
    DATE,
    /** bigint default 0 */
    LONG
}
