package kd.bos.archive.task.taskgroup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveTaskRuntime;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.xdb.util.Threads;

/**
 * Runs one reader/writer pair to the end: the reader's rows are written in batches of the
 * writer's buffer size. doStart blocks until the group is done and never throws; the outcome
 * (SUCCEEDED or FAILED with the first throwable) is left in the Communication.
 * <p>
 * A plain group writes on the reader's thread. A cross-database group (isCross) reads on its own
 * thread and hands full batches to the writer through a short queue, so reading the source and
 * writing the other database overlap. While the main table's task is paused, no batch is written.
 */
public class TaskGroupExecutor implements ArchiveLogable {

	/**
	 * Batches a cross-database reader may run ahead of the writer.
	 */
	private static final int CROSS_QUEUE_BATCHES = 2;

	/**
	 * How often a paused group checks whether its task has resumed.
	 */
	private static final long PAUSE_CHECK_MILLIS = 1000L;

	private final Writer writer;
	private final Reader reader;
	private final BaseConfiguration configuration;
	private final Communication communication;
	private final String name;
	private final boolean isCross;

	private TaskGroupExecutor(Writer writer, Reader reader, BaseConfiguration configuration,
			Communication communication, String name, boolean isCross) {
		this.writer = writer;
		this.reader = reader;
		this.configuration = configuration;
		this.communication = communication;
		this.name = name;
		this.isCross = isCross;
	}

	public static TaskGroupExecutor taskGroup(Writer writer, Reader reader, BaseConfiguration configuration,
			Communication communication, String name) {
		return taskGroup(writer, reader, configuration, communication, name, false);
	}

	public static TaskGroupExecutor taskGroup(Writer writer, Reader reader, BaseConfiguration configuration,
			Communication communication, String name, boolean isCross) {
		return new TaskGroupExecutor(writer, reader, configuration, communication, name, isCross);
	}

	/**
	 * destroy runs after any read or write failure. SUCCEEDED is set only when prepare, reading,
	 * writing and destroy all returned normally.
	 */
	public void doStart() {
		long start = System.currentTimeMillis();
		communication.setState(State.RUNNING);
		try {
			writer.prepare();
			try {
				if (isCross) {
					runCross();
				} else {
					DirectSender sender = new DirectSender();
					reader.startRead(sender);
					// Writes the last, shorter batch. Without this, up to bufferSize - 1 rows
					// would be read but never written.
					sender.flush();
				}
			} finally {
				writer.destroy();
			}
			communication.setState(State.SUCCEEDED);
		} catch (WriteFailure e) {
			// WriteFailure only wraps a checked writer exception, so the group reports the wrapped
			// cause.
			communication.setThrowable(e.getCause());
		} catch (Throwable e) {
			communication.setThrowable(e);
		}
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler TaskGroupExecutor {0} end, state:{1}, read:{2}, written:{3}, ms:{4}", name,
				communication.getState(), communication.getReadCount(), communication.getWriteCount(),
				System.currentTimeMillis() - start));
	}

	/**
	 * The write count grows only after doBatchInsert returns, so the rows of a failed batch are
	 * counted as read but not as written.
	 */
	private void writeBatch(List<RowRecord> batch) throws Exception {
		waitWhilePaused();
		writer.doBatchInsert(batch);
		communication.addWriteCount(batch.size());
	}

	/**
	 * Holds the group while the task of its main table is paused on this node.
	 */
	private void waitWhilePaused() throws InterruptedException {
		// Without a configuration or a main table, the group never pauses.
		String table = configuration == null ? null : configuration.getMainTable();
		while (table != null && ArchiveTaskRuntime.get().isTaskPaused(table)) {
			Thread.sleep(PAUSE_CHECK_MILLIS);
		}
	}

	/**
	 * Carries a checked failure of the writer through the reader back to doStart.
	 */
	private static final class WriteFailure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		WriteFailure(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Writes on the calling thread.
	 */
	private final class DirectSender implements RecordSender {
		/**
		 * At least one row per batch, even if the writer reports a size below 1.
		 */
		private final int size = Math.max(1, writer.getBufferSize());
		private List<RowRecord> buffer = new ArrayList<>(size);

		@Override
		public void sendToWriter(RowRecord record) {
			communication.addReadCount(1);
			buffer.add(record);
			if (buffer.size() >= size) {
				flush();
			}
		}

		void flush() {
			if (buffer.isEmpty()) {
				return;
			}
			// The buffer is replaced before the write, so the rows of a failed batch are not kept
			// for another flush.
			List<RowRecord> batch = buffer;
			buffer = new ArrayList<>(size);
			try {
				writeBatch(batch);
			} catch (RuntimeException e) {
				throw e;
			} catch (Throwable e) {
				throw new WriteFailure(e);
			}
		}

		@Override
		public boolean isTerminated() {
			// doStart sets FAILED only after the reader has returned, so in this mode a write
			// failure reaches the reader as an exception instead.
			return communication.getState() == State.FAILED;
		}
	}

	/**
	 * Reader on a thread of its own, writer on the calling thread. The reader thread ends the
	 * queue with an empty batch, also after a failure of its own.
	 */
	private void runCross() throws Throwable {
		QueueSender sender = new QueueSender();
		// The reader thread runs under the caller's request context.
		Callable<Object> read = Threads.wrapCallable(() -> {
			try {
				reader.startRead(sender);
				// Queues the last, shorter batch. It runs only after a normal end of reading, and
				// before the empty end marker.
				sender.finish();
			} catch (Throwable e) {
				// runCross rethrows this after the join, but only when the writer itself ended
				// normally.
				sender.readError = e;
			} finally {
				// The end marker is offered even after a failure, so the writer loop never waits
				// on take forever.
				sender.end();
			}
			return null;
		});
		Thread readThread = new Thread(() -> {
			try {
				read.call();
			} catch (Throwable e) {
				// Catches what the wrapped call throws outside its own try block.
				sender.readError = e;
			}
		}, "ARCHIVE-" + name + "-reader");
		// A daemon reader does not keep the JVM alive.
		readThread.setDaemon(true);
		readThread.start();
		try {
			while (true) {
				// Blocks until a batch or the empty end marker arrives. Batches are taken in the
				// order the reader put them.
				List<RowRecord> batch = sender.queue.take();
				// Only end() queues an empty list, because put is called only with a buffer
				// holding at least one row.
				if (batch.isEmpty()) {
					break;
				}
				writeBatch(batch);
			}
		} finally {
			// Tells a reader still sending that nobody writes any more, then waits for it to stop.
			sender.writerDone = true;
			sender.queue.clear();
			readThread.join();
		}
		// If the writer failed, its exception has already left runCross and any readError is
		// dropped. The reader's failure surfaces only after a normal end of writing.
		if (sender.readError != null) {
			throw sender.readError;
		}
	}

	private final class QueueSender implements RecordSender {
		private final int size = Math.max(1, writer.getBufferSize());
		/**
		 * Capacity 3: up to two full batches ahead of the writer, plus one more slot.
		 */
		private final BlockingQueue<List<RowRecord>> queue = new ArrayBlockingQueue<>(CROSS_QUEUE_BATCHES + 1);
		private List<RowRecord> buffer = new ArrayList<>(size);
		private volatile boolean writerDone = false;
		private volatile Throwable readError;

		@Override
		public void sendToWriter(RowRecord record) {
			communication.addReadCount(1);
			buffer.add(record);
			if (buffer.size() >= size) {
				put(buffer);
				// A fresh buffer is needed because the queued list now belongs to the writer
				// thread and must not be changed.
				buffer = new ArrayList<>(size);
			}
		}

		@Override
		public boolean isTerminated() {
			// True once the writer loop has ended, whether it ended normally or failed.
			return writerDone;
		}

		private void put(List<RowRecord> batch) {
			try {
				// Offers in short steps, so a writer that has stopped does not leave the reader blocked.
				while (!writerDone && !queue.offer(batch, 200, TimeUnit.MILLISECONDS)) {
					// wait for room
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The exception ends the reader and becomes
				// readError.
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
			if (writerDone) {
				// Throwing ends the reader. Nobody takes from the queue any more, so the batch is
				// not written.
				throw new IllegalStateException("task group " + name + ": writer stopped");
			}
		}

		void finish() {
			if (!buffer.isEmpty()) {
				put(buffer);
				// An empty list, so a second finish queues nothing.
				buffer = new ArrayList<>(0);
			}
		}

		void end() {
			try {
				// Unlike put, this gives up silently once the writer has stopped, since the marker
				// is no longer needed then.
				while (!writerDone && !queue.offer(new ArrayList<>(0), 200, TimeUnit.MILLISECONDS)) {
					// wait for room
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
