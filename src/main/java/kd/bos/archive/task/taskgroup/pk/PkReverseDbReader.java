/*
 * Loads the pk texts stored for the unarchive task and converts each one to the entity's pk type.
 * It keeps only those after prePk in a TreeSet, which sorts them and drops repeats. It then checks
 * them against the archive logic table in chunks of DELETE_PAGE_SIZE. Chunks are taken in
 * ascending order and the pks found in each chunk are sorted before sending, so the sender
 * receives ascending pks overall.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * Reads the pks of an unarchive task: the list stored with the task (t_cbs_archi_reverse_pk),
 * sorted ascending, of which only the pks still found in the archive side's main logic table are
 * sent (the source route of an unarchive task is the archive route).
 */
public class PkReverseDbReader implements Reader {

	private final DBConfiguration configuration;
	private final Object prePk;

	public PkReverseDbReader(DBConfiguration configuration, Object prePk) {
		this.configuration = configuration;
		this.prePk = prePk;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void startRead(RecordSender sender) throws Exception {
		PkTypeEnum pkType = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
		List<String> stored = ArchiveManager.get().loadReversePkList(configuration.getTaskEntity().getId());
		TreeSet sorted = new TreeSet();
		for (String text : stored) {
			Object pk = DBPageReader.toPk(text, pkType);
			// Only pks strictly greater than prePk are kept, so the pk written last before a
			// restart is not sent again.
			if (prePk == null || ((Comparable) pk).compareTo(prePk) > 0) {
				sorted.add(pk);
			}
		}
		if (sorted.isEmpty()) {
			return;
		}
		String pkField = configuration.getRootDT().getPrimaryKey().getAlias();
		String logicTable = configuration.getMainArchiveConfig().getLogicTable();
		List<Object> all = new ArrayList<>(sorted);
		// The terminated check runs once per chunk. For example, 1200 pks give the chunks 0–499,
		// 500–999 and 1000–1199, and a writer that stops mid-chunk still lets that chunk's
		// remaining pks be sent.
		for (int from = 0; from < all.size() && !sender.isTerminated(); from += DBWriterAbst.DELETE_PAGE_SIZE) {
			List<Object> chunk = all.subList(from, Math.min(from + DBWriterAbst.DELETE_PAGE_SIZE, all.size()));
			SqlBuilder sql = new SqlBuilder();
			sql.append("/*XDB:NO_SHARDING*/");
			sql.append("select ").append(pkField).append(" from ").append(logicTable).append(" where ")
					.appendIn(pkField, new ArrayList<>(chunk));
			List found = DB.query(configuration.getFromRoute(), sql, rs -> {
				List<Object> ret = new ArrayList<>(chunk.size());
				while (rs.next()) {
					ret.add(rs.getObject(1));
				}
				return ret;
			});
			// The IN query's rows come back in no set order, so sorting restores ascending order
			// within the chunk. Pks that are no longer in the logic table are simply absent here
			// and are not sent.
			Collections.sort(found);
			for (Object pk : found) {
				sender.sendToWriter(new RowRecord(pk, 0L));
			}
		}
	}
}
