package kd.bos.archive.repository;

import java.util.Date;

import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.repository.impl.ArchiveCrossInfoRepositoryImpl;

/**
 * Cross-database archive results per task (t_cbs_archi_crossinfo).
 */
public interface ArchiveCrossInfoRepository {

	/**
	 * Returns the one shared implementation. saveCrossInfo is synchronized on it, so all callers
	 * in this process share one lock.
	 */
	static ArchiveCrossInfoRepository get() {
		return ArchiveCrossInfoRepositoryImpl.instance;
	}

	/** Rows archived for the entity into the route since startTime (null: ever). */
	long count(String entityName, String archiveRoute, Date startTime);

	/** The cross info of the task, or null. */
	ArchiveCrossInfoEntity loadCrossInfoByTaskId(long taskId);

	/** Records (or adds to) the rows the task archived into the route. */
	void saveCrossInfo(long taskId, String entitynumber, String archiveRoute, long count);
}
