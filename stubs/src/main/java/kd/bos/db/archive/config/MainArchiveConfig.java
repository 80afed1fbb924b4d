// Stand-in for the host platform's main archive config: the main table of the archived entity.
package kd.bos.db.archive.config;

public class MainArchiveConfig extends ArchiveConfig {

	private static final long serialVersionUID = 1L;

	public MainArchiveConfig(String name, String table, String primaryKey, String logicTable, String archiveRoute) {
		super(name, table, primaryKey, logicTable, archiveRoute);
	}
}
