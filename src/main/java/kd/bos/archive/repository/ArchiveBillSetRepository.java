package kd.bos.archive.repository;

import kd.bos.archive.entity.ArchiveBillSetEntity;
import kd.bos.archive.repository.impl.ArchiveBillSetRepositoryImpl;

/**
 * Bills registered as archivable (t_cbs_archi_billset).
 */
public interface ArchiveBillSetRepository {

	/**
	 * Returns the one shared implementation instance, so all callers use the same object.
	 */
	static ArchiveBillSetRepository get() {
		return ArchiveBillSetRepositoryImpl.instance;
	}

	/** The enabled record of the entity, or null (not allowed to archive). */
	ArchiveBillSetEntity loadBillSetEntity(String entityNumber);
}
