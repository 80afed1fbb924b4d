package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * Status of a main, split or sub task; the key is the value stored in ftaskstatus.
 */
public enum ArchiveTaskStatusEnum {

	UNEXECUTED("0", new MultiLangEnumBridge("未执行", "ArchiveTaskStatusEnum_0", "bos-archive")),
	EXECUTING("1", new MultiLangEnumBridge("执行中", "ArchiveTaskStatusEnum_1", "bos-archive")),
	SUCCESS("2", new MultiLangEnumBridge("执行成功", "ArchiveTaskStatusEnum_2", "bos-archive")),
	FAILED("3", new MultiLangEnumBridge("执行失败", "ArchiveTaskStatusEnum_3", "bos-archive")),
	TERMINATED("4", new MultiLangEnumBridge("已终止", "ArchiveTaskStatusEnum_4", "bos-archive")),
	PAUSE("5", new MultiLangEnumBridge("已暂停", "ArchiveTaskStatusEnum_5", "bos-archive")),
	CASCADE("7", new MultiLangEnumBridge("级联等待", "ArchiveTaskStatusEnum_6", "bos-archive"));

	private String key;
	private MultiLangEnumBridge multiLangBridge;

	ArchiveTaskStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}

	/**
	 * Exact, case-sensitive key match; an unknown or null key gives null.
	 */
	public static ArchiveTaskStatusEnum from(String key) {
		for (ArchiveTaskStatusEnum type : ArchiveTaskStatusEnum.values()) {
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
