/*
 * Serializable result of one archive schedule run: the schedule id and the results of its tasks,
 * one TaskResultInfo per task.
 */
package kd.bos.archive.api.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 一次归档调度的结果
 */
public class ScheduleResultInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long scheduleId;
	/**
	 * Held as given and not copied; null until set, which toString prints as null.
	 */
	private List<TaskResultInfo> taskResultInfoList;

	public long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public List<TaskResultInfo> getTaskResultInfoList() {
		return taskResultInfoList;
	}

	public void setTaskResultInfoList(List<TaskResultInfo> taskResultInfoList) {
		this.taskResultInfoList = taskResultInfoList;
	}

	@Override
	public String toString() {
		return "ScheduleResultInfo{" + "scheduleId=" + scheduleId + ", " + "taskResultInfoList=" + taskResultInfoList + "}";
	}
}
