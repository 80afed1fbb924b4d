package kd.bos.archive.repository;

import java.util.List;
import java.util.Set;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.impl.ArchiveTaskRepositoryImpl;
import kd.bos.archive.task.config.DBConfiguration;

/**
 * Main archive tasks (t_cbs_archi_task). Status changes that claim a task are conditional updates returning the changed row count.
 */
public interface ArchiveTaskRepository {

	/**
	 * Returns the shared implementation. Several nodes read the same task lists, so a task counts
	 * as claimed only when updateExecuting or updateCascadeExecuting returns 1.
	 */
	static ArchiveTaskRepository get() {
		return ArchiveTaskRepositoryImpl.instance;
	}

	/** CASCADE tasks (children waiting for their cascade), oldest first. */
	List<ArchiveTaskEntity> loadBarrierTaskList();

	/** FAILED tasks, oldest first. */
	List<ArchiveTaskEntity> loadFailedTaskList();

	/** UNEXECUTED tasks matching the optional where-fragment (null: all), oldest first. */
	List<ArchiveTaskEntity> loadUnexecutedTaskList(String condition, List<Object> params);

	/** EXECUTING or PAUSE tasks. */
	List<ArchiveTaskEntity> loadRunningTaskList();

	/**
	 * The task with this id whatever its status, or null.
	 */
	ArchiveTaskEntity loadTask(long id);

	/** All tasks of one schedule, oldest first. */
	List<ArchiveTaskEntity> loadTaskList(long scheduleId);

	/** EXECUTING, PAUSE or FAILED tasks of the entity (started and not finished). */
	List<ArchiveTaskEntity> loadUnFinishedTaskList(String entitynumber);

	/** The task when it is UNEXECUTED or CASCADE, else null. */
	ArchiveTaskEntity loadUnexecutedTask(long id);

	/** Not finished tasks of the entity (UNEXECUTED, CASCADE, FAILED), oldest first; the caller drops those at TASKSTART. */
	List<ArchiveTaskEntity> loadAbortTaskList(String entitynumber);

	/** Tasks under the root (the root included). */
	List<ArchiveTaskEntity> loadBarrierTask(long rootid);

	/**
	 * FAILED tasks of one schedule.
	 */
	List<ArchiveTaskEntity> loadFailedTaskListByScheduleId(long scheduleId);

	/** Claims an UNEXECUTED task: UNEXECUTED -> EXECUTING; 0 when another node changed it first. */
	int updateExecuting(long id, String runNode, String host, String runinstance);

	/** Claims a CASCADE task: CASCADE -> EXECUTING; 0 when another node changed it first. */
	int updateCascadeExecuting(long id, String runNode, String host, String runinstance);

	/** Back to UNEXECUTED (from EXECUTING, PAUSE or FAILED), releasing the run node. */
	int setTaskUnexecuted(long taskId);

	/** Writes the retry count and stamps the retry time. */
	int updateTaskRetryInfo(int retrytimes, long taskId);

	/** Compare-and-set of the node. */
	int setNextTaskNode(long id, ArchiveTaskNodeEnum from, ArchiveTaskNodeEnum to);

	/** Compare-and-set of the status. */
	int setNextTaskstatus(long id, ArchiveTaskStatusEnum from, ArchiveTaskStatusEnum to);

	/** Decrements the barrier count of the parent, not below 0. */
	int decrBarriercount(long parentId);

	/**
	 * Sets the barrier count to the number of children the task waits for, as returned by
	 * insertCascadeTask. decrBarriercount then lowers it by one per call and stops at 0.
	 */
	int updateBarriercount(long taskId, int count);

	/** EXECUTING -> CASCADE: the task waits at its cascade barrier for its children. */
	int updateCascade(long taskId);

	/** -> SUCCESS with end time. */
	int updateSuccess(long taskId);

	/**
	 * Stores the given prepk on the task.
	 */
	int updatePrepk(long taskId, String prepk);

	/** True when the schedule has no task or its latest batch has no task left unfinished. */
	boolean checkLastScheduleEnd(long scheduleId);

	/** One ARCHIVE (or DATACLEAN for a clear rule) top task per config; returns the number created. */
	int insertTask(long recordId, String batchnum, long scheduleId, List<ArchiveConfigEntity> configs);

	/** One DATASYNC task per basedata number of the config; returns the number created. */
	int insertBdDatasyncTask(long recordId, String batchnum, long configId, Set<String> bdNumbers);

	/** One child task per child cascade entity of the configuration, parked at TASKSTART; returns the number created (the barrier count). */
	int insertCascadeTask(long rootId, ArchiveTaskEntity parent, DBConfiguration configuration);

	/** Stores the progress of the task (serialized progress and its description). */
	int updateProgress(long taskId, String progresssign, String progressdesc);

	/** One top UNARCHIVE task with the given id; configid is the archive entity record. */
	int insertReverseTask(long taskId, long archiveEntityId, String entityNumber);

	/** Whether an ARCHIVE/DATACLEAN/DATASYNC task of the rule is UNEXECUTED, EXECUTING, PAUSE or CASCADE. */
	boolean existsRunningTaskByConfigId(long configId);
}
