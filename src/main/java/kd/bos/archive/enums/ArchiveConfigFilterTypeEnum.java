package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * Filter type of an archive rule; the key is also the JSON key of the rule's condition.
 */
public enum ArchiveConfigFilterTypeEnum {

	BILL("bill", new MultiLangEnumBridge("单据过滤", "ArchiveConfigFilterTypeEnum_0", "bos-archive")),
	CUSTOM("custom", new MultiLangEnumBridge("自定义插件", "ArchiveConfigFilterTypeEnum_1", "bos-archive"));

	private String key;
	private MultiLangEnumBridge multiLangBridge;

	ArchiveConfigFilterTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}

	/**
	 * Exact, case-sensitive key match; an unknown or null key gives null.
	 */
	public static ArchiveConfigFilterTypeEnum from(String key) {
		for (ArchiveConfigFilterTypeEnum type : ArchiveConfigFilterTypeEnum.values()) {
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
