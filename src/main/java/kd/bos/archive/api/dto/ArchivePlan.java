/*
 * Serializable schedule plan for archiving: a start and end time plus a repeat mode and a period,
 * defaulting to no repeat and a period of one.
 */
package kd.bos.archive.api.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.archive.api.ArchiveRepeatModeEnum;

/**
 * 归档调度计划：开始、结束时间，重复方式与周期
 */
public class ArchivePlan implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date startTime;
	private Date endTime;
	/**
	 * Defaults to NONE, so a plan built with the no-argument constructor does not repeat until a
	 * mode is set.
	 */
	private ArchiveRepeatModeEnum repeatModeEnum = ArchiveRepeatModeEnum.NONE;
	private int period = 1;

	public ArchivePlan() {
	}

	public ArchivePlan(Date startTime, Date endTime, ArchiveRepeatModeEnum repeatModeEnum, int period) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.repeatModeEnum = repeatModeEnum;
		// The four-argument constructor keeps whatever it is given, a null mode included, and
		// replaces the defaults.
		this.period = period;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public ArchiveRepeatModeEnum getRepeatModeEnum() {
		return repeatModeEnum;
	}

	public void setRepeatModeEnum(ArchiveRepeatModeEnum repeatModeEnum) {
		this.repeatModeEnum = repeatModeEnum;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}
}
