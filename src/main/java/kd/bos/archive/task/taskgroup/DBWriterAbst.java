/*
 * Holds the task's DB configuration for the database writers and adds a pk existence check; the
 * source route passed up is always the configuration's fromRoute.
 */
package kd.bos.archive.task.taskgroup;

import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Base of the database writers: the task's DB configuration; the source database is its fromRoute.
 */
public abstract class DBWriterAbst extends SourceRouteWriterAbst {

	protected DBConfiguration configuration;

	public DBWriterAbst(DBConfiguration configuration, IProgress progress) {
		super(configuration, configuration.getFromRoute(), progress);
		this.configuration = configuration;
	}

	protected boolean existsPK(DBRoute route, String table, String pkField, Object pk) {
		String sql = "/*dialect*//*XDB:NO_SHARDING*/select top 1 " + pkField + " from " + table + " where " + pkField + " = ?";
		// Only whether a first row exists is checked. The pk is bound as a parameter, while the
		// table and field names are written into the SQL text.
		return DB.query(route, sql, new Object[] { pk }, rs -> rs.next());
	}
}
