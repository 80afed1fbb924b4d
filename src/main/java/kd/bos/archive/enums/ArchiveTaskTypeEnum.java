package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * Type of an archive task, stored in ftasktype.
 */
public enum ArchiveTaskTypeEnum {

	ARCHIVE("archive", new MultiLangEnumBridge("归档", "ArchiveTaskTypeEnum_0", "bos-archive")),
	UNARCHIVE("unarchive", new MultiLangEnumBridge("反归档", "ArchiveTaskTypeEnum_1", "bos-archive")),
	DATACLEAN("dataclean", new MultiLangEnumBridge("数据清理", "ArchiveTaskTypeEnum_2", "bos-archive")),
	DATASYNC("datasync", new MultiLangEnumBridge("数据补采", "ArchiveTaskTypeEnum_3", "bos-archive"));

	private String key;
	private MultiLangEnumBridge multiLangBridge;

	ArchiveTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}

	/**
	 * Exact, case-sensitive key match; an unknown or null key gives null.
	 */
	public static ArchiveTaskTypeEnum from(String key) {
		for (ArchiveTaskTypeEnum type : ArchiveTaskTypeEnum.values()) {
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
