/*
 * Runs the cross-move step of a split task by turning each configured table into a CROSS subtask
 * and executing each one with SyncSplitMoveWork. archiveInit registers a subtask row only for
 * tables that have none yet, so repeated initialisation does not duplicate them. doMove loads the
 * subtasks that have not run yet and executes them serially or on an ArchiveThreadPool, depending
 * on ArchiveServiceConfig. If any work reports a pause, doMove returns true and leaves this node
 * for a later run. Otherwise it requires that no subtask is left unclosed: it throws if one is,
 * and marks the move complete and returns false if none are.
 */
package kd.bos.archive.sync.service.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.SubTaskProgress;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.service.parallel.ArchiveThreadPool;
import kd.bos.archive.sync.service.split.work.SyncSplitMoveWork;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.db.split.move.work.SplitMoveWorkRunner;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.Threads;

/**
 * 全量同步，数据迁移
 */
public class SyncSplitCrossMoveService extends SplitTaskServiceAbst {

	/**
	 * Passed unchanged to every SyncSplitMoveWork, which reads its tables and destination settings
	 * from it.
	 */
	protected WriterConfiguration configuration;
	
	public SyncSplitCrossMoveService(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.CROSSMOVE);
        this.configuration = configuration;
    }
	
	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		// The existence check keeps repeated runs of this init from inserting a second subtask for
		// the same split task, table and CROSS type.
		for(ArchiveConfig archiveConfig : this.configuration.getConfigs()) {
			// 如果子任务不存在
			if(!ArchiveSubTaskRepository.get().checkExistsSubTask(splitTaskEntity.getId(), archiveConfig.getTable(), ArchiveSubTaskTypeEnum.CROSS)) {
				// 则添加新的数据记录到子任务表
				ArchiveSubTaskRepository.get().insertSubTask(splitTaskEntity.getId(), archiveConfig.getTable(), this.configuration.getEntitynumber(), ArchiveSubTaskTypeEnum.CROSS);
			}
		}
	}

	/**
	 * 数据同步
	 */
	@Override
	public boolean doArchive() throws Exception {
		return doMove(ArchiveSubTaskTypeEnum.CROSS);
	}
	
	/**
	 * The subtask type decides which rows are loaded and counted; doArchive passes CROSS.
	 */
	protected boolean doMove(ArchiveSubTaskTypeEnum subTaskTypeEnum) throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitCrossMoveService doMove begin,entitynumber:{0}, taskId:{1}, tasknode:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));
		if(ArchiveServiceConfig.isEnableParallel()) {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_0", "并行迁移数据"));
		}else {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_1", "串行迁移数据"));
		}
		mp.store();
		List<ArchiveSubTaskEntity> subTaskEntities = ArchiveSubTaskRepository.get().loadUnexecutedSubTaskList(splitTaskEntity.getId(), subTaskTypeEnum);
		//非第一次迁移，检查未完成的子任务
		if(subTaskEntities.isEmpty()) {
			//检查子任务是否完成
			long unclosed = ArchiveSubTaskRepository.get().countSubTaskUnclosed(splitTaskEntity.getId(), subTaskTypeEnum);
			// An empty list with unclosed subtasks means earlier work never finished, so this
			// fails. With zero unclosed there is no return here: both loops run zero times and the
			// final check marks the move complete.
			if(unclosed > 0) {
				throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务"));
			}
			ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitCrossMoveService doMove end,entitynumber:{0}, taskId:{1}, subTaskCount:{2}, tasknode:{3}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), subTaskEntities.size(), taskNodeEnum.getKey()));
		}
		boolean isPaused = false;
		if(!ArchiveServiceConfig.isEnableParallel()) {
			//串行迁移
			for(ArchiveSubTaskEntity subTask : subTaskEntities) {
				// Each subtask gets its own progress object tied to the main progress mp, carrying
				// the subtask's progress sign.
				SubTaskProgress sp = SubTaskProgress.of(subTask.getId(), splitTaskEntity.getEntitynumber(), subTask.getProgresssign(), mp);
				sp.setProgressType(getProgressType());
				isPaused = new SyncSplitMoveWork(splitTaskEntity, subTask, configuration, sp).doWork();
				// A pause stops the serial loop before later subtasks start. The paused subtask's
				// exec SQL is not cleared and its progress is not stored here.
				if(isPaused) {
					break;
				}
				// A finished subtask's progress is stored with its exec SQL cleared.
				sp.setExecSql(null);
				sp.store(false);
			}
		}else {
			//并行迁移
			try(ArchiveThreadPool threadPool = new ArchiveThreadPool()){
				// The pool is named and given the main table before start; try-with-resources
				// closes it when the block ends.
				threadPool.setTable(this.configuration.getMainTable());
				//设置线程名称，方便调试
				threadPool.setName("ARCHIVE-SplitParallelThread-");
				threadPool.start();
				List<Future<Boolean>> futureList = new ArrayList<>(subTaskEntities.size());
				for(ArchiveSubTaskEntity subTask : subTaskEntities) {
					SubTaskProgress sp = SubTaskProgress.of(subTask.getId(), splitTaskEntity.getEntitynumber(), subTask.getProgresssign(), mp);
					sp.setProgressType(getProgressType());
					// Each work object is wrapped in SplitMoveWorkRunner and Threads.wrapCallable
					// before submission. Its Boolean result is the pause flag.
					Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new SplitMoveWorkRunner(new SyncSplitMoveWork(splitTaskEntity, subTask, configuration, sp), subTask)));
					futureList.add(future);
				}
				// Futures are read in submission order. After the first failure, every later
				// future is cancelled with interruption instead of being awaited.
				boolean isException = false;//一个线程抛出异常，其它线程就取消掉
				String firstErrorTrace = "";
				for(Future<Boolean> future : futureList) {
					try {
						if(isException) {
							//其它线程出现异常，取消掉
							future.cancel(true);
							continue;
						}
						// After a pause, later futures are still awaited but their results are
						// ignored. Example: results [false, true, false] set isPaused to true at
						// the second and still wait for the third.
						if(!isPaused) {
							isPaused = future.get();
						}else {
							future.get();
						}
					} catch (Throwable e) {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						String error = MessageFormat.format("ArchiveTaskHandler SyncSplitCrossMoveService doMove future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), isException, sw.toString());
						ArchiveUtil.logError(error, e);
						ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, getProgressType());
						if(!isException) {
							firstErrorTrace = sw.toString();
							isException = true;
						}
					}
				}
				if(isException) {
					// The pool is shut down and polled every 200 ms until all threads end, and
					// only then is the first error rethrown with its trace as the message.
					threadPool.shutdown();//调用这个进入shutdown状态，不再接收新任务，
					while(!threadPool.isTerminated()) {
						Thread.sleep(200);
					}
					throw new RuntimeException(firstErrorTrace);
				}
			}finally {
				// Runs after the pool closes, on both the success and the failure path.
				ThreadLocals.release();
			}
		}
		// A pause leaves the remaining subtasks for the next run and keeps this node.
		if(isPaused) {
			// A pause returns before the unclosed check, so subtasks that have not run yet do not
			// cause an error.
			return true;
		}
		//检查子任务是否完成
		long unclosed = ArchiveSubTaskRepository.get().countSubTaskUnclosed(splitTaskEntity.getId(), subTaskTypeEnum);
		// Final guard: a partial run leaves unclosed subtasks, and this throws rather than
		// marking the move complete.
		if(unclosed > 0) {
			throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务"));
		}
		// Completion is only recorded after every subtask of this type is closed.
		mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_3", "{0}迁移完成", taskNodeEnum.getValue()));
		mp.store();
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitCrossMoveService doMove end,entitynumber:{0}, taskId:{1}, tasknode:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));
		return false;
	}
}
