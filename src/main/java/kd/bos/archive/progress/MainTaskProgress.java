package kd.bos.archive.progress;

import java.util.Date;

import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.util.StringUtils;

/**
 * Progress of a main task, or of a split task once setSplit(true); kept as the serialized sign on
 * the task's (or split task's) row.
 */
public class MainTaskProgress extends BaseProgress {

	private static final long serialVersionUID = 4618036447513216905L;

	/**
	 * The width of the description column; storedDesc cuts longer text to this.
	 */
	private static final int DESC_MAX_LENGTH = 2000;

	private boolean split = false;
	private boolean curStepExecuted = false;
	private Date maxModifytime;

	/**
	 * Sign last written by this object, so store(false) can skip an unchanged progress.
	 */
	private transient String lastSign;

	/**
	 * A blank sign starts a new progress. A stored sign resumes it: the run round is counted, the
	 * stored pk is offered for resuming, and the first batches delete what the interrupted run may
	 * have written after that pk.
	 */
	public static MainTaskProgress of(long taskId, String entitynumber, String progresssign) {
		// A sign of another progress type is ignored, and a fresh progress is started instead.
		MainTaskProgress p = resumed(progresssign, MainTaskProgress.class);
		if (p == null) {
			p = new MainTaskProgress();
		}
		// Runs for both new and resumed progress, so the run round counts every run.
		start(p, taskId, entitynumber);
		return p;
	}

	/**
	 * The stored progress of the given type, marked for resuming (continue sharding, delete what an
	 * interrupted run may have written), or null for a blank sign or one of another type.
	 */
	static <P extends BaseProgress> P resumed(String progresssign, Class<P> type) {
		if (StringUtils.isNotEmpty(progresssign)) {
			BaseProgress stored = BaseProgress.unserialize(progresssign);
			// isInstance is false for a null unserialize result, which also yields null.
			if (type.isInstance(stored)) {
				P p = type.cast(stored);
				p.setContinueSharding(true);
				p.setNeedDel(true);
				return p;
			}
		}
		return null;
	}

	/**
	 * Starts a run of p for the task: counts the run round and sets the start time.
	 */
	static void start(BaseProgress p, long taskId, String entitynumber) {
		p.taskId = taskId;
		p.entitynumber = entitynumber;
		p.incRunRound();
		// tsLastStore starts at the run start, so the idle gap since the last run is not added to
		// tsUsed.
		p.tsLastFrom = System.currentTimeMillis();
		p.tsLastStore = p.tsLastFrom;
	}

	public void setSplit(boolean split) {
		this.split = split;
	}

	public boolean isCurStepExecuted() {
		return curStepExecuted;
	}

	public void setCurStepExecuted(boolean curStepExecuted) {
		this.curStepExecuted = curStepExecuted;
	}

	public Date getMaxModifytime() {
		return maxModifytime;
	}

	public void setMaxModifytime(Date maxModifytime) {
		this.maxModifytime = maxModifytime;
	}

	/**
	 * The readable text kept beside the sign, cut to the column's 2000 characters.
	 */
	static String storedDesc(BaseProgress p) {
		String desc = p.progress() + " " + p.progressDesc();
		// For example, 2500 characters keep the first 2000.
		return desc.length() > DESC_MAX_LENGTH ? desc.substring(0, DESC_MAX_LENGTH) : desc;
	}

	/**
	 * The sign p is to store now, with the time used counted up to now; null when not forced and the
	 * sign has not changed since lastSign.
	 */
	static String signToStore(BaseProgress p, boolean force, String lastSign) {
		// Compared before tsUsed changes, so elapsed time alone never causes a write.
		if (!force && lastSign != null && lastSign.equals(p.serialize())) {
			return null;
		}
		long now = System.currentTimeMillis();
		// Stored at 1000 ms and now at 4000 ms adds 3000 ms. tsLastStore then moves to now, so the
		// same span is never counted twice.
		p.tsUsed += now - p.tsLastStore;
		p.tsLastStore = now;
		return p.serialize();
	}

	@Override
	public synchronized void store(boolean force) {
		String sign = signToStore(this, force, lastSign);
		if (sign == null) {
			return;
		}
		String desc = storedDesc(this);
		// Both rows are keyed by taskId; split only chooses the split-task table or the main-task
		// table.
		if (split) {
			ArchiveSplitTaskRepository.get().updateProgress(taskId, sign, desc);
		} else {
			ArchiveTaskRepository.get().updateProgress(taskId, sign, desc);
		}
		// Set only after the write returns. A write that throws leaves lastSign as it was, so the
		// next store is not skipped.
		lastSign = sign;
	}
}
