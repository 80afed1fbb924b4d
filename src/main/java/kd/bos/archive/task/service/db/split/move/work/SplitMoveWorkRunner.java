/*
 * Callable that runs one sub task's work on a pool thread and returns the work's pause flag. While
 * the work runs, the thread's name is tagged with the sub task's table and id.
 */
package kd.bos.archive.task.service.db.split.move.work;

import java.util.concurrent.Callable;

import kd.bos.archive.entity.ArchiveSubTaskEntity;

/**
 * 在线程池中执行一个子任务的工作，返回是否暂停。
 */
public class SplitMoveWorkRunner implements Callable<Boolean> {
	private final IWork work;
	private final ArchiveSubTaskEntity subTask;

	public SplitMoveWorkRunner(IWork work, ArchiveSubTaskEntity subTask) {
		this.work = work;
		this.subTask = subTask;
	}

	@Override
	public Boolean call() throws Exception {
		String name = Thread.currentThread().getName();
		// 线程名带上子任务，便于排查
		Thread.currentThread().setName(name + "#" + subTask.getMvtable() + "#" + subTask.getId());
		try {
			return work.doWork();
		} finally {
			// Restored in finally, also when doWork throws, so the pooled thread does not carry
			// the tag into its next task.
			Thread.currentThread().setName(name);
		}
	}
}
