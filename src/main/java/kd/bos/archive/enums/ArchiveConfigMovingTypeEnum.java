package kd.bos.archive.enums;

/**
 * Moving type of an archive rule (fmovingtype).
 */
public enum ArchiveConfigMovingTypeEnum {

	/**
	 * Digit strings exactly as stored in fmovingtype. from() compares text, so "00" does not match
	 * ARCHIVE.
	 */
	ARCHIVE("0"),
	CLEAR("1"),
	SYNC("2");

	private String key;

	ArchiveConfigMovingTypeEnum(String key) {
		this.key = key;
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
}
