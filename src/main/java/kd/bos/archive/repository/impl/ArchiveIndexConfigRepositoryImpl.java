package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.id.ID;

/**
 * The indexed property names are kept comma separated in findicesproperties.
 */
public class ArchiveIndexConfigRepositoryImpl implements ArchiveIndexConfigRepository {

	public static final ArchiveIndexConfigRepositoryImpl instance = new ArchiveIndexConfigRepositoryImpl();

	private static final String TABLE = "t_cbs_archi_indexconfig";
	private static final String SELECT = "select fid, fentitynumber, findicesproperties, findicesfields, fcreatetime from " + TABLE;

	private ArchiveIndexConfigRepositoryImpl() {
	}

	@Override
	public List<ArchiveIndexConfigEntity> loadIndexConfigList(String condition, List<Object> params) {
		return Sql.list(Sql.where(SELECT, condition) + " order by fentitynumber", Sql.params(params), ArchiveIndexConfigRepositoryImpl::map);
	}

	@Override
	public ArchiveIndexConfigEntity loadIndexConfig(String entityName) {
		return Sql.one(SELECT + " where fentitynumber = ?", new Object[] { entityName }, ArchiveIndexConfigRepositoryImpl::map);
	}

	@Override
	public void saveIndexConfig(ArchiveIndexConfigEntity entity) {
		String[] props = entity.getIndicesProperties();
		long id = entity.getId() != 0 ? entity.getId() : ID.genLongId();
		Sql.execute("delete from " + TABLE + " where fentitynumber = ?", new Object[] { entity.getEntitynumber() });
		Sql.execute("insert into " + TABLE + " (fid, fentitynumber, findicesproperties, findicesfields, fcreatetime) values (?,?,?,?,?)",
				new Object[] { id, entity.getEntitynumber(), props == null ? null : String.join(",", props), entity.getIndicesfields(),
						entity.getCreatetime() != null ? entity.getCreatetime() : new Date() });
		entity.setId(id);
	}

	static ArchiveIndexConfigEntity map(ResultSet rs) throws SQLException {
		ArchiveIndexConfigEntity e = new ArchiveIndexConfigEntity();
		e.setId(rs.getLong("fid"));
		e.setEntitynumber(rs.getString("fentitynumber"));
		String props = rs.getString("findicesproperties");
		e.setIndicesProperties(props == null || props.trim().isEmpty() ? new String[0]
				: Arrays.stream(props.split(",")).map(String::trim).filter(p -> !p.isEmpty()).toArray(String[]::new));
		e.setIndicesfields(rs.getString("findicesfields"));
		e.setCreatetime(rs.getTimestamp("fcreatetime"));
		return e;
	}
}
