package kd.bos.archive.api;

/**
 * 归档计划重复方式（名称与调度的 RepeatModeEnum 一致，不可覆盖 toString）
 */
public enum ArchiveRepeatModeEnum {
	/**
	 * Names must equal the scheduler's; renaming a constant breaks the match.
	 */
	NONE, ByMinutes, ByHours, ByDays, ByWeeks, ByMonths, ByYears
}
