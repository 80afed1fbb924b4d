/*
 * A Runnable wrapper that tags the worker thread's name with the task while the container runs.
 */
package kd.bos.archive.task;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.entity.ArchiveTaskEntity;

/**
 * 线程池中执行一个任务容器，线程名带上任务，便于排查。
 */
public class TaskContainerRunner implements Runnable, ArchiveLogable {
	private final TaskContainer container;
	private final ArchiveTaskEntity task;

	public TaskContainerRunner(TaskContainer container, ArchiveTaskEntity task) {
		this.container = container;
		this.task = task;
	}

	@Override
	public void run() {
		Thread t = Thread.currentThread();
		String name = t.getName();
		// For example, "pool-1-thread-3" becomes "pool-1-thread-3#archive#<entity>#<id>".
		t.setName(name + "#archive#" + task.getEntitynumber() + "#" + task.getId());
		try {
			container.start();
		} catch (Throwable e) {
			log.error("ArchiveTaskHandler TaskContainerRunner error, taskId:" + task.getId(), e);
		} finally {
			// The old name is restored because pool threads are reused for other tasks.
			t.setName(name);
		}
	}
}
