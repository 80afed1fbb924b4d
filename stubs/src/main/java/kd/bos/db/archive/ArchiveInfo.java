// Stand-in for the host platform's archive info: one archive database of a business route (key and display name).
package kd.bos.db.archive;

import java.util.Objects;

public class ArchiveInfo {

	private final String key;

	private final String name;

	public ArchiveInfo(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ArchiveInfo && Objects.equals(key, ((ArchiveInfo) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}

	@Override
	public String toString() {
		return key + "(" + name + ")";
	}
}
