/*
 * Persists archive tasks in one table and drives them through status and node changes. Tasks are
 * created in batches from rule configs, from basic-data numbers for sync, as cascade children of a
 * parent, or singly as reverse tasks. All of them go through INSERT and the row helper. Workers
 * list tasks by status, claim one through claim, advance its node with setNextTaskNode, and end it
 * with updateSuccess, updateCascade or a status change. setTaskUnexecuted puts a task back in the
 * queue. A cascade parent tracks its outstanding children in fbarriercount, which
 * updateBarriercount sets and decrBarriercount lowers.
 */
package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.id.ID;

/**
 * Tasks start at node TASKSTART with status UNEXECUTED; a top task has parentid 0 and rootid = its own id, a cascade
 * child has the parent's id and the cascade root's id. Claims and node/status moves are conditional updates that
 * return the changed row count, so only one node wins a task.
 */
public class ArchiveTaskRepositoryImpl implements ArchiveTaskRepository {

	/**
	 * Shared instance; the constructor is private.
	 */
	public static final ArchiveTaskRepositoryImpl instance = new ArchiveTaskRepositoryImpl();

	private static final String TABLE = "t_cbs_archi_task";
	/**
	 * Column list read by map; columns such as frunnode, fpendingcount or fprogressdesc are
	 * written here but never selected.
	 */
	private static final String SELECT = "select fid, fentitynumber, ftasktype, ftasknode, ftaskstatus, fconfigid, fscheduleid, fschedulercdid, "
			+ "fbatchnum, fparentid, frootid, fbarriercount, fhost, fruninstance, fretrytimes, flastretrytime, ftotalcount, "
			+ "fprogresssign, fprepk, fcreatetime from " + TABLE;
	/**
	 * Oldest first, with fid breaking ties between rows created in the same instant.
	 */
	private static final String ORDER = " order by fcreatetime, fid";
	/**
	 * Thirteen placeholders bound by row(); barrier count, retry count, total count and pending
	 * count start at literal 0.
	 */
	private static final String INSERT = "insert into " + TABLE + " (fid, fentitynumber, ftasktype, ftasknode, ftaskstatus, fconfigid, "
			+ "fscheduleid, fschedulercdid, fbatchnum, fparentid, frootid, fbarriercount, fretrytimes, ftotalcount, fpendingcount, "
			+ "fcreatetime, fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,0,0,0,0,?,?)";

	private static final String UNEXECUTED = ArchiveTaskStatusEnum.UNEXECUTED.getKey();
	private static final String EXECUTING = ArchiveTaskStatusEnum.EXECUTING.getKey();
	private static final String SUCCESS = ArchiveTaskStatusEnum.SUCCESS.getKey();
	private static final String FAILED = ArchiveTaskStatusEnum.FAILED.getKey();
	private static final String TERMINATED = ArchiveTaskStatusEnum.TERMINATED.getKey();
	private static final String PAUSE = ArchiveTaskStatusEnum.PAUSE.getKey();
	private static final String CASCADE = ArchiveTaskStatusEnum.CASCADE.getKey();

	private ArchiveTaskRepositoryImpl() {
	}

	@Override
	public List<ArchiveTaskEntity> loadBarrierTaskList() {
		// Tasks parked in CASCADE status, waiting on their children.
		return Sql.list(SELECT + " where ftaskstatus = ?" + ORDER, new Object[] { CASCADE }, ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public List<ArchiveTaskEntity> loadFailedTaskList() {
		return Sql.list(SELECT + " where ftaskstatus = ?" + ORDER, new Object[] { FAILED }, ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public List<ArchiveTaskEntity> loadUnexecutedTaskList(String condition, List<Object> params) {
		// UNEXECUTED goes first because its placeholder comes before the caller's condition. For
		// example, condition "fentitynumber = ?" with ["x"] gives "where ftaskstatus = ? and
		// (fentitynumber = ?)" bound to [UNEXECUTED, "x"].
		List<Object> all = new ArrayList<>();
		all.add(UNEXECUTED);
		if (params != null) {
			all.addAll(params);
		}
		return Sql.list(Sql.where(SELECT + " where ftaskstatus = ?", condition) + ORDER, all.toArray(), ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public List<ArchiveTaskEntity> loadRunningTaskList() {
		// PAUSE counts as running alongside EXECUTING.
		return Sql.list(SELECT + " where ftaskstatus in (?,?)" + ORDER, new Object[] { EXECUTING, PAUSE }, ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public ArchiveTaskEntity loadTask(long id) {
		// Sql.one yields null when no row has this id.
		return Sql.one(SELECT + " where fid = ?", new Object[] { id }, ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public List<ArchiveTaskEntity> loadTaskList(long scheduleId) {
		return Sql.list(SELECT + " where fscheduleid = ?" + ORDER, new Object[] { scheduleId }, ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public List<ArchiveTaskEntity> loadUnFinishedTaskList(String entitynumber) {
		return Sql.list(SELECT + " where fentitynumber = ? and ftaskstatus in (?,?)" + ORDER, new Object[] { entitynumber, EXECUTING, PAUSE },
				ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public ArchiveTaskEntity loadUnexecutedTask(long id) {
		// Also matches CASCADE, so a waiting parent is found here; any other status yields null.
		return Sql.one(SELECT + " where fid = ? and ftaskstatus in (?,?)", new Object[] { id, UNEXECUTED, CASCADE }, ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public List<ArchiveTaskEntity> loadAbortTaskList(String entitynumber) {
		// Everything except SUCCESS and TERMINATED, including UNEXECUTED, FAILED and CASCADE.
		return Sql.list(SELECT + " where fentitynumber = ? and ftaskstatus not in (?,?)" + ORDER, new Object[] { entitynumber, SUCCESS, TERMINATED },
				ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public List<ArchiveTaskEntity> loadBarrierTask(long rootid) {
		// Includes the root itself, whose frootid equals its own fid.
		return Sql.list(SELECT + " where frootid = ?" + ORDER, new Object[] { rootid }, ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public List<ArchiveTaskEntity> loadFailedTaskListByScheduleId(long scheduleId) {
		return Sql.list(SELECT + " where fscheduleid = ? and ftaskstatus = ?" + ORDER, new Object[] { scheduleId, FAILED },
				ArchiveTaskRepositoryImpl::map);
	}

	@Override
	public int updateExecuting(long id, String runNode, String host, String runinstance) {
		// Claims a fresh task: only an UNEXECUTED row moves to EXECUTING.
		return claim(id, UNEXECUTED, runNode, host, runinstance);
	}

	@Override
	public int updateCascadeExecuting(long id, String runNode, String host, String runinstance) {
		// Claims a parent back from CASCADE once its children allow it.
		return claim(id, CASCADE, runNode, host, runinstance);
	}

	/**
	 * When two nodes race, only the first update still finds ftaskstatus = from; the other gets 0.
	 * coalesce keeps the first start time across later claims.
	 */
	private int claim(long id, String from, String runNode, String host, String runinstance) {
		Date now = new Date();
		return Sql.execute("update " + TABLE + " set ftaskstatus = ?, frunnode = ?, fhost = ?, fruninstance = ?, "
				+ "fstarttime = coalesce(fstarttime, ?), fmodifytime = ? where fid = ? and ftaskstatus = ?",
				new Object[] { EXECUTING, runNode, host, runinstance, now, now, id, from });
	}

	/**
	 * Only EXECUTING, PAUSE or FAILED rows move; other statuses are left alone and the call
	 * returns 0.
	 */
	@Override
	public int setTaskUnexecuted(long taskId) {
		// The run node is released, so any node may pick the task up again; the node is kept, the task resumes there.
		return Sql.execute("update " + TABLE + " set ftaskstatus = ?, frunnode = null, fhost = null, fruninstance = null, fmodifytime = ? "
				+ "where fid = ? and ftaskstatus in (?,?,?)", new Object[] { UNEXECUTED, new Date(), taskId, EXECUTING, PAUSE, FAILED });
	}

	@Override
	public int updateTaskRetryInfo(int retrytimes, long taskId) {
		Date now = new Date();
		// The caller passes the new retry count; nothing is incremented here.
		return Sql.execute("update " + TABLE + " set fretrytimes = ?, flastretrytime = ?, fmodifytime = ? where fid = ?",
				new Object[] { retrytimes, now, now, taskId });
	}

	@Override
	public int setNextTaskNode(long id, ArchiveTaskNodeEnum from, ArchiveTaskNodeEnum to) {
		// Compare-and-set on the node through Sql.setNode; it returns 0 when the node is no longer
		// at from.
		return Sql.setNode(TABLE, id, from.getKey(), to.getKey());
	}

	@Override
	public int setNextTaskstatus(long id, ArchiveTaskStatusEnum from, ArchiveTaskStatusEnum to) {
		// from is dereferenced, so this update is always conditional, and a null from throws
		// NullPointerException.
		return Sql.setStatus(TABLE, id, from.getKey(), to.getKey());
	}

	@Override
	public int decrBarriercount(long parentId) {
		// The guard keeps the count at or above 0. With a count of 1, the first call changes one
		// row and the second returns 0.
		return Sql.execute("update " + TABLE + " set fbarriercount = fbarriercount - 1, fmodifytime = ? where fid = ? and fbarriercount > 0",
				new Object[] { new Date(), parentId });
	}

	@Override
	public int updateBarriercount(long taskId, int count) {
		// Overwrites the count outright, unlike decrBarriercount.
		return Sql.execute("update " + TABLE + " set fbarriercount = ?, fmodifytime = ? where fid = ?", new Object[] { count, new Date(), taskId });
	}

	@Override
	public int updateCascade(long taskId) {
		// Only EXECUTING moves to CASCADE.
		return Sql.setStatus(TABLE, taskId, EXECUTING, CASCADE);
	}

	@Override
	public int updateSuccess(long taskId) {
		// Sets SUCCESS whatever the current status. With ftotalcount 0 and fpendingcount 500 the
		// total becomes 500; a total of 480 stays 480.
		Date now = new Date();
		// The total defaults to the rows selected into the pending count when nothing else recorded it.
		return Sql.execute("update " + TABLE + " set ftaskstatus = ?, fendtime = ?, fmodifytime = ?, "
				+ "ftotalcount = case when ftotalcount = 0 then fpendingcount else ftotalcount end where fid = ?",
				new Object[] { SUCCESS, now, now, taskId });
	}

	@Override
	public int updatePrepk(long taskId, String prepk) {
		return Sql.execute("update " + TABLE + " set fprepk = ?, fmodifytime = ? where fid = ?", new Object[] { prepk, new Date(), taskId });
	}

	/**
	 * Also true when the schedule has no tasks at all.
	 */
	@Override
	public boolean checkLastScheduleEnd(long scheduleId) {
		// Any task of the schedule that is neither successful nor terminated holds back a new batch.
		return Sql.count("select count(*) from " + TABLE + " where fscheduleid = ? and ftaskstatus not in (?,?)",
				new Object[] { scheduleId, SUCCESS, TERMINATED }) == 0;
	}

	@Override
	public int insertTask(long recordId, String batchnum, long scheduleId, List<ArchiveConfigEntity> configs) {
		// Returns 0 without touching the table.
		if (configs == null || configs.isEmpty()) {
			return 0;
		}
		Date now = new Date();
		List<Object[]> rows = new ArrayList<>(configs.size());
		for (ArchiveConfigEntity config : configs) {
			// CLEAR maps to DATACLEAN and SYNC to DATASYNC; any other moving type, null included,
			// stays ARCHIVE.
			ArchiveTaskTypeEnum type = ArchiveTaskTypeEnum.ARCHIVE;
			if (config.getMovingType() == ArchiveConfigMovingTypeEnum.CLEAR) {
				type = ArchiveTaskTypeEnum.DATACLEAN;
			} else if (config.getMovingType() == ArchiveConfigMovingTypeEnum.SYNC) {
				type = ArchiveTaskTypeEnum.DATASYNC;
			}
			// One id feeds both fid and frootid of the top task.
			long id = ID.genLongId();
			// recordId is stored in fschedulercdid.
			rows.add(row(id, config.getEntitynumber(), type, config.getId(), scheduleId, recordId, batchnum, 0L, id, now));
		}
		Sql.executeBatch(INSERT, rows);
		// Returns the number of rows built, not counts reported by the driver.
		return rows.size();
	}

	@Override
	public int insertBdDatasyncTask(long recordId, String batchnum, long configId, Set<String> bdNumbers) {
		if (bdNumbers == null || bdNumbers.isEmpty()) {
			return 0;
		}
		// The sync tasks belong to the schedule of the rule's tasks created under the same record.
		long scheduleId = Sql.count("select max(fscheduleid) from " + TABLE + " where fschedulercdid = ?", new Object[] { recordId });
		Date now = new Date();
		List<Object[]> rows = new ArrayList<>(bdNumbers.size());
		for (String bdNumber : bdNumbers) {
			long id = ID.genLongId();
			// Each basic-data number becomes its own DATASYNC task under the rule's configId.
			rows.add(row(id, bdNumber, ArchiveTaskTypeEnum.DATASYNC, configId, scheduleId, recordId, batchnum, 0L, id, now));
		}
		Sql.executeBatch(INSERT, rows);
		return rows.size();
	}

	@Override
	public int insertCascadeTask(long rootId, ArchiveTaskEntity parent, DBConfiguration configuration) {
		// Without child cascade configs no rows are inserted and 0 is returned.
		List<ArchiveCascadeConfigEntity> children = configuration.getChildCascadeConfigs();
		if (children == null || children.isEmpty()) {
			return 0;
		}
		// Children run as ordinary tasks of their own entity, with the parent's rule, type and schedule; their pk
		// selection waits until the parent has passed PKINSERT.
		Date now = new Date();
		List<Object[]> rows = new ArrayList<>(children.size());
		for (ArchiveCascadeConfigEntity child : children) {
			// Type, rule, schedule, record and batch are copied from the parent; parentId is the
			// parent's id and rootId comes from the caller.
			rows.add(row(ID.genLongId(), child.getEntitynumber(), parent.getTasktype(), parent.getConfigid(), parent.getScheduleid(),
					parent.getSchedulercdid(), parent.getBatchnum(), parent.getId(), rootId, now));
		}
		Sql.executeBatch(INSERT, rows);
		return rows.size();
	}

	@Override
	public int updateProgress(long id, String progresssign, String progressdesc) {
		return Sql.updateProgress(TABLE, id, progresssign, progressdesc);
	}

	@Override
	public int insertReverseTask(long taskId, long archiveEntityId, String entityNumber) {
		// The caller supplies the id. The archive entity id goes into fconfigid, schedule and
		// record are 0, batchnum becomes " ", and root equals the task's own id.
		return Sql.execute(INSERT, row(taskId, entityNumber, ArchiveTaskTypeEnum.UNARCHIVE, archiveEntityId, 0L, 0L, null, 0L, taskId, new Date()));
	}

	@Override
	public boolean existsRunningTaskByConfigId(long configId) {
		// Reverse tasks are excluded; only the four active statuses count, so FAILED tasks don't
		// block.
		return Sql.count("select count(*) from " + TABLE + " where fconfigid = ? and ftasktype <> ? and ftaskstatus in (?,?,?,?)",
				new Object[] { configId, ArchiveTaskTypeEnum.UNARCHIVE.getKey(), UNEXECUTED, EXECUTING, PAUSE, CASCADE }) > 0;
	}


	/**
	 * Element order must match INSERT's placeholders; a null batchnum is stored as a single space.
	 */
	private static Object[] row(long id, String entitynumber, ArchiveTaskTypeEnum type, long configId, long scheduleId, long recordId,
			String batchnum, long parentId, long rootId, Date now) {
		return new Object[] { id, entitynumber, type.getKey(), ArchiveTaskNodeEnum.TASKSTART.getKey(), UNEXECUTED, configId, scheduleId,
				recordId, batchnum == null ? " " : batchnum, parentId, rootId, now, now };
	}

	/**
	 * Task type, node and status text pass through each enum's from().
	 */
	static ArchiveTaskEntity map(ResultSet rs) throws SQLException {
		ArchiveTaskEntity e = new ArchiveTaskEntity();
		e.setId(rs.getLong("fid"));
		e.setEntitynumber(rs.getString("fentitynumber"));
		e.setTasktype(ArchiveTaskTypeEnum.from(rs.getString("ftasktype")));
		e.setTasknode(ArchiveTaskNodeEnum.from(rs.getString("ftasknode")));
		e.setTaskstatus(ArchiveTaskStatusEnum.from(rs.getString("ftaskstatus")));
		e.setConfigid(rs.getLong("fconfigid"));
		e.setScheduleid(rs.getLong("fscheduleid"));
		e.setSchedulercdid(rs.getLong("fschedulercdid"));
		e.setBatchnum(rs.getString("fbatchnum"));
		e.setParentid(rs.getLong("fparentid"));
		e.setRootid(rs.getLong("frootid"));
		e.setBarriercount(rs.getInt("fbarriercount"));
		e.setHost(rs.getString("fhost"));
		e.setRuninstance(rs.getString("fruninstance"));
		e.setRetrytimes(rs.getInt("fretrytimes"));
		e.setLastretrytime(rs.getTimestamp("flastretrytime"));
		e.setTotalcount(rs.getLong("ftotalcount"));
		e.setProgresssign(rs.getString("fprogresssign"));
		e.setPrepk(rs.getString("fprepk"));
		e.setCreatetime(rs.getTimestamp("fcreatetime"));
		return e;
	}
}
