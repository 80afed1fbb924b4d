/*
 * Stores the sub tasks of a split task in one table, keyed by fparentid (the split task id) and
 * ftasktype. Sub tasks are inserted UNEXECUTED and listed oldest first. A worker claims one with a
 * conditional UNEXECUTED to EXECUTING update, then ends it with an unconditional SUCCESS or FAILED
 * update. countSubTaskUnclosed tells whether a split task still has work of a type. Every
 * statement goes through the Sql helpers, and each write returns the changed row count.
 */
package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.id.ID;

public class ArchiveSubTaskRepositoryImpl implements ArchiveSubTaskRepository {

	/**
	 * Single shared instance; the constructor is private, so callers use this field.
	 */
	public static final ArchiveSubTaskRepositoryImpl instance = new ArchiveSubTaskRepositoryImpl();

	private static final String TABLE = "t_cbs_archi_subtask";
	/**
	 * map reads exactly these five columns, so any column map needs must be added here.
	 */
	private static final String SELECT = "select fid, fentitynumber, fmvtable, ftasktype, fprogresssign from " + TABLE;

	private static final String UNEXECUTED = ArchiveTaskStatusEnum.UNEXECUTED.getKey();
	private static final String EXECUTING = ArchiveTaskStatusEnum.EXECUTING.getKey();
	private static final String SUCCESS = ArchiveTaskStatusEnum.SUCCESS.getKey();
	private static final String FAILED = ArchiveTaskStatusEnum.FAILED.getKey();

	private ArchiveSubTaskRepositoryImpl() {
	}

	@Override
	public int setSubTaskUnexecuted(List<Long> parentIds) {
		// Returns 0 without SQL, since an empty list would render as "in ()".
		if (parentIds == null || parentIds.isEmpty()) {
			return 0;
		}
		// Parameter order follows the placeholders: new status, time, excluded status, then the
		// ids.
		List<Object> params = new ArrayList<>(parentIds.size() + 3);
		params.add(UNEXECUTED);
		params.add(new Date());
		params.add(SUCCESS);
		params.addAll(parentIds);
		// Rows already SUCCESS keep their status, so a rerun redoes only unfinished sub tasks; ids
		// [7, 9] give "in (?,?)" and five parameters.
		return Sql.execute("update " + TABLE + " set ftaskstatus = ?, fmodifytime = ? where ftaskstatus <> ? and fparentid in ("
				+ Sql.marks(parentIds.size()) + ")", params.toArray());
	}

	@Override
	public List<ArchiveSubTaskEntity> loadUnexecutedSubTaskList(long splitTaskId, ArchiveSubTaskTypeEnum type) {
		return Sql.list(SELECT + " where fparentid = ? and ftasktype = ? and ftaskstatus = ? order by fcreatetime, fid",
				new Object[] { splitTaskId, type.getKey(), UNEXECUTED }, ArchiveSubTaskRepositoryImpl::map);
	}

	@Override
	public long countSubTaskUnclosed(long splitTaskId, ArchiveSubTaskTypeEnum type) {
		// Anything not SUCCESS counts, FAILED and EXECUTING included; 0 means every sub task of
		// that type is done.
		return Sql.count("select count(*) from " + TABLE + " where fparentid = ? and ftasktype = ? and ftaskstatus <> ?",
				new Object[] { splitTaskId, type.getKey(), SUCCESS });
	}

	@Override
	public int updateSubTaskExecuting(long subTaskId) {
		// Returns 1 only while the row is still UNEXECUTED; 0 means another worker claimed it
		// first.
		return Sql.setStatus(TABLE, subTaskId, UNEXECUTED, EXECUTING);
	}

	@Override
	public int setSubTaskFailedBySubTaskId(long subTaskId) {
		// A null from makes Sql.setStatus overwrite whatever status the row has.
		return Sql.setStatus(TABLE, subTaskId, null, FAILED);
	}

	@Override
	public int updateSubTaskSuccess(long subTaskId) {
		return Sql.setStatus(TABLE, subTaskId, null, SUCCESS);
	}

	@Override
	public boolean checkExistsSubTask(long splitTaskId, String table, ArchiveSubTaskTypeEnum type) {
		// Table names match case-insensitively, so "T_A" and "t_a" are the same sub task.
		return Sql.count("select count(*) from " + TABLE + " where fparentid = ? and lower(fmvtable) = lower(?) and ftasktype = ?",
				new Object[] { splitTaskId, table, type.getKey() }) > 0;
	}

	@Override
	public int insertSubTask(long splitTaskId, String mvtable, String entitynumber, ArchiveSubTaskTypeEnum type) {
		Date now = new Date();
		// Create and modify time share one timestamp.
		return Sql.execute("insert into " + TABLE + " (fid, fparentid, fentitynumber, fmvtable, ftasktype, ftaskstatus, fcreatetime, fmodifytime) "
				+ "values (?,?,?,?,?,?,?,?)", new Object[] { ID.genLongId(), splitTaskId, entitynumber, mvtable, type.getKey(), UNEXECUTED, now, now });
	}

	@Override
	public int updateProgress(long id, String progresssign, String progressdesc) {
		return Sql.updateProgress(TABLE, id, progresssign, progressdesc);
	}


	/**
	 * Task type text is turned into the enum by ArchiveSubTaskTypeEnum.from.
	 */
	static ArchiveSubTaskEntity map(ResultSet rs) throws SQLException {
		ArchiveSubTaskEntity e = new ArchiveSubTaskEntity();
		e.setId(rs.getLong("fid"));
		e.setEntitynumber(rs.getString("fentitynumber"));
		e.setMvtable(rs.getString("fmvtable"));
		e.setTasktype(ArchiveSubTaskTypeEnum.from(rs.getString("ftasktype")));
		e.setProgresssign(rs.getString("fprogresssign"));
		return e;
	}
}
