/*
 * Wraps a ThreadPoolExecutor that is created on the first start or submit. Its daemon threads are
 * named from the name prefix, the optional table and a counter. setName and setTable have to come
 * before that first start, because the prefix is fixed then. shutdown lets queued work finish,
 * while close calls shutdownNow and interrupts running work.
 */
package kd.bos.archive.service.parallel;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.archive.service.config.ArchiveServiceConfig;

/**
 * 归档子任务并行线程池，用完即关（try-with-resources）。
 */
public class ArchiveThreadPool implements AutoCloseable {

	private final int core;
	private final int max;
	private String table;
	private String name = "ARCHIVE-ParallelThread-";
	private ThreadPoolExecutor executor;

	public ArchiveThreadPool() {
		this(ArchiveServiceConfig.getParallelThreads(), ArchiveServiceConfig.getParallelThreads());
	}

	public ArchiveThreadPool(int core, int max) {
		this.core = core;
		// max is never below core.
		this.max = Math.max(core, max);
	}

	/** 本池处理的主表，线程名带上表名方便排查 */
	public void setTable(String table) {
		this.table = table;
	}

	/** 设置线程名称，方便调试 */
	public void setName(String threadNamePrefix) {
		this.name = threadNamePrefix;
	}

	public synchronized void start() {
		if (executor != null) {
			return;
		}
		final AtomicInteger seq = new AtomicInteger();
		// Prefix is captured here; later setName or setTable calls don't rename threads.
		final String prefix = table == null ? name : name + table + "-";
		ThreadFactory tf = r -> {
			Thread t = new Thread(r, prefix + seq.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
		// The queue is unbounded, so ThreadPoolExecutor only adds threads beyond core when the
		// queue refuses a task; this queue never does, so core threads do the work.
		executor = new ThreadPoolExecutor(core, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), tf);
	}

	public <T> Future<T> submit(Callable<T> call) {
		if (executor == null) {
			start();
		}
		return executor.submit(call);
	}

	/** 不再接收新任务 */
	public void shutdown() {
		if (executor != null) {
			executor.shutdown();
		}
	}

	public boolean isTerminated() {
		// A pool that never started counts as terminated.
		return executor == null || executor.isTerminated();
	}

	@Override
	public void close() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}
}
