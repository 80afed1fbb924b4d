package kd.bos.archive.task.taskgroup.split;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * Reads the key pks of one table group of a split task: the fids of the key table's pk middle
 * table for the split's sequence, ascending. The same-database move and the clean work on the rows
 * these pks select, batch by batch.
 */
public class PkKeyTableReader extends DBPageReader {

	private final ArchiveSplitTaskEntity splitTaskEntity;
	private final DBConfiguration configuration;
	private final String keyMvTable;

	public PkKeyTableReader(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, ArchiveConfig keyConfig,
			Object prePk) {
		super(prePk);
		this.splitTaskEntity = splitTaskEntity;
		this.configuration = configuration;
		// The key table's pk middle table is named by the split's seq, not by the configuration
		// suffix the main table uses.
		this.keyMvTable = ArchiveName.of(keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
	}

	@Override
	protected DBRoute getRoute() {
		return configuration.getFromRoute();
	}

	@Override
	protected String pageSql(RowRecord lastRow, int pageSize, List<Object> params) {
		// Strict bound: a resumed run starts after prePk, and later pages after the last fid read.
		Object after = lastRow == null ? prePk : lastRow.getPk();
		StringBuilder sql = new StringBuilder(128);
		// Every fid of the table is read; there is no findex filter here.
		sql.append("select top ").append(pageSize).append(" fid from ").append(keyMvTable);
		if (after != null) {
			sql.append(" where fid > ?");
			params.add(after);
		}
		sql.append(" order by fid asc");
		return sql.toString();
	}

	@Override
	protected RowRecord toRecord(ResultSet rs) throws SQLException {
		// Only fid is selected, so the index is the split task's own, not a column read from the
		// table.
		return new RowRecord(rs.getObject(1), splitTaskEntity.getIndex());
	}
}
