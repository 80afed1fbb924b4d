// Stand-in for the host platform's archive config: one table of an entity to archive (entity name, table, pk column, logic table, archive route).
package kd.bos.db.archive.config;

import java.io.Serializable;
import java.util.Objects;

/**
 * Equal when class, entity name, table, pk column, logic table and archive route are equal;
 * ordered by table, then entity name, then archive route.
 */
public class ArchiveConfig implements Comparable<ArchiveConfig>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final String table;

	private final String primaryKey;

	private final String logicTable;

	/** Archive route key (e.g. arc1$aa). */
	private final String archiveRoute;

	public ArchiveConfig(String name, String table, String primaryKey, String logicTable, String archiveRoute) {
		this.name = name;
		this.table = table;
		this.primaryKey = primaryKey;
		this.logicTable = logicTable;
		this.archiveRoute = archiveRoute;
	}

	/** Entity number. */
	public String getName() {
		return name;
	}

	/** Physical table. */
	public String getTable() {
		return table;
	}

	/** Pk column of the table. */
	public String getPrimaryKey() {
		return primaryKey;
	}

	/** Archive-side global logic table (table plus logic suffix, e.g. t_a$aa). */
	public String getLogicTable() {
		return logicTable;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		ArchiveConfig c = (ArchiveConfig) o;
		return Objects.equals(name, c.name) && Objects.equals(table, c.table) && Objects.equals(primaryKey, c.primaryKey)
				&& Objects.equals(logicTable, c.logicTable) && Objects.equals(archiveRoute, c.archiveRoute);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass().getName(), name, table, primaryKey, logicTable, archiveRoute);
	}

	@Override
	public int compareTo(ArchiveConfig o) {
		int c = compare(table, o.table);
		if (c == 0) {
			c = compare(name, o.name);
		}
		if (c == 0) {
			c = compare(archiveRoute, o.archiveRoute);
		}
		if (c == 0) {
			c = compare(logicTable, o.logicTable);
		}
		if (c == 0) {
			c = compare(getClass().getName(), o.getClass().getName());
		}
		return c;
	}

	private static int compare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + ":" + table + "(" + primaryKey + ")->" + archiveRoute + "/" + logicTable + "]";
	}
}
