// Stand-in for the host platform's scheduler plan: when a job runs (start, repeat mode and period, end).
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {

	private String id;

	private String name;

	private String number;

	private Calendar startTime;

	private Calendar endTime;

	private RepeatModeEnum repeatMode = RepeatModeEnum.NONE;

	private int period = 1;

	private String jobId;

	private String host;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public RepeatModeEnum getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatModeEnum repeatMode) {
		this.repeatMode = repeatMode == null ? RepeatModeEnum.NONE : repeatMode;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	/** Host the plan runs on (empty: any). */
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String toString() {
		return "PlanInfo[" + id + " " + number + " job " + jobId + " " + repeatMode + "/" + period + "]";
	}
}
