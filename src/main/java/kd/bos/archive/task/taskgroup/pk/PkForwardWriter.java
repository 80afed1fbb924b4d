/*
 * Writes each batch of primary keys, with their index, into the main table's pk-mapping table and
 * keeps the task's fpendingcount in t_cbs_archi_task in step, then stores progress. A running
 * total is cached in memory. Once it reaches ArchiveConstant.EXCEED_LIMIT_SIZE, a top-level
 * archive or data-clean task with no archive plugin skips further batches. On MySQL, replace into
 * makes a rewrite of the same keys harmless. On other databases, while progress asks for duplicate
 * removal, the batch's existing keys are deleted before the insert.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class PkForwardWriter extends DBWriterAbst {
	
	/**
	 * Counts batches written while duplicate removal is on; at the fourth batch loop becomes 4,
	 * which is > 3, so the flag is cleared and later batches neither delete nor re-read the total.
	 */
	private int loop = 0;

	/**
	 * Cached fpendingcount of the task; 0 means it has not been loaded yet, which forces a query
	 * after the next increment.
	 */
	private long totalCount = 0L;

	private static final String queryTotalSql = "select fpendingcount from t_cbs_archi_task where fid = ? ";

	public PkForwardWriter(DBConfiguration configuration, IProgress progress) {
		super(configuration, progress);
	}

	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		// An early return writes nothing and leaves both the counter and the stored resume point
		// unchanged for this batch.
		if (configuration.getArchivePlugin() == null && totalCount >= ArchiveConstant.EXCEED_LIMIT_SIZE
				&& configuration.getTaskEntity().getParentid() == 0
				&& (ArchiveTaskTypeEnum.ARCHIVE == configuration.getTaskEntity().getTasktype()
						|| ArchiveTaskTypeEnum.DATACLEAN == configuration.getTaskEntity().getTasktype())) {
			return;
		}

		ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
		String mainMvTable = mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());

		int size = writerBuffer.size();
		// Requires a non-empty buffer; the first and last pks are only reported, and lastPk
		// becomes the resume point.
		Object fromPk = writerBuffer.get(0).getPk();
		Object lastPk = writerBuffer.get(size - 1).getPk();
		List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());
		StringBuilder sql = new StringBuilder(128);

		sql.setLength(0);
		if (DBType.MySQL == dbType) {
			sql.append("replace into ").append(mainMvTable).append("(fid,findex) values(?,?)");
		} else {
			if (progress.isNeedDel()) {
				deleteDuplicate(mainMvTable, "fid",
						writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
			}
			sql.append("insert into ").append(mainMvTable).append("(fid,findex) values(?,?)");
		}
		DB.executeBatch(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);

		if (progress.isNeedDel()) {
			loop++;
			if (loop > 3) {
				/**
				 * 前pk表重复数据清理三次，从内存中去当前归档总数，减少事务使用
				 */
				progress.setNeedDel(false);
			}
			// While duplicate removal is on, the cached total is replaced with the stored count
			// before the increment, so a count left by an interrupted run is picked up.
			totalCount = DB.query(DBRoute.base,
					ArchiveUtil.wrapSQL(queryTotalSql, true, true), new Object[] { configuration.getTaskEntity().getId() }, (rs) -> {
						if (rs.next()) {
							return rs.getLong(1);
						} else {
							return 0L;
						}
					});
		}

		progress.setProgressDesc_1(
				BosRes.get("bos-archive", "ArchivePkInsertService_2", "pk中间表数据生成:fromPK={0}, toPK={1}, pks={2}", new Object[] { // {0},{1},{2}
						fromPk, lastPk, size }));
		progress.setToPk(lastPk);

		// Adds the number of keys in this batch, including keys that were re-inserted after a
		// duplicate delete.
		String incrSql = "update t_cbs_archi_task set fpendingcount = fpendingcount + ? where fid =? ";
		Object[] params = new Object[] {size, configuration.getTaskEntity().getId()};
		// The counter update and the progress store share one new transaction handle opened for
		// this step, apart from any surrounding transaction.
		try (TXHandle tx = TX.requiresNew("incrToTalRecordAndStore")) {
			DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(incrSql, true, true), params);
			progress.store();
			// With a cached total, the batch size is added locally, e.g. 5000 + 1000 = 6000 with
			// no query; with 0, the count is read after the update, so it already includes this
			// batch.
			if (totalCount != 0L) {
				totalCount = totalCount + size;
			} else {
				totalCount = DB.query(DBRoute.base,
						ArchiveUtil.wrapSQL(queryTotalSql, true, true), new Object[] { configuration.getTaskEntity().getId() }, (rs) -> {
							if (rs.next()) {
								return rs.getLong(1);
							} else {
								return 0L;
							}
						});
			}
		}
	}
}
