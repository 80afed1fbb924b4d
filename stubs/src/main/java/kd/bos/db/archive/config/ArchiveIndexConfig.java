// Stand-in for the host platform's archive index config: the index fields (columns) kept for an archived entity.
package kd.bos.db.archive.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ArchiveIndexConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Entity number. */
	private String name;

	private List<String> indexFields = new ArrayList<>();

	public ArchiveIndexConfig(String name, List<String> indexFields) {
		this.name = name;
		setIndexFields(indexFields);
	}

	/** Column names. */
	public List<String> getIndexFields() {
		return indexFields;
	}

	public void setIndexFields(List<String> indexFields) {
		this.indexFields = indexFields == null ? new ArrayList<>() : new ArrayList<>(indexFields);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ArchiveIndexConfig && Objects.equals(name, ((ArchiveIndexConfig) o).name)
				&& Objects.equals(indexFields, ((ArchiveIndexConfig) o).indexFields);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, indexFields);
	}

	@Override
	public String toString() {
		return "ArchiveIndexConfig[" + name + ":" + indexFields + "]";
	}
}
