package kd.bos.archive.progress;

import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.util.StringUtils;

/**
 * Progress of one sub-task (one table of a split task), kept as the serialized sign on the
 * sub-task's row; the split task's progress is its parent.
 */
public class SubTaskProgress extends BaseProgress {

	private static final long serialVersionUID = -3349372818187461526L;

	private transient MainTaskProgress parent;

	private transient String lastSign;

	/**
	 * Same resume rules as MainTaskProgress.of; a new progress takes the parent's progress type.
	 */
	public static SubTaskProgress of(long subTaskId, String entitynumber, String progresssign, MainTaskProgress parent) {
		SubTaskProgress p = null;
		if (StringUtils.isNotEmpty(progresssign)) {
			BaseProgress stored = BaseProgress.unserialize(progresssign);
			if (stored instanceof SubTaskProgress) {
				p = (SubTaskProgress) stored;
				p.setContinueSharding(true);
				p.setNeedDel(true);
			}
		}
		if (p == null) {
			p = new SubTaskProgress();
			if (parent != null) {
				p.setProgressType(parent.getProgressType());
			}
		}
		p.parent = parent;
		p.taskId = subTaskId;
		p.entitynumber = entitynumber;
		p.incRunRound();
		p.tsLastFrom = System.currentTimeMillis();
		p.tsLastStore = p.tsLastFrom;
		return p;
	}

	public MainTaskProgress getParent() {
		return parent;
	}

	@Override
	public synchronized void store(boolean force) {
		if (!force && lastSign != null && lastSign.equals(serialize())) {
			return;
		}
		long now = System.currentTimeMillis();
		tsUsed += now - tsLastStore;
		tsLastStore = now;
		String sign = serialize();
		ArchiveSubTaskRepository.get().updateProgress(taskId, sign, MainTaskProgress.storedDesc(progress() + " " + progressDesc()));
		lastSign = sign;
	}
}
