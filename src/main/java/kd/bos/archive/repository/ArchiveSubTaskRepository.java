package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.repository.impl.ArchiveSubTaskRepositoryImpl;

/**
 * Per-table sub tasks of a split task (t_cbs_archi_subtask).
 */
public interface ArchiveSubTaskRepository {

	/**
	 * Returns the shared implementation instance.
	 */
	static ArchiveSubTaskRepository get() {
		return ArchiveSubTaskRepositoryImpl.instance;
	}

	/** Every not successful sub task of the parents back to UNEXECUTED. */
	int setSubTaskUnexecuted(List<Long> parentIds);

	/**
	 * Sub tasks of the split task that are UNEXECUTED and of the given type.
	 */
	List<ArchiveSubTaskEntity> loadUnexecutedSubTaskList(long splitTaskId, ArchiveSubTaskTypeEnum type);

	/** Sub tasks of the type that are not SUCCESS. */
	long countSubTaskUnclosed(long splitTaskId, ArchiveSubTaskTypeEnum type);

	/** Claims the sub task: UNEXECUTED -> EXECUTING; 0 when already claimed. */
	int updateSubTaskExecuting(long subTaskId);

	/**
	 * Marks the sub task FAILED. A later setSubTaskUnexecuted puts it back to UNEXECUTED.
	 */
	int setSubTaskFailedBySubTaskId(long subTaskId);

	int updateSubTaskSuccess(long subTaskId);

	/**
	 * Lets callers skip insertSubTask for a table that already has a sub task of this type.
	 */
	boolean checkExistsSubTask(long splitTaskId, String table, ArchiveSubTaskTypeEnum type);

	/**
	 * mvtable is the table this sub task works on.
	 */
	int insertSubTask(long splitTaskId, String mvtable, String entitynumber, ArchiveSubTaskTypeEnum type);

	/** Stores the progress of the task (serialized progress and its description). */
	int updateProgress(long subTaskId, String progresssign, String progressdesc);
}
