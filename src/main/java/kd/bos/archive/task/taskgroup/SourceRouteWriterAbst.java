package kd.bos.archive.task.taskgroup;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;

/**
 * Base of the writers whose middle tables live on a source route (the archive task's fromRoute, the
 * sync task's route): the type of that database and the helpers for recovery deletes.
 */
public abstract class SourceRouteWriterAbst extends WriterAbst {

	/**
	 * Most pks in one delete statement.
	 */
	public static final int DELETE_PAGE_SIZE = 500;

	private final DBRoute sourceRoute;

	/**
	 * Type of the source database, where the middle tables live.
	 */
	protected DBType dbType;

	protected SourceRouteWriterAbst(BaseConfiguration configuration, DBRoute sourceRoute, IProgress progress) {
		super(configuration, progress);
		this.sourceRoute = sourceRoute;
		// Read once here from the source route. Because the super call runs first, subclasses can
		// use it from their own constructors on.
		this.dbType = DB.getDBType(sourceRoute);
	}

	/**
	 * Deletes the rows of the table on the source route whose key is one of the pks, so that a
	 * batch written again after a restart does not duplicate the rows an earlier run left behind.
	 */
	protected void deleteDuplicate(String table, String keyField, List<Object> pks) {
		// An empty pks list gives no chunk and so no delete statement. 1,200 pks give three
		// statements, of 500, 500 and 200 pks.
		for (List range : deleteSplitList(pks)) {
			SqlBuilder delSql = new SqlBuilder();
			delSql.append("/*dialect*/");
			delSql.append("/*XDB:NO_SHARDING*/");
			delSql.append("delete from ").append(table).append(" where ").appendIn(keyField, range);
			ArchiveUtil.wrapSqlBuilderExecute(sourceRoute, delSql);
		}
	}

	/**
	 * Cuts the pks into chunks of at most DELETE_PAGE_SIZE for IN lists.
	 */
	@SuppressWarnings("rawtypes")
	protected List<List> deleteSplitList(List<Object> pks) {
		// Capacity is the chunk count plus one spare: 1,000 pks reserve 3 slots for 2 chunks, and
		// 1,200 pks reserve 3 slots for 3 chunks.
		List<List> ret = new ArrayList<>(pks.size() / DELETE_PAGE_SIZE + 1);
		for (int from = 0; from < pks.size(); from += DELETE_PAGE_SIZE) {
			// Each chunk is copied into a new list, so it does not stay a view on the caller's
			// list.
			ret.add(new ArrayList<>(pks.subList(from, Math.min(from + DELETE_PAGE_SIZE, pks.size()))));
		}
		return ret;
	}
}
