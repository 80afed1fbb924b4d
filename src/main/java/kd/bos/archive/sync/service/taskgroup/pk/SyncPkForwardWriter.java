/*
 * Writes batches of primary keys, each with its index, into the main table's pk middle table, and
 * keeps the archive task's fpendingcount in step with the rows written. Each batch records its key
 * range and last key in the shared progress. Then, in a new transaction, it increments
 * fpendingcount and stores the progress. The cached totalCount stops further writes once it
 * reaches EXCEED_LIMIT_SIZE, unless an archive plugin is configured.
 */
package kd.bos.archive.sync.service.taskgroup.pk;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.sync.service.taskgroup.SyncWriterAbst;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class SyncPkForwardWriter extends SyncWriterAbst {

	/**
	 * Counts batches written while the progress asks for duplicate deletion; deletion is switched
	 * off after the fourth such batch.
	 */
	private int loop = 0;
	private long totalCount = 0;
	private static final String queryTotalSql = "select fpendingcount from t_cbs_archi_task where fid = ? ";

	public SyncPkForwardWriter(WriterConfiguration configuration, IProgress progress) {
		super(configuration, progress);
	}
	
	@Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException
    {
	    if (configuration.getArchivePlugin() == null && totalCount >= ArchiveConstant.EXCEED_LIMIT_SIZE)
        {
            return;
        }
		
		ArchiveName  mainTN = ArchiveName.of(configuration.getMainTable());
		
		String mainMvTable = mainTN.getArchivePkmTable(0L);
		int size = writerBuffer.size();
		// The buffer must be non-empty, since its first and last rows give the key range reported
		// in the progress.
		Object fromPk = writerBuffer.get(0).getPk();
		Object lastPk = writerBuffer.get(size - 1).getPk();
		List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());
		StringBuilder sql = new StringBuilder(128);
		sql.setLength(0);
		// MySQL uses replace into, which overwrites rows with the same key. Other databases first
		// delete those pks while the progress still needs deletion, then do a plain insert.
		if (DBType.MySQL == dbType) {
			sql.append("replace into ").append(mainMvTable).append("(fid,findex) values(?,?)");
		} else {
		    if (progress.isNeedDel()) {
		        deleteDuplicate(mainMvTable, "fid", writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
            }
			sql.append("insert into ").append(mainMvTable).append("(fid,findex) values(?,?)");
		}
		DB.executeBatch(configuration.getRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
		
		// While deletion is on, totalCount is reloaded from the task row before this batch is
		// added to it. Example: loop reaches 4 on the fourth batch, which turns needDel off.
		if (progress.isNeedDel()) {
		    loop ++;
		    if (loop > 3) {
		        progress.setNeedDel(false);
            }
    		this.totalCount = DB.query(DBRoute.base, ArchiveUtil.wrapSQL(queryTotalSql, true, true), new Object[] {configuration.getTaskEntity().getId()}, rs -> {
    			if (rs.next())
    				return rs.getLong(1);
    			return 0L;
    		});
		}
	    
		progress.setProgressDesc_1(BosRes.get("bos-archive","ArchivePkInsertService_2", "pk中间表数据生成:fromPK={0}, toPK={1}, pks={2}",  fromPk, lastPk, size));
		progress.setToPk(lastPk);
		String incrSql = "update t_cbs_archi_task set fpendingcount = fpendingcount + ? where fid =? ";
		Object[] params = { size, configuration.getTaskEntity().getId()};
		try (TXHandle tx = TX.requiresNew("incrToTalRecordAndStore")) {
		    DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(incrSql, true, true), params);
		    progress.store();
			// A nonzero cache just adds the batch size locally. A zero cache is reloaded from the
			// row after the increment, so a first batch of 500 yields a stored count that already
			// includes those 500.
			if (totalCount != 0)
				totalCount += size;
			else {
				totalCount = DB.query(DBRoute.base, ArchiveUtil.wrapSQL(queryTotalSql, true, true), new Object[] {configuration.getTaskEntity().getId()}, rs -> {
					if (rs.next())
						return rs.getLong(1);
					return 0L;
				});
			}
		}
    }
	

}
