/*
 * Enumerates the archive sub-task kinds, each pairing a stored string key with a localized label,
 * and from maps a stored key back to its constant.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ArchiveSubTaskTypeEnum {

    SAME("same", new MultiLangEnumBridge("同库迁移", "ArchiveSubTaskTypeEnum_0", "bos-archive")),
    CROSS("cross", new MultiLangEnumBridge("跨库迁移", "ArchiveSubTaskTypeEnum_1", "bos-archive")),
    CLEAN("clean", new MultiLangEnumBridge("数据清理", "ArchiveSubTaskTypeEnum_2", "bos-archive"));

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveSubTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Scans values() comparing each constant's key with equals, so an unknown key or a null key
     * yields null rather than an exception.
     */
    public static ArchiveSubTaskTypeEnum from(String key) {
        for (ArchiveSubTaskTypeEnum type : ArchiveSubTaskTypeEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}
