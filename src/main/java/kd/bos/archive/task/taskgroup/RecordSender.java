package kd.bos.archive.task.taskgroup;

import kd.bos.archive.transport.record.RowRecord;

/**
 * The reader's side of a task group: rows sent here are buffered and written in batches of the
 * writer's buffer size.
 */
public interface RecordSender {

	/**
	 * Queues one row; a full buffer is written before this returns (or handed to the writer thread
	 * of a cross-database group). A failure of the writer surfaces here as a runtime exception.
	 */
	void sendToWriter(RowRecord record);

	/**
	 * True once the writer side has failed; the reader should stop sending.
	 */
	boolean isTerminated();
}
