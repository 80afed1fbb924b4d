/*
 * Runs the move step of a split archive task: it loads the sub-tasks of one type that have not run
 * yet and executes a SplitMoveWork for each, either one after another or on an ArchiveThreadPool,
 * depending on ArchiveServiceConfig.isEnableParallel(). doArchive maps the task node to a sub-task
 * type and hands off to doMove. Both paths share the progress object mp, whose description is set
 * and stored before the work starts and again on completion, and each sub-task gets its own
 * SubTaskProgress built on mp. A final recount of unclosed sub-tasks decides whether the node
 * completes or fails.
 */
package kd.bos.archive.task.service.db.split.move;

import java.io.PrintWriter;
import java.io.StringWriter;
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
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.db.split.move.work.SplitMoveWork;
import kd.bos.archive.task.service.db.split.move.work.SplitMoveWorkRunner;
import kd.bos.bundle.BosRes;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.Threads;

abstract class SplitMoveServiceAbst extends SplitTaskServiceAbst {
	/**
	 * Database settings passed to every SplitMoveWork; the parallel path also binds the thread
	 * pool to its main table.
	 */
	protected DBConfiguration configuration;

	public SplitMoveServiceAbst(ArchiveSplitTaskEntity splitTaskEntity, ArchiveTaskNodeEnum taskNodeEnum,
			DBConfiguration configuration) {
		super(splitTaskEntity, taskNodeEnum);
		this.configuration = configuration;
	}

	@Override
	public boolean doArchive() throws Exception {
		// CROSSMOVE maps to CROSS sub-tasks and DATACLEAN to CLEAN; every other node falls back to
		// SAME.
		ArchiveSubTaskTypeEnum subTaskTypeEnum = null;
		if (taskNodeEnum == ArchiveTaskNodeEnum.CROSSMOVE) {
			subTaskTypeEnum = ArchiveSubTaskTypeEnum.CROSS;
		} else if (taskNodeEnum == ArchiveTaskNodeEnum.DATACLEAN) {
			subTaskTypeEnum = ArchiveSubTaskTypeEnum.CLEAN;
		} else {
			subTaskTypeEnum = ArchiveSubTaskTypeEnum.SAME;
		}
		return doMove(subTaskTypeEnum);
	}

	/**
	 * Returns true when a sub-task reports a pause, so the node stays for a later run; false once
	 * every sub-task is closed.
	 */
	protected boolean doMove(ArchiveSubTaskTypeEnum subTaskTypeEnum) throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitMoveServiceAbst doMove begin,entitynumber:{0}, taskId:{1}, tasknode:{2}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));
		if (ArchiveServiceConfig.isEnableParallel()) {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_0", "并行迁移数据"));// 并行迁移
		} else {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_1", "串行迁移数据"));// 串行迁移数据
		}
		mp.store();
		List<ArchiveSubTaskEntity> subTaskEntities = ArchiveSubTaskRepository.get()
				.loadUnexecutedSubTaskList(splitTaskEntity.getId(), subTaskTypeEnum);
		// 2.subTaskEntities==0
		if (subTaskEntities.isEmpty()) {
			// With nothing left to load, a nonzero unclosed count means sub-tasks exist that this
			// run cannot pick up, so the node fails at once. With a zero count the code falls
			// through both empty loops to the final check and completes.
			if (ArchiveSubTaskRepository.get().countSubTaskUnclosed(splitTaskEntity.getId(), subTaskTypeEnum) > 0) {
				throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务"));// 存在未完成的迁移子任务
			}
			ArchiveUtil.logInfo(MessageFormat.format(
					"ArchiveTaskHandler SplitMoveServiceAbst doMove end,entitynumber:{0}, taskId:{1}, subTaskCount:{2}, tasknode:{3}",
					splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), subTaskEntities.size(),
					taskNodeEnum.getKey()));
		}
		// Holds the first true result from a sub-task. The serial loop stops on it; the parallel
		// loop still waits on the later futures but ignores their results.
		boolean isPaused = false;
		// 3.isPaused
		if (!(ArchiveServiceConfig.isEnableParallel())) {
			// 3.1串行执行任务
			for (ArchiveSubTaskEntity subTask : subTaskEntities) {
				SubTaskProgress sp = SubTaskProgress.of(subTask.getId(), splitTaskEntity.getEntitynumber(),
						subTask.getProgresssign(), mp);
				sp.setProgressType(getProgressType());
				SplitMoveWork work = new SplitMoveWork(splitTaskEntity, subTask, configuration, sp);
				isPaused = work.doWork();
				if (isPaused) {
					break;
				}
				// The SQL text is cleared only for sub-tasks that did not pause, so a paused
				// sub-task keeps its stored progress as the work left it.
				sp.setExecSql(null);
				sp.store(false);
			}
		} else {
			// The pool is bound to the main table and started before anything is submitted; the
			// finally releases thread locals whether the work succeeded or threw.
			try (ArchiveThreadPool threadPool = new ArchiveThreadPool()) {
				threadPool.setTable(configuration.getMainTable());
				threadPool.setName("ARCHIVE-SplitParallelThread-");
				threadPool.start();
				// 3.2并发执行任务
				List<Future<Boolean>> futureList = new ArrayList<>(subTaskEntities.size());
				for (ArchiveSubTaskEntity subTask : subTaskEntities) {
					SubTaskProgress sp = SubTaskProgress.of(subTask.getId(), splitTaskEntity.getEntitynumber(),
							subTask.getProgresssign(), mp);
					sp.setProgressType(getProgressType());
					SplitMoveWork work = new SplitMoveWork(splitTaskEntity, subTask, configuration, sp);
					// Futures are kept in submission order, so results are read in the same order
					// as the sub-tasks were loaded.
					Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new SplitMoveWorkRunner(work, subTask)));
					futureList.add(future);
				}
				// 5.迭代
				boolean isException = false;// 是否返回失败
				String firstErrorTrace = "";
				// Before any failure, each get() blocks until that sub-task ends. After the first
				// failure, every remaining future is cancelled with interruption instead. Example:
				// with futures A, B and C where A throws, B and C are cancelled and only A's trace
				// is kept.
				for (Future<Boolean> future : futureList) {
					try {
						if (isException) {
							future.cancel(true);
							continue;
						} else if (!isPaused) {
							isPaused = future.get();
						} else {
							future.get();
						}
					} catch (Throwable ex) {
						// Each caught error is logged and published with its full trace, but only
						// the first one becomes firstErrorTrace for the rethrow.
						StringWriter sw = new StringWriter();
						ex.printStackTrace(new PrintWriter(sw));
						String error = MessageFormat.format(
								"ArchiveTaskHandler SplitMoveServiceAbst doMove future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}",
								splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), isException, sw.toString());
						ArchiveUtil.logError(error, ex);
						ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(),
								error, getProgressType());
						if (!isException) {
							firstErrorTrace = sw.toString();
							isException = true;
						}
						continue;
					}
				}
				if (isException) {
					// The pool is shut down and polled every 200 ms until it has terminated, so no
					// sub-task is still running when the exception propagates.
					threadPool.shutdown();
					while (!threadPool.isTerminated()) {
						Thread.sleep(200);
					}
					throw new RuntimeException(firstErrorTrace);
				}

			} finally {
				ThreadLocals.release();
			}
		}
		// A pause leaves the remaining sub-tasks for the next run and keeps this node.
		if (isPaused) {
			return true;
		}
		// 6.存在未完成的迁移子任务
		long unclosed = ArchiveSubTaskRepository.get().countSubTaskUnclosed(splitTaskEntity.getId(), subTaskTypeEnum);
		if (unclosed > 0) {
			throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务"));// 存在未完成的迁移子任务
		}
		// Reached only with no pause and zero unclosed sub-tasks; the false returned below tells
		// the caller the node is done.
		mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_3", "{0}迁移完成", taskNodeEnum.getValue()));
		mp.store();
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitMoveServiceAbst doMove end,entitynumber:{0}, taskId:{1}, tasknode:{2}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));
		// 7.return false
		return false;
	}

}
