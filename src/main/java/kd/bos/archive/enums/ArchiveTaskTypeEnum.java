package kd.bos.archive.enums;

/**
 * Type of an archive task, stored in ftasktype.
 */
public enum ArchiveTaskTypeEnum {

	ARCHIVE("archive"),
	UNARCHIVE("unarchive"),
	DATACLEAN("dataclean"),
	DATASYNC("datasync");

	private String key;

	ArchiveTaskTypeEnum(String key) {
		this.key = key;
	}

	/**
	 * Exact, case-sensitive key match; an unknown or null key gives null.
	 */
	public static ArchiveTaskTypeEnum from(String key) {
		// The match is case-sensitive, so "Archive" gives null rather than ARCHIVE.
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
}
