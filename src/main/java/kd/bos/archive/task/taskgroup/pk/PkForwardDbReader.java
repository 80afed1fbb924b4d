package kd.bos.archive.task.taskgroup.pk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * Reads pks straight from the main table (data sync of base data): when the archive side already
 * holds rows, only the rows modified after its latest modify time; otherwise every row.
 */
public class PkForwardDbReader extends DBPageReader {

	private static final String DEFAULT_MODIFY_TIME_FIELD = "fmodifytime";

	private final DBConfiguration configuration;
	private final String pkField;
	private final Date maxModifytime;
	private final String modifyTimeField;

	public PkForwardDbReader(DBConfiguration configuration, Object prePk) {
		super(prePk);
		this.configuration = configuration;
		this.pkField = configuration.getRootDT().getPrimaryKey().getAlias();
		this.maxModifytime = configuration.getMaxModifytime();
		// The time column is looked up only when there is a time bound. Without one, it stays null
		// and is never used.
		this.modifyTimeField = maxModifytime == null ? null : getModifyTimeField();
	}

	@Override
	protected DBRoute getRoute() {
		return configuration.getFromRoute();
	}

	@Override
	protected String pageSql(RowRecord lastRow, int pageSize, List<Object> params) {
		Object after = lastRow == null ? prePk : lastRow.getPk();
		StringBuilder sql = new StringBuilder(128);
		sql.append("select top ").append(pageSize).append(' ').append(pkField).append(" from ")
				.append(configuration.getMainTable()).append(" where 1=1");
		if (after != null) {
			sql.append(" and ").append(pkField).append(" > ?");
			params.add(after);
		}
		// Paging stays by pk; the time bound only filters. It is strict, so a row whose time
		// equals maxModifytime is not read.
		if (maxModifytime != null) {
			sql.append(" and ").append(modifyTimeField).append(" > ?");
			params.add(maxModifytime);
		}
		sql.append(" order by ").append(pkField).append(" asc");
		return sql.toString();
	}

	@Override
	protected RowRecord toRecord(ResultSet rs) throws SQLException {
		return new RowRecord(rs.getObject(1), 0L);
	}

	/**
	 * The column of the time attribute set for this base data on the rule (the same column
	 * PkInsertService reads the archive side's latest time from), fmodifytime when none is set.
	 */
	private String getModifyTimeField() {
		String timeAttr = ArchiveConfigRefbdRepository.get().getTimeAttr(configuration.getTaskEntity().getConfigid(),
				configuration.getEntitynumber());
		if (StringUtils.isBlank(timeAttr)) {
			return DEFAULT_MODIFY_TIME_FIELD;
		}
		for (IDataEntityProperty dp : configuration.getRootDT().getProperties()) {
			// Matched by property name, case-sensitively. A time attribute not found on the root
			// entity falls back to fmodifytime.
			if (dp.getName().equals(timeAttr)) {
				return dp.getAlias();
			}
		}
		return DEFAULT_MODIFY_TIME_FIELD;
	}
}
