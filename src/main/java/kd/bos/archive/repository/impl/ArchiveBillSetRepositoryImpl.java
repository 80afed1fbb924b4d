/*
 * Looks up the bill set record of an entity and maps only its id.
 */
package kd.bos.archive.repository.impl;

import kd.bos.archive.entity.ArchiveBillSetEntity;
import kd.bos.archive.repository.ArchiveBillSetRepository;

public class ArchiveBillSetRepositoryImpl implements ArchiveBillSetRepository {

	public static final ArchiveBillSetRepositoryImpl instance = new ArchiveBillSetRepositoryImpl();

	private ArchiveBillSetRepositoryImpl() {
	}

	@Override
	public ArchiveBillSetEntity loadBillSetEntity(String entityNumber) {
		// A null fenable counts as enabled, so only rows whose fenable is '0' are skipped.
		return Sql.one("select fid from t_cbs_archi_billset where fentitynumber = ? and (fenable is null or fenable <> '0')",
				new Object[] { entityNumber }, rs -> {
					ArchiveBillSetEntity e = new ArchiveBillSetEntity();
					e.setId(rs.getLong("fid"));
					return e;
				});
	}
}
