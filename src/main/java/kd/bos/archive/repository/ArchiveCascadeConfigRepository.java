package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.repository.impl.ArchiveCascadeConfigRepositoryImpl;

/**
 * Cascade bill nodes (t_cbs_archi_cascade).
 */
public interface ArchiveCascadeConfigRepository {

	/**
	 * Returns the one shared implementation instance. A null from loadCascadeConfig means the
	 * entity has no cascade node.
	 */
	static ArchiveCascadeConfigRepository get() {
		return ArchiveCascadeConfigRepositoryImpl.instance;
	}

	/** The node of the entity, or null. */
	ArchiveCascadeConfigEntity loadCascadeConfig(String entityNumber);

	/** Direct children of the entity's node. */
	List<ArchiveCascadeConfigEntity> loadCascadeChildConfig(String entityNumber);
}
