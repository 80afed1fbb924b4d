/*
 * Writes one schedule run record per call.
 */
package kd.bos.archive.repository.impl;

import java.util.Date;

import kd.bos.archive.repository.ArchiveScheduleRecordRepository;

public class ArchiveScheduleRecordRepositoryImpl implements ArchiveScheduleRecordRepository {

	public static final ArchiveScheduleRecordRepositoryImpl instance = new ArchiveScheduleRecordRepositoryImpl();

	private ArchiveScheduleRecordRepositoryImpl() {
	}

	@Override
	public void insertScheduleRecord(long recordId, long scheduleId, String batchnum, int taskCount, String desc) {
		// The caller supplies the row id rather than one being generated here; the creation time
		// is this JVM's current time.
		Sql.execute("insert into t_cbs_archi_schedulercd (fid, fscheduleid, fbatchnum, ftaskcount, fdesc, fcreatetime) values (?,?,?,?,?,?)",
				new Object[] { recordId, scheduleId, batchnum, taskCount, desc, new Date() });
	}
}
