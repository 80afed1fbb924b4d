package kd.bos.archive.task.enums;

/**
 * State of a reader/writer task group, reported through its Communication.
 */
public enum State {
	WAITING, RUNNING, SUCCEEDED, FAILED, KILLED;

	public boolean isFinished() {
		return this == SUCCEEDED || this == FAILED || this == KILLED;
	}
}
