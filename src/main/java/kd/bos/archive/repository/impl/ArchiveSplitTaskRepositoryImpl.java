/*
 * Persists the split tasks that page a main archive task and moves them through their status and
 * node states. insertSplitTask writes one UNEXECUTED row per split; workers then read the
 * UNEXECUTED rows in seq order, claim each through a status change from UNEXECUTED to EXECUTING
 * and close it with SUCCESS, while countSplitTaskUnclosed tells when the main task has no open
 * page left. Status and node changes go through Sql helpers that take the expected and the new
 * key.
 */
package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.id.ID;

/**
 * Split tasks carry seq 1..n within their main task (the main task's own middle tables use suffix 0), the shard
 * index and the pk range of their page; pks are kept as text.
 */
public class ArchiveSplitTaskRepositoryImpl implements ArchiveSplitTaskRepository {

	public static final ArchiveSplitTaskRepositoryImpl instance = new ArchiveSplitTaskRepositoryImpl();

	private static final String TABLE = "t_cbs_archi_splittask";
	private static final String SELECT = "select fid, fentitynumber, ftasknode, ftaskstatus, fseq, findex, fpagesize, "
			+ "fheadpk, ftailpk, fprogresssign, fcreatetime from " + TABLE;

	/**
	 * Status keys are kept as the enum's key text, which is what ftaskstatus stores and what the
	 * queries here compare against.
	 */
	private static final String UNEXECUTED = ArchiveTaskStatusEnum.UNEXECUTED.getKey();
	private static final String EXECUTING = ArchiveTaskStatusEnum.EXECUTING.getKey();
	private static final String SUCCESS = ArchiveTaskStatusEnum.SUCCESS.getKey();

	private ArchiveSplitTaskRepositoryImpl() {
	}

	@Override
	public List<ArchiveSplitTaskEntity> loadSplitTaskList(long taskId) {
		return Sql.list(SELECT + " where ftaskid = ? order by fseq", new Object[] { taskId }, ArchiveSplitTaskRepositoryImpl::map);
	}

	@Override
	public ArchiveSplitTaskEntity loadSplitTask(long splitTaskId) {
		return Sql.one(SELECT + " where fid = ?", new Object[] { splitTaskId }, ArchiveSplitTaskRepositoryImpl::map);
	}

	@Override
	public List<ArchiveSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId) {
		// Only UNEXECUTED rows are returned, so pages already claimed, finished or failed are
		// skipped; fseq order replays the pages in the order insertSplitTask created them.
		return Sql.list(SELECT + " where ftaskid = ? and ftaskstatus = ? order by fseq", new Object[] { taskId, UNEXECUTED },
				ArchiveSplitTaskRepositoryImpl::map);
	}

	@Override
	public long countSplitTaskUnclosed(long taskId) {
		// Any status other than SUCCESS counts, failed ones included, so a result of 0 means every
		// page of the main task finished; a main task with no split rows also gives 0.
		return Sql.count("select count(*) from " + TABLE + " where ftaskid = ? and ftaskstatus <> ?", new Object[] { taskId, SUCCESS });
	}

	@Override
	public int setSplitTaskUnexecuted(long taskId) {
		// Resets EXECUTING and failed rows alike while leaving SUCCESS rows untouched, so a rerun
		// only repeats unfinished pages; fmodifytime records the reset.
		return Sql.execute("update " + TABLE + " set ftaskstatus = ?, fmodifytime = ? where ftaskid = ? and ftaskstatus <> ?",
				new Object[] { UNEXECUTED, new Date(), taskId, SUCCESS });
	}

	@Override
	public int updateSplitTaskExecuting(long splitTaskId) {
		// Returns the number of rows changed; 0 tells the caller another worker already moved this
		// row out of UNEXECUTED.
		return Sql.setStatus(TABLE, splitTaskId, UNEXECUTED, EXECUTING);
	}

	@Override
	public int setNextTaskNode(long splitTaskId, ArchiveTaskNodeEnum from, ArchiveTaskNodeEnum to) {
		return Sql.setNode(TABLE, splitTaskId, from.getKey(), to.getKey());
	}

	@Override
	public int setNextSplitTaskstatus(long splitTaskId, ArchiveTaskStatusEnum from, ArchiveTaskStatusEnum to) {
		return Sql.setStatus(TABLE, splitTaskId, from.getKey(), to.getKey());
	}

	@Override
	public int updateSplitTaskSuccess(long splitTaskId) {
		return Sql.setStatus(TABLE, splitTaskId, null, SUCCESS);
	}

	@Override
	public int deleteSplitTask(long taskId) {
		// Sub tasks go first: they are found through the split rows of the task, so deleting the
		// split rows first would leave the subquery nothing to match. Only the split row count is
		// returned.
		Sql.execute("delete from t_cbs_archi_subtask where fparentid in (select fid from " + TABLE + " where ftaskid = ?)", new Object[] { taskId });
		return Sql.execute("delete from " + TABLE + " where ftaskid = ?", new Object[] { taskId });
	}

	@Override
	public int insertSplitTask(long taskId, String entitynumber, ArchiveTaskNodeEnum initialNode, List<SplitInfo> splits) {
		// Null or empty input returns 0 before any statement is sent, so no empty batch reaches
		// the database.
		if (splits == null || splits.isEmpty()) {
			return 0;
		}
		Date now = new Date();
		List<Object[]> rows = new ArrayList<>(splits.size());
		// Pre-incremented below, so the first split gets seq 1 and three splits get 1, 2, 3 in
		// list order.
		int seq = 0;
		for (SplitInfo split : splits) {
			PairPk pair = split.getPairPk();
			// Every row shares one timestamp for creation and modification; a split without a pk
			// pair stores null head and tail pks, and pks otherwise go in as their toString text.
			rows.add(new Object[] { ID.genLongId(), taskId, entitynumber, initialNode.getKey(), UNEXECUTED, ++seq, split.getIndex(),
					split.getPageNum(), split.getPageSize(), pk(pair == null ? null : pair.getHeadPk()),
					pk(pair == null ? null : pair.getTailPk()), now, now });
		}
		Sql.executeBatch("insert into " + TABLE + " (fid, ftaskid, fentitynumber, ftasknode, ftaskstatus, fseq, findex, fpagenum, fpagesize, "
				+ "fheadpk, ftailpk, fcreatetime, fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?)", rows);
		// The count is the number of rows built, not a count reported by the database.
		return rows.size();
	}

	/**
	 * Null stays null rather than becoming the text "null".
	 */
	private static String pk(Object pk) {
		return pk == null ? null : pk.toString();
	}

	@Override
	public int updateProgress(long id, String progresssign, String progressdesc) {
		return Sql.updateProgress(TABLE, id, progresssign, progressdesc);
	}


	/**
	 * Maps a row back to the entity; head and tail pks come back as the stored strings whatever
	 * type they had at insert.
	 */
	static ArchiveSplitTaskEntity map(ResultSet rs) throws SQLException {
		ArchiveSplitTaskEntity e = new ArchiveSplitTaskEntity();
		e.setId(rs.getLong("fid"));
		e.setEntitynumber(rs.getString("fentitynumber"));
		e.setTasknode(ArchiveTaskNodeEnum.from(rs.getString("ftasknode")));
		e.setTaskstatus(ArchiveTaskStatusEnum.from(rs.getString("ftaskstatus")));
		e.setSeq(rs.getInt("fseq"));
		e.setIndex(rs.getLong("findex"));
		e.setPagesize(rs.getLong("fpagesize"));
		e.setHeadpk(rs.getString("fheadpk"));
		e.setTailpk(rs.getString("ftailpk"));
		e.setProgresssign(rs.getString("fprogresssign"));
		e.setCreatetime(rs.getTimestamp("fcreatetime"));
		return e;
	}
}
