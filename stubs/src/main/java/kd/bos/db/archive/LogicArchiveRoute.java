// Stand-in for the host platform's logic archive route: "arc1$aa" is logic part "$aa" of the physical archive key "arc1".
package kd.bos.db.archive;

public final class LogicArchiveRoute {

	private final String key;

	private final String realArchiveKey;

	private LogicArchiveRoute(String key) {
		this.key = key;
		int i = key.indexOf('$');
		this.realArchiveKey = i < 0 ? key : key.substring(0, i);
	}

	public static LogicArchiveRoute of(String key) {
		if (key == null) {
			throw new IllegalArgumentException("archive route key is null");
		}
		return new LogicArchiveRoute(key);
	}

	public String getRealArchiveKey() {
		return realArchiveKey;
	}

	@Override
	public String toString() {
		return key;
	}
}
