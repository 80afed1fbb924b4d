package kd.bos.archive.task.taskgroup;

/**
 * Reads the rows of one task group and hands them to the writer through the sender.
 * <p>
 * Contract: rows go out in ascending pk order (the writers take the first and last pk of a batch
 * as its range); a reader built with a resume pk (prePk) sends only rows after it, a null prePk
 * reads from the beginning. The reader stops early when the sender reports it is terminated.
 */
public interface Reader {

	/**
	 * Blocks until every row is sent or the sender reports terminated; an exception thrown here
	 * fails the whole group.
	 */
	void startRead(RecordSender sender) throws Exception;
}
