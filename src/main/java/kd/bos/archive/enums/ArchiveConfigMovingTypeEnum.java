package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * Moving type of an archive rule (fmovingtype).
 */
public enum ArchiveConfigMovingTypeEnum {

	ARCHIVE("0", new MultiLangEnumBridge("归档", "ArchiveConfigMovingTypeEnum_0", "bos-archive")),
	CLEAR("1", new MultiLangEnumBridge("清理", "ArchiveConfigMovingTypeEnum_1", "bos-archive")),
	SYNC("2", new MultiLangEnumBridge("同步", "ArchiveConfigMovingTypeEnum_2", "bos-archive"));

	private String key;
	private MultiLangEnumBridge multiLangBridge;

	ArchiveConfigMovingTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}

	/**
	 * Exact, case-sensitive key match; an unknown or null key gives null.
	 */
	public static ArchiveConfigMovingTypeEnum from(String key) {
		for (ArchiveConfigMovingTypeEnum type : ArchiveConfigMovingTypeEnum.values()) {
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
