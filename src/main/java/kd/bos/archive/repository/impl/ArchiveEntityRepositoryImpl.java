/*
 * Stores and reads the archive entity records, looking them up by id, by entity and route, or by
 * an optional filter, and creates a record for an (entity, route) pair the first time data lands
 * there. saveArchiveEntity is the only writer and reuses an existing record instead of adding a
 * second one.
 */
package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.id.ID;

/**
 * One record per entity and logic archive route ("arc1$aa") that holds its archived data.
 */
public class ArchiveEntityRepositoryImpl implements ArchiveEntityRepository {

	public static final ArchiveEntityRepositoryImpl instance = new ArchiveEntityRepositoryImpl();

	private static final String TABLE = "t_cbs_archi_entity";
	private static final String SELECT = "select fid, fentitynumber, farchiveroute, fcreatetime from " + TABLE;

	private ArchiveEntityRepositoryImpl() {
	}

	@Override
	public List<ArchiveEntityEntity> loadArchiveEntityList(String condition, List<Object> params) {
		// The optional fragment is joined to the select by Sql.where; results are ordered by
		// creation time with fid as tie-break.
		return Sql.list(Sql.where(SELECT, condition) + " order by fcreatetime, fid", Sql.params(params), ArchiveEntityRepositoryImpl::map);
	}

	@Override
	public ArchiveEntityEntity loadArchiveEntity(long id) {
		return Sql.one(SELECT + " where fid = ?", new Object[] { id }, ArchiveEntityRepositoryImpl::map);
	}

	@Override
	public ArchiveEntityEntity loadArchiveEntity(String entityNumber, String archiveRoute) {
		return Sql.one(SELECT + " where fentitynumber = ? and farchiveroute = ?", new Object[] { entityNumber, archiveRoute },
				ArchiveEntityRepositoryImpl::map);
	}

	@Override
	public List<String> loadArchiveRouteList(String entityNumber) {
		// distinct collapses repeated records to one row per route, sorted by route text.
		return Sql.list("select distinct farchiveroute from " + TABLE + " where fentitynumber = ? order by farchiveroute",
				new Object[] { entityNumber }, rs -> rs.getString(1));
	}

	@Override
	public synchronized long saveArchiveEntity(String entityNumber, String archiveRoute) {
		// Read-then-insert: an existing record's id is returned as is; the method is synchronized
		// so two calls in this JVM cannot both find nothing and insert twice.
		ArchiveEntityEntity old = loadArchiveEntity(entityNumber, archiveRoute);
		if (old != null) {
			return old.getId();
		}
		long id = ID.genLongId();
		Sql.execute("insert into " + TABLE + " (fid, fentitynumber, farchiveroute, fcreatetime) values (?,?,?,?)",
				new Object[] { id, entityNumber, archiveRoute, new Date() });
		return id;
	}

	/**
	 * Shared mapper; fcreatetime is read as a timestamp so the time of day is kept.
	 */
	static ArchiveEntityEntity map(ResultSet rs) throws SQLException {
		ArchiveEntityEntity e = new ArchiveEntityEntity();
		e.setId(rs.getLong("fid"));
		e.setEntitynumber(rs.getString("fentitynumber"));
		e.setArchiveRoute(rs.getString("farchiveroute"));
		e.setCreatetime(rs.getTimestamp("fcreatetime"));
		return e;
	}
}
