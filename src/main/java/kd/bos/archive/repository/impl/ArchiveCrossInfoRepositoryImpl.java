/*
 * Accumulates archived row counts per task and route, sums them per entity and route, and reports
 * a task's earliest route.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.id.ID;

/**
 * One row per task and archive route with the number of rows the task moved there.
 */
public class ArchiveCrossInfoRepositoryImpl implements ArchiveCrossInfoRepository {

	public static final ArchiveCrossInfoRepositoryImpl instance = new ArchiveCrossInfoRepositoryImpl();

	private static final String TABLE = "t_cbs_archi_crossinfo";

	private ArchiveCrossInfoRepositoryImpl() {
	}

	@Override
	public long count(String entityName, String archiveRoute, Date startTime) {
		List<Object> params = new ArrayList<>(3);
		params.add(entityName);
		params.add(archiveRoute);
		String sql = "select coalesce(sum(ftotalcount), 0) from " + TABLE + " where fentitynumber = ? and farchiveroute = ?";
		// Without startTime no time filter is added, so the sum covers every row ever recorded;
		// coalesce turns an empty sum into 0.
		if (startTime != null) {
			sql += " and fcreatetime >= ?";
			params.add(startTime);
		}
		return Sql.count(sql, params.toArray());
	}

	@Override
	public ArchiveCrossInfoEntity loadCrossInfoByTaskId(long taskId) {
		// Rows are ordered by creation time with fid as tie-break, so the task's earliest route
		// row is returned; only the route is mapped.
		return Sql.one("select top 1 farchiveroute from " + TABLE
				+ " where ftaskid = ? order by fcreatetime, fid", new Object[] { taskId }, rs -> {
					ArchiveCrossInfoEntity e = new ArchiveCrossInfoEntity();
					e.setArchiveRoute(rs.getString("farchiveroute"));
					return e;
				});
	}

	@Override
	public synchronized void saveCrossInfo(long taskId, String entitynumber, String archiveRoute, long count) {
		// Adds to an existing total first and inserts only when no row matched. Example: saving
		// 100 then 50 for the same task and route inserts 100, then updates it to 150. The
		// synchronized method keeps two callers in this JVM from both inserting.
		int n = Sql.execute("update " + TABLE + " set ftotalcount = ftotalcount + ? where ftaskid = ? and farchiveroute = ?",
				new Object[] { count, taskId, archiveRoute });
		if (n == 0) {
			Sql.execute("insert into " + TABLE + " (fid, ftaskid, fentitynumber, farchiveroute, ftotalcount, fcreatetime) values (?,?,?,?,?,?)",
					new Object[] { ID.genLongId(), taskId, entitynumber, archiveRoute, count, new Date() });
		}
	}
}
