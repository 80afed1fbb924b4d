package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.impl.ArchiveSplitTaskRepositoryImpl;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;

/**
 * Split (page) tasks of a main task (t_cbs_archi_splittask).
 */
public interface ArchiveSplitTaskRepository {

	static ArchiveSplitTaskRepository get() {
		return ArchiveSplitTaskRepositoryImpl.instance;
	}

	/**
	 * All split tasks of the main task in seq order, whatever their status.
	 */
	List<ArchiveSplitTaskEntity> loadSplitTaskList(long taskId);

	/**
	 * The split task with this id, or null.
	 */
	ArchiveSplitTaskEntity loadSplitTask(long splitTaskId);

	/** UNEXECUTED split tasks of the main task, in seq order. */
	List<ArchiveSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId);

	/** Split tasks of the main task that are not SUCCESS. */
	long countSplitTaskUnclosed(long taskId);

	/** Every not successful split task of the main task back to UNEXECUTED. */
	int setSplitTaskUnexecuted(long taskId);

	/** Claims the split task: UNEXECUTED -> EXECUTING; 0 when already claimed. */
	int updateSplitTaskExecuting(long splitTaskId);

	/**
	 * Moves the node only while it still equals from. Returns the changed row count.
	 */
	int setNextTaskNode(long splitTaskId, ArchiveTaskNodeEnum from, ArchiveTaskNodeEnum to);

	/**
	 * Moves the status only while it still equals from, so 0 means another caller changed it
	 * first.
	 */
	int setNextSplitTaskstatus(long splitTaskId, ArchiveTaskStatusEnum from, ArchiveTaskStatusEnum to);

	/**
	 * Sets SUCCESS without naming an expected prior status.
	 */
	int updateSplitTaskSuccess(long splitTaskId);

	/** Deletes the split tasks of the main task and their sub tasks. */
	int deleteSplitTask(long taskId);

	/** One UNEXECUTED split task per split, seq 1..n in list order. */
	int insertSplitTask(long taskId, String entitynumber, ArchiveTaskNodeEnum initialNode, List<SplitInfo> splits);

	/** Stores the progress of the task (serialized progress and its description). */
	int updateProgress(long splitTaskId, String progresssign, String progressdesc);
}
