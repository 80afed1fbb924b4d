package kd.bos.archive.repository;

import kd.bos.archive.entity.ArchiveLogEntity;
import kd.bos.archive.repository.impl.ArchiveLogRepositoryImpl;

/**
 * Task logs (t_cbs_archi_log).
 */
public interface ArchiveLogRepository {

	static ArchiveLogRepository get() {
		return ArchiveLogRepositoryImpl.instance;
	}

	/**
	 * Appends one log row stamped with the current time. The type is stored as given.
	 */
	void insertLog(long taskId, String entitynumber, String message, String type);

	/** The newest log of the entity, or null. */
	ArchiveLogEntity loadLatestLog(String entitynumber);
}
