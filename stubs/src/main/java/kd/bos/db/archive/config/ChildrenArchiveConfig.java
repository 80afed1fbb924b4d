// Stand-in for the host platform's children archive config: a table joined to a parent table (entry, multi-language, table group).
package kd.bos.db.archive.config;

import java.util.Objects;

public class ChildrenArchiveConfig extends ArchiveConfig {

	private static final long serialVersionUID = 1L;

	private final ArchiveConfig parent;

	private final String joinField;

	private final boolean langTableConfig;

	/**
	 * @param joinField column of this table holding the parent's pk
	 * @param langTableConfig true for a multi-language table (rows keyed by fpkid)
	 */
	public ChildrenArchiveConfig(String name, String table, String primaryKey, String logicTable, String archiveRoute,
			ArchiveConfig parent, String joinField, boolean langTableConfig) {
		super(name, table, primaryKey, logicTable, archiveRoute);
		this.parent = parent;
		this.joinField = joinField;
		this.langTableConfig = langTableConfig;
	}

	public ArchiveConfig getParent() {
		return parent;
	}

	public String getJoinField() {
		return joinField;
	}

	public boolean isLangTableConfig() {
		return langTableConfig;
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		ChildrenArchiveConfig c = (ChildrenArchiveConfig) o;
		return langTableConfig == c.langTableConfig && Objects.equals(joinField, c.joinField)
				&& Objects.equals(parent == null ? null : parent.getTable(), c.parent == null ? null : c.parent.getTable());
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(joinField, langTableConfig, parent == null ? null : parent.getTable());
	}

	@Override
	public String toString() {
		return super.toString() + "<-" + (parent == null ? null : parent.getTable()) + "." + joinField + (langTableConfig ? " lang" : "");
	}
}
