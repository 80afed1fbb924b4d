/*
 * Reads archive index configs, either all of them, those matching a where-fragment, or the one of
 * an entity, and splits each row's indexed property list into an array.
 */
package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;

/**
 * The indexed property names are kept comma separated in findicesproperties.
 */
public class ArchiveIndexConfigRepositoryImpl implements ArchiveIndexConfigRepository {

	public static final ArchiveIndexConfigRepositoryImpl instance = new ArchiveIndexConfigRepositoryImpl();

	private static final String TABLE = "t_cbs_archi_indexconfig";
	private static final String SELECT = "select fentitynumber, findicesproperties, findicesfields from " + TABLE;

	private ArchiveIndexConfigRepositoryImpl() {
	}

	@Override
	public List<ArchiveIndexConfigEntity> loadIndexConfigList(String condition, List<Object> params) {
		// Ordered by entity number so repeated calls list configs in a stable order.
		return Sql.list(Sql.where(SELECT, condition) + " order by fentitynumber", Sql.params(params), ArchiveIndexConfigRepositoryImpl::map);
	}

	@Override
	public ArchiveIndexConfigEntity loadIndexConfig(String entityName) {
		return Sql.one(SELECT + " where fentitynumber = ?", new Object[] { entityName }, ArchiveIndexConfigRepositoryImpl::map);
	}

	static ArchiveIndexConfigEntity map(ResultSet rs) throws SQLException {
		ArchiveIndexConfigEntity e = new ArchiveIndexConfigEntity();
		e.setEntitynumber(rs.getString("fentitynumber"));
		String props = rs.getString("findicesproperties");
		// Null or blank text gives an empty array; otherwise parts are trimmed and empty ones
		// dropped, so " a, b,,c " becomes [a, b, c].
		e.setIndicesProperties(props == null || props.trim().isEmpty() ? new String[0]
				: Arrays.stream(props.split(",")).map(String::trim).filter(p -> !p.isEmpty()).toArray(String[]::new));
		// findicesfields is passed through as raw text, unsplit.
		e.setIndicesfields(rs.getString("findicesfields"));
		return e;
	}
}
