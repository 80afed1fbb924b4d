package kd.bos.archive.task.taskgroup.pk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * Reads the page of one split task out of the main task's pk middle table: the pks of its shard
 * index from its head pk to its tail pk, with their index.
 */
public class PkSplitDbReader extends DBPageReader {

	private final ArchiveSplitTaskEntity splitTaskEntity;
	private final DBRoute route;
	private final String mainPkmTable;
	private final Object headPk;
	private final Object tailPk;

	public PkSplitDbReader(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, Object prePk) {
		this(splitTaskEntity, configuration.getFromRoute(), ArchiveName.of(configuration.getMainTable())
				.getArchivePkmTable(configuration.getConfigEntity().getSuffix()), ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber()), prePk);
	}

	/**
	 * Reads mainPkmTable on route; pkType is the entity's pk type, for the head and tail pks.
	 */
	protected PkSplitDbReader(ArchiveSplitTaskEntity splitTaskEntity, DBRoute route, String mainPkmTable, PkTypeEnum pkType,
			Object prePk) {
		super(prePk);
		this.splitTaskEntity = splitTaskEntity;
		this.route = route;
		this.mainPkmTable = mainPkmTable;
		this.headPk = toPk(splitTaskEntity.getHeadpk(), pkType);
		this.tailPk = toPk(splitTaskEntity.getTailpk(), pkType);
	}

	@Override
	protected DBRoute getRoute() {
		return route;
	}

	@Override
	protected String pageSql(RowRecord lastRow, int pageSize, List<Object> params) {
		// A fresh run starts after prePk, a continued one after the last row read. The bound is
		// strict, so the pk already handed on is never read twice.
		Object after = lastRow == null ? prePk : lastRow.getPk();
		StringBuilder sql = new StringBuilder(128);
		sql.append("select top ").append(pageSize).append(" fid, findex from ").append(mainPkmTable)
				.append(" where findex = ?");
		params.add(splitTaskEntity.getIndex());
		// A null head or tail pk leaves that end of the range open, so a split with neither reads
		// its whole shard index.
		if (headPk != null) {
			sql.append(" and fid >= ?");
			params.add(headPk);
		}
		if (tailPk != null) {
			sql.append(" and fid <= ?");
			params.add(tailPk);
		}
		// Params are added in the same order as their placeholders; keep the two in step when
		// adding a condition.
		if (after != null) {
			sql.append(" and fid > ?");
			params.add(after);
		}
		// Ascending fid order is what lets the last row's pk bound the next page; without it pages
		// could skip or repeat pks.
		sql.append(" order by fid asc");
		return sql.toString();
	}

	@Override
	protected RowRecord toRecord(ResultSet rs) throws SQLException {
		// The index comes from the row's findex, which the where clause pins to the split's index.
		return new RowRecord(rs.getObject(1), rs.getLong(2));
	}
}
