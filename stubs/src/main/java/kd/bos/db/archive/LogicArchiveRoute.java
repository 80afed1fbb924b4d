// Stand-in for the host platform's logic archive route: "arc1$aa" is logic part "$aa" of the physical archive key "arc1".
package kd.bos.db.archive;

public final class LogicArchiveRoute {

	private final String key;

	private final String realArchiveKey;

	private final String logicSuffix;

	private LogicArchiveRoute(String key) {
		this.key = key;
		int i = key.indexOf('$');
		this.realArchiveKey = i < 0 ? key : key.substring(0, i);
		this.logicSuffix = i < 0 ? "" : key.substring(i);
	}

	public static LogicArchiveRoute of(String key) {
		if (key == null) {
			throw new IllegalArgumentException("archive route key is null");
		}
		return new LogicArchiveRoute(key);
	}

	public String getKey() {
		return key;
	}

	public String getRealArchiveKey() {
		return realArchiveKey;
	}

	/** "$aa" of "arc1$aa"; empty without one. */
	public String getLogicSuffix() {
		return logicSuffix;
	}

	@Override
	public String toString() {
		return key;
	}
}
