package kd.bos.archive.task.enums;

/**
 * State of a reader/writer task group, reported through its Communication.
 */
public enum State {
	/**
	 * Only four states exist; any switch over State must handle all of them.
	 */
	WAITING, RUNNING, SUCCEEDED, FAILED
}
