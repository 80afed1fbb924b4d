package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.impl.ArchiveEntityRepositoryImpl;

/**
 * Entities with archived data per archive route (t_cbs_archi_entity).
 */
public interface ArchiveEntityRepository {

	/**
	 * Returns the shared implementation. Its saveArchiveEntity is synchronized on this single
	 * instance.
	 */
	static ArchiveEntityRepository get() {
		return ArchiveEntityRepositoryImpl.instance;
	}

	/** Records matching the optional where-fragment (null: all); never null. */
	List<ArchiveEntityEntity> loadArchiveEntityList(String condition, List<Object> params);

	/**
	 * The record with this id, or null when no row matches.
	 */
	ArchiveEntityEntity loadArchiveEntity(long id);

	/** The record of the entity in the (logic) archive route, or null. */
	ArchiveEntityEntity loadArchiveEntity(String entityNumber, String archiveRoute);

	/** The archive routes holding data of the entity. */
	List<String> loadArchiveRouteList(String entityNumber);

	/** The record of (entity, route), created when missing; returns its id. */
	long saveArchiveEntity(String entityNumber, String archiveRoute);
}
