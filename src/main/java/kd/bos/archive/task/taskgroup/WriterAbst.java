package kd.bos.archive.task.taskgroup;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.BaseConfiguration;

/**
 * Base of the writers: the progress they store after each batch and the batch size.
 */
public abstract class WriterAbst implements Writer, ArchiveLogable {

	/**
	 * Batch size when the service sets none.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1000;

	/**
	 * Where the writer stores the last pk written after each batch, so a later run can resume from
	 * it.
	 */
	protected IProgress progress;

	/**
	 * Senders read the size once, when they are created, so later changes do not affect a running
	 * group.
	 */
	protected int bufferSize = DEFAULT_BUFFER_SIZE;

	/**
	 * The configuration is not kept (the writers keep their own); the callers still pass it.
	 */
	public WriterAbst(BaseConfiguration configuration, IProgress progress) {
		this.progress = progress;
	}

	@Override
	public void setBufferSize(int bufferSize) {
		// A size below 1 keeps the default, so a batch always holds at least one row.
		this.bufferSize = bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}
}
