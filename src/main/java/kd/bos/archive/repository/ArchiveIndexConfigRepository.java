package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.impl.ArchiveIndexConfigRepositoryImpl;

/**
 * Archive index configs (t_cbs_archi_indexconfig).
 */
public interface ArchiveIndexConfigRepository {

	/**
	 * Returns the shared implementation. Each config's property names come back already split on
	 * commas and trimmed.
	 */
	static ArchiveIndexConfigRepository get() {
		return ArchiveIndexConfigRepositoryImpl.instance;
	}

	/** Configs matching the optional where-fragment (null: all). */
	List<ArchiveIndexConfigEntity> loadIndexConfigList(String condition, List<Object> params);

	/** The config of the entity, or null. */
	ArchiveIndexConfigEntity loadIndexConfig(String entityName);
}
