/*
 * Singleton entry for archive task management. It checks whether a rule still has a running task,
 * records reverse-archive tasks with their keys, and reads those keys back in order. It also
 * relays pause or resume of a table's tasks to the task runtime. A reverse task is written in one
 * new transaction, keys first and then the task row, and the schedulers are woken only after that
 * transaction closes.
 */
package kd.bos.archive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.changetask.ArchiveChangeTaskNotifier;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

/**
 * 归档管理：规则是否仍在执行、反归档任务、任务暂停通知。
 */
public class ArchiveManager implements ArchiveLogable {

	private static final ArchiveManager INSTANCE = new ArchiveManager();

	public static ArchiveManager get() {
		return INSTANCE;
	}

	private ArchiveManager() {
	}

	/** 没有未结束的调度任务在执行该规则时返回true */
	public boolean checkConfigEnd(long configId) {
		return !ArchiveTaskRepository.get().existsRunningTaskByConfigId(configId);
	}

	/**
	 * 为归档实体记录（实体+归档库）新增反归档任务，主键按给定顺序存入 t_cbs_archi_reverse_pk，
	 * 由反归档读取器读取。返回任务id。
	 */
	public long addArchiveReverseTask(long archiveEntityId, List<Object> pkList) {
		if (pkList == null || pkList.isEmpty()) {
			// A null or empty list is rejected before anything is written, so no task is ever
			// created without keys.
			throw ExceptionUtil.wrap("reverse pk list is empty.");
		}
		ArchiveEntityEntity archiveEntity = ArchiveEntityRepository.get().loadArchiveEntity(archiveEntityId);
		if (archiveEntity == null) {
			throw ExceptionUtil.wrap("archive entity record not found: " + archiveEntityId);
		}
		long taskId = ID.genLongId();
		List<Object[]> rows = new ArrayList<>(pkList.size());
		// fseq records the list position: keys [9, 3] get seq 0 and 1, and loadReversePkList
		// returns "9", "3" in that order.
		int seq = 0;
		for (Object pk : pkList) {
			// Each key is stored in its string form, which is why loadReversePkList returns
			// strings rather than the original key objects.
			rows.add(new Object[] { ID.genLongId(), taskId, seq++, String.valueOf(pk) });
		}
		// 先写主键再写任务：任务可见时主键已齐
		try (TXHandle h = TX.requiresNew("addArchiveReverseTask")) {
			DB.executeBatch(DBRoute.base, "insert into t_cbs_archi_reverse_pk (fid,ftaskid,fseq,fpk) values (?,?,?,?)", rows);
			ArchiveTaskRepository.get().insertReverseTask(taskId, archiveEntityId, archiveEntity.getEntitynumber());
		}
		log.info("addArchiveReverseTask taskId=" + taskId + ", entity=" + archiveEntity + ", pks=" + pkList.size());
		// 唤醒各节点的归档调度
		ArchiveChangeTaskNotifier.fireChangeTask(archiveEntity.getEntitynumber());
		return taskId;
	}

	/** 反归档任务的主键（按写入顺序） */
	public List<String> loadReversePkList(long taskId) {
		return DB.query(DBRoute.base, "select fpk from t_cbs_archi_reverse_pk where ftaskid = ? order by fseq",
				new Object[] { taskId }, rs -> {
					List<String> pks = new ArrayList<>();
					while (rs.next()) {
						pks.add(rs.getString(1));
					}
					return pks;
				});
	}

	/** 暂停/恢复表的归档任务：本节点记录并通知其他节点 */
	public void notifyTaskPaused(boolean paused, String tableName) {
		ArchiveTaskRuntime.get().fireTaskPaused(paused, tableName);
	}
}
