// Stand-in for the host platform's repeat mode of a scheduler plan: once, or every period minutes/hours/days/weeks/months/years.
package kd.bos.schedule.api;

import java.util.Calendar;

public enum RepeatModeEnum {

	NONE(-1), ByMinutes(Calendar.MINUTE), ByHours(Calendar.HOUR_OF_DAY), ByDays(Calendar.DAY_OF_MONTH), ByWeeks(Calendar.WEEK_OF_YEAR),
	ByMonths(Calendar.MONTH), ByYears(Calendar.YEAR);

	private final int calendarField;

	RepeatModeEnum(int calendarField) {
		this.calendarField = calendarField;
	}

	/** The Calendar field one period step adds to, -1 for NONE. */
	public int getCalendarField() {
		return calendarField;
	}
}
