package kd.bos.archive.enums;

/**
 * Filter type of an archive rule; the key is also the JSON key of the rule's condition.
 */
public enum ArchiveConfigFilterTypeEnum {

	BILL("bill"),
	CUSTOM("custom");

	private String key;

	ArchiveConfigFilterTypeEnum(String key) {
		this.key = key;
	}

	/**
	 * Exact, case-sensitive key match; an unknown or null key gives null.
	 */
	public static ArchiveConfigFilterTypeEnum from(String key) {
		for (ArchiveConfigFilterTypeEnum type : ArchiveConfigFilterTypeEnum.values()) {
			// key is never null, so a null argument simply matches nothing.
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
