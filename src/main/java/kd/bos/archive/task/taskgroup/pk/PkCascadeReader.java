package kd.bos.archive.task.taskgroup.pk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.task.taskgroup.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;

/**
 * Reads the pks of a cascade child task: the child bills whose join field points to a bill its
 * parent task selected, i.e. a pk in the parent's main pk middle table (suffix 0). The join field is
 * the child entity's reference property to the parent entity. Archive reads the child's main table,
 * unarchive its logic table on the archive route.
 */
public class PkCascadeReader extends DBPageReader {

	private final DBConfiguration configuration;
	private final String pkField;
	private final String joinField;
	private final String childTable;
	private final String parentPkmTable;
	private final DBRoute parentRoute;

	public PkCascadeReader(DBConfiguration configuration, Object prePk) {
		super(prePk);
		this.configuration = configuration;
		ArchiveTaskEntity task = configuration.getTaskEntity();
		ArchiveTaskEntity parentTask = ArchiveTaskRepository.get().loadTask(task.getParentid());
		String parentNumber = parentTask.getEntitynumber();
		IDataEntityType parentDT = ORM.create().getDataEntityType(parentNumber);
		boolean unArchive = task.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE;
		this.pkField = configuration.getRootDT().getPrimaryKey().getAlias();
		this.joinField = findJoinField(configuration.getRootDT(), parentNumber);
		this.childTable = unArchive ? configuration.getMainArchiveConfig().getLogicTable() : configuration.getMainTable();
		// Suffix 0 names the parent's main pk middle table; its fid column holds the parent pks.
		this.parentPkmTable = ArchiveName.of(parentDT.getAlias()).getArchivePkmTable(0L);
		// The parent wrote its pk table on its own source route: the business route of its entity
		// when archiving, the archive route (shared with the child) when unarchiving.
		this.parentRoute = unArchive ? configuration.getFromRoute() : DBRoute.of(parentDT.getDBRouteKey());
	}

	@Override
	public void startRead(RecordSender sender) throws Exception {
		// In the same physical database, one statement joins the child table to the pk table
		// through IN (subquery), paged by pk. Otherwise the child pks are gathered separately.
		if (sameDatabase(parentRoute, configuration.getFromRoute())) {
			super.startRead(sender);
		} else {
			readAcrossDatabases(sender);
		}
	}

	@Override
	protected DBRoute getRoute() {
		return configuration.getFromRoute();
	}

	@Override
	protected String pageSql(RowRecord lastRow, int pageSize, List<Object> params) {
		// The first page starts after the resume pk, and each later page after the last pk of the
		// previous page.
		Object after = lastRow == null ? prePk : lastRow.getPk();
		StringBuilder sql = new StringBuilder(256);
		sql.append("/*XDB:NO_SHARDING*/");
		sql.append("select top ").append(pageSize).append(' ').append(pkField).append(" from ").append(childTable)
				.append(" where ").append(joinField).append(" in (select fid from ").append(parentPkmTable).append(')');
		if (after != null) {
			sql.append(" and ").append(pkField).append(" > ?");
			params.add(after);
		}
		sql.append(" order by ").append(pkField).append(" asc");
		return sql.toString();
	}

	@Override
	protected RowRecord toRecord(ResultSet rs) throws SQLException {
		return new RowRecord(rs.getObject(1), 0L);
	}

	/**
	 * Parent and child in different databases: the parent's pks are read in chunks, the matching
	 * child pks gathered and sorted, then sent.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void readAcrossDatabases(RecordSender sender) {
		// The TreeSet gives ascending order across all parent chunks and drops repeats. It holds
		// every matching child pk in memory before the first one is sent.
		TreeSet childPks = new TreeSet();
		Object lastParentPk = null;
		while (true) {
			List<Object> params = new ArrayList<>(1);
			// Parent pks are paged 500 at a time, and each page also serves as the IN list of the
			// child query.
			StringBuilder sql = new StringBuilder("select top ").append(DBWriterAbst.DELETE_PAGE_SIZE)
					.append(" fid from ").append(parentPkmTable);
			if (lastParentPk != null) {
				sql.append(" where fid > ?");
				params.add(lastParentPk);
			}
			sql.append(" order by fid asc");
			List<Object> parentPks = DB.query(parentRoute, sql.toString(), params.toArray(), rs -> {
				List<Object> ret = new ArrayList<>();
				while (rs.next()) {
					ret.add(rs.getObject(1));
				}
				return ret;
			});
			if (parentPks.isEmpty()) {
				break;
			}
			SqlBuilder childSql = new SqlBuilder();
			childSql.append("/*XDB:NO_SHARDING*/");
			childSql.append("select ").append(pkField).append(" from ").append(childTable).append(" where ")
					.appendIn(joinField, parentPks);
			DB.query(configuration.getFromRoute(), childSql, rs -> {
				while (rs.next()) {
					Object pk = rs.getObject(1);
					// The resume bound is applied in memory here because the child query selects
					// by join field only. Child pks must be mutually Comparable.
					if (prePk == null || ((Comparable) pk).compareTo(prePk) > 0) {
						childPks.add(pk);
					}
				}
				return null;
			});
			// A short page is the last one. When the pk count is an exact multiple of 500, one
			// extra empty query ends the loop.
			if (parentPks.size() < DBWriterAbst.DELETE_PAGE_SIZE) {
				break;
			}
			lastParentPk = parentPks.get(parentPks.size() - 1);
		}
		for (Object pk : childPks) {
			if (sender.isTerminated()) {
				return;
			}
			sender.sendToWriter(new RowRecord(pk, 0L));
		}
	}

	private static boolean sameDatabase(DBRoute a, DBRoute b) {
		// Compares physical databases ignoring case, so "arc1$aa" and "ARC1" count as the same.
		return physicalKey(a).equalsIgnoreCase(physicalKey(b));
	}

	/**
	 * A route key with a logic suffix ("arc1$aa") lives in the database of its physical key ("arc1").
	 */
	private static String physicalKey(DBRoute route) {
		String key = route.getRouteKey();
		int i = key.indexOf('$');
		return i < 0 ? key : key.substring(0, i);
	}

	/**
	 * The column of the child's reference property (basedata) to the parent entity.
	 */
	static String findJoinField(IDataEntityType childDT, String parentNumber) {
		for (IDataEntityProperty dp : childDT.getProperties()) {
			// Only properties with no table group count. The first one that references the parent
			// entity is used.
			if (dp instanceof IComplexProperty && StringUtils.isBlank(dp.getTableGroup())) {
				IDataEntityType ref = ((IComplexProperty) dp).getComplexType();
				if (ref != null && parentNumber.equalsIgnoreCase(ref.getName())) {
					return dp.getAlias();
				}
			}
		}
		// Thrown from the constructor, so the task fails before any reading.
		throw new IllegalStateException("cascade child " + childDT.getName() + " has no reference property to " + parentNumber);
	}
}
