package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.repository.impl.ArchiveConfigRepositoryImpl;

/**
 * Archive rules (t_cbs_archi_config), with the archive route of their group (t_cbs_archi_database).
 */
public interface ArchiveConfigRepository {

	/**
	 * Every caller shares this one stateless implementation, and there is no other way to obtain
	 * it here.
	 */
	static ArchiveConfigRepository get() {
		return ArchiveConfigRepositoryImpl.instance;
	}

	/** Enabled rules of the schedule (t_cbs_archi_scheduleentry). */
	List<ArchiveConfigEntity> loadScheduleConfigList(long scheduleId);

	/** The rule, or null. */
	ArchiveConfigEntity loadConfig(long id);
}
