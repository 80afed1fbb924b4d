package kd.bos.archive.task.taskgroup;

import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.transport.record.RowRecord;

/**
 * Writes the rows of one task group in batches.
 * <p>
 * Contract: the executor calls prepare() once, then doBatchInsert for every full buffer of
 * bufferSize rows and once for the last, shorter one (never with an empty list), each batch
 * ordered by pk, then destroy() once, also after a failure. A writer stores its progress (the
 * last pk written) itself.
 */
public interface Writer {

	void setBufferSize(int bufferSize);

	int getBufferSize();

	/**
	 * Throwing here fails the group, and destroy still runs. The senders never reuse a list once
	 * it has been passed here.
	 */
	void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException;

	default void prepare() {
	}

	default void destroy() {
	}
}
