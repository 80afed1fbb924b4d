/*
 * Loads archive rules together with the archive database of their group and turns raw column text
 * into the rule's enums, trimmed route strings and route type. A left join keeps rules whose group
 * is missing; their route fields come back null and their route type falls back to DB.
 */
package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.db.archive.ArchiveRouteType;

/**
 * A rule's group is its archive database: archiveRoute is the database's physical key (fdatabase), logicSuffix its
 * logic suffix ("$aa"), routeType its type.
 */
public class ArchiveConfigRepositoryImpl implements ArchiveConfigRepository {

	public static final ArchiveConfigRepositoryImpl instance = new ArchiveConfigRepositoryImpl();

	private static final String SELECT = "select c.fid, c.fentitynumber, c.ffiltertype, c.fmovingtype, "
			+ "c.fcondition, d.fdatabase, d.flogicsuffix, d.fdatabase_type "
			+ "from t_cbs_archi_config c left join t_cbs_archi_database d on d.fid = c.fgroupid";

	private ArchiveConfigRepositoryImpl() {
	}

	@Override
	public List<ArchiveConfigEntity> loadScheduleConfigList(long scheduleId) {
		// The inner join keeps only rules listed on the schedule's entries, and only enabled ones
		// ('1'); the entry fseq sets the order in which they are returned.
		return Sql.list(SELECT + " inner join t_cbs_archi_scheduleentry e on e.fconfigid = c.fid where e.fid = ? and c.fenable = '1' order by e.fseq",
				new Object[] { scheduleId }, ArchiveConfigRepositoryImpl::map);
	}

	@Override
	public ArchiveConfigEntity loadConfig(long id) {
		return Sql.one(SELECT + " where c.fid = ?", new Object[] { id }, ArchiveConfigRepositoryImpl::map);
	}

	static ArchiveConfigEntity map(ResultSet rs) throws SQLException {
		ArchiveConfigEntity e = new ArchiveConfigEntity();
		e.setId(rs.getLong("fid"));
		e.setEntitynumber(rs.getString("fentitynumber"));
		e.setFilterType(ArchiveConfigFilterTypeEnum.from(rs.getString("ffiltertype")));
		e.setMovingType(ArchiveConfigMovingTypeEnum.from(rs.getString("fmovingtype")));
		e.setCondition(rs.getString("fcondition"));
		e.setArchiveRoute(trim(rs.getString("fdatabase")));
		e.setLogicSuffix(trim(rs.getString("flogicsuffix")));
		e.setRouteType(routeType(rs.getString("fdatabase_type")));
		return e;
	}

	private static String trim(String s) {
		// Null or whitespace-only text becomes null, so " arc1 " yields "arc1" and "  " yields
		// null.
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	private static ArchiveRouteType routeType(String key) {
		for (ArchiveRouteType type : ArchiveRouteType.values()) {
			// A null or blank key is matched as "db"; otherwise the trimmed key is compared with
			// each type's key ignoring case. An unknown key matches nothing and the loop falls
			// through to DB.
			if (type.getKey().equalsIgnoreCase(trim(key) == null ? "db" : key.trim())) {
				return type;
			}
		}
		return ArchiveRouteType.DB;
	}
}
