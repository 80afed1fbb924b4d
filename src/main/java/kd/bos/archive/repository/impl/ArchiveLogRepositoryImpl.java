/*
 * Appends task log rows and reads the time of an entity's newest log.
 */
package kd.bos.archive.repository.impl;

import java.util.Date;

import kd.bos.archive.entity.ArchiveLogEntity;
import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.id.ID;

public class ArchiveLogRepositoryImpl implements ArchiveLogRepository {

	public static final ArchiveLogRepositoryImpl instance = new ArchiveLogRepositoryImpl();

	private ArchiveLogRepositoryImpl() {
	}

	@Override
	public void insertLog(long taskId, String entitynumber, String message, String type) {
		// Each row gets a fresh id and the current time, which loadLatestLog sorts on.
		Sql.execute("insert into t_cbs_archi_log (fid, ftaskid, fentitynumber, fmessage, ftype, fcreatetime) values (?,?,?,?,?,?)",
				new Object[] { ID.genLongId(), taskId, entitynumber, message, type, new Date() });
	}

	@Override
	public ArchiveLogEntity loadLatestLog(String entitynumber) {
		// Newest first, with fid descending as tie-break for equal times; only the creation time
		// is mapped.
		return Sql.one("select top 1 fcreatetime from t_cbs_archi_log where fentitynumber = ? "
				+ "order by fcreatetime desc, fid desc", new Object[] { entitynumber }, rs -> {
					ArchiveLogEntity e = new ArchiveLogEntity();
					e.setCreatetime(rs.getTimestamp("fcreatetime"));
					return e;
				});
	}
}
