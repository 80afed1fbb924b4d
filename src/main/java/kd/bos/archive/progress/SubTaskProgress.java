package kd.bos.archive.progress;

import kd.bos.archive.repository.ArchiveSubTaskRepository;

/**
 * Progress of one sub-task (one table of a split task), kept as the serialized sign on the
 * sub-task's row; the split task's progress is its parent.
 */
public class SubTaskProgress extends BaseProgress {

	private static final long serialVersionUID = -3349372818187461526L;

	/**
	 * Transient, so it is null after unserialize and the first store always writes.
	 */
	private transient String lastSign;

	/**
	 * Same resume rules as MainTaskProgress.of; a new progress takes the parent's progress type.
	 */
	public static SubTaskProgress of(long subTaskId, String entitynumber, String progresssign, MainTaskProgress parent) {
		SubTaskProgress p = MainTaskProgress.resumed(progresssign, SubTaskProgress.class);
		if (p == null) {
			p = new SubTaskProgress();
			// Only a new progress copies the parent's type; a resumed one keeps its stored type. A
			// null parent leaves the default type.
			if (parent != null) {
				p.setProgressType(parent.getProgressType());
			}
		}
		MainTaskProgress.start(p, subTaskId, entitynumber);
		return p;
	}

	@Override
	public synchronized void store(boolean force) {
		String sign = MainTaskProgress.signToStore(this, force, lastSign);
		if (sign == null) {
			return;
		}
		ArchiveSubTaskRepository.get().updateProgress(taskId, sign, MainTaskProgress.storedDesc(this));
		lastSign = sign;
	}
}
