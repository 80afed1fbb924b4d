/*
 * Exposes the schedule run record store through get(), which returns the single implementation
 * instance.
 */
package kd.bos.archive.repository;

import kd.bos.archive.repository.impl.ArchiveScheduleRecordRepositoryImpl;

/**
 * Records of schedule runs (t_cbs_archi_schedulercd).
 */
public interface ArchiveScheduleRecordRepository {

	static ArchiveScheduleRecordRepository get() {
		return ArchiveScheduleRecordRepositoryImpl.instance;
	}

	/**
	 * recordId becomes the row's id as given.
	 */
	void insertScheduleRecord(long recordId, long scheduleId, String batchnum, int taskCount, String desc);
}
