package kd.bos.archive.enums;

/**
 * Status of a main, split or sub task; the key is the value stored in ftaskstatus.
 */
public enum ArchiveTaskStatusEnum {

	UNEXECUTED("0"),
	EXECUTING("1"),
	SUCCESS("2"),
	FAILED("3"),
	TERMINATED("4"),
	PAUSE("5"),
	/**
	 * CASCADE has ordinal 6 but key "7", so a key cannot be derived from ordinal().
	 */
	CASCADE("7");

	private String key;

	ArchiveTaskStatusEnum(String key) {
		this.key = key;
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
}
