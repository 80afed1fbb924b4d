/*
 * Reads the cascade configuration tree, where each node names an entity and points to its parent
 * node through fparentid. Both queries share one select that self-joins the table to turn the
 * parent id into the parent's number.
 */
package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;

public class ArchiveCascadeConfigRepositoryImpl implements ArchiveCascadeConfigRepository {

	public static final ArchiveCascadeConfigRepositoryImpl instance = new ArchiveCascadeConfigRepositoryImpl();

	private static final String SELECT = "select c.fnumber, p.fnumber fparentnumber "
			+ "from t_cbs_archi_cascade c left join t_cbs_archi_cascade p on p.fid = c.fparentid";

	private ArchiveCascadeConfigRepositoryImpl() {
	}

	@Override
	public ArchiveCascadeConfigEntity loadCascadeConfig(String entityNumber) {
		// A node without a parent, or whose parent row is gone, maps with a null parent number
		// because of the left join.
		return Sql.one(SELECT + " where c.fnumber = ?", new Object[] { entityNumber }, ArchiveCascadeConfigRepositoryImpl::map);
	}

	@Override
	public List<ArchiveCascadeConfigEntity> loadCascadeChildConfig(String entityNumber) {
		// Direct children only: each child task creates the tasks of its own children.
		return Sql.list(SELECT + " where p.fnumber = ? order by c.flongnumber, c.fid", new Object[] { entityNumber },
				ArchiveCascadeConfigRepositoryImpl::map);
	}

	/**
	 * Shared row mapper for both queries; it reads only the child number and the joined parent
	 * number.
	 */
	static ArchiveCascadeConfigEntity map(ResultSet rs) throws SQLException {
		ArchiveCascadeConfigEntity e = new ArchiveCascadeConfigEntity();
		e.setEntitynumber(rs.getString("fnumber"));
		e.setParentnumber(rs.getString("fparentnumber"));
		return e;
	}
}
