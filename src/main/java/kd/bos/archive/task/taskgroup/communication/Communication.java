package kd.bos.archive.task.taskgroup.communication;

import kd.bos.archive.task.enums.State;

/**
 * What a task group reports back to the service that started it: its state, the first failure
 * of its reader or writer, and how many rows were read and written.
 */
public class Communication {

	/**
	 * Fields are volatile for readers on other threads. Every change goes through a synchronized
	 * method, so counts added from reader and writer threads are not lost.
	 */
	private volatile State state = State.WAITING;
	private volatile Throwable throwable;
	private volatile long readCount;
	private volatile long writeCount;

	public State getState() {
		return state;
	}

	public synchronized void setState(State state) {
		// A failure is final: a later success report does not hide it.
		if (this.state == State.FAILED) {
			return;
		}
		this.state = state;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * Keeps the first failure only and marks the group FAILED.
	 */
	public synchronized void setThrowable(Throwable throwable) {
		if (this.throwable == null) {
			this.throwable = throwable;
		}
		this.state = State.FAILED;
	}

	public long getReadCount() {
		return readCount;
	}

	public synchronized void addReadCount(long n) {
		this.readCount += n;
	}

	public long getWriteCount() {
		return writeCount;
	}

	public synchronized void addWriteCount(long n) {
		this.writeCount += n;
	}
}
