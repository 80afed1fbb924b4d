// Stand-in for the host platform's job type: the kinds of scheduler jobs.
package kd.bos.schedule.api;

public enum JobType {
	BIZ
}
