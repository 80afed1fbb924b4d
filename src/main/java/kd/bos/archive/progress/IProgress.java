package kd.bos.archive.progress;

/**
 * Progress of one running step as the writers see it: the last pk done (the resume point), the
 * texts shown to the user, and whether the first batches after a restart must delete rows an
 * interrupted run may have left.
 */
public interface IProgress {

	/**
	 * The last pk done; the next run resumes after it.
	 */
	Object getToPk();

	void setToPk(Object toPk);

	void setProgressDesc(String key, Object value);

	void setProgressDesc_1(Object value);

	void setProgressDesc_2(Object value);

	void setProgressDesc_3(Object value);

	void setExecSql(String execSql);

	/**
	 * True right after a stored progress is resumed. The first batches must first delete rows
	 * written past getToPk.
	 */
	boolean isNeedDel();

	void setNeedDel(boolean needDel);

	/**
	 * Saves the progress; with force false it is saved only when it changed since the last save.
	 */
	void store(boolean force);

	void store();
}
